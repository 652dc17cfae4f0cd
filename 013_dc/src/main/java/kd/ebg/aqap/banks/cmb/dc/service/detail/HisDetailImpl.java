/*
 * Fetches an account's transaction history over a caller-given date range with the GetTransInfo
 * request. match declines any account that ConfigHelper lists as a cash-pool account, so this
 * handler runs only for ordinary accounts. pack resolves the branch code, formats the range, and
 * hands building the message to CMB_DC_Packer. parse passes the whole reply to
 * CMB_DC_Parser.parseDetails, and the inherited doBiz runs the two in turn.
 */
package kd.ebg.aqap.banks.cmb.dc.service.detail;

import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.area.CMBStore;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Packer;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Parser;
import kd.ebg.aqap.banks.cmb.dc.service.payment.company.ConfigHelper;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.model.BankAcnt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HisDetailImpl extends AbstractDetailImpl implements IHisDetail {
    private static Logger logger = LoggerFactory.getLogger(HisDetailImpl.class);

    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        return doBiz(request);
    }

    @Override
    public boolean match(BankDetailRequest request) {
        // Returns false for cash-pool account numbers, leaving those requests to another handler.
        return !ConfigHelper.instance().isCashPoolAcnt(request.getAcnt().getAccNo());
    }

    @Override
    public String pack(BankDetailRequest request) {
        BankAcnt acnt = request.getHeader().getAcnt();
        String accNo = acnt.getAccNo();
        String branchNo = acnt.getAreaCode();
        // If the area code is empty, the branch is looked up from the province; if both are empty,
        // the empty branch value is still passed on.
        if (StringUtils.isEmpty(branchNo)) {
            String province = acnt.getProvince();
            if (!StringUtils.isEmpty(province)) {
                branchNo = CMBStore.getInstance().matchProvince(province).getBranchBankCode();
            }
        }

        // Both dates are written as four-digit year, two-digit month and two-digit day with no
        // separators, which is the form packDetail receives here.
        return CMB_DC_Packer.packDetail(accNo, branchNo,
                request.getStartDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")),
                request.getEndDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {

        request.getHeader().getAcnt();
        // Reading the records is left entirely to the shared parser, which gets the request along
        // with the reply.
        return new EBBankDetailResponse(CMB_DC_Parser.parseDetails(request, responseStr));
    }


    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Uses the same business code as the same-day detail query, because both send GetTransInfo
        // and differ only in their dates.
        return "GetTransInfo";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("2.3查询账户交易信息;交易码是GetTransInfo","HisDetailImpl_0","ebg-aqap-banks-cmb-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // 设置请求参数的样式
        factory.setHttpHeader("Content-Type", "text/xml");
    }
}
