/*
 * Queries purchase results through a result file (business code CQLC09) and copies fields from
 * that file into the first FinancingInfo of the request. pack sends the account number, its
 * derived province code and the currency, with the Pds, Corp and Qry sections left without values.
 * parse checks that the header code is 0000 and that Cmp/BatchFileName is not empty. It then marks
 * the info as SUCCESS and splits the file's detail record by fixed positions. Product name,
 * currency and three further fields are written onto that same info object, which is returned
 * inside the request's list.
 */
package kd.ebg.aqap.banks.abc.dc.service.financing.bug;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.abc.dc.ext.ResponseFileUtils;
import kd.ebg.aqap.banks.abc.dc.service.ABC_DC_Packer;
import kd.ebg.aqap.banks.abc.dc.service.ABC_DC_Parser;
import kd.ebg.aqap.banks.abc.dc.service.AcntNumberHelper;
import kd.ebg.aqap.business.financing.atomic.AbstractFinancingImpl;
import kd.ebg.aqap.business.financing.atomic.IQueryBuyFinancing;
import kd.ebg.aqap.business.financing.bank.BankFinancingRequest;
import kd.ebg.aqap.business.financing.bank.EBBankFinancingResponse;
import kd.ebg.aqap.business.financing.util.FinancingUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.FinancingState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.ParserUtils;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.financing.FinancingInfo;

import org.jdom.Element;

public class QueryBuyImpl extends AbstractFinancingImpl implements IQueryBuyFinancing {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(QueryBuyImpl.class);

    public String pack(BankFinancingRequest bankFinancingRequest) {
        List<FinancingInfo> infos = bankFinancingRequest.getInfos();
        BankAcnt acnt = bankFinancingRequest.getAcnt();
        // Only the first info is used, and an empty list throws IndexOutOfBoundsException here.
        FinancingInfo info = infos.get(0);

        Element root = ABC_DC_Packer.createABCRoot4New("CQLC09", Sequence.genSequence());

        // Unlike the purchase message, Cmp is the first section here; children are emitted in call
        // order.
        Element Cmp = JDomUtils.addChild(root, "Cmp");
        JDomUtils.addChild(Cmp, "DbAccNo", info.getAccNo());
        JDomUtils.addChild(Cmp, "DbProv", AcntNumberHelper.getAreaCodeByAcnt(acnt));
        JDomUtils.addChild(Cmp, "DbCur", info.getCurrency());

        Element pds = JDomUtils.addChild(root, "Pds");
        // TracNo and the tags below are sent without values, so the query is bounded only by
        // account, province and currency.
        JDomUtils.addChild(pds, "TracNo");

        Element corp = JDomUtils.addChild(root, "Corp");
        JDomUtils.addChild(corp, "StartDate");
        JDomUtils.addChild(corp, "EndDate");
        JDomUtils.addChild(corp, "ExchangeType");

        Element qry = JDomUtils.addChild(root, "Qry");
        JDomUtils.addChild(qry, "Rge");

        String result = ABC_DC_Packer.covert2ABCMessage(root);
        logger.info("同步购买请求报文：{}", result);
        return result;
    }

    public EBBankFinancingResponse parse(BankFinancingRequest bankFinancingRequest, String rspStr) {
        EBBankFinancingResponse result = new EBBankFinancingResponse();
        List<FinancingInfo> infos = bankFinancingRequest.getInfos();
        // The first info is taken before the header is checked, so an empty list fails with
        // IndexOutOfBoundsException even when the reply is an error.
        FinancingInfo info = infos.get(0);
        Element root = ABC_DC_Parser.parseString2Root(rspStr);
        BankResponse rsp = ABC_DC_Parser.parseHeader(root);
        if (!"0000".equalsIgnoreCase(rsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("农行理财查询失败 ,银行返回 :%1$s %2$s", "QueryBuyImpl_4", "ebg-aqap-banks-abc-dc", new Object[0]),
                    rsp.getResponseCode(), rsp.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        // The returned flag is discarded, so it has no effect on how the file is read.
        root.getChildTextTrim("FileFlag");//返回文件下载方式标识
        Element cmp = root.getChild("Cmp");
        String batchFileName = ParserUtils.checkUnNullableElement(cmp, "BatchFileName");

        // A reply without a file name is rejected before any state is changed on the info.
        if (StringUtils.isEmpty(batchFileName)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("同步理财购买返回的文件名为空", "QueryBuyImpl_1", "ebg-aqap-banks-abc-dc", new Object[0]));
        }
        // Because the state is set before the file is read, an exception from reading or indexing
        // the record leaves the info already marked SUCCESS.
        FinancingUtil.setState(info, FinancingState.SUCCESS, ResManager.loadKDString("交易成功", "QueryBuyImpl_2", "ebg-aqap-banks-abc-dc", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage());
        // 按固定位置拆分返回文件的明细记录
        String[] splits = ResponseFileUtils.getDetailRspRecords(batchFileName, "");

        // The positions used are 1, 2, 7, 10 and 16, so the record must have at least 17 fields;
        // with 16 or fewer, splits[16] throws ArrayIndexOutOfBoundsException.
        String prodName = splits[2];
        info.setProductName(prodName);
        String cur = splits[1];
        info.setCurrency(cur);
        // The list is set before the remaining fields are filled, which still works because it
        // holds the same info object that is modified below.
        result.setInfos(infos);

        String contractNo = splits[10];  // 合约号
        info.setReserved1(contractNo);

        String RefPrice = splits[16];  // 单位净值
        info.setReserved2(RefPrice);

        String ExpectDes = splits[7];  // 预期收益
        info.setReserved3(ExpectDes);

        return result;
    }

    public String getDeveloper() {
        return "devuser";
    }

    public String getBizCode() {
        return "CQLC09";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("查询理财委托（文件）", "QueryBuyImpl_3", "ebg-aqap-banks-abc-dc", new Object[0]);
    }

    @Override
    public boolean match(BankFinancingRequest bankFinancingRequest) {
        return true;
    }
}
