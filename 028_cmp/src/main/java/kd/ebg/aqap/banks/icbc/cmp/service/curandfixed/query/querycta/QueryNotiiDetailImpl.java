/*
 * Queries the notice deposits under one account and copies each matching deposit's details onto
 * the request entries. pack uses only the first entry and sends its deposit account, or its own
 * account when that is blank, with the currency. parse decodes the reply and checks the pub return
 * code. It then pairs each entry with one rd through findRd and fills the entry via
 * IcbcCafHelper.fillDepositInfo.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.query.querycta;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Packer;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Parser;
import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.IcbcCafHelper;
import kd.ebg.aqap.business.currentandfixed.atomic.AbstractQueryCAFImpl;
import kd.ebg.aqap.business.currentandfixed.atomic.IQueryCurAndFixed;
import kd.ebg.aqap.business.currentandfixed.bank.BankCurAndFixedRequest;
import kd.ebg.aqap.business.currentandfixed.bank.EBBankCurAndFixedResponse;
import kd.ebg.aqap.business.currentandfixed.util.CAFUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.CurAndFixedState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.CurAndFixedInfo;

import org.jdom.Element;

/**
 * 转存查询-通知存款明细（QTZMX）：按通知存款账号查询其下各笔通知存款，
 * 应答各 rd 为一笔通知存款（NotifyNo 通知编号、Amount 金额、Rate 利率、OpenDate 起息日、EndDate 到期日），
 * 按通知编号对应到请求中的各笔（未给通知编号时取第一笔）
 */
public class QueryNotiiDetailImpl extends AbstractQueryCAFImpl implements IQueryCurAndFixed {

    private static final String TRANS_CODE = "QTZMX";

    @Override
    public String pack(BankCurAndFixedRequest request) {
        // Only the first entry builds the request, so all entries are expected to share one notice
        // account and currency.
        CurAndFixedInfo info = request.getCafInfos().get(0);
        Element root = ICBC_CMP_Packer.createICBCCMPRoot(TRANS_CODE);
        Element in = JDomUtils.addChild(root.getChild("eb"), "in");
        String notifyAccNo = StringUtils.isEmpty(info.getFixedAccNo()) ? info.getAccNo() : info.getFixedAccNo();
        JDomUtils.addChild(in, "AccNo", notifyAccNo); // 通知存款账号
        // A null currency is sent as an empty tag.
        JDomUtils.addChild(in, "CurrType", info.getCurrency() == null ? "" : info.getCurrency());
        JDomUtils.addChild(in, "ReqReserved1", "");
        JDomUtils.addChild(in, "ReqReserved2", "");
        String requestMessage = JDomUtils.root2String(root, EBContext.getContext().getCharsetName());
        return ICBC_CMP_Packer.createMessageWithHead(requestMessage, TRANS_CODE);
    }

    @Override
    public EBBankCurAndFixedResponse parse(BankCurAndFixedRequest request, String responseStr) {
        List<CurAndFixedInfo> infos = request.getCafInfos();
        String retMsgDecoded = ICBC_CMP_Parser.decodeRsp(responseStr, true);
        Element eb = JDomUtils.string2Root(retMsgDecoded, EBContext.getContext().getCharsetName()).getChild("eb");
        BankResponse headRsp = ICBC_CMP_Parser.parseHeader(eb.getChild("pub"));
        Element out = eb.getChild("out");
        // A non-zero code or a missing out element marks every entry UNKNOWN, and nothing from the
        // reply is copied.
        if (!"0".equalsIgnoreCase(headRsp.getResponseCode()) || out == null) {
            CAFUtil.setState(infos, CurAndFixedState.UNKNOWN, "", headRsp.getResponseCode(), headRsp.getResponseMessage());
        } else {
            List<Element> rds = (List<Element>) out.getChildren("rd");
            for (CurAndFixedInfo info : infos) {
                Element rd = findRd(rds, info.getNotifyId());
                // An entry whose notify id matches no row keeps its earlier state and values.
                if (rd == null) {
                    continue;
                }
                IcbcCafHelper.fillDepositInfo(info, rd);
                String amount = rd.getChildTextTrim("Amount");
                if (!StringUtils.isEmpty(amount)) {
                    // The row's Amount replaces the entry's amount only when it is non-blank.
                    info.setAmount(amount);
                }
                // A matched entry is set to SUCCESS with the header code and message, because rows
                // carry no per-deposit status in this handling.
                CAFUtil.setState(info, CurAndFixedState.SUCCESS, "", headRsp.getResponseCode(), headRsp.getResponseMessage());
            }
        }
        EBBankCurAndFixedResponse response = new EBBankCurAndFixedResponse();
        response.setDetails(infos);
        return response;
    }

    private static Element findRd(List<Element> rds, String notifyId) {
        for (Element rd : rds) {
            // A blank notify id takes the first row, so several entries without ids all receive
            // the same row. For example, against rows A and B, id B picks the second row and id C
            // gets null.
            if (StringUtils.isEmpty(notifyId) || notifyId.equals(rd.getChildTextTrim("NotifyNo"))) {
                return rd;
            }
        }
        return null;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // Queries go out with a form-urlencoded content type, set after the base factory settings.
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return TRANS_CODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("转存查询-通知存款明细", "QueryNotiiDetailImpl_0", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
