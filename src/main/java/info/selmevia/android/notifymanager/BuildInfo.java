/*
 * Holds fixed build constants for this app: a release build with no flavor, debugging off, version
 * code 98 and version name 1.0.98.
 */
package info.selmevia.android.notifymanager;

public final class BuildInfo {
  public static final boolean debug = false;
  public static final String applicationId = "info.selmevia.android.notifymanager";
  public static final String buildType = "release";
  public static final String flavor = "";
  public static final int versionCode = 98;
  public static final String versionName = "1.0.98";
}
