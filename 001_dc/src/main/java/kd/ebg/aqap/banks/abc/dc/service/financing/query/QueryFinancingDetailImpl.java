/*
 * Fetches the bank's financing product information (business code CQLC17) page by page and turns
 * each returned record into a FinancingProductDetail. doBiz keeps calling the inherited process
 * until the last-page flag is set, and parse is the method here that sets that flag. pack and
 * parse share paging state through the request-context running params "contLast" and "contFlag":
 * parse stores them after each non-final page and the next pack sends them back. When a page has
 * records, parse reads them from a response file named in the reply and hands the flat field array
 * to parseInfo, which slices it by the per-record field count.
 */
package kd.ebg.aqap.banks.abc.dc.service.financing.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.abc.dc.ext.ResponseFileUtils;
import kd.ebg.aqap.banks.abc.dc.service.ABC_DC_Packer;
import kd.ebg.aqap.banks.abc.dc.service.ABC_DC_Parser;
import kd.ebg.aqap.business.financing.atomic.AbstractQueryFinancingImpl;
import kd.ebg.aqap.business.financing.atomic.IQueryFinancing;
import kd.ebg.aqap.business.financing.bank.BankQueryFinancingDetailRequest;
import kd.ebg.aqap.business.financing.bank.EBBankQueryFinancingDetailResponse;
import kd.ebg.aqap.common.constant.PropertiesConstants;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.financing.query.FinancingBankField;
import kd.ebg.aqap.common.entity.biz.financing.query.FinancingProductDetail;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.ParserUtils;

import org.jdom.Element;

/**
 * 查询理财产品信息(CQLC17)
 *
 */
public class QueryFinancingDetailImpl extends AbstractQueryFinancingImpl implements IQueryFinancing {
    /**
     * Used here only to log the packed request message.
     */
    private EBGLogger logger = EBGLogger.getInstance().getLogger(QueryFinancingDetailImpl.class);

    @Override
    public EBBankQueryFinancingDetailResponse doBiz(BankQueryFinancingDetailRequest rqst) {
        // Collects the details of every page; the initial capacity of 1 only sizes the first
        // allocation and the list grows as pages are added.
        List<FinancingProductDetail> result = new ArrayList<>(1);
        // Resets the paging flag before looping, so a true value left by an earlier query on this
        // object does not skip the loop entirely.
        setLastPage(false);
        // The loop has no page limit and stops only when parse marks the last page or an exception
        // ends it.
        while (!isLastPage()) {
            // Each call handles one page; the details it returns are appended in page order.
            EBBankQueryFinancingDetailResponse response = super.process(rqst);
            result.addAll(response.getDetails());
        }
        return new EBBankQueryFinancingDetailResponse(result);
    }

    /**
     * 通用查询报文拼装
     */
    public String pack(BankQueryFinancingDetailRequest request) {
        // The root carries the business code and a freshly generated sequence, so every page
        // request gets its own sequence value.
        Element root = ABC_DC_Packer.createABCRoot4New("CQLC17", Sequence.genSequence());
        // Continuation values written by parse after the previous page; when they are not set,
        // empty strings are sent in their place.
        String contLast = RequestContextUtils.getRunningParam("contLast");
        String contFlag = RequestContextUtils.getRunningParam("contFlag");
        Element cme = JDomUtils.addChild(root, "Cme");
        JDomUtils.addChild(cme, "ContLast", StringUtils.isNotEmpty(contLast) ? contLast : "");
        Element corp = JDomUtils.addChild(root, "Corp");
        // The product code is optional; when blank an empty PrdNo element is still sent.
        JDomUtils.addChild(corp, "PrdNo", StringUtils.isNotEmpty(request.getProductCode()) ? request.getProductCode() : "");//产品编号非必输
        // RitCod and ActInf are fixed values sent unchanged with every page request.
        JDomUtils.addChild(corp, "RitCod", "00");
        JDomUtils.addChild(corp, "ActInf", "9");
        Element cmp = JDomUtils.addChild(root, "Cmp");
        // The debit account, province and currency elements are always sent empty.
        JDomUtils.addChild(cmp, "DbAccNo", "");
        JDomUtils.addChild(cmp, "DbProv", "");
        JDomUtils.addChild(cmp, "DbCur", "");
        // ContFlag is echoed back together with ContLast so the bank can continue from where the
        // previous page stopped.
        JDomUtils.addChild(cmp, "ContFlag", StringUtils.isNotEmpty(contFlag) ? contFlag : "");


        // Converts the element tree into the bank's message format; this string is what gets
        // logged and returned.
        String result = ABC_DC_Packer.covert2ABCMessage(root);

        logger.info("请求报文：{}", result);
        return result;
    }


    /**
     * 解析报文
     */
    public EBBankQueryFinancingDetailResponse parse(BankQueryFinancingDetailRequest request, String rspStr) {
        // Stays empty for the no-record and zero-record replies, which return it as an empty page.
        List<FinancingProductDetail> detailList = new ArrayList<>(16);
        Element root = ABC_DC_Parser.parseString2Root(rspStr);
        BankResponse rsp = ABC_DC_Parser.parseHeader(root);
        String RespInfo = root.getChildTextTrim("RespInfo");
        // The configured no-record text is compared case-insensitively and checked before the
        // response code, so a no-record reply ends paging with an empty page instead of being
        // treated as a failure.
        if (PropertiesConstants.getValue("NOT_RECORD").equalsIgnoreCase(RespInfo)) {
            setLastPage(true);
            return new EBBankQueryFinancingDetailResponse(detailList);
        }
        // Any code other than "0000" throws with the bank's code and message; the loop in doBiz
        // then ends through the exception rather than through the paging flag.
        if (!"0000".equalsIgnoreCase(rsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("农行理财查询失败 ,银行返回 :%1$s %2$s", "QueryFinancingDetailImpl_42", "ebg-aqap-banks-abc-dc", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        Element cmp = root.getChild("Cmp");
        Element cme = root.getChild("Cme");
        String contLast = ParserUtils.checkUnNullableElement(cme, "ContLast");
        String contFlag = ParserUtils.checkUnNullableElement(cmp, "ContFlag");
        // Example: ContLast "X" with ContFlag "1" means another page follows and both values are
        // stored; ContLast empty, or ContFlag "0", ends paging.
        if (StringUtils.isEmpty(contLast) || "0".equals(contFlag)) {
            //如果为0或者为空，则为最后一页
            setLastPage(true);
        } else {
            setLastPage(false);
            // Stored so that the next pack call places them in Cme/ContLast and Cmp/ContFlag.
            RequestContextUtils.setRunningParam("contLast", contLast);
            RequestContextUtils.setRunningParam("contFlag", contFlag);
        }

        String fieldNumStr = ParserUtils.checkUnNullableElement(cme, "FieldNum");
        String recordNumStr = ParserUtils.checkUnNullableElement(cme, "RecordNum");

        // Integer.parseInt throws NumberFormatException if RecordNum is not numeric.
        int recordNum = Integer.parseInt(recordNumStr);
        // With zero records the response file is not read; the last-page decision above still
        // stands.
        if (0 == recordNum) {
            return new EBBankQueryFinancingDetailResponse(detailList);
        }
        String fileName = ParserUtils.checkUnNullableElement(cmp, "BatchFileName");
        // Reads the file named by BatchFileName and returns its values as one flat array covering
        // all records in sequence.
        String[] splits = ResponseFileUtils.getDetailRspRecords(fileName, "");
        // FieldNum stays a string here and is parsed inside parseInfo.
        return parseInfo(fieldNumStr, recordNum, splits, request, detailList);

    }

    /**
     * Record i starts at index i * fieldNum and fields are read at fixed offsets from 4 to 64.
     * Example: with fieldNum 65, record 2's product code is splits[134] (2 * 65 + 4). splits must
     * hold at least (recordNum - 1) * fieldNum + 65 values, or an ArrayIndexOutOfBoundsException
     * is thrown; fieldNum below 65 makes neighbouring records' offsets overlap. Results are
     * appended to the detailList passed in, and that same list is returned.
     */
    public EBBankQueryFinancingDetailResponse parseInfo(String fieldNumStr, int recordNum, String[] splits, BankQueryFinancingDetailRequest request, List<FinancingProductDetail> detailList) {
        int fieldNum = Integer.parseInt(fieldNumStr);
        for (int i = 0; i < recordNum; i++) {
            // Offsets 0 to 3, 13, 15 to 18, 38 to 43, 60, 61 and 63 are not read.
            String PrdNo = splits[i * fieldNum + 4];//产品编号
            String DbCur = splits[i * fieldNum + 5];//币种
            String PrdNam = splits[i * fieldNum + 6];//产品名称
            String RskLvl = splits[i * fieldNum + 7];//风险等级
            String ProfitType = splits[i * fieldNum + 8];//收益类型
            String PrdDueDes = splits[i * fieldNum + 9];//产品期限描述
            String ExpectDes = splits[i * fieldNum + 10];//预期年化收益率描述
            String StartDate = splits[i * fieldNum + 11];//起息日
            String EndDate = splits[i * fieldNum + 12];//到期日
            String PrdSaleSta = splits[i * fieldNum + 14];//业务状态
            String PrdBrand = splits[i * fieldNum + 19];//产品品牌名称
            String SaleFrom = splits[i * fieldNum + 20];//发售渠道
            String MStartDate = splits[i * fieldNum + 21];//募集开始日期
            String MEndDate = splits[i * fieldNum + 22];//募集结束日期
            String MStartTime = splits[i * fieldNum + 23];//募集开始时间
            String MStopTime = splits[i * fieldNum + 24];//募集结束时间
            String SStartDate = splits[i * fieldNum + 25];//申购开始日期
            String SEndDate = splits[i * fieldNum + 26];//申购结束日期
            String SStartTime = splits[i * fieldNum + 27];//申购开始时间
            String SEndTime = splits[i * fieldNum + 28];//申购结束时间
            String CashAmt = splits[i * fieldNum + 29];//净值
            String PurchaseAmt = splits[i * fieldNum + 30];//申购参考价格
            String StartAmt = splits[i * fieldNum + 31];//对公起点金额
            String StepAmt = splits[i * fieldNum + 32];//对公递增金额
            String TipAmt = splits[i * fieldNum + 33];//对公单笔最高限额
            String PurchaseStepAmt = splits[i * fieldNum + 34];//申购追加起点金额
            String BuyStartAmt = splits[i * fieldNum + 35];//赎回起点金额
            String BuyStepAmt = splits[i * fieldNum + 36];//赎回递增金额
            String BuyTipAmt = splits[i * fieldNum + 37];//赎回单笔最高限额
            String SubscribStatus = splits[i * fieldNum + 44];//认购状态
            String PurchaseStatus = splits[i * fieldNum + 45];//申购状态
            String RedeemStatus = splits[i * fieldNum + 46];//赎回状态
            String MktDate = splits[i * fieldNum + 47];//行情日期
            String MktType = splits[i * fieldNum + 48];//行情类型
            String UnitValue = splits[i * fieldNum + 49];//单位净值
            String TotValue = splits[i * fieldNum + 50];//累计净值
            String UnitBons = splits[i * fieldNum + 51];//累计单位分红
            String PftValue = splits[i * fieldNum + 52];//每万份收益
            String DaysValue = splits[i * fieldNum + 53];//七日年化收益
            String RgeValue = splits[i * fieldNum + 54];//区间收益率
            String TotRegValue = splits[i * fieldNum + 55];//累计区间收益率
            String YearValue = splits[i * fieldNum + 56];//本年收益率
            String TotYearValue = splits[i * fieldNum + 57];//本年累计收益率
            String CstnValue = splits[i * fieldNum + 58];//成立以来收益率
            String TotCstnValue = splits[i * fieldNum + 59];//成立以来累计收益率
            String MktBase = splits[i * fieldNum + 62];//业绩基准
            String PrdOrg = splits[i * fieldNum + 64];//发行机构


            // The detail is added to the list before it is filled; it is the same object, so the
            // later setters still show up in the result.
            FinancingProductDetail detail = new FinancingProductDetail();
            detailList.add(detail);
            // Login and version IDs come from the request, not from the file, so every record of a
            // query carries the same values.
            detail.setBankLoginID(request.getBankLoginID());
            detail.setBankVersionID(request.getBankVersionID());
            detail.setProductCode(PrdNo);
            detail.setProductName(PrdNam);
            detail.setCurrency(DbCur);
            // Publish dates are left null; the subscription-period and value dates are carried in
            // the bank fields instead.
            detail.setPublishStartDate(null);
            detail.setPublishEndDate(null);
            // The net value (CashAmt) is what is mapped to the buy price.
            detail.setBuyPrice(CashAmt);
            // Redemption limits come from the single-redemption maximum and the redemption start
            // amount.
            detail.setRedeemMax(BuyTipAmt);
            detail.setRedeemMin(BuyStartAmt);
            // The risk level is passed through as the bank's raw text, without any mapping.
            detail.setRiskLev(RskLvl);
            // Holds the values without a dedicated setter, each keyed by its bank field name and
            // paired with a localized label; BuyStepAmt is the only redemption amount that goes
            // here.
            List<FinancingBankField> bankFields = new ArrayList<>(16);
            detail.setBankFields(bankFields);
            bankFields.add(new FinancingBankField("PrdDueDes", PrdDueDes, ResManager.loadKDString("产品期限", "QueryFinancingDetailImpl_1", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("ExpectDes", ExpectDes, ResManager.loadKDString("预期年化收益率", "QueryFinancingDetailImpl_2", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("StartDate", StartDate, ResManager.loadKDString("起息日", "QueryFinancingDetailImpl_3", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("EndDate", EndDate, ResManager.loadKDString("到期日", "QueryFinancingDetailImpl_4", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("SStartDate", SStartDate, ResManager.loadKDString("申购期开始日期", "QueryFinancingDetailImpl_5", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("SEndDate", SEndDate, ResManager.loadKDString("申购期结束日期", "QueryFinancingDetailImpl_6", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("SStartTime", SStartTime, ResManager.loadKDString("申购期开始时间", "QueryFinancingDetailImpl_7", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("SEndTime", SEndTime, ResManager.loadKDString("申购期结束时间", "QueryFinancingDetailImpl_8", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("BuyStepAmt", BuyStepAmt, ResManager.loadKDString("赎回递增金额", "QueryFinancingDetailImpl_9", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("SubscribStatus", SubscribStatus, ResManager.loadKDString("认购状态", "QueryFinancingDetailImpl_10", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("PurchaseStatus", PurchaseStatus, ResManager.loadKDString("申购状态", "QueryFinancingDetailImpl_11", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("RedeemStatus", RedeemStatus, ResManager.loadKDString("赎回状态", "QueryFinancingDetailImpl_12", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("PrdOrg", PrdOrg, ResManager.loadKDString("发行机构", "QueryFinancingDetailImpl_13", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("ProfitType", ProfitType, ResManager.loadKDString("收益类型", "QueryFinancingDetailImpl_14", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("PrdSaleSta", PrdSaleSta, ResManager.loadKDString("业务状态", "QueryFinancingDetailImpl_15", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("PrdBrand", PrdBrand, ResManager.loadKDString("产品品牌名称", "QueryFinancingDetailImpl_16", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("SaleFrom", SaleFrom, ResManager.loadKDString("发售渠道", "QueryFinancingDetailImpl_17", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("MStartDate", MStartDate, ResManager.loadKDString("募集期开始日期", "QueryFinancingDetailImpl_18", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("MEndDate", MEndDate, ResManager.loadKDString("募集期结束日期", "QueryFinancingDetailImpl_19", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("MStartTime", MStartTime, ResManager.loadKDString("募集期开始时间", "QueryFinancingDetailImpl_20", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("MStopTime", MStopTime, ResManager.loadKDString("募集期结束时间", "QueryFinancingDetailImpl_21", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("PurchaseAmt", PurchaseAmt, ResManager.loadKDString("申购参考价格", "QueryFinancingDetailImpl_22", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("StartAmt", StartAmt, ResManager.loadKDString("对公起点金额", "QueryFinancingDetailImpl_23", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("StepAmt", StepAmt, ResManager.loadKDString("对公递增金额", "QueryFinancingDetailImpl_24", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("TipAmt", TipAmt, ResManager.loadKDString("对公单笔最高限额", "QueryFinancingDetailImpl_25", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("PurchaseStepAmt", PurchaseStepAmt, ResManager.loadKDString("申购追加起点金额", "QueryFinancingDetailImpl_26", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("MktDate", MktDate, ResManager.loadKDString("行情日期", "QueryFinancingDetailImpl_27", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("MktType", MktType, ResManager.loadKDString("行情类型", "QueryFinancingDetailImpl_28", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("UnitValue", UnitValue, ResManager.loadKDString("单位净值", "QueryFinancingDetailImpl_29", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("TotValue", TotValue, ResManager.loadKDString("累计净值", "QueryFinancingDetailImpl_30", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("UnitBons", UnitBons, ResManager.loadKDString("累计单位分红", "QueryFinancingDetailImpl_31", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("PftValue", PftValue, ResManager.loadKDString("每万份收益", "QueryFinancingDetailImpl_32", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("DaysValue", DaysValue, ResManager.loadKDString("七日年化收益率", "QueryFinancingDetailImpl_33", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("RgeValue", RgeValue, ResManager.loadKDString("区间收益率", "QueryFinancingDetailImpl_34", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("TotRegValue", TotRegValue, ResManager.loadKDString("累计区间收益率", "QueryFinancingDetailImpl_35", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("YearValue", YearValue, ResManager.loadKDString("本年收益率", "QueryFinancingDetailImpl_36", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("TotYearValue", TotYearValue, ResManager.loadKDString("本年累计收益率", "QueryFinancingDetailImpl_37", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("CstnValue", CstnValue, ResManager.loadKDString("成立以来收益率", "QueryFinancingDetailImpl_38", "ebg-aqap-banks-abc-dc", new Object[0])));
            bankFields.add(new FinancingBankField("TotCstnValue", TotCstnValue, ResManager.loadKDString("成立以来累计收益率", "QueryFinancingDetailImpl_39", "ebg-aqap-banks-abc-dc", new Object[0])));
            // Fields are added in a fixed order, so every detail gets the same bank-field list
            // layout.
            bankFields.add(new FinancingBankField("MktBase", MktBase, ResManager.loadKDString("业绩基准", "QueryFinancingDetailImpl_40", "ebg-aqap-banks-abc-dc", new Object[0])));

        }
        // Returns the caller's detailList wrapped in a response, holding every record of this
        // page.
        return new EBBankQueryFinancingDetailResponse(detailList);
    }

    /**
     * 开发人
     */
    public String getDeveloper() {
        // Returns a fixed developer tag.
        return "ht";
    }

    /**
     * 业务编号
     */
    public String getBizCode() {
        // Matches the business code that pack puts in the request root.
        return "CQLC17";
    }

    /**
     * 业务描述
     */
    public String getBizDesc() {
        // Localized description of this business operation.
        return ResManager.loadKDString("查询理财产品信息", "QueryFinancingDetailImpl_41", "ebg-aqap-banks-abc-dc", new Object[0]);
    }

    /**
     * 是否匹配该请求
     */
    @Override
    public boolean match(BankQueryFinancingDetailRequest bankQueryFinancingDetailRequest) {
        // Always returns true, so this implementation accepts every financing-detail request.
        return true;
    }
}
