/*
 * Writes a MonitorRequestInfo to the bank request record table as an upsert. It loads the row with
 * the same request_id or creates a new one, copies every field over, and saves it.
 */
package kd.ebg.aqap.common.model.repository;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.aqap.common.model.constant.EntityKey;
import kd.ebg.aqap.common.model.monitor.MonitorRequestInfo;

import org.springframework.stereotype.Repository;

/**
 * 银行请求记录表（aqap_bank_req_record）
 */
@Repository
public class BankReqRecordRepository {

    /**
     * Lists the same thirteen columns that save fills in.
     */
    private static final String FIELDS = "request_id,custom_id,bank_version_id,bank_login_id,type,block_flag,"
            + "block_millis,process_millis,login_lock_num,wait_lock_time,get_lock_time,status,ext_data";

    /**
     * 保存请求记录，同一请求流水号只有一条，再次保存时覆盖
     */
    public void save(MonitorRequestInfo info) {
        // Looking up by request_id first is what makes a second save overwrite the earlier row
        // instead of adding another.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(EntityKey.ENTITY_KEY_BANK_REQ_RECORD, FIELDS,
                QFilter.of("request_id=?", info.getRequestID()).toArray());
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject(EntityKey.ENTITY_KEY_BANK_REQ_RECORD);
        }
        // Every column is overwritten, including ones that are null in info, so a later save that
        // carries fewer values clears the earlier ones.
        record.set("request_id", info.getRequestID());
        record.set("custom_id", info.getCustomID());
        record.set("bank_version_id", info.getBankVersionID());
        record.set("bank_login_id", info.getBankLoginID());
        record.set("type", info.getType());
        record.set("block_flag", info.isBlockFlag());
        record.set("block_millis", info.getBlockMillis());
        record.set("process_millis", info.getProcessMillis());
        record.set("login_lock_num", info.getLoginLockNum());
        record.set("wait_lock_time", toDate(info.getWaitLockTime()));
        record.set("get_lock_time", toDate(info.getGetLockTime()));
        record.set("status", info.getStatus());
        record.set("ext_data", info.getExtData());
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /**
     * Interprets the local time in the JVM's default zone. Null stays null, so an unset lock time
     * is stored empty.
     */
    private static Date toDate(LocalDateTime time) {
        return time == null ? null : Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }
}
