package la.droid.qr.wid.clock;

/**
 * No overrides; every update step comes from GlowClock2Updater.
 */
public class ClockGlow2Updater extends GlowClock2Updater {
}
