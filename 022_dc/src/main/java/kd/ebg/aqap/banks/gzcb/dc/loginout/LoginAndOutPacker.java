/*
 * Builds the signed sign-on request. The header fields, the user ID and the hashed password go
 * into an XML tree, SignService signs a pipe-joined string of the same values, and the tree is
 * serialized on one line. The result is then handed to GZCBEBankDataHelper.add with the
 * srv001_signOn code.
 */
package kd.ebg.aqap.banks.gzcb.dc.loginout;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gzcb.dc.GZCBEBankDataHelper;
import kd.ebg.aqap.banks.gzcb.dc.GZCB_DC_Constants;
import kd.ebg.aqap.banks.gzcb.dc.helper.DomHelper;
import kd.ebg.aqap.banks.gzcb.dc.sign.SignService;
import kd.ebg.aqap.common.core.utils.DateUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Document;
import org.jdom.Element;

/**
 * 签到报文组装：生成xml格式的数据，其中签名调用SignService生成
 */
public class LoginAndOutPacker extends GZCB_DC_Constants {

    /**
     * 组装签到(srv001_signOn)请求报文
     */
    public static String packLoginMsg() {
        Element GZCBEBankData = new Element("GZCBEBankData");
        Element opReq = JDomUtils.addChild(GZCBEBankData, "opReq");

        // The serial comes from Sequence rather than the request context, and the same value goes
        // into both the tag and the signed string.
        String serialNo = Sequence.genSequence();//交易流水号
        JDomUtils.addChild(opReq, "serialNo", serialNo);

        // The time string is captured once so that the reqTime tag and the signed text agree.
        String date = DateUtil.formatDateTime(new Date());//报文请求时间
        JDomUtils.addChild(opReq, "reqTime", date);

        Element ReqParam = JDomUtils.addChild(opReq, "ReqParam");

        String userID = RequestContextUtils.getBankParameterValue("userID");
        JDomUtils.addChild(ReqParam, "userID", userID);

        String userPWD = RequestContextUtils.getBankParameterValue("userPWD");
        userPWD = getMD5(userPWD);
        // getMD5 returns null only for an empty password parameter, so this check rejects a
        // missing userPWD before anything is signed.
        if (userPWD == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取userPWD发生空指针异常",
                    "LoginAndOutPacker_0", "ebg-aqap-banks-gzcb-dc"));
        }
        userPWD = userPWD.toLowerCase();
        JDomUtils.addChild(ReqParam, "userPWD", userPWD);//得到的 MD5 加密串要求全小写。

        // The signature covers the lowercase digest sent in userPWD. Field order and the trailing
        // "|" must match what the bank verifies.
        String sign = serialNo + "|" + date + "|" + userID + "|" + userPWD + "|";

        Element signInfo = JDomUtils.addChild(GZCBEBankData, "signInfo");
        SignService signService = new SignService();
        JDomUtils.addChild(signInfo, "signed_data", signService.sign(sign));

        Document document = new Document(GZCBEBankData);
        String xml = DomHelper.doc2StringPlain(document, RequestContextUtils.getCharset());

        // The literal "-1" goes where the balance query passes a session id obtained from
        // LoginAndOut.
        return GZCBEBankDataHelper.add(xml, "-1", "srv001_signOn");
    }

    /**
     * 对用户密码进行MD5摘要，密码为空时返回null
     */
    private static String getMD5(String password) {
        // Empty input returns null instead of a hash, and packLoginMsg turns that null into an
        // exception.
        if (StringUtils.isEmpty(password)) {
            return null;
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        assert md5 != null;
        // getBytes with no argument encodes with the JVM default charset.
        md5.update(password.getBytes());

        StringBuilder sb = new StringBuilder();
        // MD5 yields 16 bytes, so the result is 32 hex digits; %02X pads and treats each byte as
        // unsigned, so byte -1 becomes "FF" and 10 becomes "0A".
        for (byte b : md5.digest()) {
            //每个字节按两位大写十六进制拼接
            sb.append(String.format("%02X", b));
        }

        return sb.toString();
    }

}
