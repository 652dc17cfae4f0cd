package kd.ebg.aqap.mservice.biz;

import java.io.IOException;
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
import kd.ebg.aqap.common.entity.biz.monitor.MonitorRequest;
import kd.ebg.aqap.common.entity.biz.monitor.MonitorResponse;
import kd.ebg.aqap.common.entity.biz.register.RegisterRequest;
import kd.ebg.aqap.common.entity.biz.register.RegisterResponse;
import kd.ebg.aqap.common.framework.bank.meta.BankVersionMetaInfo;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.communication.TcpConnection;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.BankBundleManager;
import kd.ebg.aqap.common.framework.frame.BankVersion;
import kd.ebg.aqap.common.model.constant.EntityKey;

/**
 * 银行版本、前置机与客户相关的业务服务：listBank、ping、register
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
     * 请求头中的前置机是否应答：按其地址和交易端口建立连接
     */
    public MonitorResponse ping(MonitorRequest request) {
        MonitorResponse response = new MonitorResponse();
        IConnection connection = new TcpConnection(RequestContextUtils.getBankParameterValue("ip"), RequestContextUtils.getExchangePort(), 1);
        try {
            connection.openConnection();
            response.setBody(true);
        } catch (IOException e) {
            response.setBody(false);
        } finally {
            connection.closeConnection();
        }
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
