/*
 * Defines the login and connection parameters for the HSB_DC front-end machine as a list of
 * BankLoginConfig entries built by BankLoginConfigUtil. The public constants hold parameter key
 * strings; some entries use them, while others use literal keys such as "ip", "timeout" and
 * "charset". HSBUtils reads "ip", "timeout" and "charset" through RequestContextUtils under these
 * same keys.
 */
package kd.ebg.aqap.banks.hsb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.aqap.common.model.BankLoginConfig;

public class BankRequireConfig {

    public static final String CORP_NO = "CORP_NO";
    public static final String ftpUsed = "ftpUsed";
    public static final String ftpPort = "ftpPort";
    public static final String ftpPath = "ftpPath";
    public static final String ftpUserName = "ftpUserName";
    /**
     * The field name differs from its key: the stored parameter key is "ftpPassword", and code
     * must look it up by that string.
     */
    public static final String ftpPd = "ftpPassword";
    public static final String dataDir = "dataDir";
    public static final String waiting4Data = "waiting4Data";
    public static final String filePort = "filePort";

    /**
     * Builds a new list on every call, and the entries appear in the order written. Different
     * BankLoginConfigUtil overloads are used: key and name only, key, name and default, or forms
     * with extra flags and a description. The chained set2* calls then change each entry's
     * properties.
     */
    public static List<BankLoginConfig> getBankLoginConfig() {
        // Both ports are marked as integer ports, and the optional customer, FTP and
        // data-directory entries are nullable. The FTP password is marked as a password. The
        // protocol "tcp" and charset "GBK" are read-only; HSBUtils encodes and decodes with this
        // charset, while getStringAbusolteLength always counts GBK bytes. With the default timeout
        // "3", HSBUtils.getSocket sets a read timeout of 3 * 1000 * 60 = 180000 ms. leaseNum
        // defaults to "1" and is set to integer.
        return Lists.newArrayList(
                BankLoginConfigUtil.getBankLoginConfig("ip"
                , ResManager.loadKDString("前置服务器IP","BankRequireConfig_0","ebg-aqap-banks-hsb-dc")
                , ""
                , false
                , false),
                BankLoginConfigUtil.getBankLoginConfig("exchangePort"
                        , ResManager.loadKDString("前置服务器端口","BankRequireConfig_1","ebg-aqap-banks-hsb-dc")
                        , ""
                        , false
                        , false)
                .set2IntegerPort(),
                BankLoginConfigUtil.getBankLoginConfig("frontProxy_Port"
                        , ResManager.loadKDString("前置机服务器文件端口号(默认20010)","BankRequireConfig_2","ebg-aqap-banks-hsb-dc")
                        , "20010"
                        , false
                        , false).set2IntegerPort(),
                BankLoginConfigUtil.getBankLoginConfig(CORP_NO
                        , ResManager.loadKDString("客户号（银行提供）","BankRequireConfig_3","ebg-aqap-banks-hsb-dc")).set2Nullable(),
                BankLoginConfigUtil.getBankLoginConfig(dataDir
                        , ResManager.loadKDString("徽商银行明细下载目录，填写本地前置机明细返回路径，例如c:/","BankRequireConfig_4","ebg-aqap-banks-hsb-dc")).set2Nullable(),
                BankLoginConfigUtil.getBankLoginConfig(ftpUsed
                        , ResManager.loadKDString("是否采用ftp方式(true或者false),暂时不使用无需配置","BankRequireConfig_5","ebg-aqap-banks-hsb-dc")
                        , "false"),
                BankLoginConfigUtil.getBankLoginConfig(ftpPort
                        , ResManager.loadKDString("ftp端口","BankRequireConfig_6","ebg-aqap-banks-hsb-dc")).set2Nullable(),
                BankLoginConfigUtil.getBankLoginConfig(ftpUserName
                        , ResManager.loadKDString("ftp用户名","BankRequireConfig_7","ebg-aqap-banks-hsb-dc")).set2Nullable(),
                BankLoginConfigUtil.getBankLoginConfig(ftpPd
                        , ResManager.loadKDString("ftp用户密码","BankRequireConfig_8","ebg-aqap-banks-hsb-dc")).set2password().set2Nullable(),
                BankLoginConfigUtil.getBankLoginConfig(ftpPath
                        , ResManager.loadKDString("ftp上传/下载文件路径(相对路径)","BankRequireConfig_9","ebg-aqap-banks-hsb-dc")).set2Nullable(),
                BankLoginConfigUtil.getBankLoginConfig("exchangeProtocol"
                        , ResManager.loadKDString("通讯协议","BankRequireConfig_10","ebg-aqap-banks-hsb-dc")
                        , "tcp").set2ReadOnly(),
                BankLoginConfigUtil.getBankLoginConfig("timeout"
                        , ResManager.loadKDString("超时设置","BankRequireConfig_11","ebg-aqap-banks-hsb-dc")
                        , "3"),
                BankLoginConfigUtil.getBankLoginConfig("charset"
                        , ResManager.loadKDString("字符集","BankRequireConfig_12","ebg-aqap-banks-hsb-dc")
                        , "GBK").set2ReadOnly(),
                BankLoginConfigUtil.getBankLoginConfig(waiting4Data
                        , ResManager.loadKDString("发出获取文件请求到下载文件过程中等待间隔(ms)","BankRequireConfig_13","ebg-aqap-banks-hsb-dc")
                        , "500"),
                BankLoginConfigUtil.getBankLoginConfig("leaseNum"
                        , ResManager.loadKDString("前置机并发锁数量","BankRequireConfig_14","ebg-aqap-banks-hsb-dc")
                        , ResManager.loadKDString("前置机连接并发设置，重启服务生效","BankRequireConfig_15","ebg-aqap-banks-hsb-dc")
                        , "1"
                        , true
                        , false).set2Integer()


                );
    }
}
