package kd.ebg.aqap.banks.zzb.dc.services.payment.salary;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Packer;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 代发工资结果查询（B2EAgentPayeeSalaryQry）
 * 按代发时银行返回的批次号（没有时按客户批次号）查询，应答中每笔明细按明细流水号 DetailSeqNo 对应到付款
 */
public class SalaryQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    private static final String TRANCODE = "B2EAgentPayeeSalaryQry";

    private static final String PROJECT = "ebg-aqap-banks-zzb-dc";

    @Override
    public int getBatchSize() {
        return 2000;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo first = bankPayRequest.getPaymentInfos().get(0);
        Element root = ZZB_Packer.buildMessage(TRANCODE, Sequence.gen18Sequence());
        Element body = root.getChild("Body");
        String batchNo = PaymentInfoSysFiled.get(first, "BatchNo");
        JDomUtils.addChild(body, "BatchNo", batchNo == null ? "" : batchNo); // 银行批次号
        JDomUtils.addChild(body, "ClientBatchNo", first.getBankBatchSeqId()); // 客户批次号
        return ZZB_Packer.toXml(root);
    }

    /**
     * 报文头返回码不是 000000 时查询失败，抛出异常，付款保持原状态；
     * 否则 Body.List 下每个 Map 为一笔：DetailSeqNo、ProcessState（OK 成功，FL 失败，UC、BH 处理中）、ErrMsg；银行没有返回的付款保持原状态
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse headRsp = ZZB_Parser.parserCommonInfo(root);
        String bankStatus = headRsp.getResponseCode();
        if (!BankBusinessConfig.SUCCESS_CODE.equals(bankStatus)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("代发工资结果查询失败 :%s",
                    "SalaryQueryPayImpl_0", PROJECT, new Object[0]), headRsp.getResponseMessage()));
        }
        Element body = JDomUtils.getChildElementNotNull(root, "Body");
        Element list = body.getChild("List");
        if (list == null) {
            return new EBBankPayResponse(paymentInfos);
        }
        List<Element> records = list.getChildren("Map");
        for (Element record : records) {
            String detailSeqNo = record.getChildTextTrim("DetailSeqNo");
            PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, detailSeqNo);
            if (paymentInfo == null) {
                continue;
            }
            String errMsg = record.getChildTextTrim("ErrMsg");
            ZZB_Parser.setPaymentState(paymentInfo, record.getChildTextTrim("ProcessState"), bankStatus,
                    StringUtils.isEmpty(errMsg) ? headRsp.getResponseMessage() : errMsg);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        ZZB_Packer.configFactory(factory, TRANCODE, false);
    }

    @Override
    public String getDeveloper() {
        return "devuser";
    }

    @Override
    public String getBizCode() {
        return TRANCODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资结果查询", "SalaryQueryPayImpl_1", PROJECT, new Object[0]);
    }
}
