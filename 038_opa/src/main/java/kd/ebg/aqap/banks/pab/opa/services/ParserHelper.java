/*
 * Splits a bank response into its 222-position fixed header and its XML body, reading the same
 * field widths in the same order that PackerHelper writes them. The return code and description go
 * onto the BankResponse, while the follow-on flag and the body go into the returned PageUtil. Any
 * bytes after the body are left unread.
 */
package kd.ebg.aqap.banks.pab.opa.services;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.pab.opa.services.utils.BytesReaderHelper;
import kd.ebg.aqap.banks.pab.opa.services.utils.EncodingUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

public class ParserHelper {

    public static PageUtil parseResponse(String rspStr, BankResponse rsp) {
        String encoding = RequestContextUtils.getCharset();
        // The response is re-encoded in the request charset so that every width is counted in
        // bytes, matching the byte-based body length field.
        byte[] recieveBytes = EncodingUtil.encode(rspStr, encoding);
        PageUtil pageUtil = new PageUtil();
        BytesReaderHelper reader = new BytesReaderHelper(recieveBytes, encoding);
        try {
            // Each read advances the reader, so skipped fields must still be read at their exact
            // widths for later offsets to line up; the return code, for instance, starts at byte
            // 87.
            reader.read(6); // 报文类别编号
            reader.read(2); // 报文编码
            reader.read(2); // 通讯协议
            reader.read(20); // 企业银企直联标准代码
            String xmlLenth = reader.read(ResManager.loadKDString("接收报文长度", "ParserHelper_0", "ebg-aqap-banks-pab-opa", new Object[0]), 10);
            reader.read(ResManager.loadKDString("交易码", "ParserHelper_1", "ebg-aqap-banks-pab-opa", new Object[0]), 6); // 交易码
            reader.read(5); // 操作员代码
            reader.read(2); // 服务类型
            reader.read(8); // 交易日期
            reader.read(6); // 交易时间
            reader.read(20); // 请求方系统流水号
            String transCode = reader.read(ResManager.loadKDString("返回码", "ParserHelper_2", "ebg-aqap-banks-pab-opa", new Object[0]), 6); // 返回码
            String transMsg = reader.read(ResManager.loadKDString("返回描述", "ParserHelper_3", "ebg-aqap-banks-pab-opa", new Object[0]), 100); // 返回描述
            String morePackageStr = reader.read(ResManager.loadKDString("后续包标志", "ParserHelper_4", "ebg-aqap-banks-pab-opa", new Object[0]), 1); // 后续包标志
            reader.read(ResManager.loadKDString("请求次数", "ParserHelper_5", "ebg-aqap-banks-pab-opa", new Object[0]), 3); // 请求次数
            reader.read(1); // 签名标识
            reader.read(1); // 签名数据包格式
            reader.read(12); // 签名算法
            reader.read(10); // 签名数据长度
            reader.read(1); // 附件数量
            rsp.setResponseCode(transCode);
            rsp.setResponseMessage(transMsg);
            // Only "1" signals more pages; "0", a blank or any other value yields false.
            if ("1".equalsIgnoreCase(morePackageStr)) {
                pageUtil.setMorePage(true);
            } else {
                pageUtil.setMorePage(false);
            }
            // Leading zeros parse normally, so "0000001234" gives 1234. A blank or non-numeric
            // field throws NumberFormatException, which is not caught here.
            int xmlLen = Integer.parseInt(xmlLenth);
            String xmlStr = reader.read(ResManager.loadKDString("报文体", "ParserHelper_6", "ebg-aqap-banks-pab-opa", new Object[0]), xmlLen);
            pageUtil.setXmlStr(xmlStr);
        } finally {
            // Closing in finally releases the reader whether parsing succeeds or throws.
            reader.close();
        }
        return pageUtil;
    }

}
