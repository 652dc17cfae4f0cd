/*
 * Current-to-fixed submit. It reuses the shared current-to-deposit packing under transaction code
 * DQCRSUB, with FixAccNo, FixAccNameCN and Term as the deposit account, name and term tags.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.cur2fixed;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.IcbcCurToDepositImpl;

/**
 * 活期转定期（DQCRSUB）：每次提交一笔，结果由查询确定
 * 从活期账户转出，存入定期账户（定期账号为空时由银行开立新的定期存单），Term 为存期
 */
public class CurAndFixedImpl extends IcbcCurToDepositImpl {

    public CurAndFixedImpl() {
        super("FixAccNo", "FixAccNameCN", "Term");
    }

    @Override
    public String getBizCode() {
        return "DQCRSUB";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("活期转定期", "CurAndFixedImpl_10", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
