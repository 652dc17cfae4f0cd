/*
 * Resolves the DbProv value for an account. A configured area code wins; otherwise the first two
 * characters of the cleaned account number are used. A missing account or a too-short number
 * raises a service error.
 */
package kd.ebg.aqap.banks.abc.dc.service;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.BankAcnt;

/**
 * 农行账号的开户行省市代码（报文中的 DbProv）：账户配置了地区码时用地区码，否则取账号的前两位（农行账号以省市代码开头）。
 */
public class AcntNumberHelper {

    /** 省市代码位数 */
    public static final int PROV_LENGTH = 2;

    private AcntNumberHelper() {
    }

    public static String getAreaCodeByAcnt(BankAcnt acnt) {
        if (acnt == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("缺少账户信息，无法确定开户行省市代码",
                    "AcntNumberHelper_0", "ebg-aqap-banks-abc-dc", new Object[0]));
        }
        if (!StringUtils.isEmpty(acnt.getAreaCode())) {
            return acnt.getAreaCode().trim();
        }
        return getAreaCodeByAccNo(acnt.getAccNo());
    }

    /**
     * 账号的前两位，如 2360 0101 0400 2xxxx 得到 23
     */
    public static String getAreaCodeByAccNo(String accNo) {
        // Spaces and hyphens are removed first, so "23-6001" gives "23". A null number becomes
        // empty and fails the length check.
        String no = accNo == null ? "" : accNo.replace(" ", "").replace("-", "").trim();
        if (no.length() < PROV_LENGTH) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("账号%s太短，无法确定开户行省市代码",
                    "AcntNumberHelper_1", "ebg-aqap-banks-abc-dc", new Object[0]), accNo));
        }
        return no.substring(0, PROV_LENGTH);
    }
}
