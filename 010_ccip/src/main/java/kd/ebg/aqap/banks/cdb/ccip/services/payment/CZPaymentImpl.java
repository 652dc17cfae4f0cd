/*
 * Sends one outgoing transfer for accounts that match() accepts, as an XML request built by pack,
 * and hands the reply to PaymentImpl's parser. The batch size is 1, so pack reads only the first
 * PaymentInfo. The result is later checked by CZQueryPaymentImpl, the default query class. Both
 * classes key their request entity on the bank batch sequence id and send the batch sequence id as
 * CstPty_TxnSrlNo. pack also records the delivery date on the PaymentInfo under Cst_Dlv_Dt.
 */
package kd.ebg.aqap.banks.cdb.ccip.services.payment;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.services.LoginUtils;
import kd.ebg.aqap.banks.cdb.ccip.BankBusinessConfig;
import kd.ebg.aqap.banks.cdb.ccip.common.CommonPacker;
import kd.ebg.aqap.banks.cdb.ccip.util.JDomExtUtils;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class CZPaymentImpl extends AbstractPayImpl implements IPay {
    EBGLogger logger = EBGLogger.getInstance().getLogger(CZPaymentImpl.class);

    @Override
    public int getBatchSize() {
        // One payment per request, which is why pack can read only element 0 of the payment list.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return CZQueryPaymentImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        LoginUtils.login(logger);

        // Every field below comes from this single payment or from bank parameters in the request
        // context.
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");

        // The header carries the same business code that getBizCode returns, with a new sequence
        // number for each call.
        Element headr = CommonPacker.packCommonHeader("P1G015011", Sequence.genSequence());
        root.addContent(headr);

        // The entity is keyed on the payment's bank batch sequence id; CZQueryPaymentImpl keys its
        // query on the same value.
        Element request = CommonPacker.packComEntity("O0120002", paymentInfo.getBankBatchSeqId());
        body.addContent(request);

        String cstid = RequestContextUtils.getBankParameterValue("cstid");

        JDomExtUtils.addChildCDData(request, "Cst_ID", cstid);

        JDomExtUtils.addChildCDData(request, "SdSMS_Ind", "0");

        JDomExtUtils.addChildCDData(request, "Cst_Nm", paymentInfo.getAccName());

        JDomExtUtils.addChildCDData(request, "Pcs_Tp_ID", "00");

        JDomExtUtils.addChildCDData(request, "WF_FCN_ID", "G0010000");

        JDomExtUtils.addChildCDData(request, "BIZ_SUB_FCN_ID", "G0010002");
        // Computed once, so Pcs_StTm, PymDt, Cst_Dlv_Dt and the stored system field all carry the
        // same day; LocalDate.now uses the JVM's default time zone.
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        JDomExtUtils.addChildCDData(request, "Pcs_StTm", date);

        JDomExtUtils.addChildCDData(request, "EBnk_SvAr_ID", RequestContextUtils.getBankParameterValue("CoustomerNo"));

        JDomExtUtils.addChildCDData(request, "TDP_ID", RequestContextUtils.getBankParameterValue("cusopr"));

        JDomExtUtils.addChildCDData(request, "TDP_Nm", RequestContextUtils.getBankParameterValue("cusname"));

        JDomExtUtils.addChildCDData(request, "Mgr_Ind", "0");

        JDomExtUtils.addChildCDData(request, "AccNo", paymentInfo.getAccNo());

        JDomExtUtils.addChildCDData(request, "CcyCd", paymentInfo.getCurrency());

        // The amount is written with BigDecimal.toString and appears here and again in BsnInf_Grp
        // as Rqs_Amt.
        JDomExtUtils.addChildCDData(request, "Rqs_Amt", paymentInfo.getAmount().toString());

        JDomExtUtils.addChildCDData(request, "P_TPL_NO", "00000000000000000000000000000000000000000000000000");

        Element BsnInf_Grp = JDomExtUtils.addChild(request, "BsnInf_Grp");
        JDomExtUtils.addChildCDData(BsnInf_Grp, "CstPty_TxnSrlNo", paymentInfo.getBatchSeqId());
        // Hdl_InsID, Cptd_Bsn_Ctr_ID and PdAr_ID are each looked up per paying account from
        // BankBusinessConfig.
        JDomExtUtils.addChildCDData(BsnInf_Grp, "Hdl_InsID", BankBusinessConfig.getJBJGBHFromAcntNo(paymentInfo.getAccNo()));
        JDomExtUtils.addChildCDData(BsnInf_Grp, "APPROVE_TYPE_CD", "02");
        JDomExtUtils.addChildCDData(BsnInf_Grp, "Aply_Chnl_TpCd", "0025");
        JDomExtUtils.addChildCDData(BsnInf_Grp, "Pyr_Cst_AccNo", paymentInfo.getAccNo());
        JDomExtUtils.addChildCDData(BsnInf_Grp, "Pyr_AccNm", paymentInfo.getAccName());

        JDomExtUtils.addChildCDData(BsnInf_Grp, "Pyr_Adr", paymentInfo.getBankName());
        String xxhtbh = BankBusinessConfig.getXXHTBHFromAcntNo(paymentInfo.getAccNo());
        JDomExtUtils.addChildCDData(BsnInf_Grp, "Cptd_Bsn_Ctr_ID", xxhtbh);
        JDomExtUtils.addChildCDData(BsnInf_Grp, "Rqs_Amt", paymentInfo.getAmount().toString());
        JDomExtUtils.addChildCDData(BsnInf_Grp, "TnCcy_Cd", paymentInfo.getCurrency());

        // The contract number decides the pay type: "1" when one is configured for the account,
        // and "2" when the lookup returns an empty value.
        JDomExtUtils.addChildCDData(BsnInf_Grp, "PAY_TYPE_CD", StringUtils.isEmpty(xxhtbh) ? "2" : "1");
        JDomExtUtils.addChildCDData(BsnInf_Grp, "PymDt", date);
        // The same-bank flag controls two things: the category code, which is "01" for the same
        // bank and "02" otherwise, and which element holds the payee's CNAPS code further down.
        JDomExtUtils.addChildCDData(BsnInf_Grp, "RcvPrt_BkCgyCd", paymentInfo.is2SameBank() ? "01" :
                "02");
        JDomExtUtils.addChildCDData(BsnInf_Grp, "RcvPrt_Cst_AccNo", paymentInfo.getIncomeAccNo());

        JDomExtUtils.addChildCDData(BsnInf_Grp, "RcvPrt_DpBkNm", paymentInfo.getIncomeBankName());
        JDomExtUtils.addChildCDData(BsnInf_Grp, "RcvPrt_Adr", paymentInfo.getIncomeBankAddress());
        JDomExtUtils.addChildCDData(BsnInf_Grp, "Use_Nm", paymentInfo.getUseCn());
        // The batch sequence id goes to CstPty_TxnSrlNo, while this journal number uses the bank
        // detail sequence id.
        JDomExtUtils.addChildCDData(BsnInf_Grp, "CstPty_Py_Jrnl_No", paymentInfo.getBankDetailSeqId());
        // A same-bank payee's CNAPS code goes into RcvPrt_DepBnk_No; any other payee's code goes
        // into RcvPrt_BnkCD.
        if (paymentInfo.is2SameBank()) {

            JDomExtUtils.addChildCDData(BsnInf_Grp, "RcvPrt_DepBnk_No", paymentInfo.getIncomeCnaps());
        } else {
            JDomExtUtils.addChildCDData(BsnInf_Grp, "RcvPrt_BnkCD", paymentInfo.getIncomeCnaps());
        }
        JDomExtUtils.addChildCDData(BsnInf_Grp, "RcvPtAc_Nm", paymentInfo.getIncomeAccName());

        JDomExtUtils.addChildCDData(BsnInf_Grp, "ASPD_ECD", "O0120002");
        JDomExtUtils.addChildCDData(BsnInf_Grp, "SChl_No", "000000000000000");
        JDomExtUtils.addChildCDData(BsnInf_Grp, "FwCtl_Node_ID", "000000000000000");
        // Cst_ID and Cst_Nm repeat the values already written at request level, read from the same
        // sources.
        JDomExtUtils.addChildCDData(BsnInf_Grp, "Cst_ID", RequestContextUtils.getBankParameterValue("cstid"));

        JDomExtUtils.addChildCDData(BsnInf_Grp, "Cst_Nm", paymentInfo.getAccName());
        JDomExtUtils.addChildCDData(BsnInf_Grp, "PdAr_ID", BankBusinessConfig.getCPHYHFromAccNo(paymentInfo.getAccNo()));

        JDomExtUtils.addChildCDData(BsnInf_Grp, "SvM24Hr_Ind", "0");
        JDomExtUtils.addChildCDData(BsnInf_Grp, "Tmzon_ECD", "08");
        JDomExtUtils.addChildCDData(BsnInf_Grp, "CCstTr_ID", RequestContextUtils.getBankParameterValue("ccsttrid"));

        JDomExtUtils.addChildCDData(BsnInf_Grp, "CCstTrNdID", RequestContextUtils.getBankParameterValue("ccsttrnddid"));
        JDomExtUtils.addChildCDData(BsnInf_Grp, "RvPy_Txn_TpCd", "15");
        JDomExtUtils.addChildCDData(BsnInf_Grp, "Cst_Dlv_Dt", date);
        // Stores the delivery date on the payment itself so later steps can read it back;
        // CZQueryPaymentImpl.pack reads this key.
        PaymentInfoSysFiled.set(paymentInfo, "Cst_Dlv_Dt", date);
        // "HH" is the 24-hour clock, so 14:30:05.123 is sent as "143005123".
        JDomExtUtils.addChildCDData(BsnInf_Grp, "Cst_Dlv_Tm", LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmmssSSS")));
        JDomExtUtils.addChildCDData(BsnInf_Grp, "RvPy_ExMd_Cd", "0");

        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        // A new PaymentImpl is created on every call, so this reply is handled exactly like the
        // other payment path's reply.
        return new PaymentImpl().parse(bankPayRequest, rspStr);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "P1G015011";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("财资户支付转账", "CZPaymentImpl_0", "ebg-aqap-banks-cdb-ccip", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        String accNo = paymentInfo.getAccNo();
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && BankBusinessConfig.isJGAcc(accNo);
    }
}
