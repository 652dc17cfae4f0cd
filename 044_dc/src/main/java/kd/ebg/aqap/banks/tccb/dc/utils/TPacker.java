package kd.ebg.aqap.banks.tccb.dc.utils;

import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

/**
 * 组装请求报文的公共部分。请求报文的根节点 RequestMessage 下先是报文头 RequestHeader，业务服务再加 RequestBody/RequestRecord；
 * 银行应答相应为 RespondHeader（respondCode、respondInfo、respondTime）和 RespondBody/RespondRecord。
 */
public class TPacker {

    static EBGLogger log = EBGLogger.getInstance().getLogger(TPacker.class);

    private TPacker() {
    }

    /**
     * 创建带报文头的请求根节点
     *
     * @param trCode       交易码，如 B2eQueryAccountDetail
     * @param userID       企业客户号
     * @param userPassword 客户密码
     * @param operatorID   操作员号
     * @param reqNo        请求流水号，每个请求唯一
     * @param recordNum    报文体中 RequestRecord 的个数
     * @param requestTime  请求时间，如 2024-03-05T14:07:09
     * @return 根节点，报文头已加入
     */
    public static Element createCommonHead(String trCode, String userID, String userPassword, String operatorID,
            String reqNo, String recordNum, String requestTime) {
        Element root = JDomUtils.createRoot("RequestMessage");
        // Children are written in the order they are added, so the header fields follow the order
        // of these calls.
        Element header = JDomUtils.addChild(root, "RequestHeader");
        JDomUtils.addChild(header, "trCode", trCode);//交易码
        JDomUtils.addChild(header, "userID", userID);//客户号
        JDomUtils.addChild(header, "userPassword", userPassword);//密码
        JDomUtils.addChild(header, "operatorID", operatorID);//操作员
        JDomUtils.addChild(header, "reqNo", reqNo);//请求流水号
        // This count must equal the number of RequestRecord elements the caller adds to
        // RequestBody.
        JDomUtils.addChild(header, "recordNum", recordNum);//记录数
        JDomUtils.addChild(header, "requestTime", requestTime);//请求时间
        return root;
    }

    /**
     * 获取通信地址：前置机 B2e 服务的地址取银行参数 HttpUri，各交易共用，由报文头的交易码区分；未配置时为空串（前置机根路径）
     *
     * @param type 业务类型，如 detail、pay，只用于日志
     * @return 通信地址
     */
    public static String getHttpUrl(String type) {
        String httpUri = "";
        try {
            // Any exception while reading the parameter is logged and treated as unconfigured, so
            // the call goes on with "".
            httpUri = RequestContextUtils.getBankParameterValue("HttpUri");
        } catch (Exception e) {
            log.error("获取通信地址HttpUri出错", e);
        }
        // A null value also ends up as "".
        if (StringUtils.isEmpty(httpUri)) {
            httpUri = "";
        }
        log.info("业务类型" + type + "的通信地址：" + httpUri);
        return httpUri;
    }
}
