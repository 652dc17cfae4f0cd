package kd.ebg.aqap.mservice.biz;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.aqap.common.entity.biz.listbank.ListBankRequest;
import kd.ebg.aqap.common.entity.biz.listbank.ListBankResponse;
import kd.ebg.aqap.common.entity.biz.register.RegisterRequest;
import kd.ebg.aqap.common.entity.biz.register.RegisterResponse;
import kd.ebg.aqap.common.framework.bank.meta.BankVersionMetaInfo;
import kd.ebg.aqap.common.framework.frame.BankBundleManager;
import kd.ebg.aqap.common.framework.frame.BankVersion;
import kd.ebg.aqap.common.model.constant.EntityKey;

/**
 * 银行版本与客户相关的业务服务：listBank、register
 */
public class BankBizService {

    /**
     * 运行时登记的全部银行版本
     */
    public ListBankResponse listBank(ListBankRequest request) {
        List<BankVersionMetaInfo> versions = new ArrayList<>(64);
        for (BankVersion bankVersion : BankBundleManager.getInstance().getBankVersions()) {
            versions.add(bankVersion.getBankVersionMetaInfo());
        }
        ListBankResponse response = new ListBankResponse();
        response.setBody(versions);
        return response;
    }

    /**
     * 登记客户（平台租户），已登记的保持不变
     */
    public RegisterResponse register(RegisterRequest request) {
        String customID = request.getHeader().getCustomID();
        boolean exists = QueryServiceHelper.query(EntityKey.ENTITY_KEY_BL_TENANT, "id",
                new QFilter[]{QFilter.of("number=?", customID)}).size() > 0;
        if (!exists) {
            DynamicObject tenant = BusinessDataServiceHelper.newDynamicObject(EntityKey.ENTITY_KEY_BL_TENANT);
            tenant.set("number", customID);
            tenant.set("name", request.getBody());
            tenant.set("register_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{tenant});
        }
        RegisterResponse response = new RegisterResponse();
        response.setBody(!exists);
        return response;
    }
}
