/*
 * Performs sign-in transaction P1OPME001. pack builds a Transaction root holding a common header
 * and a request entity. parse unwraps the front-machine envelope, then checks the bank header. It
 * throws a service exception if either check fails and returns "login success" otherwise.
 */
package kd.ebg.aqap.banks.cdb.ccip.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cdb.ccip.common.CDBBankResponse;
import kd.ebg.aqap.banks.cdb.ccip.common.CommonPacker;
import kd.ebg.aqap.banks.cdb.ccip.common.CommonParser;
import kd.ebg.aqap.banks.cdb.ccip.util.JDomExtUtils;
import kd.ebg.aqap.business.login.AbstractLoginImpl;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

/**
 * 签到交易 P1OPME001
 */
public class LoginUtils  extends AbstractLoginImpl {

    EBGLogger logger = EBGLogger.getInstance().getLogger(LoginUtils.class);

    @Override
    public String pack() {
        // The body is added to the root before the header, so Transaction_Body precedes
        // Transaction_Header in the output.
        Element root =new Element("Transaction");
        Element body = JDomExtUtils.addChild(root,"Transaction_Body");
        //通用头
        Element headr = CommonPacker.packCommonHeader("P1OPME001", Sequence.genSequence());
        root.addContent(headr);
        //请求实体
        Element coomEntity = CommonPacker.packComEntity("00000886", Sequence.genSequence());
        body.addContent(coomEntity);

        logger.info("进行签到操作");
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public String parse(String rsp) {
        // Performs the same check as CommonParser.preParse, but with its own message key.
        CDBBankResponse response = CommonParser.getFrontResponse(rsp);
        if (!response.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金蝶前置机返回异常。%1$s %2$s" ,"LoginUtils_2", "ebg-aqap-banks-cdb-ccip", new Object[0]), response.getResponseCode(), response.getResponseMessage()));
        }
        rsp = response.getBankMsg();

        // Only SYS_TX_STATUS "01" fails here; the payment flags are not consulted.
        CDBBankResponse bankResp = CommonParser.getBankPreResponse(rsp);
        if (!bankResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("签到失败。%1$s" ,"LoginUtils_3", "ebg-aqap-banks-cdb-ccip", new Object[0]), bankResp.getResponseCode(), bankResp.getResponseMessage()));
        }
        logger.info("签到操作完成");
        return "login success";
    }

    @Override
    public String getConnectionURI() {
        // Returns null, supplying no URI of its own.
        return null;
    }

    @Override
    public int getTimeout() {
        // Evaluates to 86400.
        return 24*60*60;
    }
}
