/*
 * Sends an already assembled 200201 request string and returns the reply with its length header
 * stripped by Common.parseRecvMsg. The static sendAndReceive creates a new instance for each call,
 * so nothing in an instance carries over from one call to the next.
 */
package kd.ebg.aqap.banks.jjccb.cmp.services.payment.salary;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.jjccb.cmp.services.util.Common;
import kd.ebg.aqap.common.framework.frame.AbstractBankXmlImpl;

/**
 * 批量代发结果查询的第二次交互：在解析 200100 应答时，按查到的银行流水号再发一次 200201 请求
 */
public class BatchQueryHelper extends AbstractBankXmlImpl {

    /**
     * 向前置机发送已组装好的报文，返回去掉长度头的应答 XML
     */
    public static String sendAndReceive(String requestStr) {
        return new BatchQueryHelper().exchange(() -> requestStr, Common::parseRecvMsg);
    }

    @Override
    public String getBizCode() {
        return "200201";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发结果明细查询(200201)", "BatchQueryHelper_0", "ebg-aqap-banks-jjccb-cmp", new Object[0]);
    }
}
