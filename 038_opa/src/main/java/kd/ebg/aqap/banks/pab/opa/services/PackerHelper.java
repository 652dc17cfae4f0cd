/*
 * Builds the signed request message for the bank channel: a fixed-width header totalling 222
 * positions is assembled field by field, the XML body is appended, and the whole string is signed
 * with the platform private certificate. createReqMsgWithHead drives the flow. It writes each
 * header field through addFomatedField (space-padded, left-aligned) or addFomatedFieldNumber
 * (zero-padded, right-aligned), then hands the result to signData. signData loads the certificate
 * from the Spring-managed CertRepository, unwraps it through getCipherInfo and DesUtil, and
 * appends the signature length and the signature. The request-context charset governs the field
 * padding, the body length and the signed bytes.
 */
package kd.ebg.aqap.banks.pab.opa.services;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.pab.opa.services.utils.EncodingUtil;
import kd.ebg.aqap.banks.pab.opa.sign.util.B2BICUtils;
import kd.ebg.aqap.banks.pab.opa.sign.util.StringTool;
import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.core.utils.DesUtil;
import kd.ebg.aqap.common.core.utils.StringFormater;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.CertInfo;
import kd.ebg.aqap.common.model.repository.CertRepository;
import kd.ebg.aqap.common.security.manage.AESCipherSecurity;
import kd.ebg.aqap.common.security.manage.CipherInfo;
import kd.ebg.aqap.common.utils.SpringContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackerHelper {
    private static Logger logger = LoggerFactory.getLogger(PackerHelper.class);

    /**
     * Single-request form: passes pageNum 0, so the follow-on flag becomes "0" and the request
     * count field becomes "000".
     */
    public static String createReqMsgWithHead(String reqNo, String tradeCode, String xmlStr, String zuID) {
        return createReqMsgWithHead(reqNo, tradeCode, xmlStr, zuID, 0);
    }

    /**
     * 组装请求电文
     *
     * @param pageNum   次数
     */
    public static String createReqMsgWithHead(String reqNo, String tradeCode, String xmlStr, String zuID, int pageNum) {

        // 构建报文头
        StringBuilder sb = new StringBuilder();
        // The charset is read once, so the body length written into the header and the bytes
        // handed to the signer come from the same encoding.
        String charSet = RequestContextUtils.getCharset();

        //6：报文类别编号(A00101)
        addFomatedField(sb, ResManager.loadKDString("报文类别编号", "PackerHelper_0", "ebg-aqap-banks-pab-opa", new Object[0]), "A00101", 6);
        //2：报文编码
        addFomatedField(sb, ResManager.loadKDString("报文编码", "PackerHelper_1", "ebg-aqap-banks-pab-opa", new Object[0]), SzdbNewMessageUtil.getCharsetParameterValue(RequestContextUtils.getCharset()), 2);
        //2：通讯协议
        addFomatedField(sb, ResManager.loadKDString("通讯协议", "PackerHelper_2", "ebg-aqap-banks-pab-opa", new Object[0]), "01", 2);
        //20：企业银企直联标准代码
        addFomatedField(sb, ResManager.loadKDString("企业银企直联标准代码", "PackerHelper_3", "ebg-aqap-banks-pab-opa", new Object[0]), RequestContextUtils.getBankParameterValue("EnterpriseCode"), 20);

        // 计算请求xml 长度
        int xmlLeng = EncodingUtil.encode(xmlStr, charSet).length;
        //10: 接收报文长度
        addFomatedFieldNumber(sb, ResManager.loadKDString("接收报文长度", "PackerHelper_4", "ebg-aqap-banks-pab-opa", new Object[0]), String.valueOf(xmlLeng), 10);
        //6：交易码
        addFomatedField(sb, ResManager.loadKDString("交易码", "PackerHelper_5", "ebg-aqap-banks-pab-opa", new Object[0]), tradeCode, 6);
        //5 : 操作员代码
        addFomatedField(sb, ResManager.loadKDString("操作员代码", "PackerHelper_6", "ebg-aqap-banks-pab-opa", new Object[0]), "", 5);
        //2: 服务类型
        addFomatedField(sb, ResManager.loadKDString("服务类型", "PackerHelper_7", "ebg-aqap-banks-pab-opa", new Object[0]), "01", 2);
        //8：交易日期
        addFomatedField(sb, ResManager.loadKDString("交易日期", "PackerHelper_8", "ebg-aqap-banks-pab-opa", new Object[0]), DateTimeUtils.format(new Date(), "yyyyMMdd"), 8);
        //6：交易时间
        addFomatedField(sb, ResManager.loadKDString("交易时间", "PackerHelper_9", "ebg-aqap-banks-pab-opa", new Object[0]), DateTimeUtils.format(new Date(), "HHmmss"), 6);
        //20：请求方系统流水号
        addFomatedField(sb, ResManager.loadKDString("请求方系统流水号", "PackerHelper_10", "ebg-aqap-banks-pab-opa", new Object[0]), reqNo, 20);
        //6：返回码
        addFomatedField(sb, ResManager.loadKDString("返回码", "PackerHelper_11", "ebg-aqap-banks-pab-opa", new Object[0]), "", 6);
        //100：返回描述 虚拟商户号ZuID
        addFomatedField(sb, ResManager.loadKDString("返回描述", "PackerHelper_12", "ebg-aqap-banks-pab-opa", new Object[0]), "ZuID=" + zuID, 100);
        //1：后续包标志
        if (0 == pageNum) {
            addFomatedField(sb, ResManager.loadKDString("后续包标志", "PackerHelper_13", "ebg-aqap-banks-pab-opa", new Object[0]), "0", 1);
        } else {
            // Any nonzero pageNum, for example 2, sets the follow-on flag to "1". The
            // request-count field that follows carries pageNum zero-padded to three digits, as
            // "002".
            addFomatedField(sb, ResManager.loadKDString("后续包标志", "PackerHelper_13", "ebg-aqap-banks-pab-opa", new Object[0]), "1", 1);
        }
        //3：请求次数
        addFomatedFieldNumber(sb, ResManager.loadKDString("请求次数", "PackerHelper_14", "ebg-aqap-banks-pab-opa", new Object[0]), String.valueOf(pageNum), 3);
        //1 ：签名标识
        addFomatedField(sb, ResManager.loadKDString("签名标识", "PackerHelper_15", "ebg-aqap-banks-pab-opa", new Object[0]), "0", 1);
        //1：签名数据包格式
        addFomatedField(sb, ResManager.loadKDString("签名数据包格式", "PackerHelper_16", "ebg-aqap-banks-pab-opa", new Object[0]), "1", 1);
        //12：签名算法
        addFomatedField(sb, ResManager.loadKDString("签名算法", "PackerHelper_17", "ebg-aqap-banks-pab-opa", new Object[0]), "RSA-SHA1", 12);
        //10：签名数据长度
        addFomatedField(sb, ResManager.loadKDString("签名数据长度", "PackerHelper_18", "ebg-aqap-banks-pab-opa", new Object[0]), "0000000000", 10);
        //1：附件数目
        addFomatedField(sb, ResManager.loadKDString("附件数目", "PackerHelper_19", "ebg-aqap-banks-pab-opa", new Object[0]), "0", 1);

        //拼装报文头和报文体
        sb.append(xmlStr);
        // signData receives header plus body, so the signature covers both; the header's own
        // signature-length field stays "0000000000".
        return signData(sb.toString(), charSet);
    }

    /**
     * 签名
     */
    public static String signData(String beforeSignData, String charSet) {

        // Everything inside, including the missing-certificate exception thrown below, is caught
        // and rethrown as a "签名失败" service exception carrying the original message and cause.
        try {
            //获取证书
            CertRepository certRepository = SpringContextUtil.getBean(CertRepository.class);
            // The certificate is looked up by the current request's bank version ID under the
            // fixed key "plateForm_private_certInfo".
            CertInfo certInfo = certRepository.findPlateFormCertByBankVersionIDAndBankConfigID(
                    RequestContextUtils.getRequestContext().getBankVersionID(),
                    "plateForm_private_certInfo");
            if (certInfo == null) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取证书失败，联系银企云管理员配置签名证书", "PackerHelper_20", "ebg-aqap-banks-pab-opa", new Object[0]));
            }

            //解密
            CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());
            // getCipherInfo unwraps the stored content and Base64-decodes its cipher data. DesUtil
            // then decrypts those bytes using the cert's custom ID, cipher version and cert ID,
            // yielding the key file that B2BICUtils signs with together with the cert password.
            byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(), cipherInfo.getCipherVersion(), certInfo.getCertID());
            // 签名
            String signData = B2BICUtils.sign(beforeSignData.getBytes(charSet), charSet, fileContent, certInfo.getCertPassword());
            //签名数据长度
            String signDataLength = String.valueOf(signData.getBytes(charSet).length);
            // Output layout: the unsigned message, then the signature's byte length in the request
            // charset padded with '0' to six characters, then the signature itself.
            return beforeSignData + StringTool.fillChar(signDataLength, '0', 6, true) + signData;
        } catch (Exception ex) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("签名失败：%s", "PackerHelper_24", "ebg-aqap-banks-pab-opa", new Object[0]), ex.getMessage()), ex);
        }
    }


    /**
     * 	根据长度补齐报文字段，默认走左对齐
     */
    public static void addFomatedField(StringBuilder sb, String fieldName, String fieldValue, int fixLen) {
        // Text fields: the value is left-aligned and padded with spaces to fixLen, with the
        // request charset passed to formatLen.
        String formatedValue = formatLen4Normal(fieldName, fieldValue, fixLen);
        sb.append(formatedValue);
    }

    /**
     * 根据类型补齐报文字段，数字就走右对齐，
     */
    public static void addFomatedFieldNumber(StringBuilder sb, String fieldName, String fieldValue, int fixLen) {
        // Numeric fields such as the body length and request count are right-aligned with '0'; for
        // example, a body length of 1234 in width 10 becomes "0000001234".
        String formatedValue = formatLen4Number(fieldName, fieldValue, fixLen);
        sb.append(formatedValue);
    }

    /**
     * 用0右对齐补齐
     */
    public static String formatLen4Number(String fieldName, String fieldValue, int fixLen) {
        try {
            // An UnsupportedEncodingException for the configured charset is rethrown as a service
            // exception that names the field being formatted.
            return StringFormater.formatLen(fieldValue, fixLen, true, '0', RequestContextUtils.getCharset());
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("格式化'%1$s'字段异常.%2$s", "PackerHelper_25", "ebg-aqap-banks-pab-opa", new Object[0]), fieldName, e.getMessage()), e);
        }
    }

    /**
     * 用空白左对齐补齐
     */
    public static String formatLen4Normal(String fieldName, String fieldValue, int fixLen) {
        try {
            // Same charset failure handling as the numeric variant, naming the field.
            return StringFormater.formatLen(fieldValue, fixLen, false, ' ', RequestContextUtils.getCharset());
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("格式化'%1$s'字段异常.%2$s", "PackerHelper_25", "ebg-aqap-banks-pab-opa", new Object[0]), fieldName, e.getMessage()), e);
        }
    }

    /**
     * 根据密文数据获取内部对象
     *
     * @param data 密文数据
     */
    private static CipherInfo getCipherInfo(String data) {
        // AESCipherSecurity parses the stored string into a CipherInfo. Its cipher data is then
        // Base64-decoded into fileBytes, which signData needs before decryption.
        AESCipherSecurity security = SpringContextUtil.getBean(AESCipherSecurity.class);
        CipherInfo cipherInfo = security.getCipherInfo(data);
        // Version 0 uses the JDK decoder, which rejects characters outside the Base64 alphabet,
        // such as line breaks. Other versions use commons-codec, which skips such characters.
        if (cipherInfo.getCipherVersion() == 0) {
            cipherInfo.setFileBytes(Base64.getDecoder().decode(cipherInfo.getCipherData()));
        } else {
            cipherInfo.setFileBytes(org.apache.commons.codec.binary.Base64.decodeBase64(cipherInfo.getCipherData()));
        }
        return cipherInfo;
    }
}
