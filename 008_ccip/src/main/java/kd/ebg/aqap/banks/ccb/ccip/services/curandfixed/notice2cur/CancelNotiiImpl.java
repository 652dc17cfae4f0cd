/*
 * Of the exchange steps, only receiving does work for this operation. recv reads the raw reply
 * through the base class, throws when the outer response reports failure, and otherwise returns
 * the inner bank message. pack and parse return null, and the remaining getters return null or
 * zero.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.curandfixed.notice2cur;

import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.services.CCBHCBankResponse;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonParser;
import kd.ebg.aqap.business.currentandfixed.atomic.AbstractCAFImpl;
import kd.ebg.aqap.business.currentandfixed.atomic.ICurAndFixed;
import kd.ebg.aqap.business.currentandfixed.bank.BankCurAndFixedRequest;
import kd.ebg.aqap.business.currentandfixed.bank.EBBankCurAndFixedResponse;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

public class CancelNotiiImpl extends AbstractCAFImpl implements ICurAndFixed {

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public String pack(BankCurAndFixedRequest bankCurAndFixedRequest) {
        return null;
    }

    @Override
    public EBBankCurAndFixedResponse parse(BankCurAndFixedRequest bankCurAndFixedRequest, String s) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public String recv(InputStream inputStream) {
        CCBHCBankResponse frontResp = CommonParser.getFrontResponse(super.recv(inputStream));

        if (!frontResp.isSuccess()) {
            // Code and message fill the %1$s and %2$s slots separately, so the text shows them
            // split by a space instead of joined as in the sibling classes.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("示例前置机返回异常。%1$s %2$s", "CancelNotiiImpl_0", "ebg-aqap-banks-ccb-ccip", new Object[0]), frontResp.getResponseCode(), frontResp.getResponseMessage()));
        }

        return frontResp.getBankMsg();
    }
}
