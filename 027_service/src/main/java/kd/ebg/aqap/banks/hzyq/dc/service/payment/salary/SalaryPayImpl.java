/*
 * Builds and sends the bank request for a batch of salary or labour-fee payments under trade code
 * BY0008, and turns the bank's immediate reply into payment states. pack puts the payer and batch
 * fields, all taken from the first item, into one map. It then adds one loopData row per item,
 * puts the trade-code prefix before the XML and wraps the result. parse reads only the head's
 * retCode and gives the same state to every item in the batch. The final outcome of each item is
 * then polled through SalaryQueryPayImpl, which defaultQueryClass names. configFactory points the
 * connection at the "uri" bank parameter.
 */
package kd.ebg.aqap.banks.hzyq.dc.service.payment.salary;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.HZYQ_Packer;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.TCommon;
import kd.ebg.aqap.banks.hzyq.dc.service.helper.Utils;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 工资代发支付
 */
public class SalaryPayImpl extends AbstractPayImpl implements IPay {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(SalaryPayImpl.class);
    /**
     * Trade code used both in the XML head and in the prefix placed before the message; the status
     * query uses BY0009 instead.
     */
    private final static String tradeName ="BY0008";//企业工资批量付款

    @Override
    public int getBatchSize() {
        // Batch size reported to the framework. The loopData rows and totalCount are built from
        // however many items the request carries.
        return 20;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Batches sent here are polled with SalaryQueryPayImpl, whose match accepts only items
        // whose implementation class name is this class.
        return SalaryQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return "";
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Because && binds tighter than ||, this reads as ("pay_for_salary" and paid to an
        // individual) or ("pay" and HZYQ_Packer.isSalary). Any other sub-type never matches, and
        // the first test uses equals, so a null sub-type also fails it.
        String subBizType = paymentInfo.getSubBizType();
        //提供pay2Individual,pay_for_salary的接口
        return "pay_for_salary".equals(subBizType) && paymentInfo.is2Individual() || "pay".equals(subBizType) && HZYQ_Packer.isSalary(paymentInfo);
    }

    @Override
    public String pack(BankPayRequest request) {
        // Every batch-level field below comes from element 0. The items are therefore expected to
        // share the payer account, batch sequence id, total amount, request time and use. An empty
        // list fails at index 0.
        PaymentInfo[] paymentInfos = Utils.listToArray(request.getPaymentInfos());
        PaymentInfo paymentInfo=paymentInfos[0];
        Element root = new Element("body");
        Element head = HZYQ_Packer.createHZYQRoot(tradeName);
        JDomUtils.addChild(root, head);

        Element map = new Element("map");
        PaymentInfo pay = paymentInfos[0];
        JDomUtils.addChild(map, "payerAccNo", paymentInfos[0].getAccNo());//付款账号
        JDomUtils.addChild(map, "payerCorpCode", paymentInfos[0].getAccDept());//付款内码
        JDomUtils.addChild(map, "payerCorpName", paymentInfos[0].getAccName());//付款单位名称
        JDomUtils.addChild(map, "erpPayerCorpCode", RequestContextUtils.getBankParameterValue("erpPayerCorpCode"));
        JDomUtils.addChild(map, "erpBatchNo", paymentInfos[0].getBankBatchSeqId());//发送批次号
        JDomUtils.addChild(map, "erpReqUser", "");//操作员
        // busiType is "1" only when the first item's use text exactly equals the localized "工资"
        // string. Any other text, including null, gives "2".
        if(ResManager.loadKDString("工资","SalaryPayImpl_0","ebg-aqap-banks-hzyq-dc",new Object[0])
                .equals(paymentInfos[0].getUseCn())){
            JDomUtils.addChild(map, "busiType", "1");//业务类型工资/薪金所得1
        }else {
            JDomUtils.addChild(map, "busiType", "2");//劳务费2
        }
        JDomUtils.addChild(map, "wageTitle", paymentInfos[0].getExplanation());//工资标题
        // totalMoney is the first item's getTotalAmount and is not summed over the rows.
        // totalCount is the item count, so 20 items give "20".
        JDomUtils.addChild(map, "totalMoney", paymentInfos[0].getTotalAmount().toString());//总金额(元)
        String t = Integer.toString(paymentInfos.length);
        JDomUtils.addChild(map, "totalCount", t);//总笔数
        ZoneId zoneId = ZoneId.systemDefault();
        // The request time is placed in the JVM's default zone and converted to a Date, so the
        // wished pay date depends on the server's zone setting.
        ZonedDateTime zdt = paymentInfos[0].getRequestTime().atZone(zoneId);
        JDomUtils.addChild(map, "wishPayday", HZYQ_Packer.formateY2SDate(Date.from(zdt.toInstant())));//期望发放日期
        JDomUtils.addChild(map, "isErpCode", "0");//客户跳过银行验证人员编号 0-不跳过 ,1-跳过
        JDomUtils.addChild(map, "payFlow", "2");//扣费方式
        JDomUtils.addChild(root, map);

        Element loopData = new Element("loopData");
        JDomUtils.addChild(root, loopData);

        // One row per item, in list order. empNo carries the item's bank serial number, and
        // difBank is always sent empty.
        for (int i = 0; i < paymentInfos.length; i++) {
            Element row = JDomUtils.addChild(loopData, "row");
            JDomUtils.addChild(row, "empNo", paymentInfos[i].getBankSerialNo());//收款方人员编号
            JDomUtils.addChild(row, "userName", paymentInfos[i].getIncomeAccName());//收款方姓名
            JDomUtils.addChild(row, "bankAcc", paymentInfos[i].getIncomeAccNo());//收款方银行账号
            JDomUtils.addChild(row, "payeeBankName", paymentInfos[i].getIncomeBankName()); //收款方开户行模糊查询
            JDomUtils.addChild(row, "amt", paymentInfos[i].getAmount().toString());//同行记录：代发金额
            JDomUtils.addChild(row, "purpose", paymentInfos[i].getUseCn());		//用途
            JDomUtils.addChild(row, "rmk", paymentInfos[i].getExplanation());	//附言
            JDomUtils.addChild(row, "difBank", "");			//他行代为行号
            JDomUtils.addChild(row, "payeeBankCode", paymentInfos[i].getIncomeCnaps());//他行帐号行号
        }
        // The same context charset is used here to serialize and in parse to read the reply.
        String encoding = RequestContextUtils.getCharset();
        String RspMsg = JDomUtils.root2String(root, encoding);
        // The result is prefix plus XML, passed through TCommon.createCommonMsg. That call is made
        // twice, once for the log line and once for the return value.
        String rspmsg = HZYQ_Packer.headnumber(tradeName) + RspMsg;
        log.info("代发请求报文-内容" + TCommon.createCommonMsg(rspmsg));
        return TCommon.createCommonMsg(rspmsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String rspStr) {
        PaymentInfo[] paymentInfos = Utils.listToArray(request.getPaymentInfos());
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element head = JDomUtils.getChildElement(root, "head");
        String erpSysCode = JDomUtils.getChildText(head, "erpSysCode");
        String custNo = JDomUtils.getChildText(head, "custNo");
        String tradeName = JDomUtils.getChildText(head, "tradeName");
        String retCode = JDomUtils.getChildText(head, "retCode");
        String retMsg = JDomUtils.getChildText(head, "retMsg");

        Element map = root.getChild("map");
        String wageNo = JDomUtils.getChildText(map, "wageNo");//工资编号
        if ("0".equals(retCode)) {
            //0	成功
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("交易成功",
                                                                                                                               "SalaryPayImpl_1",
                                                                                                                               "ebg-aqap-banks-hzyq-dc",
                                                                                                                               new Object[0]), retCode, retMsg);
        } else if ("2".equals(retCode)) {
            //2	失败
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败",
                                                                                                                           "SalaryPayImpl_2",
                                                                                                                           "ebg-aqap-banks-hzyq-dc",
                                                                                                                           new Object[0]), retCode, retMsg);
        } else if ("9".equals(retCode)) {
            //9	网络通讯超时或异常
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("通讯超时或异常",
                                                                                                                                 "SalaryPayImpl_3",
                                                                                                                                 "ebg-aqap-banks-hzyq-dc",
                                                                                                                                 new Object[0]), retCode, retMsg);
        } else {
            //其他状态
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("其他状态",
                                                                                                                           "SalaryPayImpl_4",
                                                                                                                           "ebg-aqap-banks-hzyq-dc",
                                                                                                                           new Object[0]), retCode, retMsg);
        }

        // The response is built from the request's payment list.
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The superclass configuration runs first, and then the URI is overridden. If reading the
        // "uri" parameter throws, the error is logged and the empty string is set as the URI.
        super.configFactory(factory);
        String uri = "";
        try {
            uri = RequestContextUtils.getBankParameterValue("uri");
        } catch (Exception e) {
            log.error("杭州银企获取uri异常", e);
        }
        log.info("杭州财政系统URI路径:{}", uri);
        factory.setUri(uri);
    }

}
