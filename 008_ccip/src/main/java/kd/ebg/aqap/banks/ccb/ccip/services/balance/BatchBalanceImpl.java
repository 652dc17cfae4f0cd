/*
 * Queries today's balances for a batch of accounts in one request. pack writes a P1CMSER18
 * transaction with a record count and one LIST1 entry per account in list order. doBiz signs in
 * through LoginUtils before handing over to the base class flow. parse unwraps the reply in two
 * stages and matches each returned LIST1 to the requested account at the same position. The reply
 * must have as many entries as were requested and as its own count states, and each account number
 * must match, otherwise a service exception is thrown.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.balance;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.BankBusinessConfig;
import kd.ebg.aqap.banks.ccb.ccip.services.CCBHCBankResponse;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonPacker;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonParser;
import kd.ebg.aqap.banks.ccb.ccip.services.LoginUtils;
import kd.ebg.aqap.banks.ccb.ccip.utils.JDomExtUtils;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.ITodayBatchBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.BankAcnt;

import org.jdom.Element;

public class BatchBalanceImpl extends AbstractBalanceImpl implements ITodayBatchBalance {

    /**
     * All entries share the request's single currency and account type code 1. Rvl_Rcrd_Num holds
     * the entry count, so 3 accounts give a count of 3 and three LIST1 children.
     */
    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        List<BankAcnt> acnts = bankBalanceRequest.getBankAcntList();

        //报文主体
        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");

        //报文头
        Element headr = CommonPacker.packCommonHeader("P1CMSER18", Sequence.genSequence());
        root.addContent(headr);

        //请求主体
        Element request = CommonPacker.packComEntity("00000886", Sequence.genSequence());
        JDomExtUtils.addChild(body, request);

        int size = acnts.size();

        JDomExtUtils.addChildCDData(request, "Rvl_Rcrd_Num", Integer.toString(size));

        for (int i = 0; i < size; i++) {
            Element list1 = JDomExtUtils.addChild(request, "LIST1");
            JDomExtUtils.addChildCDData(list1, "Cash_Cst_AccNo", acnts.get(i).getAccNo());
            JDomExtUtils.addChildCDData(list1, "CshMgt_Acc_TpCd", "1");
            JDomExtUtils.addChildCDData(list1, "CcyCd", bankBalanceRequest.getBankCurrency());
        }

        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }


    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {
        // In the first stage the front-end machine envelope must report success before its Base64
        // body is used.
        CCBHCBankResponse ccbhcBankResponse= CommonParser.getFrontResponse(rspStr);

        if(!ccbhcBankResponse.isSuccess()){
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金蝶前置机返回异常。%s","BatchBalanceImpl_9", "ebg-aqap-banks-ccb-ccip",new Object[0]),ccbhcBankResponse.getResponseCode()+ccbhcBankResponse.getResponseMessage()));
        }

        // rspStr now holds the decoded bank message, so all later parsing reads the bank XML and
        // not the envelope.
        rspStr=ccbhcBankResponse.getBankMsg();

        // In the second stage a bank status of 01 fails the query. The payment flags are not used
        // here.
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rspStr);

        if(!bankResp.isSuccess()){
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询余额银行返回失败。%s","BatchBalanceImpl_10", "ebg-aqap-banks-ccb-ccip",new Object[0]),bankResp.getResponseCode()+bankResp.getResponseMessage()));
        }

        Element root = JDomExtUtils.string2Root(rspStr, RequestContextUtils.getCharset());

        Element body=JDomExtUtils.getChildElement(root,"Transaction_Body");

        Element response=JDomExtUtils.getChildElement(body,"response");


        EBBankBalanceResponse rsp = new EBBankBalanceResponse();
        List<BankAcnt> acnts = bankBalanceRequest.getBankAcntList();

        BalanceInfo info = null;

        List<Element> list = response.getChildren("LIST1");
        int size = list.size();

        // Entries are matched by position, so the counts are checked first. For example, 5
        // requested accounts with 4 returned LIST1 entries throw before any balance is read.
        if (acnts.size() !=size){
            String errorMsg=String.format(ResManager.loadKDString("请求的账号条数和返回的条数不一致,请求条数为：%s", "BatchBalanceImpl_11", "ebg-aqap-banks-ccb-ccip",new Object[0]),acnts.size())
                    +String.format(ResManager.loadKDString(" 返回条数为:%s", "BatchBalanceImpl_12", "ebg-aqap-banks-ccb-ccip",new Object[0]),size);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        String count=response.getChildText("Rvl_Rcrd_Num");

        // The bank's own count must agree too, so Rvl_Rcrd_Num 5 with 4 entries throws.
        if (size!=Integer.parseInt(count)){
            String errorMsg=String.format(ResManager.loadKDString("返回给出的循环记录条数,跟实际返回的条数不一致,返回给出的循环记录条数为：%s", "BatchBalanceImpl_13", "ebg-aqap-banks-ccb-ccip",new Object[0]),count)
                    +String.format(ResManager.loadKDString(" 实际返回条数为：%s", "BatchBalanceImpl_14", "ebg-aqap-banks-ccb-ccip",new Object[0]),size);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        List<BalanceInfo> infos = new ArrayList<>(16);

        for (int i = 0; i < size; i++) {

            Element ele = list.get(i);
            BankAcnt acnt = acnts.get(i);

            String currency = JDomExtUtils.getChildText(ele, "CcyCd");
            String accAvlBal = JDomExtUtils.getChildText(ele, "Acc_Avl_Bal");
            String ystdBl = JDomExtUtils.getChildText(ele,"YstdBl");
            String infRpt_AcBa=JDomExtUtils.getChildText(ele,"InfRpt_AcBa");
            String accNo=JDomExtUtils.getChildText(ele,"Cash_Cst_AccNo");

            // A matching position is not enough. The entry's account number must equal the
            // requested one exactly, or the whole batch fails.
            if (!acnt.getAccNo().equals(accNo)){
                String errMsg=String.format(ResManager.loadKDString("请求账号(%s)不一致；","BatchBalanceImpl_15", "ebg-aqap-banks-ccb-ccip",new Object[0]),acnt.getAccNo())
                        +String.format(ResManager.loadKDString(")与返回账号(%s","BatchBalanceImpl_16", "ebg-aqap-banks-ccb-ccip",new Object[0]),accNo);

                throw EBExceiptionUtil.serviceException(errMsg);
            }

            info = new BalanceInfo();
            info.setBankAcnt(acnt);
            info.setBankCurrency(currency);
            // The balance time is the local clock at parse time, not a time taken from the reply.
            info.setBalanceDateTime(LocalDateTime.now());

            // An empty available balance sets both available and current balance to zero, and
            // InfRpt_AcBa is then ignored.
            if (StringUtils.isEmpty(accAvlBal)){
                info.setAvailableBalance(BigDecimal.valueOf(0));
                info.setCurrentBalance(BigDecimal.valueOf(0));
            }else {
                info.setAvailableBalance(new BigDecimal(accAvlBal));
                // The config switch picks where the current balance comes from. With Acc_Avl_Bal
                // 1200.50 and InfRpt_AcBa 1300.00, true gives a current balance of 1300.00 and
                // false gives 1200.50. The available balance is 1200.50 either way.
                if (BankBusinessConfig.currentBalanceChoose()) {
                    info.setCurrentBalance(new BigDecimal(infRpt_AcBa));
                }else{
                    info.setCurrentBalance(new BigDecimal(accAvlBal));
                }
            }
            // Yesterday's balance is set only when YstdBl is present.
            if (!StringUtils.isEmpty(ystdBl)) {
                info.setLastDayAvlBalance(new BigDecimal(ystdBl));
            }

            infos.add(info);
        }

        rsp.setBalances(infos);
        return rsp;
    }

    @Override
    public EBBankBalanceResponse doBiz(BankBalanceRequest request) {
        EBGLogger logger = EBGLogger.getInstance().getLogger(BatchBalanceImpl.class);
        // login either returns true or throws, so a failed sign-in stops the query before the base
        // flow runs.
        LoginUtils.login(logger);
        return super.doBiz(request);
    }

    @Override
    public String getDeveloper() {
        return "";
    }


    @Override
    public String getBizCode() {
        return "";
    }


    @Override
    public String getBizDesc() {
        return "";
    }



    @Override
    public int limit() {
        return 10;
    }
}
