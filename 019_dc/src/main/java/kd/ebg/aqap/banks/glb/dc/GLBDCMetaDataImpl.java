/*
 * Supplies the framework with what it needs to run this bank's direct-connect version: transport
 * settings, the bank's identity and display names, the login fields and signing-service settings
 * users fill in, the service classes for each business call, a property config and the fields that
 * tell detail records apart. Each method overrides a hook of FBEMetaDataTemplate or
 * BankMetaDataCollector and only sets values on the template or builds and returns new lists, maps
 * or objects.
 */
package kd.ebg.aqap.banks.glb.dc;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.glb.dc.services.balance.BalanceImpl;
import kd.ebg.aqap.banks.glb.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.glb.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.glb.dc.services.payment.batch.QryTransferBatchImpl;
import kd.ebg.aqap.banks.glb.dc.services.payment.batch.TransferBatchImpl;
import kd.ebg.aqap.banks.glb.dc.services.payment.otherbank.QryTransferOtherBankImpl;
import kd.ebg.aqap.banks.glb.dc.services.payment.otherbank.TransferOtherBankImpl;
import kd.ebg.aqap.banks.glb.dc.services.payment.salary.QrySalaryPayImpl;
import kd.ebg.aqap.banks.glb.dc.services.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.glb.dc.services.payment.samebank.QryTransferSameBankImpl;
import kd.ebg.aqap.banks.glb.dc.services.payment.samebank.TransferSameBankImpl;
import kd.ebg.aqap.common.constant.DetailUniqueTypeEnum;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.template.FBEMetaDataTemplate;
import kd.ebg.aqap.common.framework.conf.BankLoginConfigUtil;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;
import kd.ebg.aqap.common.model.BankLoginConfig;

/**
 * 桂林银行直联版metaDataImpl
 */
public class GLBDCMetaDataImpl extends FBEMetaDataTemplate implements BankMetaDataCollector {
    //以下字段为登录凭证字段
    public static final String CUST_NO = "CUST_NO";
    public static final String OPERATOR = "OPERATOR";
    /**
     * The key string is PASSWORD, not the constant's own name, so anything reading this credential
     * by value must use PASSWORD.
     */
    public static final String ACCESS_NUMBER = "PASSWORD";

    @Override
    public void baseConfigInit() {
        // HTTP here matches the HTTP default of the read-only signProtocol setting supplied below.
        this.setExchangeProtocol("HTTP");
        this.setTimeOut(3);
        this.setCharSet("UTF-8");    //签名报文时使用此处的编码处理
    }

    @Override
    public void metaDataInit() {
        // The description below reuses the resource key GLBDCMetaDataImpl_2, so bank name and
        // description show the same localized text.
        this.setBankName(ResManager.loadKDString("桂林银行","GLBDCMetaDataImpl_2","ebg-aqap-banks-glb-dc",new Object[]{}));    //银行名称
        this.setBankVersionID("GLB_DC");
        this.setBankShortName("GLB");    //银行简称
        this.setBankVersionName(ResManager.loadKDString("桂林银行直联版","GLBDCMetaDataImpl_3","ebg-aqap-banks-glb-dc",new Object[]{}));    //版本名称
        this.setDescription(ResManager.loadKDString("桂林银行","GLBDCMetaDataImpl_2","ebg-aqap-banks-glb-dc",new Object[]{}));    //简要说明

        // No key names are declared; an empty list is set rather than null.
        this.setKeyNames(Lists.newArrayList());
    }

    @Override
    public List<BankLoginConfig> getBankLoginBanksConfig() {
        // Both login fields have an empty default and two false flags, and are identified by the
        // keys customerId and userId.
        BankLoginConfig loginUserConfig01 = BankLoginConfigUtil.getMlBankLoginConfig(
                "customerId",
                new MultiLangEnumBridge("企业客户号","GLBDCMetaDataImpl_4","ebg-aqap-banks-glb-dc"),
                "",
                false,
                false
        );
        BankLoginConfig loginUserConfig02 = BankLoginConfigUtil.getMlBankLoginConfig(
                "userId",
                new MultiLangEnumBridge("企业用户编码","GLBDCMetaDataImpl_5","ebg-aqap-banks-glb-dc"),
                "",
                false,
                false
        );


        // Fields come back in this order: customer number first, then user code.
        return Lists.newArrayList(loginUserConfig01,loginUserConfig02);

    }

    //在原有直联配置项集合的基础上再增加的直联配置项集合
    @Override
    public List<BankLoginConfig> getBasicConfigSupplement() {

        // Default port of the signing service on the bank's front machine is 4437.
        BankLoginConfig signPortConfig = BankLoginConfigUtil.getMlBankLoginConfig(
                "signPort",
                new MultiLangEnumBridge("签名服务端口号","GLBDCMetaDataImpl_6","ebg-aqap-banks-glb-dc"),
                new MultiLangEnumBridge("银行前置机启动的签名服务端口号","GLBDCMetaDataImpl_7","ebg-aqap-banks-glb-dc"),
                "4437",
                false,
                false
        );
        BankLoginConfig signProtocolConfig = BankLoginConfigUtil.getMlBankLoginConfig(
                "signProtocol",
                new MultiLangEnumBridge("签名协议","GLBDCMetaDataImpl_8","ebg-aqap-banks-glb-dc"),
                "HTTP"
        ).set2ReadOnly();//协议只读
        return Lists.newArrayList(
                signPortConfig,
                signProtocolConfig
        );
    }

//直连版本银行原子服务实现类
    @Override
    public List<Class<? extends IBankService>> getBizImplClasses() {
        // Balance and detail each have one service; batch, cross-bank, same-bank and salary
        // payments each come as a submit and query pair, plus PretreatmentImpl from the payment
        // package.
        return Lists.newArrayList(BalanceImpl.class //余额查询
                ,DetailImpl.class //交易明细查询
                ,QryTransferBatchImpl.class //批量转账查询
                ,TransferBatchImpl.class //批量转账
                ,QryTransferOtherBankImpl.class //跨行转账，查询
                ,TransferOtherBankImpl.class //跨行转账,转账
                ,QryTransferSameBankImpl.class //单笔转账,查询
                ,TransferSameBankImpl.class //单笔转账(行内转账),转账
                ,QrySalaryPayImpl.class //工资发放,查询
                ,SalaryPayImpl.class //工资发放,支付
                , PretreatmentImpl.class
        );
    }

    @Override
    public BankPropertyConfig getPropertyConfig() {
        // BankBusinessConfig needs no import, so it sits in this same package; a new instance is
        // built on each call.
        return new BankBusinessConfig();
    }
    @Override
    public Map<String,String> getDetailUniqueRule(){
        // Maps each field that identifies a detail record to its comparison type, all five STRING;
        // LinkedHashMap keeps insertion order, so they come back as accNo, transferDate,
        // hostFlowNo, payAmount, recAmount, and 16 is only an initial capacity.
        Map<String,String> result = new LinkedHashMap<>(16);
        result.put("accNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("transferDate",DetailUniqueTypeEnum.STRING.getType());
        result.put("hostFlowNo", DetailUniqueTypeEnum.STRING.getType());
        result.put("payAmount", DetailUniqueTypeEnum.STRING.getType());
        result.put("recAmount", DetailUniqueTypeEnum.STRING.getType());
        return result;
    }
}
