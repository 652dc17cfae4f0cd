/*
 * Static factories that build the module's exception types and return them, so the caller must
 * still throw the result. Overloads that take a Throwable log the message and cause through the
 * shared logger before constructing the exception, while message-only overloads build it without
 * logging. Two helpers turn stack frames into strings for display.
 */
package kd.ebg.aqap.common.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.lang.MultiLang;

public class EBExceiptionUtil {
    /**
     * Shared by every factory below, so entries are logged under this class's name rather than the
     * caller's.
     */
    public static EBGLogger logger = EBGLogger.getInstance().getLogger(EBExceiptionUtil.class);

    public static EBServiceException serviceException() {
        return new EBServiceException("", null);
    }

    public static EBServiceException serviceException(String message) {
        return new EBServiceException(message);
    }

    public static EBServiceException serviceException(String message, String errorCode) {
        EBServiceException ebServiceException = new EBServiceException(message);
        ebServiceException.setErrorCode(errorCode);
        return ebServiceException;
    }

    /**
     * The message is the localized tip MultiLang derives from the cause's message; logging is
     * skipped when the cause has no message, so such a cause is wrapped without a log entry.
     */
    public static EBServiceException serviceException(Throwable t) {
        String errorMsg = MultiLang.getExceptionTip(t.getMessage());
        if (StringUtils.isNotEmpty(t.getMessage())) {
            logger.error(errorMsg, t);
        }
        return new EBServiceException(errorMsg, t);
    }

    public static EBServiceException serviceException(String message, Throwable t) {
        logger.error(message, t);
        return new EBServiceException(message, t);
    }

    /**
     * Keeps the exception's default code when errorCode is null or empty instead of overwriting it
     * with a blank.
     */
    public static EBServiceException serviceException(String message, String errorCode, Throwable t) {
        logger.error(message, t);
        EBServiceException ebServiceException = new EBServiceException(message, t);
        if (StringUtils.isNotEmpty(errorCode)) {
            ebServiceException.setErrorCode(errorCode);
        }
        return ebServiceException;
    }


    public static EBPreCheckException preCheckException() {
        return new EBPreCheckException("", "", null);
    }

    public static EBPreCheckException preCheckException(String message) {
        return new EBPreCheckException(message);
    }

    public static EBPreCheckException preCheckException(String errorCode, String message) {
        return new EBPreCheckException(errorCode, message);
    }

    /**
     * The empty message becomes "error" in the request context and the code is "preException";
     * logging still records the cause's stack trace.
     */
    public static EBPreCheckException preCheckException(Throwable t) {
        logger.error("", t);
        return new EBPreCheckException("", t);
    }

    public static EBPreCheckException preCheckException(String message, Throwable t) {
        logger.error(message, t);
        return new EBPreCheckException(message, t);
    }

    public static EBPreCheckException preCheckException(String errorCode, String message, Throwable t) {
        logger.error(message, t);
        return new EBPreCheckException(errorCode, message, t);
    }


    public static EBConnection connectionException() {

        return new EBConnection("", null);
    }

    public static EBConnection connectionException(String message) {
        return new EBConnection(message);
    }

    public static EBConnection connectionException(Throwable t) {
        logger.error("", t);
        return new EBConnection("", t);
    }

    public static EBConnection connectionException(String message, Throwable t) {
        logger.error(message, t);
        return new EBConnection(message, t);
    }

    public static EBLoginAccessException loginAccessException(String message, Throwable t) {
        logger.error(message, t);
        return new EBLoginAccessException(message, t);
    }

    public static EBDuplicateException duplicateException(String message) {
        return new EBDuplicateException(message);
    }

    public static EBDuplicateException duplicateException(String message, Throwable t) {
        logger.error(message, t);
        return new EBDuplicateException(message, t);
    }

    public static EBDbSaveException dbSaveException(String message) {
        return new EBDbSaveException(message);
    }

    public static EBDbSaveException dbSaveException(String message, Throwable t) {
        logger.error(message, t);
        return new EBDbSaveException(message, t);
    }

    /**
     * Built without logging; EBRePayException reports the code "repay error" whatever it was
     * given.
     */
    public static EBRePayException rePayException(String message) {
        return new EBRePayException(message);
    }

    public static EBPayFailException payFailException(String message, Throwable t) {
        logger.error(message, t);
        return new EBPayFailException(message, t);
    }

    public static EBPayFailException payFailException(String message) {
        return new EBPayFailException(message);
    }


    /**
     * Maps each frame to its toString form one-to-one, so the result has the input's length; a
     * null array throws.
     */
    public static String[] stackTrace(StackTraceElement[] stackTraceElements) {
        int length = stackTraceElements.length;
        String[] stackTrace = new String[length];
        for (int i = 0; i < length; i++) {
            stackTrace[i] = stackTraceElements[i].toString();
        }
        return stackTrace;
    }

    /**
     * Builds a localized header line followed by at most the first 15 frames, one per line; a
     * 40-frame trace gives the header plus frames 0 to 14, each ending in a newline.
     */
    public static String stackTraceString(StackTraceElement[] stackTraceElements) {
        int length = stackTraceElements.length;
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("错误异常堆栈：","EBExceiptionUtil_1",
                "ebg-aqap-common", new Object[0])).append('\n');
        // Deeper frames are dropped; a trace of 15 or fewer frames is printed in full.
        if (length > 15) {
            length = 15;
        }
        for (int i = 0; i < length; i++) {
            sb.append(stackTraceElements[i].toString()).append("\n");
        }
        return sb.toString();
    }


}
