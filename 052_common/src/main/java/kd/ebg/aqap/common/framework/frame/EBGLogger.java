package kd.ebg.aqap.common.framework.frame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 银企日志
 * 通过 getInstance().getLogger(类) 取得某个类的日志，写日志交给 slf4j
 */
public class EBGLogger {

    /**
     * Logs under this class's own name; use it only to call getLogger.
     */
    private static final EBGLogger instance = new EBGLogger(LoggerFactory.getLogger(EBGLogger.class));

    private final Logger logger;

    private EBGLogger(Logger logger) {
        this.logger = logger;
    }

    public static EBGLogger getInstance() {
        return instance;
    }

    /**
     * 取得以该类命名的日志
     */
    public EBGLogger getLogger(Class<?> clazz) {
        return new EBGLogger(LoggerFactory.getLogger(clazz));
    }

    /**
     * "{}" in the message is replaced by the arguments in order, as slf4j does.
     */
    public void info(String message, Object... args) {
        logger.info(message, args);
    }

    public void error(String message, Object... args) {
        logger.error(message, args);
    }

    /**
     * Logs the message with the stack trace of t.
     */
    public void error(String message, Throwable t) {
        // With a single Throwable argument Java picks this overload over the varargs one, so the
        // stack trace is logged.
        logger.error(message, t);
    }
}
