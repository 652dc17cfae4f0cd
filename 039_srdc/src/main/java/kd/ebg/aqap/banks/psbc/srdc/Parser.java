/*
 * Reads the Head of a bank response and copies its OpRetCode and OpRetMsg into a BankResponse;
 * callers decide whether the code means success.
 */
package kd.ebg.aqap.banks.psbc.srdc;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.psbc.srdc.util.DomHelper;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Parser {

    private static final Logger log = LoggerFactory.getLogger(Parser.class);

    public static BankResponse checkResponse(Element element, String tips) {
        Element Head = DomHelper.getChildElementNotNull(element, "Head");
        // tips only labels the missing-field error, so a response without OpRetCode fails here.
        String OpRetCode = DomHelper.getChildTextNotNull(Head, "OpRetCode", String.format(ResManager.loadKDString("%s 返回码",
                "Parser_1","ebg-aqap-banks-psbc-srdc"), tips));

        // A missing message becomes blank instead of failing.
        String OpRetMsg = DomHelper.getChildTextNullAsBlank(Head, "OpRetMsg");
        BankResponse bankResponse = new BankResponse();
        bankResponse.setResponseCode(OpRetCode);
        bankResponse.setResponseMessage(OpRetMsg);

        return bankResponse;
    }

}
