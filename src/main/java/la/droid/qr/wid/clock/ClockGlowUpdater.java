package la.droid.qr.wid.clock;

/**
 * No overrides; every update step comes from GlowClockUpdater.
 */
public class ClockGlowUpdater extends GlowClockUpdater {
}
