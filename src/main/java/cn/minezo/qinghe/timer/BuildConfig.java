package cn.minezo.qinghe.timer;

/**
 * Android 构建配置。
 *
 * <p>这是 Gradle 在编译阶段按构建类型自动生成的类。</p>
 */
public final class BuildConfig {
  /**
   * 当前 APK 的应用包名。
   */
  public static final String APPLICATION_ID = "cn.minezo.qinghe.timer";
  /**
   * 当前构建类型名称，例如 debug 或 release。
   */
  public static final String BUILD_TYPE = "debug";
  /**
   * 是否为调试构建。
   */
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  /**
   * 内部递增版本号。
   */
  public static final int VERSION_CODE = 17;
  /**
   * 展示给用户的版本名称。
   */
  public static final String VERSION_NAME = "1.3.12";
}
