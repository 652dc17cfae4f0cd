/*
 * Queries one account's current balance through the bank SDK and turns the reply into a single
 * BalanceInfo. balance sets up the SDK, sends a balance message keyed by the account number,
 * serialises the SDK reply to JSON with fastjson and reads resultcode, resultdesc and body from
 * it. Each call holds the lock on the SdkInit class, the same lock the detail query takes, so SDK
 * setup and invocation from these two never overlap. pack and parse return null, and balance does
 * the whole exchange itself.
 */
package kd.ebg.aqap.banks.zsb.opa.services.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.czb.sap.sdk.ServiceBean;
import com.czb.sap.sdk.exception.SdkException;
import com.czb.sap.sdk.inf.ApiHeader;
import com.czb.sap.sdk.inf.ApiRspData;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zsb.opa.services.utils.SdkInit;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

/**
 * 当日余额获取
 */
public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance
{
    private EBGLogger logger = EBGLogger.getInstance().getLogger(TodayBalanceImpl.class);

    @Override
    public EBBankBalanceResponse balance(BankBalanceRequest request) {
        synchronized (SdkInit.class) {
            try {
                // Initialisation runs on every call, inside the lock, so the SDK is set up before
                // ServiceBean is used.
                SdkInit.init();
                ApiHeader header = new ApiHeader();
                header.setMsgtype("yqwfw_qryAccBalance");
                // Each request gets a fresh sequence as its trace number, and that number is
                // logged so a logged reply can be matched to its request.
                header.setTraceno(Sequence.genSequence());
                Map<String, Object> body = new HashMap<>(1);
                body.put("accNo", request.getAcnt().getAccNo());
                logger.info("浙商sdk余额请求流水号:{}", header.getTraceno());
                ApiRspData data = ServiceBean.getService().invoke(header, body);
                // The SDK reply object is turned into a JSON string and parsed back so its fields
                // can be read by name; the same string is what gets logged.
                String rspStr = JSON.toJSONString(data);
                logger.info("浙商余额请求返回报文：" + rspStr);
                JSONObject root = JSONObject.parseObject(rspStr);
                String statusCode = root.getString("resultcode");
                String statusDesc = root.getString("resultdesc");
                // Only resultcode 000000, compared ignoring case, counts as success; any other
                // code, including a missing one, ends in a service exception that carries the code
                // and description.
                if (!"000000".equalsIgnoreCase(statusCode)) {
                    throw EBExceiptionUtil.serviceException(String.format(
                            ResManager.loadKDString("余额查询失败 , %1$s %2$s",
                                    "TodayBalanceImpl_3","ebg-aqap-banks-zsb-opa",new Object[0]),statusCode,statusDesc));
                }
                BalanceInfo balanceInfo = new BalanceInfo();
                balanceInfo.setBankAcnt(request.getAcnt());
                balanceInfo.setBankCurrency(request.getBankCurrency());
                // The balance time is the local clock at the moment of parsing, not a time taken
                // from the reply.
                balanceInfo.setBalanceDateTime(LocalDateTime.now());
                JSONObject jsonBody = root.getJSONObject("body");
                String bal = jsonBody.getString("bal");
                // Each amount is set only when its reply field is non-empty, so an absent field
                // leaves that value unset rather than zero; a non-numeric value makes BigDecimal
                // throw, which the Throwable branch wraps.
                if (!StringUtils.isEmpty(bal)) {
                    balanceInfo.setCurrentBalance(new BigDecimal(bal));
                }
                String availableBal = jsonBody.getString("availableBal");
                if (!StringUtils.isEmpty(availableBal)) {
                    balanceInfo.setAvailableBalance(new BigDecimal(availableBal));
                }
                String yestodayBal = jsonBody.getString("yestodayBal");
                if (!StringUtils.isEmpty(yestodayBal)) {
                    // yestodayBal fills the previous day's available balance.
                    balanceInfo.setLastDayAvlBalance(new BigDecimal(yestodayBal));
                }
                return new EBBankBalanceResponse(Lists.newArrayList(balanceInfo));
            } catch (SdkException e) {
                // SDK failures are reported with the SDK's own error code and error parameters.
                throw EBExceiptionUtil.serviceException(
                        String.format(ResManager.loadKDString("调用浙商sdk异常：%1$s %2$s",
                                "TodayBalanceImpl_4","ebg-aqap-banks-zsb-opa",new Object[0]),
                                e.getErrorCode(), e.getErrorParams()),e);
            } catch (Throwable e) {

                // Every other failure, such as a missing body or an unparsable amount, is wrapped
                // with its message and cause.
                throw EBExceiptionUtil.serviceException(
                        String.format(ResManager.loadKDString("浙商余额查询异常：%1$s",
                                "TodayBalanceImpl_5","ebg-aqap-banks-zsb-opa",new Object[0]),e.getMessage()),e);
            }
        }
    }

    @Override
    public String pack(BankBalanceRequest request) {
        return null;
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}
