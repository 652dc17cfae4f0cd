/*
 * Checks the access settings of the ICBC open platform by building a client for the account's bank
 * login. RequestUtil.createClient does the work. Any exception it throws is wrapped in a service
 * exception that adds the underlying message. A client is built only to be checked and is not
 * kept.
 */
package kd.ebg.aqap.banks.icbcasia.dc.services;

import com.icbc.api.DefaultIcbcClient;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbcasia.dc.utils.RequestUtil;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.impl.AbstractImpl;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

/**
 * 工行开放平台接入参数校验：按当前银行登录的签名方式（RSA、RSA2 或 CA）创建客户端，
 * 应用ID、密钥、证书任一缺失或无法读取时抛出异常并指明缺少的项
 */
public class ICBCCheck extends AbstractImpl {

    /**
     * Shared by all instances of this class.
     */
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ICBCCheck.class);

    /**
     * 校验接入参数，成功时返回 true
     *
     * @param accNo 账号，用于日志
     */
    public boolean check(String accNo) {
        try {
            DefaultIcbcClient client = RequestUtil.createClient(accNo);
            logger.info("工行开放平台接入参数校验通过，账号：" + accNo);
            // Returns true only when a client was built. A null client gives false, although the
            // success line has already been logged.
            return client != null;
        } catch (Exception e) {
            // The failure text ends with the cause's message, so whatever createClient reported is
            // shown to the user.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("工行开放平台接入参数校验失败：%s",
                    "ICBCCheck_0", "ebg-aqap-banks-icbcasia-dc", new Object[0]), e.getMessage()), e);
        }
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "ICBCCheck";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("工行开放平台接入参数校验", "ICBCCheck_1", "ebg-aqap-banks-icbcasia-dc", new Object[0]);
    }
}
