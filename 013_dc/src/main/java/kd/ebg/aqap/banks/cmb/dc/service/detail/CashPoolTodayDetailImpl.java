/*
 * Builds and reads the bank's same-day transaction query for cash pool accounts. match selects
 * this implementation, pack writes an SDKNTCASTDT request with no dates from the account's
 * configured CRPSEQ and CRSCOD, and parse checks the reply header and maps each NTTRXSTRZ element
 * to a DetailInfo. Rows whose CRSCOD differs from the account's configured code are logged and
 * dropped. A malformed amount or timestamp aborts the whole reply with an exception.
 */
package kd.ebg.aqap.banks.cmb.dc.service.detail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Packer;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Parser;
import kd.ebg.aqap.banks.cmb.dc.service.payment.company.ConfigHelper;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;

/**
 * Same-day variant registered as IDetail. It shares its row mapping rules with
 * CashPoolHisDetailImpl but reports timestamp errors per field.
 */
public class CashPoolTodayDetailImpl extends AbstractDetailImpl implements IDetail {
    EBGLogger log = EBGLogger.getInstance().getLogger(CashPoolTodayDetailImpl.class);

    @Override
    public boolean match(BankDetailRequest request) {
        // Selected only when ConfigHelper.isCashPoolAcnt returns true for the request's account
        // number.
        return ConfigHelper.instance().isCashPoolAcnt(request.getAcnt().getAccNo());
    }

    public String pack(BankDetailRequest request) {
        BankAcnt acnt = request.getAcnt();
        String accNo = acnt.getAccNo();
        String crpseq = BankBusinessConfig.getCRPSEQ(accNo);
        // The CRSCOD written here comes from the same lookup that parse uses to accept or drop
        // each returned row.
        String crscod = BankBusinessConfig.getCRSCOD(accNo);

        // No BEGDAT or ENDDAT are added, so the request's start and end dates play no part in the
        // query.
        Element root = CMB_DC_Packer.packRoot("SDKNTCASTDT");

        Element nttrxstry = JDomUtils.addChild(root, "NTTRXSTRY");
        JDomUtils.addChild(nttrxstry, "CRPSEQ", crpseq);
        JDomUtils.addChild(nttrxstry, "CRSCOD", crscod);
        JDomUtils.addChild(nttrxstry, "EACNBR", accNo);
        // TRXTYP, BOKDIR and DIRTAG are fixed values sent on every same-day query.
        JDomUtils.addChild(nttrxstry, "TRXTYP", "3");
        JDomUtils.addChild(nttrxstry, "BOKDIR", "0");
        JDomUtils.addChild(nttrxstry, "DIRTAG", "Y");

        // The request-context charset serializes the request, and parse reads the reply with the
        // same charset.
        String encoding = RequestContextUtils.getCharset();
        return JDomUtils.root2String(root, encoding);
    }


    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(responseStr, encoding);

        //解析报文头部
        BankResponse headRsp = CMB_DC_Parser.parseINFO(root);

        // A header code other than "0" stops parsing and throws with the code and message joined
        // by a space.
        if (!"0".equalsIgnoreCase(headRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("查询交易明细失败 :%s","CashPoolTodayDetailImpl_9",
                    "ebg-aqap-banks-cmb-dc", new Object[0]),
                    StringUtils.catWithSpace(new String[]{headRsp.getResponseCode(), headRsp.getResponseMessage()}));
            throw EBExceiptionUtil.serviceException(errorMsg);// 交易明细失败
        }

        //解析报文体
        root.getChild("INFO");

        List<DetailInfo> detailList = new ArrayList<>(1);
        // Rows are read as direct children of the root. If there are none, the response carries an
        // empty list.
        List nttrxstrzs = root.getChildren("NTTRXSTRZ");
        for (int i = 0; i < nttrxstrzs.size(); i++) {// 循环NTTRXSTRZ
            Element nttrxstrz = (Element) nttrxstrzs.get(i);
            DetailInfo detail = this.parseEach4TransDetailInUpAcntToDay(nttrxstrz, request.getAcnt());
            // A null result means the row was skipped for a CRSCOD mismatch.
            if (null != detail) {
                detailList.add(detail);
            }
        }
        return new EBBankDetailResponse(detailList);
    }


    @Override
    public String getDeveloper() {
        return ResManager.loadKDString("王小明","CashPoolTodayDetailImpl_1","ebg-aqap-banks-cmb-dc",
                new Object[0]);
    }

    @Override
    public String getBizCode() {
        // Must match the name passed to packRoot in pack.
        return "SDKNTCASTDT";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("子公司现金池当日交易查询","CashPoolTodayDetailImpl_2",
                "ebg-aqap-banks-cmb-dc", new Object[0]);// 交易明细
    }

    /**
     * Turns one NTTRXSTRZ element into a DetailInfo, or returns null when its CRSCOD differs from
     * the account's configured code. The balance, amounts, counterparty fields, currency, dates
     * and explanation come from the row's own elements.
     */
    private DetailInfo parseEach4TransDetailInUpAcntToDay(Element nttrxstrz, BankAcnt acnt) {

        nttrxstrz.getChildTextTrim("ACTSEQ");
        String avlamt = nttrxstrz.getChildTextTrim("AVLAMT");
        String bokdir = nttrxstrz.getChildTextTrim("BOKDIR");
        String rvstag = nttrxstrz.getChildTextTrim("RVSTAG");

        String bankCurrency = nttrxstrz.getChildTextTrim("CCYNBR");
        nttrxstrz.getChildTextTrim("CLTNBR");
        nttrxstrz.getChildTextTrim("CRPSEQ");
        String crscod = nttrxstrz.getChildTextTrim("CRSCOD");
        nttrxstrz.getChildTextTrim("DTATYP");
        //子公司账号
        String eacnbr = nttrxstrz.getChildTextTrim("EACNBR");
        String etydat = nttrxstrz.getChildTextTrim("ETYDAT");
        String etytim = nttrxstrz.getChildTextTrim("ETYTIM");
        String lgrdat = nttrxstrz.getChildTextTrim("LGRDAT");
        nttrxstrz.getChildTextTrim("LGRSEQ");
        nttrxstrz.getChildTextTrim("LGRTIM");
        nttrxstrz.getChildTextTrim("ONLBAL");
        nttrxstrz.getChildTextTrim("ONLLMT");
        String rpyacc = nttrxstrz.getChildTextTrim("RPYACC");
        nttrxstrz.getChildTextTrim("RPYADR");
        String rpybnk = nttrxstrz.getChildTextTrim("RPYBNK");
        String rpynam = nttrxstrz.getChildTextTrim("RPYNAM");
        String trxamt = nttrxstrz.getChildTextTrim("TRXAMT");
        nttrxstrz.getChildTextTrim("TRXNBR");
        nttrxstrz.getChildTextTrim("TRXSET");
        String trxtxt = nttrxstrz.getChildTextTrim("TRXTXT");
        nttrxstrz.getChildTextTrim("TRXTYP");
        nttrxstrz.getChildTextTrim("TXTCOD");
        nttrxstrz.getChildTextTrim("VALDAT");

        String orgCrscod = BankBusinessConfig.getCRSCOD(acnt.getAccNo());
        // A row with no CRSCOD compares as unequal, because equalsIgnoreCase returns false for
        // null, so it is skipped too.
        if (!orgCrscod.equalsIgnoreCase(crscod)) {
            String error = String.format(ResManager.loadKDString("返回信息中的协议编号%1$s与请求的协议编号%2$s不符! 忽略本条明细。",
                    "CashPoolTodayDetailImpl_10", "ebg-aqap-banks-cmb-dc", new Object[0]),
                    crscod, orgCrscod);
            log.info(error);
            return null;
        }

        DetailInfo detail = new DetailInfo();//交易明细

        // A missing or non-numeric AVLAMT makes the BigDecimal constructor throw. Nothing here
        // catches it, so the entire reply fails rather than one row.
        BigDecimal orgAvlamt = new BigDecimal(avlamt);
        detail.setBalance(orgAvlamt);//交易后余额

        detail.setAccName(acnt.getAccName());//子公司账户名称
        detail.setAccNo(eacnbr);//子公司账号
        log.info("母公司账号" + eacnbr);
        detail.setOppAccNo(rpyacc); // 对方账号
        log.info("收付方帐号分行号" + eacnbr);
        detail.setOppAccName(rpynam); // 对方名称
        log.info("收付方名称 " + eacnbr);
        detail.setOppBankName(rpybnk);//收付方开户行行名
        log.info("收付方开户行行名" + eacnbr);
        detail.setCurrency(bankCurrency);//币种

        // TRXAMT must also be numeric. It is converted before the direction is settled because
        // both branches below use it.
        BigDecimal orgTrxamt = new BigDecimal(trxamt);

        //当交易标志RVSTAG为R时，取bokdir字段相反标志，并保持金额为原金额
        if ("R".equalsIgnoreCase(rvstag)) {
            // For a reversed row ("R"), "C" turns into "D" and every other direction, including a
            // missing one, turns into "C". The amount is kept as is.
            if ("C".equalsIgnoreCase(bokdir)) {
                bokdir = "D";
            } else {
                bokdir = "C";
            }
        }
        // Example: BOKDIR "D", RVSTAG "R", TRXAMT "80.00" becomes "C", giving credit 80.00 and
        // debit 0. Debits always store the absolute value, while credits keep the sign sent by the
        // bank.
        if (bokdir.equalsIgnoreCase("C")) { //C 进账，其余出账
            detail.setCreditAmount(orgTrxamt);
            detail.setDebitAmount(new BigDecimal(0));
        } else {
            detail.setCreditAmount(new BigDecimal(0));
            detail.setDebitAmount(orgTrxamt.abs());
        }

        try {
            // LGRDAT is parsed as an eight-digit date. ETYDAT and ETYTIM are concatenated and must
            // form exactly fourteen digits for the transaction time.
            LocalDate date = LocalDate.parse(lgrdat, DateTimeFormatter.ofPattern("yyyyMMdd"));
            detail.setTransDate(date);//交易日期
            LocalDateTime dateTime = LocalDateTime.parse(etydat + etytim, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            detail.setTransTime(dateTime);
        } catch (Exception e) {
            // Reached when either date or the combined timestamp fails to parse, including when
            // ETYDAT or ETYTIM is null and concatenates as "null". Both values are logged
            // separately and rethrown with the original exception as cause.
            log.info("从时间戳字段获取交易明细时间发生异常。请注意检查数据["
                    + etydat + "]和["
                    + etytim + "]是否满足格式[yyyyMMdd]和[HHmmss]");
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易明细返回时间戳字段值[%1$s]和[%2$s]是否满足格式"
                            + "[yyyyMMdd]和[HHmmss]格式。","CashPoolTodayDetailImpl_11", "ebg-aqap-banks-cmb-dc", new Object[0]),
                    etydat, etytim), e);
        }
        // The TRXTXT text is copied into the explanation as received.
        detail.setExplanation(trxtxt);

        return detail;
    }

}
