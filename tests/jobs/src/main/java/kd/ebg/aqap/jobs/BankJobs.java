package kd.ebg.aqap.jobs;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.curator.test.TestingServer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MemoryDataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.EBHeader;
import kd.ebg.aqap.common.entity.EBRequest;
import kd.ebg.aqap.common.entity.biz.detail.DetailResponse;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatusResponse;
import kd.ebg.aqap.common.model.CurAndFixedInfo;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.utils.sftp.SftpClientImp;
import kd.ebg.aqap.mservice.biz.BalanceRequest;
import kd.ebg.aqap.mservice.biz.BalanceResponse;
import kd.ebg.aqap.mservice.biz.DepositRequest;
import kd.ebg.aqap.mservice.biz.DepositResponse;
import kd.ebg.aqap.mservice.impl.DetailService;
import kd.ebg.aqap.mservice.impl.PayService;
import kd.ebg.aqap.mservice.impl.QueryPayService;
import kd.ebg.aqap.stub.bankfront.BankFrontServer;
import kd.ebg.aqap.stub.bankfront.Ledger;
import kd.ebg.aqap.stub.bankfront.SftpFront;

/**
 * The bank jobs tests' shared set-up: a ZooKeeper test server for the front-end locks, the banks'
 * front-end stand-in handler of one bank version on a free loopback port, the platform's data for one
 * bank login of that version, and the calls the platform makes (a web API entry, or a scheduled biz
 * service by name).
 */
public final class BankJobs {
    public static final String TENANT = "T1";
    public static final String LOGIN = "L1";

    private final String bankVersion;
    private final TestingServer zookeeper;
    private final BankFrontServer server;

    private BankJobs(String bankVersion, TestingServer zookeeper, BankFrontServer server) {
        this.bankVersion = bankVersion;
        this.zookeeper = zookeeper;
        this.server = server;
    }

    /**
     * Starts ZooKeeper and the stand-in's handler named as the bank version, on the default ledger.
     */
    public static BankJobs start(String bankVersion) throws Exception {
        TestingServer zookeeper = new TestingServer();
        System.setProperty("ebg.zookeeper.url", zookeeper.getConnectString());
        System.setProperty(SftpClientImp.KNOWN_HOSTS, SftpFront.KNOWN_HOSTS);
        return new BankJobs(bankVersion, zookeeper, BankFrontServer.start(Ledger.loadDefault(), Collections.singletonMap(bankVersion, 0)));
    }

    public void stop() throws IOException {
        server.stop();
        zookeeper.close();
    }

    public Ledger ledger() {
        return server.ledger();
    }

    /**
     * The handler's loopback port.
     */
    public int port() {
        return server.port(bankVersion);
    }

    /**
     * Fresh platform data: tenant T1 and its bank login L1 of this bank version at the stand-in (ip,
     * exchangePort), with the further login settings given as id, value pairs.
     */
    public void login(String... settings) {
        MemoryDataStore.clear();
        RequestContext context = new RequestContext();
        context.setTenantId(TENANT);
        RequestContext.set(context);
        save("aqap_bank_login", "number", LOGIN, "custom_id", TENANT, "bank_version", bankVersion);
        setting("ip", "127.0.0.1");
        setting("exchangePort", String.valueOf(port()));
        for (int i = 0; i < settings.length; i += 2) {
            setting(settings[i], settings[i + 1]);
        }
    }

    private void setting(String id, String value) {
        save("aqap_bank_login_config", "bank_login", LOGIN, "custom_id", TENANT, "bank_config_id", id, "bank_config_value", value);
    }

    /**
     * Saves one row of a platform entity, fields given as name, value pairs.
     */
    public static void save(String entity, Object... fields) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            row.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * A bank business setting of tenant T1 for the object: the bank login (LOGIN) or an account number.
     */
    public static void property(String objectId, String key, String value) {
        save("aqap_object_properties", "custom_id", TENANT, "object_name", "BANK_BUSINESS", "object_id", objectId,
                "attr_key", key, "attr_value", value);
    }

    /**
     * An enabled pay rule of this bank version, tried in sort order: payments whose fields equal each of the
     * conditions, given as key, value pairs (none: every payment), go to the pay class.
     */
    public void payRule(long id, String className, int sort, String... conditions) {
        save("aqap_pay_rule_config", "id", id, "enable", "1", "group.number", bankVersion, "bd_interface.class_name", className,
                "sort_num", sort);
        for (int i = 0; i < conditions.length; i += 2) {
            save("aqap_pay_rule", "id", id, "key", conditions[i], "condition", "=", "value", conditions[i + 1]);
        }
    }

    /**
     * The request header of this bank login for the business name.
     */
    public EBHeader header(String bizName) {
        EBHeader header = new EBHeader();
        header.setBizName(bizName);
        header.setBankVersionID(bankVersion);
        header.setBankLoginID(LOGIN);
        return header;
    }

    /**
     * A web API call as the platform makes it; gives its result, successful or not.
     */
    public ApiResult webApi(IBillWebApiPlugin plugin, String bizName, Object body) {
        return webApi(plugin, header(bizName), body);
    }

    public static ApiResult webApi(IBillWebApiPlugin plugin, EBHeader header, Object body) {
        Map<String, Object> params = new HashMap<>();
        params.put("header", header);
        params.put("body", body);
        return plugin.doCustomService(params);
    }

    /**
     * A web API call that must succeed; gives its data.
     */
    public Object call(IBillWebApiPlugin plugin, String bizName, Object body) {
        return call(plugin, header(bizName), body);
    }

    public static Object call(IBillWebApiPlugin plugin, EBHeader header, Object body) {
        ApiResult result = webApi(plugin, header, body);
        assertTrue(result.getMessage(), result.isSuccess());
        return result.getData();
    }

    /**
     * A biz service with no web API, called by name as the platform's scheduler calls it; a request
     * without a header gets this bank login's header.
     */
    public Object schedule(String service, EBRequest request) {
        if (request.getHeader() == null) {
            request.setHeader(header(service));
        }
        return DispatchServiceHelper.invokeBizService("ebg", "aqap", service, service, request);
    }

    /**
     * Scheduled balance, hisBalance or batchBalance of the accounts.
     */
    public List<BalanceInfo> balance(String service, String... accNos) {
        return balance(service, null, null, Arrays.asList(accNos));
    }

    /**
     * Scheduled hisBalance of the accounts over the dates (yyyy-MM-dd).
     */
    public List<BalanceInfo> hisBalance(String startDate, String endDate, String... accNos) {
        return balance("hisBalance", startDate, endDate, Arrays.asList(accNos));
    }

    /**
     * Scheduled balance, hisBalance or batchBalance of the accounts over the dates (yyyy-MM-dd).
     */
    public List<BalanceInfo> balance(String service, String startDate, String endDate, List<String> accNos) {
        BalanceRequest request = new BalanceRequest();
        request.setAccNos(accNos);
        request.setStartDate(startDate);
        request.setEndDate(endDate);
        return ((BalanceResponse) schedule(service, request)).getBody();
    }

    /**
     * Scheduled currentAndFixed or queryCurrentAndFixed of deposit movements, the deposit kind (cur2fixed,
     * fixed2cur, cur2notice, notice2cur, ...) as the header's subBizName; the movements' states, joined by
     * commas. The movements themselves carry what the bank answered.
     */
    public String deposits(String service, String subBizName, CurAndFixedInfo... movements) {
        DepositRequest request = new DepositRequest();
        request.setHeader(header(service));
        request.getHeader().setSubBizName(subBizName);
        request.setBody(Arrays.asList(movements));
        return ((DepositResponse) schedule(service, request)).getBody().stream().map(CurAndFixedInfo::getStatusName)
                .collect(Collectors.joining(","));
    }

    /**
     * A payment detail as the finance system sends it: the amount in CNY from the payer to the payee, same
     * bank or not, sub business type "pay", use "货款"; a test puts further fields on it.
     */
    public static JSONObject payment(String detailSeqID, String accNo, String accName, String incomeAccNo, String incomeAccName,
                                     String amount, boolean sameBank) {
        JSONObject detail = new JSONObject();
        detail.put("detailSeqID", detailSeqID);
        detail.put("subBizType", "pay");
        detail.put("useCode", "-1");
        detail.put("useCN", "货款");
        detail.put("accNo", accNo);
        detail.put("accName", accName);
        detail.put("incomeAccNo", incomeAccNo);
        detail.put("incomeAccName", incomeAccName);
        detail.put("amount", new BigDecimal(amount));
        detail.put("currency", "CNY");
        detail.put("explanation", "货款");
        detail.put("sameBank", sameBank);
        return detail;
    }

    /**
     * Payment details through the web API PayService under the business name (pay, overseaPay); their
     * states as the finance system gets them.
     */
    public List<PayStatus> pay(String bizName, Object... details) {
        return ((PayStatusResponse) call(new PayService(), bizName, Arrays.asList(details))).getBody();
    }

    /**
     * Status queries through the web API QueryPayService under the business name (queryPay,
     * queryOverseaPay).
     */
    public List<PayStatus> queryPay(String bizName, String... detailSeqIDs) {
        return ((PayStatusResponse) call(new QueryPayService(), bizName, Arrays.asList(detailSeqIDs))).getBody();
    }

    /**
     * The payments' states, in order.
     */
    public static List<String> states(List<PayStatus> statuses) {
        return statuses.stream().map(PayStatus::getState).collect(Collectors.toList());
    }

    /**
     * The payments' states by detail id, the ids sorted.
     */
    public static Map<String, String> statesById(List<PayStatus> statuses) {
        Map<String, String> states = new TreeMap<>();
        for (PayStatus status : statuses) {
            states.put(status.getDetailSeqID(), status.getState());
        }
        return states;
    }

    /**
     * Detail of the account over the dates (yyyy-MM-dd) through the web API DetailService; its result,
     * successful or not.
     */
    public ApiResult detail(String accNo, String startDate, String endDate) {
        return detail(accNo, null, startDate, endDate);
    }

    /**
     * Detail of the account in the currency (none: the platform account's) over the dates (yyyy-MM-dd)
     * through the web API DetailService; its result, successful or not.
     */
    public ApiResult detail(String accNo, String currency, String startDate, String endDate) {
        Map<String, Object> body = new HashMap<>();
        body.put("accNo", accNo);
        body.put("currency", currency);
        body.put("startDate", startDate);
        body.put("endDate", endDate);
        return webApi(new DetailService(), "detail", body);
    }

    /**
     * The rows of a detail result, which must be successful.
     */
    public static List<DetailInfo> rows(ApiResult detail) {
        assertTrue(detail.getMessage(), detail.isSuccess());
        return ((DetailResponse) detail.getData()).getBody();
    }
}
