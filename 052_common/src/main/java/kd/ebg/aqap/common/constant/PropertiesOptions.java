/*
 * String constants for option values and keys: "yes"/"no" flags, an sftp mode, a proxy front, and
 * a receipt format key with FILE and XML as choices.
 */
package kd.ebg.aqap.common.constant;

public class PropertiesOptions {

    public final static String REMOTE_SFTP_ACHIEVE = "sftp";
    public final static String FRONT_PROXY = "proxy";
    public final static String YES = "yes";
    public final static String NO = "no";

    public final static String RECEIPT_FORMAT = "RECEIPT_FORMAT";

    public final static String FILE = "FILE";

    public final static String XML = "XML";

}
