/*
 * Builds and reads the bank's account sign-up request, transaction 400410, the same code that
 * getBizCode reports. pack assembles a Result element from the request's group ID, apply type,
 * account and business string, serializes it in the context charset and wraps it with a message
 * head. parse checks the response code, throws on failure, and otherwise returns the third-party
 * voucher found in the response body.
 */
package kd.ebg.aqap.banks.pab.opa.services.apply;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.pab.opa.services.PackerHelper;
import kd.ebg.aqap.banks.pab.opa.services.PageUtil;
import kd.ebg.aqap.banks.pab.opa.services.ParserHelper;
import kd.ebg.aqap.business.apply.atomic.AbstractApplyImpl;
import kd.ebg.aqap.business.apply.atomic.IApply;
import kd.ebg.aqap.business.apply.bank.BankApplyRequest;
import kd.ebg.aqap.business.apply.bank.EBBankApplyResponse;
import kd.ebg.aqap.common.constant.PropertiesConstants;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * 用户账户签约申请
 */
public class PabOpaApplyImpl extends AbstractApplyImpl implements IApply {

    @Override
    public String pack(BankApplyRequest request) {
        Element Result = new Element("Result");
        // A fresh sequence is generated on every call, so each sign-up submission carries its own
        // voucher, and parse returns the voucher read back from the response.
        JDomUtils.addChild(Result, "ThirdVoucher", Sequence.gen18Sequence());
        JDomUtils.addChild(Result, "ZuID", request.getZuID());
        JDomUtils.addChild(Result, "OpFlag", request.getApplyType());
        // OperName, IDType and IDNo are always sent as empty elements.
        JDomUtils.addChild(Result, "OperName", "");
        JDomUtils.addChild(Result, "AccountNo", request.getAcnt().getAccNo());
        JDomUtils.addChild(Result, "AccountName", request.getAcnt().getAccName());
        JDomUtils.addChild(Result, "IDType", "");
        JDomUtils.addChild(Result, "IDNo", "");
        JDomUtils.addChild(Result, "BsnStr", request.getBsnStr());
        String xmlStr = JDomUtils.root2StringNoIndentLineNoSeparator(Result, RequestContextUtils.getCharset());
        // The head is built from the context's bank request sequence, the transaction code and the
        // group ID, alongside the serialized body.
        return PackerHelper.createReqMsgWithHead(EBContext.getContext().getBankRequestSeq(), "400410", xmlStr, request.getZuID());
    }

    @Override
    public EBBankApplyResponse parse(BankApplyRequest request, String responseStr) {
        BankResponse bankRsp = new BankResponse();
        PageUtil pageUtil = ParserHelper.parseResponse(responseStr, bankRsp);
        // Apply type "A" selects the SIGN label and any other value the UNSIGN label; the label
        // only feeds the error text below.
        String methodName = "A".equals(request.getApplyType()) ? PropertiesConstants.getValue("SIGN") : PropertiesConstants.getValue("UNSIGN");
        // Any response code other than 000000, compared case-insensitively, aborts with a service
        // exception carrying the label, the code and the bank's message.
        if (!"000000".equalsIgnoreCase(bankRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("%1$s申请失败 :%2$s", "PabOpaApplyImpl_2", "ebg-aqap-banks-pab-opa", new Object[0]), methodName, StringUtils.catWithSpace(bankRsp.getResponseCode(), bankRsp.getResponseMessage()));
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        Element root = JDomUtils.string2Root(pageUtil.getXmlStr(), RequestContextUtils.getCharset());
        //返回的是原交易请求的第三方系统凭证编号，即第三方系统提交该交易时输入的第三方系统凭证编号。
        String thirdVoucher = root.getChildTextTrim("ThirdVoucher");
        return new EBBankApplyResponse(thirdVoucher);
    }


    @Override
    public String getDeveloper() {
        return "H";
    }

    @Override
    public String getBizCode() {
        return "400410";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("用户账户签约申请", "PabOpaApplyImpl_1", "ebg-aqap-banks-pab-opa", new Object[0]);
    }
}
