package la.droid.qr.wid.clock;

/**
 * No overrides; every update step comes from the library ClockGlowUpdater.
 */
public class ClockGlowUpdater extends la.droid.lib.wid.clock.ClockGlowUpdater {
}
