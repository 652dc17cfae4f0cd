package kd.ebg.aqap.business.financing.util;

import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.FinancingState;
import kd.ebg.aqap.common.model.financing.FinancingInfo;

/**
 * 理财业务工具
 */
public class FinancingUtil {

    /**
     * 设置理财业务的状态
     *
     * @param info       理财业务
     * @param state      状态
     * @param statusMsg  状态说明，为空时取状态的中文名
     * @param bankStatus 银行返回码
     * @param bankMsg    银行返回信息
     */
    public static void setState(FinancingInfo info, FinancingState state, String statusMsg, String bankStatus, String bankMsg) {
        info.setStatus(state.getId());
        info.setStatusName(state.getEnName());
        // Pass null or "" to fall back to the state's Chinese name; bank code and message are
        // stored as given, even when empty.
        info.setStatusMsg(StringUtils.isEmpty(statusMsg) ? state.getCnName() : statusMsg);
        info.setBankStatus(bankStatus);
        info.setBankMsg(bankMsg);
    }
}
