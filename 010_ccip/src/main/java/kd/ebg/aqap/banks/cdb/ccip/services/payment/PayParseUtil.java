/*
 * Converts payment-result XML elements into a map from each element's CstPty_Py_Jrnl_No value to a
 * CDBBankResponse, with its success, submitted and unknown flags set from CshMgt_Txn_Rslt_Cd.
 */
package kd.ebg.aqap.banks.cdb.ccip.services.payment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ebg.aqap.banks.cdb.ccip.common.CDBBankResponse;
import kd.ebg.aqap.banks.cdb.ccip.util.JDomExtUtils;

import org.jdom.Element;

public class PayParseUtil {
    public static Map<String, CDBBankResponse> getParseredPayStatus(List<Element> reslutList) {
        Map<String, CDBBankResponse> parseredMap = new HashMap<>(16);
        for (Element node : reslutList) {
            String sequence = JDomExtUtils.getChildText(node, "CstPty_Py_Jrnl_No");
            String resultCode = JDomExtUtils.getChildText(node, "CshMgt_Txn_Rslt_Cd");
            String errorMsg = JDomExtUtils.getChildText(node, "Err_Inf");
            String errorCode = JDomExtUtils.getChildText(node, "CshMgt_Err_Cd");
            CDBBankResponse response = new CDBBankResponse();
            response.setBankMsg(errorMsg);
            response.setResponseCode(errorCode);
            // Err_Inf fills both the bank message and the response message, and CshMgt_Err_Cd
            // becomes the response code.
            response.setResponseMessage(errorMsg);
            // 1表示成功  2表示失败  3表示待确认
            if ("1".equals(resultCode)) {
                // 成功
                response.setSuccess(true);
                response.setUnkown(false);
                response.setSubmited(false);
            } else if ("2".equals(resultCode)) {
                // 失败
                response.setSuccess(false);
                // Failure has all three flags false, so it is told apart from the other cases only
                // by none of them being set.
                response.setUnkown(false);
                response.setSubmited(false);
            } else if ("3".equals(resultCode)) {
                response.setSubmited(true);
                response.setUnkown(false);
                response.setSuccess(false);
            } else {
                // Any other code lands here, including a missing one, because the "1".equals style
                // calls are null-safe.
                response.setUnkown(true);
                response.setSuccess(false);
                response.setSubmited(false);
            }
            // HashMap.put overwrites, so two elements with the same journal number leave only the
            // later one in the map.
            parseredMap.put(sequence, response);
        }
        return parseredMap;
    }
}
