package la.droid.qr.wid.clock;

/**
 * No overrides; every update step comes from the library ClockGlow2Updater.
 */
public class ClockGlow2Updater extends la.droid.lib.wid.clock.ClockGlow2Updater {
}
