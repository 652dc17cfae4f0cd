package kd.ebg.aqap.banks.gzcb.dc;

/**
 * 广州银行直联版常量：交易码、返回码、数据头格式
 */
public class GZCB_DC_Constants {

    /** 项目资源标识 */
    public static final String PROJECT_NAME = "ebg-aqap-banks-gzcb-dc";

    /** 签到交易码 */
    public static final String SIGN_ON = "srv001_signOn";

    /** 未签到时数据头中的会话号 */
    public static final String NO_SESSION = "-1";

    /** 银行返回成功码 */
    public static final String SUCCESS_CODE = "0000";

    /** 数据头各字段之间的分隔符 */
    public static final String HEAD_SEPARATOR = "|";

    /** 会话有效期（秒），超时后重新签到 */
    public static final int SESSION_TIMEOUT = 10 * 60;
}
