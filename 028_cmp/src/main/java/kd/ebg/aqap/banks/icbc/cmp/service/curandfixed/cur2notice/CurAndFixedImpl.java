/*
 * Current-to-notice submit. It reuses the shared current-to-deposit packing under transaction code
 * TZCUCRSUB, with NotifyAccNo, NotifyAccNameCN and NotifyType as the deposit account, name and
 * term tags.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.cur2notice;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.curandfixed.IcbcCurToDepositImpl;

/**
 * 活期转通知存款（TZCUCRSUB）：每次提交一笔，结果由查询确定
 * 从活期账户转出，存入通知存款账户，NotifyType 为通知品种
 */
public class CurAndFixedImpl extends IcbcCurToDepositImpl {

    public CurAndFixedImpl() {
        super("NotifyAccNo", "NotifyAccNameCN", "NotifyType");
    }

    @Override
    public String getBizCode() {
        return "TZCUCRSUB";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("活期转通知存款", "CurAndFixedImpl_11", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
