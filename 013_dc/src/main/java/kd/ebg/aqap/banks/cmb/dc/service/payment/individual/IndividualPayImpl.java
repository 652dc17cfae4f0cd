/*
 * Supplies the N03020 settings to CMBAgentRequestPayImpl: the BUSMOD4Agent parameter, a
 * configurable batch size and its own missing-BUSMOD text. It also reads an optional trailing
 * "|key" on the explanation. cTrstyp looks that key up together with the account, and explanation
 * strips it, so MEMO and TRSDSP carry only the text before the last bar.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.individual;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cmb.dc.service.payment.CMBAgentRequestPayImpl;
import kd.ebg.aqap.banks.cmb.dc.service.payment.UseConvertor;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 付款类 代发（工资除外）：交易码 AgentRequest，业务类型 N03020，一批多笔。
 * 交易代码名称（C_TRSTYP）取账号配置或摘要映射，没有时由付款用途转换（UseConvertor.convert2CMBUseCn）。
 */
public class IndividualPayImpl extends CMBAgentRequestPayImpl {

    public IndividualPayImpl() {
        // N03020 goes out as BUSCOD, and BUSMOD is read from the BUSMOD4Agent bank parameter.
        super("N03020", "BUSMOD4Agent");
    }

    /**
     * 代发类交易打包笔数，见 BankBusinessConfig.getBatchNumber（默认 30）
     */
    @Override
    public int getBatchSize() {
        return BankBusinessConfig.getBatchNumber();
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Results of these payments are queried by IndividualQueryPayImpl.
        return IndividualQueryPayImpl.class;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发（工资除外）;交易码是AgentRequest,N03020", "IndividualPayImpl_0", "ebg-aqap-banks-cmb-dc", new Object[0]);
    }

    @Override
    protected String busmodMissingText() {
        return ResManager.loadKDString("请维护代发业务（工资除外）的'业务模式编号'", "IndividualPayImpl_1",
                "ebg-aqap-banks-cmb-dc", new Object[0]);
    }

    /**
     * A trailing "|key" in the explanation selects a configured code name, as in
     * IndividualBatchPayImpl; without a configured name the payment use is converted.
     */
    @Override
    protected String cTrstyp(PaymentInfo first) {
        String explanation = first.getExplanation();
        String explanationConfig = "";
        // Only the text after the last bar is the key. Example: "rent|A1" gives "A1", and "a|b|c"
        // gives "c".
        if (explanation != null && explanation.indexOf('|') != -1) {
            explanationConfig = explanation.substring(explanation.lastIndexOf('|') + 1);
        }
        // The lookup runs even when the key is empty, keyed by the payer account of the first
        // payment.
        String cTrstyp = BankBusinessConfig.getC_TRSTYP(first.getAccNo(), explanationConfig);
        if (StringUtils.isEmpty(cTrstyp)) {
            // An empty lookup result falls back to converting the first payment's use.
            cTrstyp = UseConvertor.convert2CMBUseCn(first);
        }
        return cTrstyp;
    }

    /**
     * 用途：去掉结尾的 "|配置键"
     */
    @Override
    protected String explanation(PaymentInfo paymentInfo) {
        String explanation = paymentInfo.getExplanation();
        if (explanation != null && explanation.indexOf('|') != -1) {
            // Example: "a|b|c" gives "a|b". Text without a bar, or null, is returned as it is.
            return explanation.substring(0, explanation.lastIndexOf('|'));
        }
        return explanation;
    }
}
