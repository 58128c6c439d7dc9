package cn.minezo.qinghe.timer;

/**
 * 静态资源访问类。
 *
 * <p>这是编译阶段自动生成的资源 ID 类。</p>
 */
public final class R {
  private R() {
    // 静态资源常量类不允许实例化。
  }

  /**
   * drawable 资源访问类。
   */
  public static final class drawable {
    /**
     * 闹钟通知小图标。
     */
    public static int ic_alarm_notification = 2131099742;
    /**
     * 计时器图标。
     */
    public static int ic_timer = 2131099749;

    private drawable() {
      // 资源 ID 容器类不允许实例化。
    }
  }

  /**
   * style 资源访问类。
   */
  public static final class style {
    /**
     * Qinghe 应用主题。
     */
    public static int Theme_Qinghe = 2131493133;

    private style() {
      // 样式资源 ID 容器类不允许实例化。
    }
  }

  /**
   * xml 资源访问类。
   */
  public static final class xml {
    /**
     * 数据提取规则。
     */
    public static int data_extraction_rules = 2131623936;
    /**
     * 更新文件路径配置。
     */
    public static int update_paths = 2131623937;

    private xml() {
      // 资源 ID 容器类不允许实例化。
    }
  }
}
