/*
 * Handles balance queries by sending each request down one of two paths in BalancePacker and
 * BalanceParser. The path depends on whether CashPoolHelper classifies the account number as a
 * cash-pool account. pack and parse run the same check on the same account number. A request built
 * by the cash-pool packer is therefore parsed by the cash-pool parser, as long as the
 * classification is the same on both calls.
 */
package kd.ebg.aqap.banks.xtb.dc.services.balance;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xtb.dc.utils.CashPoolHelper;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;

public class BalanceImpl extends AbstractBalanceImpl implements IBalance {

    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        // A cash-pool account gets its own request layout and reply format; every other account
        // uses the ordinary single-account balance query.
        if (CashPoolHelper.isCashPoolAcnt(bankBalanceRequest.getAcnt().getAccNo())) {
            // 归集账户余额查询
            return BalancePacker.cashPoolPack(bankBalanceRequest);
        }
        return BalancePacker.pack(bankBalanceRequest);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String rspStr) {
        if (CashPoolHelper.isCashPoolAcnt(bankBalanceRequest.getAcnt().getAccNo())) {
            // 归集账户余额查询
            return BalanceParser.cashPoolParse(bankBalanceRequest, rspStr);
        }
        return BalanceParser.parse(bankBalanceRequest, rspStr);
    }


    @Override
    public String getDeveloper() {
        // No developer name is reported.
        return "";
    }

    @Override
    public String getBizCode() {
        // The localized code text names two bank transaction codes, one for the ordinary balance
        // query and one for the cash-pool query, matching the two branches above.
        return ResManager.loadKDString("200108 余额 220203归集","BalanceImpl_0", "ebg-aqap-banks-xtb-dc");
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("200108,查询余额交易","BalanceImpl_1", "ebg-aqap-banks-xtb-dc");
    }

}
