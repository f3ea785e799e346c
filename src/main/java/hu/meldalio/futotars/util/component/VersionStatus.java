/*
 * Classifies whether the running app needs an update by comparing OS and app version codes against
 * a VersionConfig.
 */
package hu.meldalio.futotars.util.component;

public class VersionStatus {

  // 0: no update needed, 1: optional update, 2: forced update
  public static int evaluate(VersionConfig config, int osVersionCode, int appVersionCode) {
    // Example with forceMinOs 21, current 50, force 40: app 45 on OS 23 gives 1, app 30 gives 2,
    // OS 19 gives 0.
    if (osVersionCode >= config.getForceMinOs() && appVersionCode < config.getCurrentVersionCode()) {
      if (appVersionCode >= config.getForceVersionCode()) {
        return 1;
      } else {
        return 2;
      }
    } else {
      return 0;
    }
  }

}
