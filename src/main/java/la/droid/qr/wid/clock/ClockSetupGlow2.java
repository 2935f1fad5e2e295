/*
 * Reuses ClockSetup to configure the second glow clock through GlowClock2Updater.
 */
package la.droid.qr.wid.clock;

public class ClockSetupGlow2 extends ClockSetup {
    @Override
    protected Class getWidgetClass() {
        return GlowClock2Updater.class;
    }
}
