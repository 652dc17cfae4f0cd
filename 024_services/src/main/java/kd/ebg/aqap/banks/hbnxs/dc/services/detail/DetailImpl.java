/*
 * Fetches the current day's transactions for one account. pack sends code 3002 in the head, with
 * the account number and Xh "0000" in the body, and frames the message with "003002". parse checks
 * for response code 00000, reads FileName and FilePath from the body, and downloads that file
 * through HBNXS_DCFileUtils. It then skips the file's header line and turns each following
 * pipe-separated line into one DetailInfo. Each record's JSON map carries the fields that the
 * metadata uniqueness rule names.
 */
package kd.ebg.aqap.banks.hbnxs.dc.services.detail;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hbnxs.dc.services.utils.HBNXS_DCFileUtils;
import kd.ebg.aqap.banks.hbnxs.dc.services.utils.HBNXS_Parser;
import kd.ebg.aqap.banks.hbnxs.dc.services.utils.HBNXS_headPacker;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail {

    /**
     * One static logger is shared by all instances.
     */
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        Element root = HBNXS_headPacker.buildHead(Sequence.gen14Sequence(), "3002");
        BankAcnt acnt = bankDetailRequest.getAcnt();
        String accNo = acnt.getAccNo();
        Element body = root.getChild("body");
        JDomUtils.addChild(body, "AcctNo", accNo);
        // Xh is sent as the fixed value "0000" on every request.
        JDomUtils.addChild(body, "Xh", "0000");
        return HBNXS_headPacker.getMsg(root, "003002");
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String rspStr) {
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(HBNXS_Parser.getMsg(rspStr), encoding);
        BankResponse bankRsp = HBNXS_Parser.parserHead(root);
        // Any code other than "00000", including null, throws with the code and message joined by
        // a space.
        if (!"00000".equals(bankRsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager
                            .loadKDString("明细查询失败 :%s", "DetailImpl_0", "ebg-aqap-banks-hbnxs-dc",
                                    new Object[0]),
                    StringUtils.catWithSpace(new String[]{bankRsp.getResponseCode(),
                            bankRsp.getResponseMessage()})));
        }

        // The initial capacity is only 1, so the list grows as records are added.
        List<DetailInfo> detailList = new ArrayList(1);
        Element body = root.getChild("body");
        // getChildText does not trim, so the name and path reach the download exactly as the bank
        // sent them. A missing element gives null.
        String fileName = body.getChildText("FileName");
        String filePath = body.getChildText("FilePath");
        String str = "";
        HBNXS_DCFileUtils download = new HBNXS_DCFileUtils();
        // The whole file content comes back as one string and is logged in full, replacing the
        // empty initial value.
        str = download.downloadFile(fileName, filePath);
        logger.info("读取到的明细内容为：" + str);
        // split drops trailing empty strings, so "head\nrow1\n" gives two lines and one record.
        // With CRLF endings, each line keeps a trailing "\r" in its last field.
        String[] lineStrings = str.split("\n");

        // 第一行为表头，从第二行开始解析
        for (int i = 1; i < lineStrings.length; i++) {
            // The pipe is escaped because split takes a regex. Index 0 is never read. A row needs
            // at least ten fields, counted after the trailing empty ones are dropped, or the index
            // reads below throw. For example, "x|d|t|acc|name|0|100.00|500.00|no|memo" gives debit
            // 0, credit 100.00 and balance 500.00.
            String[] tempStrings = lineStrings[i].split("\\|");

            String transDate = tempStrings[1]; //交易日期
            String transTime = tempStrings[2]; //交易时间
            String oppacno = tempStrings[3]; //对方账号
            String payeeAcName = tempStrings[4]; //对方户名
            String payerAmount = tempStrings[5]; //借方金额
            String payeeAmount = tempStrings[6]; //贷方金额
            String bal = tempStrings[7]; //账户余额
            String transNo = tempStrings[8]; //交易流水号
            String summary = tempStrings[9]; //摘要

            DetailInfo detail = new DetailInfo();

            detail.setCurrency(bankDetailRequest.getBankCurrency());
            // A blank balance or amount makes new BigDecimal throw, so the file must write 0
            // instead of leaving the field empty.
            detail.setBalance(new BigDecimal(bal));
            detail.setDebitAmount(new BigDecimal(payerAmount));
            detail.setCreditAmount(new BigDecimal(payeeAmount));
            detail.setOppAccNo(oppacno);
            detail.setOppAccName(payeeAcName);
            detail.setExplanation(summary);

            // The raw strings are stored under the same keys that the metadata uniqueness rule
            // lists.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("transDate", transDate);
            jsonObject.put("transNo", transNo);
            jsonObject.put("payerAmount", payerAmount);
            jsonObject.put("payeeAmount", payeeAmount);
            detail.setJsonMap(jsonObject.toString());

            // The bank's transaction serial number is used as the detail number.
            detail.setBankDetailNo(transNo);
            detailList.add(detail);
        }

        return new EBBankDetailResponse(detailList);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Same code as the one passed to buildHead in pack.
        return "3002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("账户当日交易明细查询(3002)", "DetailImpl_1",
                "ebg-aqap-banks-hbnxs-dc", new Object[0]);
    }
}
