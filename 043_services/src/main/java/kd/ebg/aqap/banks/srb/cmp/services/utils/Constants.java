package kd.ebg.aqap.banks.srb.cmp.services.utils;

/**
 * 上饶银行银企直连报文常量
 * 报文为 "8位长度头 + XML"，长度为长度头之后的字节数（按报文字符集计算）；XML 根节点为 ap，下含 head、body
 */
public interface Constants {

    /**
     * 报文长度头的位数，左补0
     */
    int MSG_LENGTH_HEAD_SIZE = 8;

    /**
     * 未配置字符集时使用的报文字符集
     */
    String DEFAULT_CHARSET = "GBK";

    /**
     * 交易成功：head 中 succ_flag + "_" + ret_code
     */
    String SUCCESS_CODE = "0_0000";

    /**
     * head.file_flag：0 报文体中直接带数据，1 数据在文件中（文件名在 body.file_name）
     */
    String FILE_FLAG_NONE = "0";
    String FILE_FLAG_FILE = "1";

    /**
     * 代发工资结果明细查询交易码
     */
    String TR_CODE_SALARY_QUERY = "200201";

    /**
     * 代发结果明细记录（serial_record，"|" 分隔，首行为字段名）各字段的位置
     */
    int SALARY_REC_ACNO = 1;
    /**
     * Zero-based positions in each record array after splitting on "|".
     */
    int SALARY_REC_ACNAME = 3;
    int SALARY_REC_AMT = 5;
    int SALARY_REC_STAT = 9;
    int SALARY_REC_ERR_MSG = 10;
    int SALARY_REC_BATCH_NO = 11;
    /**
     * Must stay above the largest position, 11, so that every position exists in a record of this
     * many fields.
     */
    int SALARY_REC_FIELD_NUM = 12;
}
