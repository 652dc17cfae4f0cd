/*
 * Signs a text through a signing service. sign stores the text in originData and runs the
 * inherited doBiz, which sends the request and gets the signature. pack and parse are the
 * overrides that build that request and read its reply. pack wraps the text in a msg document with
 * a fixed header and its encoded length, and getSignedData extracts signed_data or raises a
 * service exception. Because the text lives in a field, overlapping signing calls must not share
 * one instance.
 */
package kd.ebg.aqap.banks.gzcb.dc.sign;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gzcb.dc.helper.DomHelper;
import kd.ebg.aqap.banks.gzcb.dc.helper.EncodingUtil;
import kd.ebg.aqap.business.sign.AbstractSignImpl;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

public class SignService extends AbstractSignImpl {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(SignService.class);

    /**
     * sign sets this before each doBiz call and pack reads it. It stays null until sign is first
     * called.
     */
    private String originData;

    @Override
    public String pack() {
        // origin_data_len is the length of originData encoded in the request charset, which can
        // exceed its character count for multi-byte text. The same charset is declared in the XML
        // header.
        return "<?xml version=\"1.0\" encoding=\"" + RequestContextUtils.getCharset() + "\" ?>\n" +
                "<msg>\n" +
                "<msg_head>\n" +
                "<msg_type>0</msg_type>\n" +
                "<msg_id>1005</msg_id>\n" +
                "<msg_sn>0</msg_sn>\n" +
                "<version>1</version>\n" +
                "</msg_head>\n" +
                "<msg_body>\n" +
                "<origin_data_len>" + EncodingUtil.encode(originData, RequestContextUtils.getCharset()).length + "</origin_data_len>\n" +
                "<origin_data>" + this.originData + "</origin_data>\n" +
                "</msg_body>\n" +
                "</msg>";
    }

    @Override
    public String parse(String responseData) {
        return getSignedData(responseData);
    }

    @Override
    public String getConnectionURI() {
        return null;
    }

    @Override
    public Map<String, String> getHttpHeader() {
        return null;
    }

    @Override
    public String sign(String unSignedData) {
        this.originData = unSignedData;
        log.info("---------签名开始----------");
        // The returned signature is whatever parse extracted from the signing reply.
        String signedData = this.doBiz();//doBiz： 发送请求+获取签名
        log.info("---------签名完成----------");
        return signedData;
    }

    /**
     * 从返回的内容中取出签名数据
     */
    private String getSignedData(String sidnedContent) {
        log.info(ResManager.loadKDString("准备解析返回的节点<signed_data>数据.", "SignService_0", "ebg-aqap-banks-gzcb-dc", new Object[0]));
        // A reply without an XML declaration is treated as also lacking its opening tag. The
        // declaration and a msg start tag are prefixed so the text parses with a single msg root.
        if (!sidnedContent.startsWith("<?xml")) {
            String add = "<?xml version=\"1.0\" encoding=\"" + RequestContextUtils.getCharset() + "\"?>" + "<msg>";
            log.info(String.format(ResManager.loadKDString("返回数据未包含<?xml 头指令,银企补充数据:%s", "SignService_4", "ebg-aqap-banks-gzcb-dc", new Object[0]), add));
            sidnedContent = add + sidnedContent;
        }
        // The encoding name in the text is rewritten to the request charset, so the declaration
        // agrees with the charset passed to string2Root.
        sidnedContent = sidnedContent.replaceAll("UTF-8", RequestContextUtils.getCharset());
        Element msg = JDomUtils.string2Root(sidnedContent, RequestContextUtils.getCharset());
        Element msgBody = DomHelper.getChildElementNotNull(msg, "msg_body");
        String errorNo = DomHelper.getChildText(msgBody, "error_no");
        // Any error_no text means signing failed. This is checked before signed_data is read.
        if (null != errorNo) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("签名失败, 签名返回错误号<error_no>:%s", "SignService_5", "ebg-aqap-banks-gzcb-dc", new Object[0]), errorNo));
        }
        String signedData = DomHelper.getChildTextNotNull(msgBody, "signed_data");
        if (signedData != null) {
            return signedData;
        } else {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,返回数据中节点<signed_data>不存在", "SignService_3", "ebg-aqap-banks-gzcb-dc", new Object[0]));
        }
    }
}
