/*
 * Turns the bank's XML replies to file upload and download requests into a file content string,
 * after checking two status levels. Each public parse method reads the reply as UTF-8 into a JDOM
 * root and passes it to parseHeader, which reads head/rspcode. That code must be BIZ_SUCCESS
 * before body/rspPara/status is walked, and there the code must be SUCCESS. A failure at either
 * level is thrown as a service exception carrying the code and message, and only after both checks
 * pass is fileContent read from rspPara.
 */
package kd.ebg.aqap.banks.ynhtb.dc.utils.file;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;

import org.jdom.Element;

public class YnhtbFileParser {

    /**
     * Returns the trimmed text of rspPara/fileContent; unlike the download path, the fileContent
     * element itself must be present or the NotNull lookup fails.
     */
    public static String parseUploadFileXML(String rspStr) throws EBServiceException {
        Element root = JDomUtils.string2Root(rspStr, "UTF-8");

        BankResponse rsp = parseHeader(root);

        if (!"BIZ_SUCCESS".equals(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("文件上传异常,%1$s,%2$s", "YnhtbFileParser_6", "ebg-aqap-banks-ynhtb-dc"),
                            rsp.getResponseCode(), rsp.getResponseMessage()));
        }

        Element body = JDomUtils.getChildElementNotNull(root, "body");
        Element rspPara = JDomUtils.getChildElementNotNull(body, "rspPara");
        Element status = JDomUtils.getChildElementNotNull(rspPara, "status");

        // The status code is required, with the localized label used for the missing-field error,
        // while msg is optional and only used in the failure message.
        String ReturnCode = JDomUtils.getChildTextTrimNotNull(status, "code"
                , ResManager.loadKDString("业务状态码", "YnhtbFileParser_1", "ebg-aqap-banks-ynhtb-dc"));
        String ReturnMsg = JDomUtils.getChildTextTrim(status, "msg");

        if (!"SUCCESS".equals(ReturnCode)) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("文件上传失败,%1$s,%2$s", "YnhtbFileParser_7", "ebg-aqap-banks-ynhtb-dc"), ReturnCode, ReturnMsg));
        }
        Element filContent = JDomUtils.getChildElementNotNull(rspPara, "fileContent");
        return filContent.getTextTrim();
    }

    public static String parseDownloadFileXML(String rspStr) throws EBServiceException {
        Element root = JDomUtils.string2Root(rspStr, "UTF-8");

        BankResponse rsp = parseHeader(root);

        if (!"BIZ_SUCCESS".equals(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("文件下载异常,%1$s,%2$s", "YnhtbFileParser_8", "ebg-aqap-banks-ynhtb-dc"),
                            rsp.getResponseCode(), rsp.getResponseMessage()));
        }

        Element body = JDomUtils.getChildElementNotNull(root, "body");
        Element rspPara = JDomUtils.getChildElementNotNull(body, "rspPara");
        Element status = JDomUtils.getChildElementNotNull(rspPara, "status");

        String ReturnCode = JDomUtils.getChildTextTrimNotNull(status, "code"
                , ResManager.loadKDString("业务状态码", "YnhtbFileParser_1", "ebg-aqap-banks-ynhtb-dc"));
        String ReturnMsg = JDomUtils.getChildTextTrim(status, "msg");

        if (!"SUCCESS".equals(ReturnCode)) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("文件下载失败,%1$s,%2$s", "YnhtbFileParser_9", "ebg-aqap-banks-ynhtb-dc"), ReturnCode, ReturnMsg));
        }
        // Reads fileContent through getChildTextTrim instead of first requiring the element as the
        // upload path does.
        return JDomUtils.getChildTextTrim(rspPara, "fileContent");
    }

    /**
     * Only copies head/rspcode, which is required, and head/rspMsg, which is blank when absent,
     * into a BankResponse; judging the code is left to the callers.
     */
    public static BankResponse parseHeader(Element root) throws EBServiceException {
        Element Head = JDomUtils.getChildElementNotNull(root, "head");

        String IBSReturnCode = JDomUtils.getChildTextNotNull(Head, "rspcode"
                , ResManager.loadKDString("响应码", "YnhtbFileParser_5", "ebg-aqap-banks-ynhtb-dc"));
        String IBSReturnMsg = JDomUtils.getChildTextNullAsBlank(Head, "rspMsg");

        BankResponse response = new BankResponse();
        response.setResponseCode(IBSReturnCode);
        response.setResponseMessage(IBSReturnMsg);

        return response;
    }
}
