/*
 * Prepares an outgoing ICBC payment and picks the payment implementation that will send it,
 * together with the package key that groups it into a batch. appendData first runs
 * pretreatPaymentInfo: the purpose check, the receiving-area lookup for same-bank payments, and
 * forcing capital allocation to non-individual. getBusiImplInfo then walks a decision tree over
 * sub business type, payee kind and BankBusinessConfig switches. Each set2* level delegates
 * downward, the get*ImplInfo leaves build the impl name and key, and every level appends a trace
 * node on the way back. The results are written onto the same PaymentInfo instance.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.BankBusinessConfig;
import kd.ebg.aqap.banks.icbc.cmp.area.ICBCArea;
import kd.ebg.aqap.banks.icbc.cmp.card.Card2AreaContext;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.allocation.AllocationPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.company.SinglePaymentImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.companynew.CompanyNewPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.individual.IndividualPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.individual.PAYPERIndividualPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.individualnew.IndividualNewPayImpl;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.individualnew.PAYPERIndividualNewPayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.exception.EBBaseException;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

public class PretreatmentImpl implements IPretreat {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(PretreatmentImpl.class);


    public void appendData(PaymentInfo paymentInfo) throws EBBaseException {
        // Pretreatment runs before routing so that an invalid purpose throws before any
        // implementation is chosen, and so that the flag and area changes it makes are seen by the
        // chooser.
        paymentInfo = pretreatPaymentInfo(paymentInfo);
        BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);
        // The chosen impl, query impl and package key are written back so later steps dispatch and
        // group the payment by them.
        paymentInfo.setImplClassName(busiImplInfo.getImplName());
        paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());
        paymentInfo.setPackageKey(busiImplInfo.getPackageKey());
    }


    private PaymentInfo pretreatPaymentInfo(PaymentInfo paymentInfo) throws EBBaseException {
        // The purpose check comes first; a bad purpose stops pretreatment before the area lookup.
        ICBCUseConvertor.checkUse(paymentInfo);
        if (paymentInfo.is2SameBank()) {
            // The area lookup is done only when payer and payee are at the same bank, where the
            // payee's area can be derived from the receiving account number.
            paymentInfo = setIncomeAcntAreaInfo(paymentInfo);
        }
        if ("pay_for_capital_allocation".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            // Capital allocation is always treated as a non-individual payment.
            paymentInfo.setIndividual(false);
        }
        return paymentInfo;
    }

    /**
     * Chooses by sub business type in this order: income, capital allocation, link pay, then
     * salary or an individual payee, then company for everything else. Types are compared ignoring
     * case. For income the empty BusiImplInfo created above is returned, carrying only the two
     * trace nodes added below.
     */
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        if ("pay_for_agentpay".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            busiImplInfo = set2Company(paymentInfo);
        }
        if ("income".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            //收款不在此处选择实现类
        } else if ("pay_for_capital_allocation".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            busiImplInfo = set2Allocation(paymentInfo);
        } else if ("pay_for_linkpay".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            busiImplInfo = set2LinkPay(paymentInfo);
        } else if ("pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType()) || paymentInfo.is2Individual()) {//工资和有个人标识的，均走个人
            busiImplInfo = set2Individual(paymentInfo);
        } else {//其余的均走对公
            busiImplInfo = set2Company(paymentInfo);
        }
        // The sub type and this method's node go last, after the nodes of every lower chooser.
        busiImplInfo.appendNode("subBizType=" + paymentInfo.getSubBizType());
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    /**
     * Fills the receiving bank address, city and area code from the area resolved for the
     * receiving account. Bank address and city both receive the area name.
     */
    private PaymentInfo setIncomeAcntAreaInfo(PaymentInfo paymentInfo) throws EBBaseException {
        String incomeAccNo = paymentInfo.getIncomeAccNo();
        Card2AreaContext context = new Card2AreaContext(incomeAccNo);
        try {
            ICBCArea area = context.getICBCArea();
            paymentInfo.setIncomeBankAddress(area.getName());
            paymentInfo.setIncomeCity(area.getName());
            paymentInfo.setIncomeAreaCode(area.getAreaCode());
        } catch (Throwable t) {
            log.info(paymentInfo.getIncomeAccNo() + "应该是非法的账号", t);
        }
        return paymentInfo;
    }


    /**
     * Like the other config wrappers below, any exception from BankBusinessConfig is logged and
     * read as false. A config failure therefore falls back to batch company pay, the non-zip
     * interfaces and keeping individuals on the individual route.
     */
    private boolean isSinglePay() {
        try {
            return BankBusinessConfig.isSinglePay();
        } catch (Exception e) {
            log.error("isSinglePay fail:", e);
            return false;
        }
    }

    private boolean isPaymetByPerdis() {
        try {
            return BankBusinessConfig.isPaymetByPerdis();
        } catch (Exception e) {
            log.error("isPaymetByPerdis fail:", e);
            return false;
        }
    }

    private boolean isUseZipInterface() {
        try {
            return BankBusinessConfig.isUseZipInterface();
        } catch (Exception e) {
            log.error("isUseZipInterface fail:", e);
            return false;
        }
    }


    private boolean islinkpayToCommonPay() {
        try {
            return BankBusinessConfig.islinkpayToCommonPay();
        } catch (Exception e) {
            log.error("islinkpayToCommonPay fail:", e);
            return false;
        }
    }

    private boolean isIndividualToCompany() {
        try {
            return BankBusinessConfig.isIndividualToCompany();
        } catch (Exception e) {
            log.error("isIndividualToCompany fail:", e);
            return false;
        }
    }

    /**
     * Not wrapped like the flags above, so an exception from the loan-pool lookup propagates to
     * appendData's caller.
     */
    private boolean isLoanAcountTransaction(PaymentInfo paymentInfo) {
        return BankBusinessConfig.isLoanAccountPool(paymentInfo.getAccNo(), paymentInfo.getIncomeAccNo());
    }

    //资金划拨
    private BusiImplInfo set2Allocation(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo;
        // Only transfers between accounts of a loan account pool use the allocation
        // implementation; all other allocations go the company route.
        if (isLoanAcountTransaction(paymentInfo)) {
            busiImplInfo = set2AllocationDetail(paymentInfo);
        } else {
            busiImplInfo = set2Company(paymentInfo);
        }
        // The pool lookup is run again here for the trace, so it is made twice per allocation.
        busiImplInfo.appendNode("isLoanAcountTransaction()=" + isLoanAcountTransaction(paymentInfo));
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    private BusiImplInfo set2LinkPay(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo;
        // The choice depends on is2Individual alone; islinkpayToCommonPay is only recorded in the
        // trace below.
        if (paymentInfo.is2Individual()) {
            busiImplInfo = set2Individual(paymentInfo);
        } else {
            busiImplInfo = set2Company(paymentInfo);
        }
        busiImplInfo.appendNode("is2Individual=" + paymentInfo.is2Individual());
        busiImplInfo.appendNode("islinkpayToCommonPay()=" + islinkpayToCommonPay());
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    //到个人到处理
    private BusiImplInfo set2Individual(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo;
        // When the config sends individual payments through company channels, the whole individual
        // tree is skipped.
        if (isIndividualToCompany()) {
            busiImplInfo = set2Company(paymentInfo);
        } else {
            busiImplInfo = set2IndividualDetail(paymentInfo);
        }
        busiImplInfo.appendNode("isIndividualToCompany()=" + isIndividualToCompany());
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    private BusiImplInfo set2Company(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = set2CompanyDetail(paymentInfo);
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    private BusiImplInfo set2AllocationDetail(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = getAllocationImplInfo(paymentInfo);
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    private BusiImplInfo set2LinkPayDetail(PaymentInfo paymentInfo) {

        BusiImplInfo busiImplInfo = getLinkPayImplInfo(paymentInfo);
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    private BusiImplInfo set2IndividualDetail(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = null;
        // Priority is summary mode, then finance mode, then the payment's own merge flag. Summary
        // mode always uses the collective implementations, keyed by use text. Finance mode always
        // uses the per-payment ones, keyed by the merge flag.
        if (BankBusinessConfig.isSummary()) {
            if (isUseZipInterface()) {
                busiImplInfo = getPAYPERCOLIndividualZipImplInfo(paymentInfo);
            } else {
                busiImplInfo = getPAYPERCOLIndividualImplInfo(paymentInfo);
            }
            busiImplInfo.appendNode("isUseZipInterface()=" + isUseZipInterface());
            busiImplInfo.appendNode("isSummary()=" + BankBusinessConfig.isSummary());
        } else if (BankBusinessConfig.isFinance()) {
            if (isUseZipInterface()) {
                busiImplInfo = getIndividualZipImplInfo(paymentInfo);
            } else {
                busiImplInfo = getIndividualImplInfo(paymentInfo);
            }
            busiImplInfo.appendNode("isUseZipInterface()=" + isUseZipInterface());
            busiImplInfo.appendNode("isFinance()=" + BankBusinessConfig.isFinance());
        } else {
            // Outside both modes, merged payments take the collective implementations and unmerged
            // ones take the per-payment implementations.
            if (paymentInfo.is2Merge()) {
                if (isUseZipInterface()) {
                    busiImplInfo = getPAYPERCOLIndividualZipImplInfo(paymentInfo);
                } else {
                    busiImplInfo = getPAYPERCOLIndividualImplInfo(paymentInfo);
                }
            } else {
                if (isUseZipInterface()) {
                    busiImplInfo = getIndividualZipImplInfo(paymentInfo);
                } else {
                    busiImplInfo = getIndividualImplInfo(paymentInfo);
                }
            }
            busiImplInfo.appendNode("isUseZipInterface()=" + isUseZipInterface());
            busiImplInfo.appendNode("is2Merge=" + paymentInfo.is2Merge());
        }
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;

    }

    private BusiImplInfo set2CompanyDetail(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = null;
        // Single-pay mode takes precedence over the zip switch, which is then neither consulted
        // nor traced.
        if (isSinglePay()) {
            busiImplInfo = getSingleCompanyImplInfo(paymentInfo);
        } else {
            if (isUseZipInterface()) {
                busiImplInfo = getCompanyZipImplInfo(paymentInfo);
            } else {
                busiImplInfo = getCompanyImplInfo(paymentInfo);
            }
            busiImplInfo.appendNode("isUseZipInterface()=" + isUseZipInterface());
        }
        busiImplInfo.appendNode("isSinglePay()=" + isSinglePay());
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    //划拨
    private BusiImplInfo getAllocationImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        // Allocation packages are split only by the common key: incoming key plus batch sequence
        // id.
        busiImplInfo.setImplName(AllocationPayImpl.class.getName());
        StringBuilder packageKey = getCommonPackageKey(paymentInfo);
        busiImplInfo.setPackageKey(packageKey.toString());
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    private BusiImplInfo getPAYPERCOLIndividualImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        busiImplInfo.setImplName(IndividualPayImpl.class.getName());
        StringBuilder packageKey = getCommonPackageKey(paymentInfo);
        // Payments in one collective package must share the same use text. For example, common key
        // "K;batch_seq_id=B1;" becomes "K;batch_seq_id=B1;useCn=X;".
        packageKey.append("useCn=").append(paymentInfo.getUseCn());
        packageKey.append(";");
        busiImplInfo.setPackageKey(packageKey.toString());
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    private BusiImplInfo getPAYPERCOLIndividualZipImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        // Same keying as the non-zip collective leaf; only the implementation class differs when
        // the zip interface is on.
        busiImplInfo.setImplName(IndividualNewPayImpl.class.getName());
        StringBuilder packageKey = getCommonPackageKey(paymentInfo);
        packageKey.append("useCn=").append(paymentInfo.getUseCn());
        packageKey.append(";");
        busiImplInfo.setPackageKey(packageKey.toString());
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    private BusiImplInfo getLinkPayImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        // No implementation is named here, so a payment routed through this leaf would carry a
        // null impl class name.
        busiImplInfo.setImplName(null);
        StringBuilder packageKey = getCommonPackageKey(paymentInfo);
        busiImplInfo.setPackageKey(packageKey.toString());
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    private BusiImplInfo getIndividualImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        busiImplInfo.setImplName(PAYPERIndividualPayImpl.class.getName());
        StringBuilder packageKey = getCommonPackageKey(paymentInfo);
        // Adding the merge flag keeps merged and unmerged payments in separate packages, for
        // example "K;batch_seq_id=B1;is2Merge=true;".
        packageKey.append("is2Merge=").append(paymentInfo.is2Merge());
        packageKey.append(";");
        busiImplInfo.setPackageKey(packageKey.toString());
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    private BusiImplInfo getIndividualZipImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        busiImplInfo.setImplName(PAYPERIndividualNewPayImpl.class.getName());
        StringBuilder packageKey = getCommonPackageKey(paymentInfo);
        packageKey.append("is2Merge=").append(paymentInfo.is2Merge());
        packageKey.append(";");
        busiImplInfo.setPackageKey(packageKey.toString());
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;


    }

    private BusiImplInfo getSingleCompanyImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        // Single payments get no merge or use suffix, only the common key.
        busiImplInfo.setImplName(SinglePaymentImpl.class.getName());
        StringBuilder packageKey = getCommonPackageKey(paymentInfo);
        busiImplInfo.setPackageKey(packageKey.toString());
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    private BusiImplInfo getCompanyImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        busiImplInfo.setImplName(CompanyPayImpl.class.getName());
        StringBuilder packageKey = getCommonPackageKey(paymentInfo);
        // Company packages, batch or zip, are split by merge flag on top of the common key.
        packageKey.append("is2Merge=").append(paymentInfo.is2Merge());
        packageKey.append(";");
        busiImplInfo.setPackageKey(packageKey.toString());
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    private BusiImplInfo getCompanyZipImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        busiImplInfo.setImplName(CompanyNewPayImpl.class.getName());
        StringBuilder packageKey = getCommonPackageKey(paymentInfo);
        packageKey.append("is2Merge=").append(paymentInfo.is2Merge());
        packageKey.append(";");
        busiImplInfo.setPackageKey(packageKey.toString());
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    /**
     * Starts from the payment's existing package key and appends "batch_seq_id=<id>;". With key
     * "K;" and batch id "B1" the result is "K;batch_seq_id=B1;". A null existing key is appended
     * as the text "null" by StringBuilder.
     */
    private StringBuilder getCommonPackageKey(PaymentInfo paymentInfo) {
        StringBuilder packageKey = new StringBuilder();
        packageKey.append(paymentInfo.getPackageKey());
        packageKey.append("batch_seq_id=").append(paymentInfo.getBatchSeqId());
        packageKey.append(";");
        return packageKey;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        return null;
    }

    public String getDeveloper() {
        return ResManager.loadKDString("李明", "PretreatmentImpl_0", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return ResManager.loadKDString("支付数据预处理", "PretreatmentImpl_1", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }


}
