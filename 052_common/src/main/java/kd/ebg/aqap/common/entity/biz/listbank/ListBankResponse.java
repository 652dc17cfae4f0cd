/*
 * Carries BankVersionMetaInfo entries, the type each BankMetaDataCollector returns from
 * getBankVersionMetaInfo; null until setBody.
 */
package kd.ebg.aqap.common.entity.biz.listbank;

import java.util.List;

import kd.ebg.aqap.common.entity.EBResponse;
import kd.ebg.aqap.common.framework.bank.meta.BankVersionMetaInfo;

/**
 * 银行版本列表：运行时登记的全部银行版本
 */
public class ListBankResponse extends EBResponse {
    private List<BankVersionMetaInfo> body;

    public List<BankVersionMetaInfo> getBody() {
        return body;
    }

    public void setBody(List<BankVersionMetaInfo> body) {
        this.body = body;
    }
}
