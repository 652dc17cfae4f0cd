/*
 * Queries an account's transaction details for a date range one page at a time and turns each
 * returned row into a DetailInfo. pack advances the inherited current-page counter and writes it
 * into the request, so each call asks for the next page. parse then records through the inherited
 * last-page flag whether that page ended the range. The request head and body are signed together.
 * A response whose head retCode is not 000000 raises a service exception instead of returning
 * rows.
 */
package kd.ebg.aqap.banks.glb.dc.services.detail;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.glb.dc.services.utils.GLBPacker;
import kd.ebg.aqap.banks.glb.dc.services.utils.GLBStringUtils;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;

/**
 * 明细查询
 *
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);
    /**
     * Pattern for the beginDate and endDate fields sent to the bank; it is eight digits with no
     * time part.
     */
    private static final String FORMAT = "yyyyMMdd";
    /**
     * Rows asked for per page; parse also compares the returned row count against it to detect the
     * last page.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Returning true makes pack and parse follow the page counter and last-page flag below rather
     * than fetching the whole range in one request.
     */
    @Override
    public boolean isSupportPage() {
        return true;
    }

    /**
     * 生成请求消息报文
     *
     * @param request 请求参数
     * @return
     */
    public String pack(BankDetailRequest request) {

        //构建根节点
        Element ebank_root = new Element("ebank");
        // The common head is built from this class's business code, CBE010201.
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData(getBizCode()));

        //构建正文
        Element body = new Element("body");
        JDomUtils.addChild(body, "accountNo", request.getAcnt().getAccNo());
        JDomUtils.addChild(body, "beginDate", request.getStartDate().format(DateTimeFormatter.ofPattern(FORMAT)));
        JDomUtils.addChild(body, "endDate", request.getEndDate().format(DateTimeFormatter.ofPattern(FORMAT)));


        // Pages of PAGE_SIZE rows are asked for in turn from page 1; parse marks the last page.
        int page = Integer.parseInt(getCurrentPage()) + 1;
        // The counter is written back before the request is sent. A second pack call therefore
        // asks for the following page, even if the first page was never parsed.
        setCurrentPage(String.valueOf(page));
        JDomUtils.addChild(body, "turnPageNum", String.valueOf(page));
        JDomUtils.addChild(body, "turnPageShowNum", String.valueOf(PAGE_SIZE));

        JDomUtils.addChild(ebank_root, body);

        // The signature covers the head text immediately followed by the body text, serialized in
        // the request charset. The sign element is added only after that, so it is not part of
        // what gets signed.
        String headtosign = JDomUtils.element2StringPlain(ebank_root.getChild("head"), RequestContextUtils.getCharset());
        String bodytosign = JDomUtils.element2StringPlain(ebank_root.getChild("body"), RequestContextUtils.getCharset());
        String reqstMsg = headtosign + bodytosign;
        String sign = GLBPacker.sign(reqstMsg);
        JDomUtils.addChild(ebank_root, "sign", sign);
        sign = JDomUtils.element2StringPlain(ebank_root.getChild("sign"), RequestContextUtils.getCharset());


        // The outgoing message is assembled from the same signed text rather than by serializing
        // the root element. Both parts pass through GLBStringUtils.replaceBlank.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<ebank>" + GLBStringUtils.replaceBlank(reqstMsg) + GLBStringUtils.replaceBlank(sign) + "</ebank>";

    }

    /**
     * 解析返回报文
     *
     * @param bankDetailRequest
     * @param responseStr
     * @return
     */
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String responseStr) {

        List<DetailInfo> detailList = new ArrayList<DetailInfo>(1);
        String encoding = RequestContextUtils.getCharset();
        Element ebenk = JDomUtils.string2Root(responseStr, encoding);
        Element head = ebenk.getChild("head");
        // Only the exact trimmed code 000000 counts as success; the bank's retMessage text is put
        // into the exception message.
        if (!"000000".equals(head.getChildTextTrim("retCode"))) {
            String errorMsg = String.format(ResManager.loadKDString("历史明细查询失败 :%s", "DetailImpl_1",
                    "ebg-aqap-banks-glb-dc", new Object[0]), head.getChildText("retMessage"));
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        Element body = ebenk.getChild("body");
        Element listElement = body.getChild("list");
        List<Element> list = listElement.getChildren("row");
        // A page with fewer than PAGE_SIZE rows is the last one.
        setLastPage(list.size() < PAGE_SIZE);

        // Example with a page size of 20: a page of 20 rows is not last, so another page is asked
        // for; a page of 7 rows is last. If the final page holds exactly 20 rows, the next request
        // returns 0 rows, is marked last and yields an empty response.
        if (list.isEmpty()) {
            return new EBBankDetailResponse();
        }
        for (int i = 0; i < list.size(); i++) {
            DetailInfo detail = new DetailInfo();
            Element row = list.get(i);
            String currency = row.getChildText("currencyType");
            detail.setCurrency(currency);

            String acctNo = row.getChildTextTrim("acctNo");
            String accountName = row.getChildTextTrim("accountName");
            String accountOpenNode = row.getChildTextTrim("accountOpenNode");

            detail.setOppAccNo(acctNo);
            detail.setOppAccName(accountName);
            detail.setOppBankName(accountOpenNode);

            String transferDate = row.getChildTextTrim("transferTime");

            // transferTime must be eight date digits followed directly by HH:mm:ss with no
            // separator. Any other shape makes LocalDateTime.parse throw and fails the whole page.
            LocalDateTime localDateTime = LocalDateTime.parse(transferDate, DateTimeFormatter.ofPattern("yyyyMMddHH:mm:ss"));
            detail.setTransTime(localDateTime);
            detail.setTransDate(localDateTime.toLocalDate());


            String payAmount = row.getChildTextTrim("payAmount");
            String recAmount = row.getChildTextTrim("recAmount");
            // Both amount fields must hold a decimal number. A missing or empty element makes the
            // BigDecimal constructor throw rather than default to zero.
            detail.setDebitAmount(new BigDecimal(payAmount));
            detail.setCreditAmount(new BigDecimal(recAmount));

            String balance = row.getChildTextTrim("balance");
            detail.setBalance(new BigDecimal(balance));

            String summary = row.getChildTextTrim("summary");
            detail.setExplanation(summary);

            // The full row is also kept as JSON for later matching; hostFlowNo becomes the bank's
            // own detail number.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(row);
            detail.setJsonMap(jsonStr);
            detail.setBankDetailNo(row.getChildTextTrim("hostFlowNo"));

            detailList.add(detail);
        }
        return new EBBankDetailResponse(detailList);
    }

    //开发者名称
    public String getDeveloper() {
        return null;
    }

    //业务代码
    public String getBizCode() {
        return "CBE010201";
    }

    //方法名描述
    public String getBizDesc() {
        return null;
    }

    //设置请求地址
    public void configFactory(ConnectionFactory factory) {
        // Every request goes to this path as a UTF-8 XML body.
        factory.setUri("/corporbank/httpAccess");
        factory.setHttpHeader("Content-Type", "text/xml; charset=UTF-8");
    }
}
