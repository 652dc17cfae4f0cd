/*
 * Static helpers that write a state, plus the bank's code and message, onto one transfer item or
 * onto each item of a list.
 */
package kd.ebg.aqap.business.currentandfixed.util;

import java.util.List;

import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.CurAndFixedState;
import kd.ebg.aqap.common.model.CurAndFixedInfo;

/**
 * 活定互转业务工具
 */
public class CAFUtil {

    /**
     * 设置活定互转业务的状态
     *
     * @param info       活定互转业务
     * @param state      状态
     * @param statusMsg  状态说明，为空时取状态的中文名
     * @param bankStatus 银行返回码
     * @param bankMsg    银行返回信息
     */
    public static void setState(CurAndFixedInfo info, CurAndFixedState state, String statusMsg, String bankStatus, String bankMsg) {
        info.setStatus(state.getId());
        info.setStatusName(state.getEnName());
        // The id and English name always come from the state. Only the message falls back to the
        // state's Chinese name, when statusMsg is empty.
        info.setStatusMsg(StringUtils.isEmpty(statusMsg) ? state.getCnName() : statusMsg);
        // The bank code and message are overwritten even with null, so values from an earlier call
        // are lost.
        info.setBankStatus(bankStatus);
        info.setBankMsg(bankMsg);
    }

    /**
     * 把每笔活定互转业务设为同一状态
     */
    public static void setState(List<CurAndFixedInfo> infos, CurAndFixedState state, String statusMsg, String bankStatus, String bankMsg) {
        // Every item gets the same values. An empty list changes nothing, and a null list throws
        // NullPointerException in the loop.
        for (CurAndFixedInfo info : infos) {
            setState(info, state, statusMsg, bankStatus, bankMsg);
        }
    }
}
