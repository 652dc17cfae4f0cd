/*
 * Builds and reads the bank's history transaction query for cash pool accounts. match selects this
 * implementation, pack writes an SDKNTCASTRS request for the requested date range using the
 * account's CRPSEQ and CRSCOD from BankBusinessConfig, and parse checks the reply header and then
 * turns each NTTRXSTRZ element into a DetailInfo. A row whose CRSCOD differs from the configured
 * one for the requested account is logged and dropped. A bad amount or timestamp aborts the whole
 * reply with an exception.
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
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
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
 * History variant of the cash pool detail query, registered as IHisDetail. The
 * CashPoolTodayDetailImpl counterpart sends SDKNTCASTDT without a date range.
 */
public class CashPoolHisDetailImpl extends AbstractDetailImpl implements IHisDetail {

    EBGLogger log = EBGLogger.getInstance().getLogger(CashPoolHisDetailImpl.class);

    @Override
    public boolean match(BankDetailRequest request) {
        // This implementation is chosen only when ConfigHelper.isCashPoolAcnt returns true for the
        // request's account number.
        return ConfigHelper.instance().isCashPoolAcnt(request.getAcnt().getAccNo());
    }

    public String pack(BankDetailRequest request) {
        BankAcnt acnt = request.getAcnt();
        String accNo = acnt.getAccNo();
        // Both codes are looked up per account number. The CRSCOD sent here is the value parse
        // later compares against each returned row, so both must come from the same
        // BankBusinessConfig lookup.
        String crpseq = BankBusinessConfig.getCRPSEQ(accNo);
        String crscod = BankBusinessConfig.getCRSCOD(accNo);
        LocalDate startDate = request.getStartDate();
        LocalDate endDate = request.getEndDate();
        Element root = CMB_DC_Packer.packRoot("SDKNTCASTRS");

        Element nttrxstry = JDomUtils.addChild(root, "NTTRXSTRY");
        // BEGDAT and ENDDAT are the request's start and end dates formatted as eight digits, year
        // then month then day.
        JDomUtils.addChild(nttrxstry, "BEGDAT", DateTimeFormatter.ofPattern("yyyyMMdd").format(startDate));
        JDomUtils.addChild(nttrxstry, "ENDDAT", DateTimeFormatter.ofPattern("yyyyMMdd").format(endDate));
        JDomUtils.addChild(nttrxstry, "CRPSEQ", crpseq);
        JDomUtils.addChild(nttrxstry, "CRSCOD", crscod);
        JDomUtils.addChild(nttrxstry, "EACNBR", accNo);
        // TRXTYP and BOKDIR are fixed values sent on every history query, whatever the request
        // holds.
        JDomUtils.addChild(nttrxstry, "TRXTYP", "3");
        JDomUtils.addChild(nttrxstry, "BOKDIR", "0");

        // The charset comes from the request context, and parse reads the reply with the same call
        // so both directions use one encoding.
        String encoding = RequestContextUtils.getCharset();
        return JDomUtils.root2String(root, encoding);
    }


    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(responseStr, encoding);

        //解析报文头部
        BankResponse headRsp = CMB_DC_Parser.parseINFO(root);

        // Any header code other than "0" throws a service exception. Its text joins the bank's
        // code and message with a space, and no row is parsed.
        if (!"0".equalsIgnoreCase(headRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("查询交易明细失败 :%s","CashPoolHisDetailImpl_8",
                    "ebg-aqap-banks-cmb-dc", new Object[0]),
                    StringUtils.catWithSpace(new String[]{headRsp.getResponseCode(), headRsp.getResponseMessage()}));
            throw EBExceiptionUtil.serviceException(errorMsg);// 交易明细失败
        }

        //解析报文体
        root.getChild("INFO");

        List<DetailInfo> detailList = new ArrayList<>(1);
        // Rows are taken as direct children of the root. A reply with no NTTRXSTRZ yields an empty
        // detail list rather than an error.
        List nttrxstrzs = root.getChildren("NTTRXSTRZ");
        for (int i = 0; i < nttrxstrzs.size(); i++) {// 循环NTTRXSTRZ
            Element nttrxstrz = (Element) nttrxstrzs.get(i);
            DetailInfo detail = this.parseEach4TransDetailInUpAcntHistory(nttrxstrz, request.getAcnt());
            // A null result means the row's CRSCOD did not match, so it is left out of the
            // response.
            if (null != detail) {
                detailList.add(detail);
            }
        }
        return new EBBankDetailResponse(detailList);
    }


    @Override
    public String getDeveloper() {
        return ResManager.loadKDString("王小明","CashPoolHisDetailImpl_1","ebg-aqap-banks-cmb-dc",
                new Object[0]);
    }

    @Override
    public String getBizCode() {
        // Must stay equal to the name passed to packRoot in pack.
        return "SDKNTCASTRS";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("子公司现金池交易查询","CashPoolHisDetailImpl_2",
                "ebg-aqap-banks-cmb-dc", new Object[0]);// 交易明细
    }

    /**
     * Maps one NTTRXSTRZ element to a DetailInfo, or returns null when its CRSCOD does not match
     * the account's configured code. Only BOKDIR, RVSTAG, CCYNBR, CRSCOD, EACNBR, ETYDAT, ETYTIM,
     * LGRDAT, AVLAMT, RPYACC, RPYBNK, RPYNAM, TRXAMT and TRXTXT feed the result.
     */
    private DetailInfo parseEach4TransDetailInUpAcntHistory(Element nttrxstrz, BankAcnt acnt) {
        nttrxstrz.getChildTextTrim("ACTBRN");
        nttrxstrz.getChildTextTrim("ACTSEQ");
        nttrxstrz.getChildTextTrim("BBKNBR");
        String bokdir = nttrxstrz.getChildTextTrim("BOKDIR");
        String rvstag = nttrxstrz.getChildTextTrim("RVSTAG");

        String bankCurrency = nttrxstrz.getChildTextTrim("CCYNBR");
        nttrxstrz.getChildTextTrim("CCYTYP");
        nttrxstrz.getChildTextTrim("CLTNBR");
        nttrxstrz.getChildTextTrim("CRPSEQ");
        String crscod = nttrxstrz.getChildTextTrim("CRSCOD");
        nttrxstrz.getChildTextTrim("C_CCYNBR");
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
        String avlamt = nttrxstrz.getChildTextTrim("AVLAMT");
        String rpyacc = nttrxstrz.getChildTextTrim("RPYACC");
        nttrxstrz.getChildTextTrim("RPYADR");
        nttrxstrz.getChildTextTrim("RPYBBN");
        String rpybnk = nttrxstrz.getChildTextTrim("RPYBNK");
        String rpynam = nttrxstrz.getChildTextTrim("RPYNAM");
        String trxamt = nttrxstrz.getChildTextTrim("TRXAMT");
        nttrxstrz.getChildTextTrim("TRXNBR");
        nttrxstrz.getChildTextTrim("TRXSET");
        String trxtxt = nttrxstrz.getChildTextTrim("TRXTXT");
        nttrxstrz.getChildTextTrim("TRXTYP");
        nttrxstrz.getChildTextTrim("TXTCOD");
        nttrxstrz.getChildTextTrim("TXTTAG");
        nttrxstrz.getChildTextTrim("VALDAT");

        String orgCrscod = BankBusinessConfig.getCRSCOD(acnt.getAccNo());
        // equalsIgnoreCase returns false for a null argument, so a row without CRSCOD is also
        // logged and skipped.
        if (!orgCrscod.equalsIgnoreCase(crscod)) {
            String error = String.format(ResManager.loadKDString("返回信息中的协议编号%1$s与请求的协议编号%2$s不符! 忽略本条明细。",
                    "CashPoolHisDetailImpl_9", "ebg-aqap-banks-cmb-dc", new Object[0]),
                    crscod, orgCrscod);
            log.info(error);
            return null;
        }


        DetailInfo detail = new DetailInfo();//交易明细
        detail.setAccName(acnt.getAccName());//子公司账户名称
        detail.setAccNo(eacnbr);//子公司账号
        log.info("母公司账号" + eacnbr);
        detail.setOppAccNo(rpyacc); // 对方账号
        log.info("收付方帐号分行号" + eacnbr);
        detail.setOppAccName(rpynam); // 对方名称
        log.info("收付方名称 " + eacnbr);
        detail.setOppBankName(rpybnk);//收付方开户行行名
        log.info("收付方开户行行名" + eacnbr);

        // AVLAMT becomes the post-transaction balance. If it is missing or not numeric, the
        // BigDecimal constructor throws. That exception is not caught here and fails the whole
        // parse.
        BigDecimal orgAvlamt = new BigDecimal(avlamt);

        detail.setBalance(orgAvlamt);//交易后余额
        detail.setCurrency(bankCurrency);//币种

        BigDecimal orgTrxamt = new BigDecimal(trxamt);

        //当交易标志RVSTAG为R时，取bokdir字段相反标志，并保持金额为原金额
        if ("R".equalsIgnoreCase(rvstag)) {
            // With RVSTAG "R", a "C" direction becomes "D", and any other value, including "D" or
            // a missing BOKDIR, becomes "C". The amount itself is left unchanged.
            if ("C".equalsIgnoreCase(bokdir)) {
                bokdir = "D";
            } else {
                bokdir = "C";
            }
        }
        // Example: BOKDIR "C", RVSTAG "R" and TRXAMT "-150.00" flip to "D", giving credit 0 and
        // debit 150.00. The credit branch keeps TRXAMT's sign as sent, while the debit branch
        // always stores its absolute value.
        if (bokdir.equalsIgnoreCase("C")) { //C 进账，其余出账
            detail.setCreditAmount(orgTrxamt);
            detail.setDebitAmount(new BigDecimal(0));
        } else {
            detail.setCreditAmount(new BigDecimal(0));
            detail.setDebitAmount(orgTrxamt.abs());
        }

        try {
            // LGRDAT gives the transaction date. ETYDAT and ETYTIM are joined into one
            // fourteen-digit string for the time, so an eight-digit date plus "093015" gives
            // 09:30:15 on that date.
            LocalDate date = LocalDate.parse(lgrdat, DateTimeFormatter.ofPattern("yyyyMMdd"));
            detail.setTransDate(date);//交易日期
            LocalDateTime dateTime = LocalDateTime.parse(etydat + etytim, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            detail.setTransTime(dateTime);
        } catch (Exception e) {
            // A failure in either parse lands here, including a null ETYDAT or ETYTIM, which
            // string concatenation turns into the text "null". It is logged and rethrown as a
            // service exception carrying the cause.
            log.info("从时间戳字段获取交易明细时间发生异常。请注意检查数据["
                    + etydat + etytim + "]是否满足格式[yyyyMMddHHmmss]");
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易明细返回时间戳字段值[%1$s%2$s]不符合[yyyyMMddHHmmss]格式。",
                    "CashPoolHisDetailImpl_10", "ebg-aqap-banks-cmb-dc",
                    new Object[0]), etydat, etytim), e);
        }
        // TRXTXT becomes the detail's explanation text unchanged.
        detail.setExplanation(trxtxt);

        return detail;
    }

}
