/*
 * Serves five requests: listing the registered bank versions, probing the front machine's TCP
 * port, submitting and querying applications, syncing accounts, and registering a customer. The
 * application and account-sync paths look up the implementations for the header's bank version in
 * BankBundleManager, build a BankHeader from EBContext's customer and business sequence IDs, and
 * run the bank call through FepLock.call. A missing implementation ends in a service exception
 * naming the bank version and the service. register touches only the platform tenant table.
 */
package kd.ebg.aqap.mservice.biz;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.aqap.business.account.atomic.ISyncAccount;
import kd.ebg.aqap.business.apply.atomic.IApply;
import kd.ebg.aqap.business.apply.atomic.IQueryApply;
import kd.ebg.aqap.business.apply.bank.BankApplyRequest;
import kd.ebg.aqap.business.apply.bank.BankQueryApplyRequest;
import kd.ebg.aqap.common.entity.biz.apply.QueryApplyRequest;
import kd.ebg.aqap.common.entity.biz.listbank.ListBankRequest;
import kd.ebg.aqap.common.entity.biz.listbank.ListBankResponse;
import kd.ebg.aqap.common.entity.biz.monitor.MonitorRequest;
import kd.ebg.aqap.common.entity.biz.monitor.MonitorResponse;
import kd.ebg.aqap.common.entity.biz.register.RegisterRequest;
import kd.ebg.aqap.common.entity.biz.register.RegisterResponse;
import kd.ebg.aqap.common.entity.biz.syncaccount.SyncAccountRequest;
import kd.ebg.aqap.common.entity.biz.syncaccount.SyncAccountResponse;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankHeader;
import kd.ebg.aqap.common.framework.bank.info.BankRequest;
import kd.ebg.aqap.common.framework.bank.meta.BankVersionMetaInfo;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.communication.TcpConnection;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.BankBundleManager;
import kd.ebg.aqap.common.framework.frame.BankVersion;
import kd.ebg.aqap.common.model.constant.EntityKey;

/**
 * 银行版本、前置机与客户相关的业务服务：listBank、ping、queryApply、syncAccount、register
 */
public class BankBizService {

    /**
     * 运行时登记的全部银行版本
     */
    public ListBankResponse listBank(ListBankRequest request) {
        // The request is not read; each bank version known to BankBundleManager contributes its
        // metadata in the manager's iteration order.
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
        // The address comes from the bank parameter ip, and the port is the exchange port of the
        // current request context.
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
     * 申请结果查询，交给银行版本的申请查询服务；请求没有凭证号时先交给申请服务提交申请，再查询它的结果
     */
    public QueryApplyResponse queryApply(QueryApplyRequest request) {
        String bankVersionID = request.getHeader().getBankVersionID();
        // The query service is checked first, so a bank version without one fails before any
        // application is submitted.
        List<IQueryApply> impls = BankBundleManager.getInstance().getImpls(bankVersionID, IQueryApply.class);
        if (impls.isEmpty()) {
            throw noService(bankVersionID, "queryApply");
        }
        BankHeader header = bankHeader();
        // This header, carrying the request's account, is used for both the apply request and the
        // query request.
        header.setAcnt(BankAccounts.get(request.getAccNo()));
        String thirdVoucher = request.getThirdVoucher();
        // A null or empty voucher means the application is submitted first and its returned
        // voucher is queried; a given voucher skips submission.
        if (thirdVoucher == null || thirdVoucher.isEmpty()) {
            List<IApply> applies = BankBundleManager.getInstance().getImpls(bankVersionID, IApply.class);
            if (applies.isEmpty()) {
                throw noService(bankVersionID, "apply");
            }
            BankApplyRequest applyRequest = new BankApplyRequest();
            applyRequest.setHeader(header);
            applyRequest.setZuID(request.getZuID());
            applyRequest.setApplyType(request.getApplyType());
            applyRequest.setBsnStr(request.getBsnStr());
            thirdVoucher = FepLock.call(() -> applies.get(0).doBiz(applyRequest)).getThirdVoucher();
        }
        BankQueryApplyRequest bankRequest = new BankQueryApplyRequest();
        bankRequest.setHeader(header);
        bankRequest.setZuID(request.getZuID());
        bankRequest.setThirdVoucher(thirdVoucher);
        QueryApplyResponse response = new QueryApplyResponse();
        // As in the apply step, the first registered service is used and match is not consulted.
        response.setBody(FepLock.call(() -> impls.get(0).doBiz(bankRequest)));
        return response;
    }

    /**
     * 账号同步，交给银行版本中匹配的账号同步服务
     */
    public SyncAccountResponse syncAccount(SyncAccountRequest request) {
        String bankVersionID = request.getHeader().getBankVersionID();
        BankRequest bankRequest = new BankRequest();
        // Unlike the other bank requests, this header carries no account, only the customer and
        // business sequence IDs.
        bankRequest.setHeader(bankHeader());
        // Implementations are tried in registration order. The first one whose match accepts the
        // request runs, and the response echoes the request body. If none matches, or none is
        // registered, a service exception follows.
        for (ISyncAccount impl : BankBundleManager.getInstance().getImpls(bankVersionID, ISyncAccount.class)) {
            if (impl.match(bankRequest)) {
                FepLock.call(() -> impl.doBiz(bankRequest));
                SyncAccountResponse response = new SyncAccountResponse();
                response.setBody(request.getBody());
                return response;
            }
        }
        throw noService(bankVersionID, "syncAccount");
    }

    /**
     * Reads the customer and business sequence IDs from the current EBContext, so a context must
     * be open.
     */
    private static BankHeader bankHeader() {
        BankHeader header = new BankHeader();
        header.setCustomerID(EBContext.getContext().getCustomID());
        header.setBizSeqID(EBContext.getContext().getBizSeqID());
        return header;
    }

    private static RuntimeException noService(String bankVersionID, String bizName) {
        return EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行版本%1$s没有%2$s服务", "BankBizService_0", "ebg-aqap-mservice", new Object[0]), bankVersionID, bizName));
    }

    /**
     * 登记客户（平台租户），已登记的保持不变
     */
    public RegisterResponse register(RegisterRequest request) {
        String customID = request.getHeader().getCustomID();
        // The lookup is by tenant number. A repeat registration of the same ID saves nothing and
        // returns false; a first registration saves a tenant named from the request body and
        // returns true.
        boolean exists = QueryServiceHelper.query(EntityKey.ENTITY_KEY_BL_TENANT, "id",
                new QFilter[]{QFilter.of("number=?", customID)}).size() > 0;
        if (!exists) {
            DynamicObject tenant = BusinessDataServiceHelper.newDynamicObject(EntityKey.ENTITY_KEY_BL_TENANT);
            tenant.set("number", customID);
            tenant.set("name", request.getBody());
            // register_time is the server time at registration.
            tenant.set("register_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{tenant});
        }
        RegisterResponse response = new RegisterResponse();
        response.setBody(!exists);
        return response;
    }
}
