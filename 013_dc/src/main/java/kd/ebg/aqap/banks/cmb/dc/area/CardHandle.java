/*
 * Describes one account-number rule from the card sheet, made of an exact length, a required
 * prefix and an address, and resolves that address to an area row through the shared store.
 */
package kd.ebg.aqap.banks.cmb.dc.area;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

public class CardHandle {
    private int accNoLen;
    private String accNoPrefix;
    protected String address;

    public CardHandle(int accNoLen, String accNoPrefix, String address) {
        this.accNoLen = accNoLen;
        this.accNoPrefix = accNoPrefix;
        this.address = address;
    }

    /**
     * Example: a rule with length 12 and prefix "12" accepts "123456789012" but rejects the same
     * digits with one more appended; empty input throws instead of returning false.
     */
    public boolean match(String accNo) {
        if (StringUtils.isEmpty(accNo))
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("账号不能为空","CardHandle_0","ebg-aqap-banks-cmb-dc",new Object[0]));
        return accNoLen == accNo.length() && accNo.startsWith(accNoPrefix);
    }

    public CMBArea getCMBArea() {
        // Finds the first store area whose city keyword contains this address, or null.
        return CMBStore.getInstance().matchCity(address);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("\r\n");
        sb.append("【");
        sb.append(String.format(ResManager.loadKDString("卡号长度%s","CardHandle_4","ebg-aqap-banks-cmb-dc",new Object[0]),this.accNoLen));
        sb.append(";");
        sb.append(ResManager.loadKDString("卡号前缀=","CardHandle_2","ebg-aqap-banks-cmb-dc",new Object[0]));
        sb.append(this.accNoPrefix);
        sb.append(";");
        sb.append(ResManager.loadKDString("开户地区=","CardHandle_3","ebg-aqap-banks-cmb-dc",new Object[0]));
        sb.append(this.address);
        return sb.toString();
    }
}
