/*
 * Signs in to the bank and carries raw request text through the front-end machine. login builds a
 * P1OPME001 transaction, sends it with sendAndRecv and checks the bank status with
 * CommonParser.getBankPreResponse. It then records success both in a shared cache entry and in the
 * static map. sendAndRecv opens a connection from ConnectionFactory, writes the request, reads the
 * reply, unwraps it with CommonParser.getFrontResponse and returns the decoded bank message. Both
 * methods read the current EBContext, so they must run on a thread where that context is set.
 */
package kd.ebg.aqap.banks.ccb.ccip.services;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.utils.JDomExtUtils;
import kd.ebg.aqap.common.cache.CosmicCache;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.impl.AbstractImpl;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

/**
 * The last sign-in time is kept per bank login ID, like the cache entry.
 */
public class LoginUtils {
    /**
     * Written only after a successful sign-in and read to throttle new sign-ins. It uses the same
     * key string as the cache entry.
     */
    private static final Map<String, LocalDateTime> lastLoginTimes = new ConcurrentHashMap<>();

    /**
     * 签名操作，缓存有效或距上次签名不足两小时时不重复签名
     *
     * @param logger
     */
    public static boolean login(EBGLogger logger) {

        EBContext context = EBContext.getContext();
        // The cache and the map share this key, so all callers with the same bank login ID share
        // one sign-in state.
        String key = context.getBankLoginID() + "_login";

        // A non-empty cache value skips signing without looking at the map.
        if (CosmicCache.contains(key) && StringUtils.isNotEmpty(CosmicCache.get(key))) {
            return true;
        }

        // 首次签名或距上次签名已满两小时才重新签名
        LocalDateTime lastTime = lastLoginTimes.get(key);
        // Both times use the same fixed +8 offset, so this compares elapsed time only. After
        // signing in at 09:00, a call at 10:59 does nothing, and a call at 11:00 or later signs
        // again. If the cache entry is gone but two hours have not passed, the method returns true
        // without signing.
        if (null == lastTime || LocalDateTime.now().toInstant(ZoneOffset.of("+8")).toEpochMilli()
                >= lastTime.toInstant(ZoneOffset.of("+8")).toEpochMilli() + 7200000L) {

            //报文主体
            Element root = new Element("Transaction");
            Element body = JDomExtUtils.addChild(root, "Transaction_Body");

            //报文头
            Element headr = CommonPacker.packCommonHeader("P1OPME001", Sequence.genSequence());
            root.addContent(headr);

            //请求主体
            Element coomEntity = CommonPacker.packComEntity("00000886", Sequence.genSequence());
            body.addContent(coomEntity);

            logger.info("进行签名操作");

            String req = JDomExtUtils.root2String(root, context.getCharsetName());
            String rsp = sendAndRecv(req, logger);

            CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(rsp);

            // A failed status throws before the map and the cache are updated, so the next call
            // tries again.
            if(!bankResp.isSuccess()){
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("签名失败。%s", "LoginUtils_4", "ebg-aqap-banks-ccb-ccip", new Object[0]), bankResp.getResponseCode() + bankResp.getResponseMessage()));
            }

            logger.info("签名操作完成");

            lastLoginTimes.put(key, LocalDateTime.now());
            // The entry expires after 7200 seconds, the same two hours the map check uses.
            // putIfAbsent keeps an entry another caller may have written in the meantime.
            CosmicCache.putIfAbsentWithExpire(key, "1", 7200, TimeUnit.SECONDS);
        }

        return true;
    }

    /**
     * @param rsqt 银行请求内容
     */
    public static String sendAndRecv(String rsqt, EBGLogger logger) {
        AbstractImpl scokect = new AbstractImpl();

        boolean isTest = EBContext.getContext().isUnitTest();

        // In unit-test mode no connection is opened. A fixed, already unwrapped header with status
        // 00 and code 00 is returned, and getBankPreResponse reads it as success.
        if (isTest) {
            Element rootElement = JDomExtUtils.createRoot("ROOT");
            Element headElement = new Element("Transaction_Header");
            JDomExtUtils.addChild(headElement, "SYS_TX_STATUS", "00");
            JDomExtUtils.addChild(headElement, "SYS_RESP_CODE", "00");
            JDomExtUtils.addChild(headElement, "SYS_RESP_DESC", ResManager.loadKDString("交易成功",
                    "LoginUtils_1", "ebg-aqap-banks-ccb-ccip", new Object[0]));
            JDomExtUtils.addChild(rootElement, headElement);
            return JDomExtUtils.element2StringPlain(rootElement, EBContext.getContext().getCharsetName());
        }

        try {
            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            IConnection conn = factory.createExchangeConnection();
            logger.info("connL {}", conn.getClass().getName());
            EBContext.getContext().setConnection(conn);
            conn.openConnection();
            try (OutputStream os = conn.getOutputStream()) {
                String rsp = "";
                scokect.send(os, rsqt);
                // A read failure is recorded on the context as happening after the send and is not
                // thrown here. rsp then stays empty and is still passed to getFrontResponse.
                try (InputStream is = conn.getInputStream()) {
                    rsp = scokect.recv(is);
                } catch (Throwable t) {
                    EBContext.getContext().setThrowableAfterSend(t);
                }
                // The envelope must report success, and its decoded bankMsg is what callers
                // receive.
                CCBHCBankResponse response = CommonParser.getFrontResponse(rsp);
                if (!response.isSuccess()) {
                    throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("金蝶前置机返回异常。%s", "LoginUtils_5", "ebg-aqap-banks-ccb-ccip", new Object[0]), response.getResponseCode() + response.getResponseMessage()));
                }
                rsp = response.getBankMsg();
                return rsp;
            } catch (Exception e) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取签名异常", "LoginUtils_3", "ebg-aqap-banks-ccb-ccip", new Object[0]), e);
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取签名异常", "LoginUtils_3", "ebg-aqap-banks-ccb-ccip", new Object[0]), e);
        }
    }
}
