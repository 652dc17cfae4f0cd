/*
 * Stores payments for the current customer and reads them back. save writes searchable columns
 * together with the whole PaymentInfo as field-based fastjson text. The select methods filter on
 * those columns but rebuild each payment only from that text. The customer always comes from
 * EBContext at call time, so saving and reading must run under the same customer context to see
 * each other's rows.
 */
package kd.ebg.aqap.common.framework.services;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.constant.EntityKey;

/**
 * 付款信息的保存与查询（aqap_bd_paymentinfo）
 * 每笔付款一行：客户、批次及明细流水号等查询用的列，加上整笔付款信息的 JSON。
 * 客户取自当前上下文，查询只返回当前客户的付款
 */
public class PaymentInfoService {
    private static final PaymentInfoService INSTANCE = new PaymentInfoService();

    /**
     * These are the columns loaded by save; the readers fetch content only.
     */
    private static final String FIELDS = "custom_id,bank_version_id,batch_seq_id,detail_seq_id,bank_batch_seq_id,"
            + "bank_detail_seq_id,package_id,status,content";
    private static final String CONTENT = "content";

    /**
     * 按字段（而非 getter）序列化，同一属性的两种写法的取值方法不会重复出现
     */
    private static final SerializeConfig SERIALIZE_CONFIG = new SerializeConfig(true);
    /**
     * Field-based parsing mirrors SERIALIZE_CONFIG, so content written from fields is read back
     * into the same fields.
     */
    private static final ParserConfig PARSER_CONFIG = new ParserConfig(true);

    public static PaymentInfoService getInstance() {
        return INSTANCE;
    }

    /**
     * 保存付款信息：同一客户、批次流水号、明细流水号只有一行，再次保存时覆盖
     */
    public void save(PaymentInfo paymentInfo) {
        String customID = currentCustomID();
        // Looks up the existing row for this customer, batch and detail number, so the save
        // updates that row instead of adding another.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(EntityKey.ENTITY_KEY_BD_PAYMENTINFO, FIELDS,
                new QFilter[] {QFilter.of("custom_id=? and batch_seq_id=? and detail_seq_id=?",
                        customID, paymentInfo.getBatchSeqID(), paymentInfo.getDetailSeqID())});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(EntityKey.ENTITY_KEY_BD_PAYMENTINFO);
        }
        row.set("custom_id", customID);
        row.set("bank_version_id", paymentInfo.getBankVersionID());
        row.set("batch_seq_id", paymentInfo.getBatchSeqID());
        row.set("detail_seq_id", paymentInfo.getDetailSeqID());
        row.set("bank_batch_seq_id", paymentInfo.getBankBatchSeqID());
        row.set("bank_detail_seq_id", paymentInfo.getBankDetailSeqID());
        row.set("package_id", paymentInfo.getPackageId());
        row.set("status", paymentInfo.getStatus());
        // The content is serialized on every save, so a resave replaces the earlier content
        // entirely.
        row.set(CONTENT, JSON.toJSONString(paymentInfo, SERIALIZE_CONFIG));
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    public void save(List<PaymentInfo> paymentInfos) {
        // Each payment is looked up and saved on its own, with one query and one save per item.
        for (PaymentInfo paymentInfo : paymentInfos) {
            save(paymentInfo);
        }
    }

    /**
     * 批次流水号下的全部付款，按保存顺序；没有时为空列表
     */
    public List<PaymentInfo> selectByBatchSeqID(String batchSeqID) {
        return select(QFilter.of("custom_id=? and batch_seq_id=?", currentCustomID(), batchSeqID));
    }

    /**
     * 明细流水号对应的付款，没有时为 null；有多行时取最后保存的一行
     */
    public PaymentInfo selectByDetailSeqID(String detailSeqID) {
        List<PaymentInfo> paymentInfos = select(QFilter.of("custom_id=? and detail_seq_id=?", currentCustomID(), detailSeqID));
        // Rows come back in ascending id order, so the last element is the row with the highest
        // id.
        return paymentInfos.isEmpty() ? null : paymentInfos.get(paymentInfos.size() - 1);
    }

    private static List<PaymentInfo> select(QFilter filter) {
        // Ordering by id keeps results in insertion order, and only content is fetched.
        DynamicObjectCollection rows = QueryServiceHelper.query(EntityKey.ENTITY_KEY_BD_PAYMENTINFO, CONTENT,
                new QFilter[] {filter}, "id asc");
        List<PaymentInfo> paymentInfos = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            paymentInfos.add(JSON.parseObject(row.getString(CONTENT), PaymentInfo.class, PARSER_CONFIG));
        }
        return paymentInfos;
    }

    private static String currentCustomID() {
        // With no EB context the customer is null, and that null is used in the filters.
        EBContext context = EBContext.getContext();
        return context == null ? null : context.getCustomID();
    }
}
