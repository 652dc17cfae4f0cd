/*
 * Chooses which payment implementation class handles a payment and builds the key used to group
 * payments into packages. appendData calls getBusiImplInfo, which branches on the sub-business
 * type. It then narrows the choice using payment flags and BankBusinessConfig switches, through
 * helper methods that set the implementation name. Those helpers may also mark the payment as
 * individual or set its reversed4 field, and they record each decision as a labelled node. After
 * routing, area matching runs on the payment, and the finished package key and node trail are
 * returned for appendData to copy onto the payment.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cmb.dc.area.IncomeAreaMatchUtils;
import kd.ebg.aqap.banks.cmb.dc.service.payment.agent.AgentPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.allocation.AllocationPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.allocationtosamebank.AllocationSameBankPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.authorized.AuthorizedPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.income.IncomePayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.income.IncomeSinglePayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.individual.IndividualPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.individual.SingleIndividualPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.individual.batch.IndividualBatchPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.linkpay.LinkPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.salary.SingleSalaryPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.salary.batch.SalaryBatchPayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

public class PretreatmentImpl implements IPretreat {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(PretreatmentImpl.class);

    /**
     * Static cache that maps config-method names to localized labels. It is shared by all
     * instances and filled on the first call to getBankConfigTranslate. Keys keep their "()"
     * suffix, so they match only when callers pass exactly the same text.
     */
    private static Map<String, String> bankConfigTranslateMap = new HashMap<>(16);

    /**
     * Returns a "label=" prefix for a decision node; callers append the value, as in
     * getBankConfigTranslate("isSalary()") + true. A known key yields its localized label plus
     * "=". An unknown key falls back to itself, so "foo" gives "foo=".
     */
    public String getBankConfigTranslate(String key) {
        // The map is filled only while it is empty, so later calls reuse the same entries.
        if (bankConfigTranslateMap.size() == 0) {
            bankConfigTranslateMap.put("isSalary()", ResManager.loadKDString("是否为工资代发", "PretreatmentImpl_0", "ebg-aqap-banks-cmb-dc", new Object[0]));
            bankConfigTranslateMap.put("isSinglePay()", ResManager.loadKDString("代发代扣业务是否使用单笔付款", "PretreatmentImpl_1", "ebg-aqap-banks-cmb-dc", new Object[0]));
            bankConfigTranslateMap.put("isSalary2Individual()", ResManager.loadKDString("代发工资是否需要走普通代发", "PretreatmentImpl_2", "ebg-aqap-banks-cmb-dc", new Object[0]));
            bankConfigTranslateMap.put("isPaymetByAuthorized()", ResManager.loadKDString("是否网银授权付款", "PretreatmentImpl_3", "ebg-aqap-banks-cmb-dc", new Object[0]));
            bankConfigTranslateMap.put("islinkpayToCompanyPay()", ResManager.loadKDString("联动支付是否转对公支付", "PretreatmentImpl_4", "ebg-aqap-banks-cmb-dc", new Object[0]));
            bankConfigTranslateMap.put("isDirectLinkpay()", ResManager.loadKDString("是否直接联动支付", "PretreatmentImpl_5", "ebg-aqap-banks-cmb-dc", new Object[0]));
            bankConfigTranslateMap.put("individualToDirectPay()", ResManager.loadKDString("工资代发是否需要走直接支付", "PretreatmentImpl_6", "ebg-aqap-banks-cmb-dc", new Object[0]));
            bankConfigTranslateMap.put("isDividualToDirectPay()", ResManager.loadKDString("对私支付是否需要走直接支付", "PretreatmentImpl_7", "ebg-aqap-banks-cmb-dc", new Object[0]));
            bankConfigTranslateMap.put("isPay2DirectPay()", ResManager.loadKDString("普通付款是否走直接支付", "PretreatmentImpl_8", "ebg-aqap-banks-cmb-dc", new Object[0]));
            bankConfigTranslateMap.put("IsBathSalary()", ResManager.loadKDString("是否使用大批量代发工资经办接口", "PretreatmentImpl_9", "ebg-aqap-banks-cmb-dc", new Object[0]));
            bankConfigTranslateMap.put("IsBathIndividual()", ResManager.loadKDString("是否使用大批量代发经办接口", "PretreatmentImpl_10", "ebg-aqap-banks-cmb-dc", new Object[0]));
            bankConfigTranslateMap.put("isAllocationToCompanyPay()", ResManager.loadKDString("划拨是否需要走对公支付", "PretreatmentImpl_11", "ebg-aqap-banks-cmb-dc", new Object[0]));
            bankConfigTranslateMap.put("isUseAllocation()", ResManager.loadKDString("同行上划下拨是否走大额资金划拨接口", "PretreatmentImpl_12", "ebg-aqap-banks-cmb-dc", new Object[0]));
        }
        // Stripping every '=' lets callers pass "x" or "x=" alike. For example, "x==" becomes "x"
        // and is then looked up, and the result gets exactly one '=' appended.
        key = key.replaceAll("=", "");
        return bankConfigTranslateMap.containsKey(key) ? bankConfigTranslateMap.get(key) + "=" : key + "=";
    }


    /**
     * Routes the payment, then writes the implementation class, query implementation class and
     * package key from the result onto it. Before these values are copied, getBusiImplInfo may
     * already have changed the payment: its individual flag, reversed4, area data, or package key.
     */
    public void appendData(PaymentInfo paymentInfo) throws EBServiceException {
        BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);
        paymentInfo.setImplClassName(busiImplInfo.getImplName());
        paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());
        paymentInfo.setPackageKey(busiImplInfo.getPackageKey());
    }

    /**
     * Accepts only "CNY", compared without regard to case. Any other currency, including null,
     * throws a service exception. Otherwise the same object is returned unchanged.
     */
    private PaymentInfo pretreatPaymentInfo(PaymentInfo paymentInfo) {
        if (!"CNY".equalsIgnoreCase(paymentInfo.getCurrency())) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("暂未实现招行外币支付", "PretreatmentImpl_13", "ebg-aqap-banks-cmb-dc", new Object[0]));
        } else {
            return paymentInfo;
        }
    }


    /**
     * Checks run in a fixed order within each branch, and the first matching condition decides the
     * implementation. An unrecognized sub-business type throws before any area matching or
     * package-key assignment. Every configuration value consulted is recorded as a node, so the
     * returned info carries the reasoning trail along with the class name.
     */
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        StringBuilder packageKey = new StringBuilder();
        // The new key starts from the payment's existing package key. A null existing key is
        // appended as the text "null", per StringBuilder.append.
        packageKey.append(paymentInfo.getPackageKey());
        // The batch sequence id is always part of the key, so payments from different batches
        // produce different package keys.
        packageKey.append(getPaymentPropertyTranslate("batchSeqID=")).append(paymentInfo.getBatchSeqId()).append(";");
        if ("pay_for_agentpay".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            //代发代扣
            busiImplInfo.setImplName(AgentPayImpl.class.getName());

        } else if ("income".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            // Income payments are handed to their own helper, which marks them as individual and
            // picks single or batch income handling.
            setSubBizType4Income(paymentInfo, packageKey, busiImplInfo);
        } else if ("pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            // For salary, individualToDirectPay overrides every other setting and routes to
            // company payment. Otherwise isSalary2Individual chooses between the individual and
            // salary helpers.
            if (BankBusinessConfig.individualToDirectPay()) {
                //工资走对公支付
                busiImplInfo.setImplName(CompanyPayImpl.class.getName());
                // When individualToDirectPay wins, only that switch is recorded;
                // isSalary2Individual is not consulted on this path.
                busiImplInfo.appendNode(getBankConfigTranslate("individualToDirectPay()") + true);
            } else {
                if (isSalary2Individual()) {
                    setSubBizType4Individual(paymentInfo, packageKey, busiImplInfo);
                } else {
                    setSubBizType4Salary(paymentInfo, packageKey, busiImplInfo);
                }
                // The isSalary2Individual value is recorded whichever helper it picked.
                busiImplInfo.appendNode(getBankConfigTranslate("isSalary2Individual()") + isSalary2Individual());
            }
        } else if ("pay_for_capital_allocation".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            // The allocation helper decides same-bank versus cross-bank routing itself, which is
            // why area matching below skips this type.
            setSubBizType4CapitalAllocation(paymentInfo, packageKey, busiImplInfo);

        } else if ("pay_for_linkpay".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            //联动支付
            busiImplInfo.setImplName(LinkPayImpl.class.getName());
            // Linkage payments always go to LinkPayImpl without consulting configuration, and the
            // node simply records true.
            busiImplInfo.appendNode(getBankConfigTranslate("isDirectLinkpay()") + true);
        } else if ("pay".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            // Individual payments are tried in this order: merge, individualToDirectPay,
            // authorized payment, salary use, isDividualToDirectPay, and finally individual by
            // use. For example, a merged payment goes to IndividualPayImpl even when authorized
            // payment is enabled.
            if (paymentInfo.is2Individual()) {
                if (paymentInfo.is2Merge()) {
                    //合并付款
                    busiImplInfo.setImplName(IndividualPayImpl.class.getName());
                    // Records the merge flag rather than a config switch, since this route depends
                    // only on the payment itself.
                    busiImplInfo.appendNode(getPaymentPropertyTranslate("is2Merge") + true);
                } else if (BankBusinessConfig.individualToDirectPay()) {
                    //对私走联动支付
                    busiImplInfo.setImplName(LinkPayImpl.class.getName());
                    // Here individualToDirectPay leads to LinkPayImpl, whereas the same switch in
                    // the salary branch leads to CompanyPayImpl.
                    busiImplInfo.appendNode(getBankConfigTranslate("individualToDirectPay()") + true);
                } else if (BankBusinessConfig.isPaymetByAuthorized()) {
                    //对私走网银授权
                    authorizedPay(paymentInfo, packageKey, busiImplInfo);
                    // authorizedPay already set the class and added urgency to the key; only the
                    // config switch is recorded here.
                    busiImplInfo.appendNode(getBankConfigTranslate("isPaymetByAuthorized()") + true);
                } else if (UseConvertor.isSalary(paymentInfo)) {
                    // Salary-use individual payments reuse the same helper choice as the
                    // pay_for_salary branch.
                    if (isSalary2Individual()) {
                        setSubBizType4Individual(paymentInfo, packageKey, busiImplInfo);
                    } else {
                        setSubBizType4Salary(paymentInfo, packageKey, busiImplInfo);
                    }
                    busiImplInfo.appendNode(getBankConfigTranslate("isSalary2Individual()") + isSalary2Individual());
                    // Records that the salary-use check matched on top of the isSalary2Individual
                    // decision.
                    busiImplInfo.appendNode(getBankConfigTranslate("isSalary()") + true);
                } else if (BankBusinessConfig.isDividualToDirectPay()) {
                    //对私走对公支付
                    busiImplInfo.setImplName(CompanyPayImpl.class.getName());
                    // Company-payment routes add the urgent flag to the key, so urgent and normal
                    // payments get different package keys.
                    packageKey.append(getPaymentPropertyTranslate("urgent=")).append(paymentInfo.is2Urgent()).append(";");
                    // The isDividualToDirectPay switch is recorded once it has redirected the
                    // payment to company payment.
                    busiImplInfo.appendNode(getBankConfigTranslate("isDividualToDirectPay()") + true);

                } else {
                    //对私代发，按用途分包
                    setSubBizType4Individual(paymentInfo, packageKey, busiImplInfo);
                    // The fallback adds the converted use text to the key, so payments with
                    // different uses fall into different packages.
                    String cmbUseCn = UseConvertor.convert2CMBUseCn(paymentInfo);
                    packageKey.append(getPaymentPropertyTranslate("useCn=")).append(cmbUseCn).append(";");
                    // Writes the key built so far onto the payment now. Nothing more is appended
                    // to packageKey on this path, so the final key that appendData copies later is
                    // the same string.
                    paymentInfo.setPackageKey(packageKey.toString());
                }
                // Every individual route, whichever sub-branch matched, records the individual
                // flag.
                busiImplInfo.appendNode(getPaymentPropertyTranslate("isIndividual") + true);

            } else {
                // Corporate payments check authorized payment first, then isPay2DirectPay for
                // LinkPayImpl, and otherwise use CompanyPayImpl with urgency in the key.
                if (BankBusinessConfig.isPaymetByAuthorized()) {
                    //对公走的是网银授权
                    authorizedPay(paymentInfo, packageKey, busiImplInfo);
                    busiImplInfo.appendNode(getBankConfigTranslate("isPaymetByAuthorized()") + true);
                } else if (BankBusinessConfig.isPay2DirectPay()) {
                    //对公走联动支付
                    busiImplInfo.setImplName(LinkPayImpl.class.getName());
                    busiImplInfo.appendNode(getBankConfigTranslate("isPay2DirectPay()") + true);
                } else {
                    //对公支付
                    busiImplInfo.setImplName(CompanyPayImpl.class.getName());
                    packageKey.append(getPaymentPropertyTranslate("urgent=")).append(paymentInfo.is2Urgent()).append(";");
                }
            }
        } else {
            // The exception message includes the unrecognized sub-business type so callers can see
            // which value failed.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型%s, 请检查该业务类型是否正确.", "PretreatmentImpl_18", "ebg-aqap-banks-cmb-dc", new Object[0]), paymentInfo.getSubBizType()));
        }


        // Capital allocation is excluded here because its helper does its own area matching, and
        // only on the AllocationPayImpl route.
        if (!"pay_for_capital_allocation".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            // Same-bank payments routed to IndividualBatchPayImpl skip area matching. Cross-bank
            // payments are matched whatever implementation was chosen.
            if (paymentInfo.is2SameBank() && !IndividualBatchPayImpl.class.getName().equals(busiImplInfo.getImplName())) {
                //同行支付
                IncomeAreaMatchUtils.matchCMBArea4Pay2SameBank(paymentInfo);
            } else if (!paymentInfo.is2SameBank()) {
                // 跨行支付
                IncomeAreaMatchUtils.matchArea4Pay2DiffBank(paymentInfo);
            }
        }
        // The key is stored only after every branch has appended its segments.
        busiImplInfo.setPackageKey(packageKey.toString());
        // The sub-business type and method name are appended last, closing the decision trail.
        busiImplInfo.appendNode(getPaymentPropertyTranslate("subBizType=") + paymentInfo.getSubBizType());
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    /**
     * Shared by all authorized-payment routes. It sets the implementation, adds urgency to the
     * key, and marks reversed4 with "payment_authorized". Callers append their own config node
     * afterwards.
     */
    private void authorizedPay(PaymentInfo paymentInfo, StringBuilder packageKey, BusiImplInfo busiImplInfo) {
        busiImplInfo.setImplName(AuthorizedPayImpl.class.getName());
        packageKey.append(getPaymentPropertyTranslate("urgent=")).append(paymentInfo.is2Urgent()).append(";");
        paymentInfo.setReversed4("payment_authorized");
        busiImplInfo.appendNode(getMethodName());
    }


    private void setSubBizType4Income(PaymentInfo paymentInfo, StringBuilder packageKey, BusiImplInfo busiImplInfo) {
        // Income payments are always treated as individual, whatever flag the caller set.
        paymentInfo.setIndividual(true);
        if (isSinglePay(paymentInfo)) {
            busiImplInfo.setImplName(IncomeSinglePayImpl.class.getName());
        } else {
            busiImplInfo.setImplName(IncomePayImpl.class.getName());
        }
        busiImplInfo.appendNode(getBankConfigTranslate("isSinglePay()") + isSinglePay(paymentInfo));
        busiImplInfo.appendNode(getMethodName());
    }

    /**
     * Authorized payment takes precedence. Salary-use payments then choose single, large-batch or
     * regular salary handling, and other payments fall back to the individual implementations. The
     * batch switch is recorded only when the payment is not single.
     */
    private void setSubBizType4Salary(PaymentInfo paymentInfo, StringBuilder packageKey, BusiImplInfo busiImplInfo) throws EBServiceException {
        paymentInfo.setIndividual(true);

        if (BankBusinessConfig.isPaymetByAuthorized()) {
            authorizedPay(paymentInfo, packageKey, busiImplInfo);
            busiImplInfo.appendNode(getBankConfigTranslate("isPaymetByAuthorized()") + true);
        } else if (UseConvertor.isSalary(paymentInfo)) {
            if (isSinglePay(paymentInfo)) {
                busiImplInfo.setImplName(SingleSalaryPayImpl.class.getName());
            } else {
                if (BankBusinessConfig.IsBathSalary()) {
                    busiImplInfo.setImplName(SalaryBatchPayImpl.class.getName());
                } else {
                    busiImplInfo.setImplName(SalaryPayImpl.class.getName());
                }
                busiImplInfo.appendNode(getBankConfigTranslate("IsBathSalary()") + BankBusinessConfig.IsBathSalary());
            }
            busiImplInfo.appendNode(getBankConfigTranslate("isSalary()") + true);
            busiImplInfo.appendNode(getBankConfigTranslate("isSinglePay()") + isSinglePay(paymentInfo));
        } else {

            if (isSinglePay(paymentInfo)) {
                busiImplInfo.setImplName(SingleIndividualPayImpl.class.getName());
            } else {
                if (BankBusinessConfig.IsBathIndividual()) {
                    busiImplInfo.setImplName(IndividualBatchPayImpl.class.getName());
                } else {
                    busiImplInfo.setImplName(IndividualPayImpl.class.getName());
                }
                busiImplInfo.appendNode(getBankConfigTranslate("IsBathIndividual()") + BankBusinessConfig.IsBathIndividual());
            }
            busiImplInfo.appendNode(getBankConfigTranslate("isSinglePay()") + isSinglePay(paymentInfo));
        }
        busiImplInfo.appendNode(getMethodName());
    }

    /**
     * Marks the payment as individual. It routes by authorized payment first, then single payment,
     * and then the IsBathIndividual switch chooses between the large-batch and regular individual
     * implementations.
     */
    private void setSubBizType4Individual(PaymentInfo paymentInfo, StringBuilder packageKey, BusiImplInfo busiImplInfo) {
        paymentInfo.setIndividual(true);
        if (BankBusinessConfig.isPaymetByAuthorized()) {
            authorizedPay(paymentInfo, packageKey, busiImplInfo);
            busiImplInfo.appendNode(getBankConfigTranslate("isPaymetByAuthorized()") + true);
        } else if (isSinglePay(paymentInfo)) {
            busiImplInfo.setImplName(SingleIndividualPayImpl.class.getName());
            busiImplInfo.appendNode(getBankConfigTranslate("isSinglePay()") + true);
        } else {
            if (BankBusinessConfig.IsBathIndividual()) {
                busiImplInfo.setImplName(IndividualBatchPayImpl.class.getName());
            } else {
                busiImplInfo.setImplName(IndividualPayImpl.class.getName());
            }
            busiImplInfo.appendNode(getBankConfigTranslate("IsBathIndividual()") + BankBusinessConfig.IsBathIndividual());
        }
        busiImplInfo.appendNode(getMethodName());
    }

    /**
     * Allocations are always corporate. Same-bank transfers go to company payment with reversed4
     * "AllocationToCompany" when isAllocationToCompanyPay is on. Otherwise isUseAllocation chooses
     * the large-amount or regular allocation interface. Cross-bank allocations go to company
     * payment with urgency in the key.
     */
    private void setSubBizType4CapitalAllocation(PaymentInfo paymentInfo, StringBuilder packageKey, BusiImplInfo busiImplInfo) {
        paymentInfo.setIndividual(false);
        if (BankBusinessConfig.isPaymetByAuthorized()) {
            authorizedPay(paymentInfo, packageKey, busiImplInfo);
            busiImplInfo.appendNode(getBankConfigTranslate("isPaymetByAuthorized()") + true);
        } else if (paymentInfo.is2SameBank()) {
            if (BankBusinessConfig.isAllocationToCompanyPay()) {
                busiImplInfo.setImplName(CompanyPayImpl.class.getName());
                paymentInfo.setReversed4("AllocationToCompany");
                busiImplInfo.appendNode(getBankConfigTranslate("isAllocationToCompanyPay()") + true);
            } else {
                if (BankBusinessConfig.isUseAllocation()) {
                    busiImplInfo.setImplName(AllocationSameBankPayImpl.class.getName());
                } else {
                    busiImplInfo.setImplName(AllocationPayImpl.class.getName());
                    // Among allocation routes, only the regular allocation interface gets the
                    // bank's area matched; the caller skips area matching for this type.
                    IncomeAreaMatchUtils.matchCMBArea4Allocation(paymentInfo);
                }
                busiImplInfo.appendNode(getBankConfigTranslate("isUseAllocation()") + BankBusinessConfig.isUseAllocation());
            }
        } else {
            //跨行划拨走对公支付
            busiImplInfo.setImplName(CompanyPayImpl.class.getName());
            packageKey.append(getPaymentPropertyTranslate("urgent=")).append(paymentInfo.is2Urgent()).append(";");
        }
        busiImplInfo.appendNode(getMethodName());
    }

    /**
     * 是否为单笔付款
     *
     * @param paymentInfo 付款信息
     * @return 付款是否为单笔付款
     */
    private boolean isSinglePay(PaymentInfo paymentInfo) {
        // A non-merged payment is always single, and the config is not read because of
        // short-circuiting. A merged payment is single only when isSinglePay is on. For example,
        // merged with the switch off gives false.
        try {
            return !paymentInfo.is2Merge() || BankBusinessConfig.isSinglePay();
        } catch (EBServiceException e) {
            // If an EBServiceException is thrown, it is logged and the payment is treated as not
            // single.
            log.error("招行付款是否单笔，出现异常：" + e.getMessage());
            return false;
        }
    }

    /**
     * Reads the salary-to-individual switch. If reading it throws an EBServiceException, the error
     * is logged and false is returned, so salary payments keep the salary helper.
     */
    private boolean isSalary2Individual() {
        try {
            return BankBusinessConfig.isSalary2Individual();
        } catch (EBServiceException e) {
            log.error("招行付款是否工资转对私，出现异常：" + e.getMessage());
            return false;
        }
    }


    /**
     * Makes no bank call and returns null; this class only selects routes.
     */
    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        return null;
    }

    public String getDeveloper() {
        return ResManager.loadKDString("张三", "PretreatmentImpl_16", "ebg-aqap-banks-cmb-dc", new Object[0]);
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return ResManager.loadKDString("付款路由：支付分类", "PretreatmentImpl_17", "ebg-aqap-banks-cmb-dc", new Object[0]);
    }

    /**
     * Returns true for every payment, so this pretreatment is never filtered out by content.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }
}
