/*
 * Fills in a payment's payee province, city and area code from the area data held by the CMBStore
 * singleton, and overwrites what the caller entered. Each entry point tries its lookups in a fixed
 * order and stops at the first non-null CMBArea. The same-bank and allocation paths try a card
 * handle matched on the payee account first, and they throw a service exception when nothing
 * matches. The cross-bank path never throws: it falls back to copying the bank address into empty
 * fields. The methods share no state and need no call order.
 */
package kd.ebg.aqap.banks.cmb.dc.area;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.PaymentInfo;

public class IncomeAreaMatchUtils {
    /**
     * 统一匹配地区，优先根据卡柄，其次根据地区、收款行名称，最后根据地址
     */
    public static void matchCMBArea4Pay2SameBank(PaymentInfo paymentInfo) {

        CMBStore store = CMBStore.getInstance();
        CMBArea cmbArea = null;
        // When a card handle is found for the payee account number, it decides the area by itself,
        // and this branch never reads the entered city, province, bank name or address.
        CardHandle cardHandle = store.matchCard(paymentInfo.getIncomeAccNo());
        if (null != cardHandle) {
            cmbArea = cardHandle.getCMBArea();
            if (null == cmbArea) {
                // A handle with no area fails the payment here and does not fall through to the
                // name and address lookups.
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("请把卡柄%s维护一下!","IncomeAreaMatchUtils_5",
                        "ebg-aqap-banks-cmb-dc",  new Object[0]), cardHandle));
            } else {
                paymentInfo.setIncomeProvince(cmbArea.getProvince()); // 取区分行的省份
                paymentInfo.setIncomeCity(cmbArea.getCity());
                paymentInfo.setIncomeAreaCode(cmbArea.getAreaCode());
            }
        } else {
            // Fails only when both the bank name and the link-pay type are empty, so a link-pay
            // type alone lets matching go on without a bank name.
            if (StringUtils.isEmpty(paymentInfo.getIncomeBankName()) &&
                    StringUtils.isEmpty(paymentInfo.getLinkpayType())) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString(
                        "收款行不能为空", "IncomeAreaMatchUtils_2", "ebg-aqap-banks-cmb-dc", new Object[0]));
            }
            // Lookups run in this order: city within province, then payee bank name, then bank
            // address within province. Each one runs only when the one before it returned null.
            cmbArea =  store.matchAll(paymentInfo.getIncomeCity(),paymentInfo.getIncomeProvince());
            if (null == cmbArea) {
                cmbArea = store.matchBranchBank(paymentInfo.getIncomeBankName());
            }
            if(cmbArea == null){
                cmbArea = store.matchAll(paymentInfo.getIncomeBankAddress(),paymentInfo.getIncomeProvince());
            }
            if (null == cmbArea) {
                // The message shows the bank address, even when the city or the bank name was the
                // value tried first.
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银企未匹配收款地区:%s，请填写收款地区的行政规划标准名称再尝试。如仍出现该报错，请联系金蝶银企平台研发部门",
                        "IncomeAreaMatchUtils_6",
                        "ebg-aqap-banks-cmb-dc",
                        new Object[0]), paymentInfo.getIncomeBankAddress()));
            } else {
                paymentInfo.setIncomeProvince(cmbArea.getProvince()); // 取区分行的省份
                paymentInfo.setIncomeCity(cmbArea.getCity());
                paymentInfo.setIncomeAreaCode(cmbArea.getAreaCode());
            }
        }
    }




    /**
     * 通用地区匹配，跨行匹配：按 收款行地址（city） -> 收款行地址（province） -> 收款行名称（province并上city） -> 收款行地址（province并上city）-> 收款行地址（province）
     */
    public static void matchArea4Pay2DiffBank(PaymentInfo paymentInfo) {

        CMBStore store = CMBStore.getInstance();
        /**
         * 按收款行地址匹配城市
         */
        CMBArea cmbArea = store.matchCity(paymentInfo.getIncomeBankAddress());
        if (null != cmbArea) {
            paymentInfo.setIncomeProvince(cmbArea.getProvince());
            paymentInfo.setIncomeCity(cmbArea.getCity());
            paymentInfo.setIncomeAreaCode(cmbArea.getAreaCode());
            return;
        }
        /**
         * 按收款行地址匹配省份
         */
        cmbArea = store.matchProvince(paymentInfo.getIncomeBankAddress());
        if (null != cmbArea) {
            paymentInfo.setIncomeProvince(cmbArea.getProvince());
            // A province-only match stores the province name as the city too, so the city field is
            // never left empty or stale on this branch.
            paymentInfo.setIncomeCity(cmbArea.getProvince());
            paymentInfo.setIncomeAreaCode(cmbArea.getAreaCode());
            return;
        }

        // The bank name is tried, with the caller's province, only after the address has matched
        // neither a city nor a province.
        cmbArea =  store.matchAll(paymentInfo.getIncomeBankName(),paymentInfo.getIncomeProvince());
        if (null != cmbArea) {
            paymentInfo.setIncomeProvince(cmbArea.getProvince());
            paymentInfo.setIncomeCity(cmbArea.getCity());
            paymentInfo.setIncomeAreaCode(cmbArea.getAreaCode());
            return;
        }

        cmbArea =  store.matchAll(paymentInfo.getIncomeBankAddress(),paymentInfo.getIncomeProvince());
        if (null != cmbArea) {
            paymentInfo.setIncomeProvince(cmbArea.getProvince());
            paymentInfo.setIncomeCity(cmbArea.getCity());
            paymentInfo.setIncomeAreaCode(cmbArea.getAreaCode());
            return;
        }

        cmbArea = store.matchProvince(paymentInfo.getIncomeBankAddress());
        if (null != cmbArea) {
            paymentInfo.setIncomeProvince(cmbArea.getProvince());
            paymentInfo.setIncomeCity(cmbArea.getProvince());
            paymentInfo.setIncomeAreaCode(cmbArea.getAreaCode());
            return;
        }


        // This point is reached only when every lookup has failed. Nothing is thrown; only an
        // empty province or city takes the raw bank address, and non-empty values from the caller
        // stay as they are.
        if (StringUtils.isEmpty(paymentInfo.getIncomeProvince())) {
            // 省份信息为空时用收款行地址填充
            paymentInfo.setIncomeProvince(paymentInfo.getIncomeBankAddress());
        }
        if (StringUtils.isEmpty(paymentInfo.getIncomeCity())) {
            paymentInfo.setIncomeCity(paymentInfo.getIncomeBankAddress());
        }

    }


    /**
     * 调拨地区匹配，优先根据卡柄，其次根据收款方城市、省份匹配，最后根据收款方地址匹配
     */
    public static void matchCMBArea4Allocation(PaymentInfo paymentInfo) {
        CMBStore store = CMBStore.getInstance();
        CMBArea cmbArea = null;
        CardHandle cardHandle = store.matchCard(paymentInfo.getIncomeAccNo());
        if (null != cardHandle) {
            cmbArea = cardHandle.getCMBArea();
            if (null == cmbArea) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("请把卡柄%s维护一下!","IncomeAreaMatchUtils_5",
                        "ebg-aqap-banks-cmb-dc",  new Object[0]), cardHandle));
            }
        } else {
            cmbArea =  store.matchAll(paymentInfo.getIncomeCity(),paymentInfo.getIncomeProvince());
            if (null == cmbArea) {
                cmbArea = store.matchAll(paymentInfo.getIncomeBankAddress(),paymentInfo.getIncomeProvince());
            }
            if (null == cmbArea) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银企未匹配收款地区:%s，请填写收款地区的行政规划标准名称再尝试。如仍出现该报错，请联系金蝶银企平台研发部门",
                        "IncomeAreaMatchUtils_6",
                        "ebg-aqap-banks-cmb-dc",
                        new Object[0]), paymentInfo.getIncomeBankAddress()));
            }
        }
        // cmbArea is non-null here because every branch above that could leave it null throws.
        // Unlike the payment methods, this one writes the branch bank name into the city field and
        // the branch code into the area code.
        paymentInfo.setIncomeProvince(cmbArea.getProvince()); // 取区分行的省份
        // 分行编码为空时取省会所在的分行
        if (StringUtils.isEmpty(cmbArea.getBranchBankCode())) {
            // When the matched area has no branch code, both fields come from the province-capital
            // area that the store returns for it.
            CMBArea provincialCapital = store.getProvincialCapital(cmbArea);
            paymentInfo.setIncomeCity(provincialCapital.getBranchBank());
            paymentInfo.setIncomeAreaCode(provincialCapital.getBranchBankCode());
        } else {
            paymentInfo.setIncomeCity(cmbArea.getBranchBank());
            paymentInfo.setIncomeAreaCode(cmbArea.getBranchBankCode());
        }
    }



}
