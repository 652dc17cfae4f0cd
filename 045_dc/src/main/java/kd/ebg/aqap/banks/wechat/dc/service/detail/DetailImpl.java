/*
 * Downloads one day's WeChat bill and turns its rows into transaction details. pack checks that
 * the request covers a single day, reads the account's settings from BankBusinessConfig, builds an
 * XML request and signs it over the same fields it sends. getConnection points the connection at
 * the configured address path. parse either raises an XML reply as a service exception or reads
 * the comma-separated bill line by line until the summary row. Only history queries are served;
 * detail always throws.
 */
package kd.ebg.aqap.banks.wechat.dc.service.detail;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.wechat.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.wechat.dc.WechatMetaDataImpl;
import kd.ebg.aqap.banks.wechat.dc.util.RequestUtil;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.DateUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    private final EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public String pack(BankDetailRequest request) {
        LocalDate startDate = request.getStartDate();
        LocalDate endDate = request.getEndDate();
        // The bill interface returns one day per call, so a range spanning two days is rejected
        // before any setting is read.
        if (!DateUtil.isSameDay(startDate, endDate)) {
            throw EBExceiptionUtil.serviceException(ResManager
                    .loadKDString("查询开始时间和结束时间不同，微信对账单接口一次只能获取一天的数据",
                            "DetailImpl_0", "ebg-aqap-banks-wechat-dc"));
        }

        Element root = new Element("xml");
        String accNo = request.getAcnt().getAccNo();
        // map mirrors every child added to root except sign and is the input to RequestUtil.sign;
        // a field added to the XML without a matching put would be sent but not signed.
        Map<String, String> map = new HashMap(16);

        String appid = BankBusinessConfig.getAppId(accNo);
        if (StringUtils.isEmpty(appid)) {
            throw EBExceiptionUtil.serviceException(ResManager
                    .loadKDString("服务商商户APPID不能为空，请到银企云的'银企账户'的附加属性中进行维护",
                            "DetailImpl_1", "ebg-aqap-banks-wechat-dc"));
        }
        JDomUtils.addChild(root, "appid", appid);
        map.put("appid", appid);

        String mch_id = BankBusinessConfig.getBusinessId(accNo);
        if (StringUtils.isEmpty(mch_id)) {
            throw EBExceiptionUtil.serviceException(ResManager
                    .loadKDString("商户号不能为空，请到银企云的'银企账户'的附加属性中进行维护",
                            "DetailImpl_2", "ebg-aqap-banks-wechat-dc"));
        }
        JDomUtils.addChild(root, "mch_id", mch_id);
        map.put("mch_id", mch_id);

        // bill_date comes from startDate alone, which the same-day check above makes equal to the
        // day of endDate.
        JDomUtils.addChild(root, "bill_date", startDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        map.put("bill_date", startDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));

        JDomUtils.addChild(root, "bill_type", "ALL");


        map.put("bill_type", "ALL");

        // Sub-merchant values are optional; when empty they are left out of both the XML and the
        // signed map.
        String sub_appid = BankBusinessConfig.getSubAppId(accNo);
        if (!StringUtils.isEmpty(sub_appid)) {
            JDomUtils.addChild(root, "sub_appid", sub_appid);
            map.put("sub_appid", sub_appid);
        }

        String sub_mch_id = BankBusinessConfig.getSubBusinessId(accNo);
        if (!StringUtils.isEmpty(sub_mch_id)) {
            JDomUtils.addChild(root, "sub_mch_id", sub_mch_id);
            map.put("sub_mch_id", sub_mch_id);
        }
        // A fresh value from Sequence.gen18Sequence gives each request its own nonce_str, which is
        // also signed.
        String nonce_str = Sequence.gen18Sequence();
        JDomUtils.addChild(root, "nonce_str", nonce_str);
        map.put("nonce_str", nonce_str);


        String key = BankBusinessConfig.getSignKey(accNo);
        if (StringUtils.isEmpty(key)) {
            throw EBExceiptionUtil.serviceException(ResManager
                    .loadKDString("签名密钥不能为空，请到银企云的'银企账户'的附加属性中进行维护",
                            "DetailImpl_3", "ebg-aqap-banks-wechat-dc"));
        }
        // sign is appended last because it is computed from all the other fields collected in map.
        JDomUtils.addChild(root, "sign", RequestUtil.sign(map, key));

        // The request-context charset is used here and again in parse, so the request is encoded
        // and the reply decoded the same way.
        String encoding = RequestContextUtils.getCharset();
        String requestParams = JDomUtils.root2String(root, encoding);
        logger.info("微信下载对账单接口请求报文:{}", requestParams);

        return requestParams;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest detailRequest, String response) {

        logger.info("微信下载对账单接口响应报文:{}", response);
        // Any reply containing an xml element is treated as a failure: this branch always throws,
        // putting return_code, error_code and return_msg into the message. Every other body is
        // parsed as bill text below.
        if (response.contains("<xml>")){
            Element root = JDomUtils.string2Root(response, RequestContextUtils.getCharset());
            String returnCode = root.getChildText("return_code");
            String returnMsg = root.getChildText("return_msg");
            String errorCode = root.getChildText("error_code");
            String errorMsg = String.format(ResManager.loadKDString("查询微信对账单失败，微信返回状态码：%1$s，失败错误码：%2$s，错误码描述：%3$S",
                    "DetailImpl_4","ebg-aqap-banks-wechat-dc"),returnCode,errorCode,returnMsg);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        BankAcnt acnt = detailRequest.getAcnt();
        String[] result = response.split("\\n");
        List<DetailInfo> list = new ArrayList(result.length);
        try {
            for (int i = 0; i < result.length; i++) {

                if (i < 1) {
                    continue;
                }

                // Backticks are removed from the whole line before splitting on commas, so a field
                // such as `1.00 is read as 1.00.
                String[] strs = result[i].replace("`", "").split(",");

                // The label is compared against the text the bill itself uses, as well as the
                // localized text loaded through ResManager.
                if ("总交易单数".equalsIgnoreCase(strs[0]) || ResManager.loadKDString("总交易单数","DetailImpl_7","ebg-aqap-banks-wechat-dc").equalsIgnoreCase(strs[0])) {
                    break;
                }

                DetailInfo info = new DetailInfo();
                //微信交易时间格式不对，处理
                String  transTime  = strs[0].replaceAll("：",":");

                // The date-time pattern lets LocalDate.parse read the full timestamp and keep only
                // its date, while setTransTime keeps the whole value. A row that does not match
                // this format makes both calls fail, and the catch below turns that into a service
                // exception.
                info.setTransDate(LocalDate.parse(transTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                info.setTransTime(LocalDateTime.parse(transTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));

                info.setId(Sequence.gen18Sequence());
                info.setBankVersionID(acnt.getBankVersionId());
                info.setBankLoginID(acnt.getBankLoginId());
                info.setCurrency(acnt.getCurrency());
                info.setImplClassName(DetailImpl.class.getName());
                // Rows come from a past day's bill, so every detail is flagged as history.
                info.setHistory(true);

                //微信：金额为正记贷方，为负记借方，另一方传0
                BigDecimal big = new BigDecimal(strs[12]);
                // Example: strs[12] = -3.50 gives debit 3.50 and credit 0; 3.50 gives debit 0 and
                // credit 3.50; zero sets both sides to 0.
                if (big.compareTo(BigDecimal.ZERO) == 0) {
                    info.setDebitAmount(BigDecimal.ZERO);
                    info.setCreditAmount(BigDecimal.ZERO);
                } else if (big.compareTo(BigDecimal.ZERO) > 0) {
                    info.setDebitAmount(BigDecimal.ZERO);
                    info.setCreditAmount(big.abs());
                } else {
                    info.setDebitAmount(big.abs());
                    info.setCreditAmount(BigDecimal.ZERO);
                }
                info.setUseCn(ResManager.loadKDString("网上支付","DetailImpl_8","ebg-aqap-banks-wechat-dc"));
                info.setAccNo(acnt.getAccNo());
                info.setAccName(acnt.getAccName());
                info.setBankName(acnt.getBankName());
                // Fixed column positions in the bill row: 10 is the opposite bank name, 20 the
                // explanation, 8 the business type, 5 the transaction number used as both bizRefNo
                // and bankDetailNo, and 22 the service charge.
                info.setOppBankName(strs[10]);
                info.setTransType("normal");
                info.setExplanation(strs[20]);
                info.setBusType(strs[8]);
                info.setBizRefNo(strs[5]);
                String serviceCharge = strs[22];
                BigDecimal charge = new BigDecimal(serviceCharge);
                // Rounding mode 1 is ROUND_DOWN, applied after abs, so a charge of -0.016 becomes
                // 0.01.
                info.setTransferCharge(charge.abs().setScale(2, 1));
                String transNo = strs[5];
                // The JSON map keeps the raw text of time, amount and transaction number under the
                // key names that getDetailUniqueRule lists; strs[0] here is the time before the
                // colon replacement.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("transTime", strs[0]);
                jsonObject.put("amount", strs[12]);
                jsonObject.put("transNo", transNo);
                info.setJsonMap(jsonObject.toString());
                info.setBankDetailNo(transNo);
                list.add(info);
            }
        } catch (Exception e) {
            // Any failure in the loop, such as a short row or an unparsable number, is logged and
            // rethrown as one service exception, so no partial list is returned.
            logger.error("解析微信对账单发生异常",e);
            throw EBExceiptionUtil
                    .serviceException(ResManager.loadKDString("解析微信对账单发生异常",
                            "DetailImpl_9", "ebg-aqap-banks-wechat-dc"),e);
        }
        EBBankDetailResponse ebBankDetailResponse = new EBBankDetailResponse();
        ebBankDetailResponse.setDetails(list);
        return ebBankDetailResponse;
    }


    @Override
    public IConnection getConnection(ConnectionFactory factory) {
        // The URI is taken from the address login setting before the base class builds the
        // connection.
        factory.setUri(RequestContextUtils.getBankParameterValue(WechatMetaDataImpl.address));
        return super.getConnection(factory);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "wechat_detail";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("下载微信对账单并解析成交易明细入库",
                "DetailImpl_10","ebg-aqap-banks-wechat-dc");
    }

    @Override
    public EBBankDetailResponse detail(BankDetailRequest detailRequest) {
        // Current-day queries are refused; bills are read only through the history path of pack
        // and parse.
        throw EBExceiptionUtil.serviceException(ResManager
                .loadKDString("微信不支持查询当天的交易明细",
                        "DetailImpl_11","ebg-aqap-banks-wechat-dc"));
    }
}
