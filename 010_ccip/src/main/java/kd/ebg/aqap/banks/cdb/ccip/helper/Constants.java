/*
 * Shared string constants for this bank: the file transfer types that match packFileRequest, the
 * bank file separator and suffix, prefixes for saved parameters, and the receipt number separator.
 */
package kd.ebg.aqap.banks.cdb.ccip.helper;

public class Constants {
    public static final String REQ_IS_FILE_UPLOAD = "upload";
    public static final String REQ_IS_FILE_DOWNLOAD = "download";

    public static final String FILE_SEPERATOR = "|";        //银行文件分隔符
    public static final String FILE_END_NAME = ".txt";      //我们写文件时后缀

    public static final String KD_FLAG = "KD@";              //我们保存的参数的前缀标识
    public static final String TRANS_UP_FLAG = "TS@";        //我们保存的参数的前缀标识

    public static final String RECEIPTNO_SEPERATOR = "-";   //回单编号的分隔符
}
