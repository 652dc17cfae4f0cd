/*
 * Builds the JSON business parameters for gateway calls, serializes and parses them, reads the
 * result code and message, and opens the per-call connection. A caller starts from newBizContent,
 * which fills the common fields from the current bank parameters, adds its own fields, and turns
 * the object into text with buildRequest. That text is written to the connection returned by
 * connection(apiPath). The reply text goes through parseResponse, and getReturnCode and
 * getReturnMsg read its outcome. All settings come from RequestContextUtils, so every method
 * depends on the request context of the current bank call.
 */
package kd.ebg.aqap.banks.icbcasia.dc.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbcasia.dc.IcbcAsiaMetaDataImpl;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.conf.IParameter;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

/**
 * 工行开放平台网关请求的业务参数与应答的业务结果
 * 请求由工行客户端（RequestUtil.createClient）签名后以表单 POST 到 API 路径，业务参数为 biz_content（JSON）；
 * 应答中网关签过名的 response_biz_content 为业务结果（return_code 为 0 时成功）。
 */
public class IcbcApiHelper {

    /**
     * One logger for the class; both request and reply bodies are logged in full at info level.
     */
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(IcbcApiHelper.class);

    /**
     * Key read by getReturnCode; getReturnMsg reads RETURN_MSG alongside it.
     */
    public static final String RETURN_CODE = "return_code";
    public static final String RETURN_MSG = "return_msg";

    /**
     * 业务参数公共部分：集团CIS号、归属银行编号
     */
    public static JSONObject newBizContent() {
        IParameter parameter = RequestContextUtils.getParameter();
        // An ordered JSONObject keeps insertion order, so cis and bank_code come first in the
        // serialized text, before any fields the caller adds later.
        JSONObject biz = new JSONObject(true);
        // Missing parameters become empty strings, so the keys still appear in the JSON. fastjson
        // leaves null-valued keys out of toJSONString by default.
        biz.put("cis", nullAsBlank(parameter.getBankParameter("cis")));
        biz.put("bank_code", nullAsBlank(parameter.getBankParameter("bankCode")));
        return biz;
    }

    /**
     * 银行测试系统日期（yyyyMMdd）：配置时用于代替当天
     */
    public static String getTestServerDate() {
        String date = RequestContextUtils.getBankParameterValue(IcbcAsiaMetaDataImpl.testServerDate);
        // A blank setting gives null rather than an empty string, so a caller can test for null to
        // fall back to the real date; a set value is trimmed.
        return StringUtils.isEmpty(date) ? null : date.trim();
    }

    /**
     * 请求报文：业务参数（biz_content）的 JSON，公共参数与签名由工行客户端在发送时加上
     */
    public static String buildRequest(String apiPath, JSONObject bizContent) {
        // The string returned is exactly what gets logged; apiPath only labels the log line and is
        // not part of the body.
        logger.info("工行开放平台请求 " + apiPath + "：" + bizContent.toJSONString());
        return bizContent.toJSONString();
    }

    /**
     * 解析应答：工行客户端已验过网关签名的 response_biz_content
     */
    public static JSONObject parseResponse(String rspStr) {
        // Null or empty replies fail here with a service exception instead of reaching the JSON
        // parser.
        if (StringUtils.isEmpty(rspStr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("工行开放平台返回为空",
                    "IcbcApiHelper_2", "ebg-aqap-banks-icbcasia-dc", new Object[0]));
        }
        logger.info("工行开放平台应答：" + rspStr);
        // Text that is not a JSON object makes parseObject fail, and that error propagates to the
        // caller.
        return JSON.parseObject(rspStr);
    }

    /**
     * 业务返回码，缺少时为 -1
     */
    public static int getReturnCode(JSONObject biz) {
        // getInteger also converts a numeric string, so "0" and 0 both give 0; a missing key gives
        // null, which becomes -1.
        Integer code = biz.getInteger(RETURN_CODE);
        return code == null ? -1 : code;
    }

    /**
     * 返回信息：已知错误码用对照表中的说明
     */
    public static String getReturnMsg(JSONObject biz) {
        // The message is built from the same return code, so a missing code is passed to PayStatus
        // as -1.
        int code = getReturnCode(biz);
        String msg = biz.getString(RETURN_MSG);
        if (PayStatus.INSTANCE.isFail(code)) {
            String known = PayStatus.INSTANCE.convertTrans(code);
            // For a code PayStatus reports as a failure, its text comes first and the gateway
            // message follows after a space. For example, known text K with return_msg "x" gives
            // "K x", while an empty return_msg gives just "K".
            return StringUtils.isEmpty(msg) ? known : known + " " + msg;
        }
        // Every other code returns the gateway message unchanged, or "" when it is absent, so
        // callers never get null.
        return msg == null ? "" : msg;
    }

    /**
     * 与网关的一次交互：由按当前银行登录创建的工行客户端把请求发到登录的地址（协议://ip:端口）上的 API 路径
     */
    public static IConnection connection(String apiPath) {
        String url = RequestContextUtils.getExchangeProtocol().toLowerCase() + "://"
                + RequestContextUtils.getBankParameterValue("ip") + ":" + RequestContextUtils.getExchangePort() + apiPath;
        // A new client and connection are made on every call; nothing is cached between requests.
        return new IcbcClientConnection(RequestUtil.createClient(null), url, getCharset());
    }

    private static String getCharset() {
        String charset = RequestContextUtils.getCharset();
        // Falls back to UTF-8 when no charset is configured; the same value is used for both the
        // request and the reply.
        return StringUtils.isEmpty(charset) ? "UTF-8" : charset;
    }

    private static String nullAsBlank(String value) {
        return value == null ? "" : value;
    }

}
