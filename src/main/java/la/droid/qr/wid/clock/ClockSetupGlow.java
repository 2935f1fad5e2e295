/*
 * Reuses ClockSetup to configure the glow clock through GlowClockUpdater.
 */
package la.droid.qr.wid.clock;

public class ClockSetupGlow extends ClockSetup {
    @Override
    protected Class getWidgetClass() {
        return GlowClockUpdater.class;
    }
}
