package kd.ebg.aqap.banks.bcs.dc.util;

/**
 * 长沙银行直联报文的公共常量
 */
public interface Constants {

    /** 多语言资源的项目标识 */
    String PROJECT = "ebg-aqap-banks-bcs-dc";

    /** 通信报文长度域位数 */
    int LENGTH_DIGITS = 10;

    /** 报文标志：明文 */
    String PLAIN_FLAG = "00";

    /** 应答成功：成功标志_返回码 */
    String SUCCESS = "0_0000";

    /** 文件标志：数据在报文中 */
    String FILE_FLAG_NONE = "0";

    /** 文件标志：数据在文件中 */
    String FILE_FLAG_FILE = "1";
}
