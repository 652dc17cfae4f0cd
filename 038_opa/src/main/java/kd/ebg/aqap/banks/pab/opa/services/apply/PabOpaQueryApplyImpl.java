/*
 * Builds and reads the bank's sign-up result query, transaction 400411. pack sends the voucher,
 * group ID and account number taken from the request. parse rejects non-success response codes,
 * copies voucher, account, group ID, status code and business string from the response body into
 * the result, and adds the status description looked up in ApplyStatus.
 */
package kd.ebg.aqap.banks.pab.opa.services.apply;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.pab.opa.services.PackerHelper;
import kd.ebg.aqap.banks.pab.opa.services.PageUtil;
import kd.ebg.aqap.banks.pab.opa.services.ParserHelper;
import kd.ebg.aqap.business.apply.atomic.AbstractQueryApplyImpl;
import kd.ebg.aqap.business.apply.atomic.IQueryApply;
import kd.ebg.aqap.business.apply.bank.BankQueryApplyRequest;
import kd.ebg.aqap.business.apply.bank.EBBankQueryApplyResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * 用户账户签约查询交易
 */
public class PabOpaQueryApplyImpl extends AbstractQueryApplyImpl implements IQueryApply {

    @Override
    public String pack(BankQueryApplyRequest request) {
        Element Result = new Element("Result");
        // Unlike the sign-up request, the voucher here is taken from the caller rather than
        // generated.
        JDomUtils.addChild(Result, "ThirdVoucher", request.getThirdVoucher());
        JDomUtils.addChild(Result, "ZuID", request.getZuID());
        JDomUtils.addChild(Result, "AccountNo", request.getAcnt().getAccNo());
        String xmlStr = JDomUtils.root2StringNoIndentLineNoSeparator(Result, RequestContextUtils.getCharset());
        return PackerHelper.createReqMsgWithHead(EBContext.getContext().getBankRequestSeq(), "400411", xmlStr,request.getZuID());
    }


    @Override
    public EBBankQueryApplyResponse parse(BankQueryApplyRequest request, String responseStr) {
        BankResponse bankRsp = new BankResponse();
        PageUtil pageUtil = ParserHelper.parseResponse(responseStr, bankRsp);
        // Any code other than 000000 throws before the body is parsed, so the fields below are
        // read only from successful responses.
        if (!"000000".equalsIgnoreCase(bankRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("签约结果查询失败 :%s", "PabOpaQueryApplyImpl_2", "ebg-aqap-banks-pab-opa", new Object[0]), StringUtils.catWithSpace(bankRsp.getResponseCode(), bankRsp.getResponseMessage()));
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        Element root = JDomUtils.string2Root(pageUtil.getXmlStr(), RequestContextUtils.getCharset());
        EBBankQueryApplyResponse result = new EBBankQueryApplyResponse();
        result.setThirdVoucher(root.getChildTextTrim("ThirdVoucher"));
        result.setAccNo(root.getChildTextTrim("AccountNo"));
        result.setZuID(root.getChildTextTrim("ZuID"));
        // The raw Stt text is kept as the status, while the line below turns the same value into a
        // description.
        result.setStatus(root.getChildTextTrim("Stt"));
        result.setBsnStr(root.getChildTextTrim("BsnStr"));
        // Stt is parsed as an int: a missing or non-numeric value throws NumberFormatException,
        // while a number outside 0 to 3, such as 7, yields an empty description.
        result.setDesc(ApplyStatus.getEnumDesc(Integer.parseInt(root.getChildTextTrim("Stt"))));
        return result;
    }

    @Override
    public String getDeveloper() {
        return "H";
    }

    @Override
    public String getBizCode() {
        return "400411";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("用户账户签约申请查询", "PabOpaQueryApplyImpl_1", "ebg-aqap-banks-pab-opa", new Object[0]);
    }

}
