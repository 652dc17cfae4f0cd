package kd.ebg.aqap.common.utils;

/**
 * 取容器中的实例
 * 容器为 BeanFactory，第一次取实例时扫描并创建全部实例，只做一次
 */
public class SpringContextUtil {

    private static volatile boolean initialized = false;

    /**
     * Not volatile because it is read and written only inside the synchronized block. It is set on
     * the creating thread, so a getBean made during init skips init instead of re-entering it.
     */
    private static boolean initializing = false;

    /**
     * Returns the bean registered under exactly this class, or null when there is none. Other
     * threads wait while the container is being filled; a bean that asks for another bean while
     * being created gets what is already there.
     */
    public static <T> T getBean(Class<T> requiredType) {
        if (!initialized) {
            synchronized (SpringContextUtil.class) {
                if (!initialized && !initializing) {
                    initializing = true;
                    try {
                        BeanFactory.getInstance().init();
                        // If init throws, initialized stays false and the next call tries again.
                        initialized = true;
                    } finally {
                        initializing = false;
                    }
                }
            }
        }
        return BeanFactory.getBean(requiredType);
    }
}
