/*
 * Sends a batch of individual payments to the bank and turns the bank's reply into payment states.
 * pack logs in, builds a payment file from all payments and uploads it. It then builds a
 * Transaction XML message whose request fields point to the uploaded file and carry batch totals.
 * parse first checks the bank's general result, then reads the voucher status and sets the same
 * state on every payment in the request. Later status checks go through IndividualQueryPayImpl.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.payment.individual;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.BankBusinessConfig;
import kd.ebg.aqap.banks.ccb.ccip.services.CCBHCBankResponse;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonPacker;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonParser;
import kd.ebg.aqap.banks.ccb.ccip.services.LoginUtils;
import kd.ebg.aqap.banks.ccb.ccip.services.common.FileInfoNode;
import kd.ebg.aqap.banks.ccb.ccip.services.payment.CommonPayImpl;
import kd.ebg.aqap.banks.ccb.ccip.utils.FileUtils;
import kd.ebg.aqap.banks.ccb.ccip.utils.JDomExtUtils;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;

import org.jdom.Element;

public class IndividualPayImpl extends CommonPayImpl {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(IndividualPayImpl.class);

    @Override
    public int getBatchSize() {
        // At most 200 payments go into one request; pack sums all of their amounts into TAmt and
        // puts their count in TDnum.
        return 200;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return IndividualQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // The same code is written out again as the header code in pack, so the two must be
        // changed together.
        return "P1CLP1051";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("CCB_CCIP_银企直联客户交易接口说明_代收代付_V1.0_20160728.pdf","IndividualPayImpl_0", "ebg-aqap-banks-ccb-ccip");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Only payments whose individual flag is set are routed to this implementation.
        return paymentInfo.getIndividual();
    }

    @Override
    public String pack(BankPayRequest request) {

        String bizSeqId = request.getHeader().getBizSeqID();
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        //登录
        LoginUtils.login(logger);

        //组装支付请求文件内容使用
        //文件内容
        FileUtils fileUtils = new FileUtils();
        FileInfoNode fileInfoNode = fileUtils.getFileInfoNodes(paymentInfos);
        //上传支付请求文件返回的信息
        String message = "";
        //文件上传
        try {
            logger.info("支付请求文件上传开始:文件名=" + fileInfoNode.getFileName() + "");
            // The message returned by the upload is passed to packFileEntity below, so the upload
            // must finish before the request element is built. Any upload error is rethrown as a
            // service exception, so no transaction message is produced.
            message = fileUtils.uploadFile(bizSeqId, fileInfoNode);
            logger.info("支付请求文件上传成功.文件内容：");
            logger.info(fileInfoNode.getFileContent());
        } catch (Exception e) {
            // The original exception is kept as the cause, which preserves the upload error for
            // the caller.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("生成支付请求文件上传文件失败","IndividualPayImpl_1", "ebg-aqap-banks-ccb-ccip"), e);
        }

        //组装交易报文
        Element root = new Element("Transaction");
        //报文头
        Element header = CommonPacker.packCommonHeader("P1CLP1051", Sequence.genSequence());
        root.addContent(header);
        //报文体
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");
        //交易请求域
        Element req = CommonPacker.packFileEntity(fileInfoNode, message);
        body.addContent(req);

        // Batch-level fields are read from the first payment only: payer account, batch sequence
        // and currency. The list must therefore not be empty, and the other payments' values for
        // these fields are not sent.
        PaymentInfo info = paymentInfos.get(0);
        String accNo = info.getAccNo();
        JDomExtUtils.addChildCDData(req, "Txn_SN", info.getBankBatchSeqId());
        JDomExtUtils.addChildCDData(req, "EBnk_SvAr_ID", RequestContextUtils.getBankParameterValue("custid"));
        JDomExtUtils.addChildCDData(req, "Entrst_Prj_ID", BankBusinessConfig.getPrjofCode(accNo));
        String prj_use_id = RequestContextUtils.getBankParameterValue("prj_use_id");
        // When the prj_use_id bank parameter is blank, the fixed value zldf00001 is sent instead.
        if (StringUtils.isEmpty(prj_use_id)) {
            JDomExtUtils.addChildCDData(req, "Prj_Use_ID", "zldf00001");
        } else {
            JDomExtUtils.addChildCDData(req, "Prj_Use_ID", prj_use_id);
        }
        JDomExtUtils.addChildCDData(req, "EtrUnt_AccNo", accNo);
        JDomExtUtils.addChildCDData(req, "TDP_ID", RequestContextUtils.getBankParameterValue("cusopr"));
        JDomExtUtils.addChildCDData(req, "TDP_Nm", "");
        // With exactly one payment, the counterparty, bank and amount are sent inline and
        // VCHR_TP_CODE is 0. With more payments, these fields stay empty, VCHR_TP_CODE is 1 and
        // the details are carried only by the uploaded file.
        if (paymentInfos.size() == 1) {
            JDomExtUtils.addChildCDData(req, "CntprtAcc", info.getIncomeAccNo());
            JDomExtUtils.addChildCDData(req, "Cntrprt_AccNm", info.getIncomeAccName());
            // For a same-bank transfer, the receiving branch number and bank name are sent empty;
            // otherwise they come from the payment's CNAPS code and bank name.
            if (info.is2SameBank()) {
                JDomExtUtils.addChildCDData(req, "IwBk_BrNo", "");
                JDomExtUtils.addChildCDData(req, "IwBk_BkNm", "");
                JDomExtUtils.addChildCDData(req, "MltltAgrm_No", "");
            } else {
                JDomExtUtils.addChildCDData(req, "IwBk_BrNo", info.getIncomeCnaps());
                JDomExtUtils.addChildCDData(req, "IwBk_BkNm", info.getIncomeBankName());
                JDomExtUtils.addChildCDData(req, "MltltAgrm_No", "");
            }
            JDomExtUtils.addChildCDData(req, "SRP_TxnAmt", BigDecimalHelper.plain2(info.getAmount()));
            JDomExtUtils.addChildCDData(req, "VCHR_TP_CODE", "0");
        } else {
            JDomExtUtils.addChildCDData(req, "CntprtAcc", "");
            JDomExtUtils.addChildCDData(req, "Cntrprt_AccNm", "");
            JDomExtUtils.addChildCDData(req, "IwBk_BrNo", "");
            JDomExtUtils.addChildCDData(req, "IwBk_BkNm", "");
            JDomExtUtils.addChildCDData(req, "SRP_TxnAmt", "");
            JDomExtUtils.addChildCDData(req, "MltltAgrm_No", "");
            JDomExtUtils.addChildCDData(req, "VCHR_TP_CODE", "1");
        }
        JDomExtUtils.addChildCDData(req, "CCY_ID", info.getCurrency());
        JDomExtUtils.addChildCDData(req, "Orig_File_Nm", fileInfoNode.getFileName());
        JDomExtUtils.addChildCDData(req, "SCSP_Smy_Dsc", "");
        JDomExtUtils.addChildCDData(req, "Rvw_Ind", "1");
        // The total starts at zero and adds every payment's amount. For example, 100.00 and 50.50
        // give a TAmt of 150.50 and a TDnum of 2.
        BigDecimal totalAmout = BigDecimal.valueOf(0.00);
        for (PaymentInfo paymentInfo : paymentInfos) {
            totalAmout = totalAmout.add(paymentInfo.getAmount());
        }
        JDomExtUtils.addChildCDData(req, "TAmt", BigDecimalHelper.plain2(totalAmout));
        JDomExtUtils.addChildCDData(req, "TDnum", String.valueOf(paymentInfos.size()));
        JDomExtUtils.addChildCDData(req, "Lng_Vrsn", "1");


        // The message is serialized with the charset of the current request context, which parse
        // also uses to read the reply.
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        EBBankPayResponse ebBankPayResponse = new EBBankPayResponse();
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        // The bank's general result is checked first. If it is not a success, every payment is
        // marked FAIL with the bank's response code and message, and the body is never read.
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(responseStr);
        if (!bankResp.isSuccess()) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败","IndividualPayImpl_2", "ebg-aqap-banks-ccb-ccip"), bankResp.getResponseCode(), bankResp.getResponseMessage());
            return ebBankPayResponse;
        }

        Element root = JDomExtUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
        Element response = JDomExtUtils.getChildElement(body, "response");
        // RDsc is read from Transaction_Body itself, while Vchr_St is read from its nested
        // response element.
        String RDsc = JDomExtUtils.getChildText(body, "RDsc");
        String Vchr_St = JDomExtUtils.getChildText(response, "Vchr_St");

        // The voucher status decides the state: 800 gives FAIL, 700 gives SUCCESS, and 400 or 401
        // give SUBMITED, meaning still in process. Any other value, for example 402 or a missing
        // status, gives UNKNOWN with the status put into the message.
        if ("800".equalsIgnoreCase(Vchr_St)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败","IndividualPayImpl_2", "ebg-aqap-banks-ccb-ccip"), Vchr_St, RDsc);
        } else if ("700".equalsIgnoreCase(Vchr_St)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功","IndividualPayImpl_3", "ebg-aqap-banks-ccb-ccip"), Vchr_St, RDsc);
        } else if ("400".equalsIgnoreCase(Vchr_St) || "401".equalsIgnoreCase(Vchr_St)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中","IndividualPayImpl_4", "ebg-aqap-banks-ccb-ccip"), Vchr_St, RDsc);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, String.format(ResManager.loadKDString("交易未知，银行响应状态码Vchr_St=%s","IndividualPayImpl_6", "ebg-aqap-banks-ccb-ccip"), Vchr_St), Vchr_St, RDsc);
        }
        // The same list of payments whose states were just set is returned to the caller.
        ebBankPayResponse.setPaymentInfos(paymentInfos);
        return ebBankPayResponse;
    }

}
