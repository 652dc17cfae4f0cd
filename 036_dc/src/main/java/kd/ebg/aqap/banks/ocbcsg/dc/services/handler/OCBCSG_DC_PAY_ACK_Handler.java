/*
 * Scheduled step that applies downloaded payment acknowledgement files. Each *_ACK.txt file is
 * parsed by OcbcAck into records keyed by reference. Each reference is matched to a payment of the
 * current customer by bank detail sequence id, OcbcAck.apply sets the payment's status from the
 * record, and the payment is saved. Unknown references are logged and skipped, and the file is
 * moved to the ACK folder once all its records are handled.
 */
package kd.ebg.aqap.banks.ocbcsg.dc.services.handler;

import java.io.File;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.aqap.banks.ocbcsg.dc.services.utils.OcbcAck;
import kd.ebg.aqap.banks.ocbcsg.dc.services.utils.OcbcUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.services.PaymentInfoService;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.constant.EntityKey;
import kd.ebg.aqap.proxy.oversea.AbstractBizHandler;

/**
 * 处理调度下载的付款回执（*_ACK.txt）：按回执中的参考号（银行明细流水号）找到付款，设置状态并保存，处理完的文件移到 ack 目录
 */
public class OCBCSG_DC_PAY_ACK_Handler extends AbstractBizHandler {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(OCBCSG_DC_PAY_ACK_Handler.class);

    public OCBCSG_DC_PAY_ACK_Handler(EBContext context) {
        super(context);
    }

    @Override
    protected void handle() {
        for (File file : OcbcUtil.listDownloaded("", "_ACK.txt")) {
            // Records are keyed by reference, so two lines with the same reference in one file
            // leave a single entry.
            Map<String, String[]> records = OcbcAck.parse(OcbcUtil.readFile(file));
            for (Map.Entry<String, String[]> record : records.entrySet()) {
                PaymentInfo paymentInfo = findPayment(record.getKey());
                if (paymentInfo == null) {
                    logger.info("回执" + file.getName() + "中的参考号" + record.getKey() + "没有对应的付款");
                    continue;
                }
                OcbcAck.apply(paymentInfo, record.getValue());
                // Each payment is saved right after apply, so a later failure in the same file
                // keeps earlier saves but skips the move below.
                PaymentInfoService.getInstance().save(paymentInfo);
            }
            OcbcUtil.moveToDone(file, OcbcUtil.ACK);
        }
    }

    private static PaymentInfo findPayment(String bankDetailSeqID) {
        // Only detail_seq_id is selected, filtered by the context's customer and the bank detail
        // sequence id; the loop returns on the first row and yields null when there is none.
        for (DynamicObject row : QueryServiceHelper.query(EntityKey.ENTITY_KEY_BD_PAYMENTINFO, "detail_seq_id",
                QFilter.of("custom_id=? and bank_detail_seq_id=?", EBContext.getContext().getCustomID(), bankDetailSeqID).toArray())) {
            // The full payment is reloaded by its detail sequence id, because the query row holds
            // only that one column.
            return PaymentInfoService.getInstance().selectByDetailSeqID(row.getString("detail_seq_id"));
        }
        return null;
    }
}
