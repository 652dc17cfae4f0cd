/*
 * Stores and reads key/value configuration records, called object properties, through
 * ObjectPropertiesRepository, and offers lookups for bank-business settings. A list of values is
 * stored as one string: the list setter and the list update join the non-blank items with ";", and
 * getPropertyValues splits the string again on ";" or newline. Each method that takes an
 * ObjectPropertiesKey checks the key with Guava Preconditions first, so a null key throws
 * NullPointerException before the repository is called. The bank-business getters look up a record
 * by attribute key, the object name "BANK_BUSINESS" and an object ID, and return "" when no record
 * is found. isUseKDFlag is the exception: it queries the aqap_object_properties entity directly
 * through BusinessDataServiceHelper.
 */
package kd.ebg.aqap.common.framework.services;

import com.google.common.base.Preconditions;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.model.ObjectProperties;
import kd.ebg.aqap.common.model.ObjectPropertiesKey;
import kd.ebg.aqap.common.model.repository.ObjectPropertiesRepository;
import kd.ebg.aqap.common.utils.StrUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectPropertyService {
    /**
     * Regex character class that matches one semicolon or one line feed, so "a;b\nc" splits into
     * three items.
     */
    private static final String SEPARATOR = "[;\n]";
    private static Logger logger = LoggerFactory.getLogger(ObjectPropertyService.class);

    @Autowired
    private ObjectPropertiesRepository objectPropertiesRepository;

    public String getPropertyValue(ObjectPropertiesKey key) {
        Preconditions.checkNotNull(key, ResManager.loadKDString("待查询主键不能为null", "ObjectPropertyService_0", "ebg-aqap-common", new Object[0]));

        ObjectProperties objectProperties = objectPropertiesRepository.findById(key);
        // Gives null both when no record exists for the key and when the record holds a null
        // value.
        return Optional.ofNullable(objectProperties).map(ObjectProperties::getAttrValue).orElse(null);
    }

    /**
     * Returns a new mutable list, which is empty when there is no record or no value. For example,
     * "a;;b\n" yields [a, b]: the empty piece in the middle fails the isNotEmpty test, and
     * String.split already drops the trailing empty piece.
     */
    public List<String> getPropertyValues(ObjectPropertiesKey key) {
        List<String> attrValueList = new ArrayList<>(16);
        Preconditions.checkNotNull(key, ResManager.loadKDString("待查询主键不能为null", "ObjectPropertyService_0", "ebg-aqap-common", new Object[0]));
        ObjectProperties objectProperties = objectPropertiesRepository.findById(key);
        if (objectProperties != null && objectProperties.getAttrValue() != null) {
            String[] attrValues = objectProperties.getAttrValue().split(SEPARATOR);
            for (String item : attrValues) {
                if (StringUtils.isNotEmpty(item)) {
                    attrValueList.add(item);
                }
            }
        }
        return attrValueList;
    }

    /**
     * Always builds a new record with both timestamps set to now, so any earlier creation time is
     * not carried over. Whether saving replaces an existing row for the key is up to the
     * repository's save. A blank value throws IllegalArgumentException.
     */
    public void setPropertyValue(ObjectPropertiesKey key, String value, String desc) {
        Preconditions.checkNotNull(key, ResManager.loadKDString("待插入记录主键不能为null", "ObjectPropertyService_1", "ebg-aqap-common", new Object[0]));
        Preconditions.checkArgument(StrUtil.isNotBlank(value), ResManager.loadKDString("待插入value 不能为空", "ObjectPropertyService_2", "ebg-aqap-common", new Object[0]));

        ObjectProperties objectProperties = new ObjectProperties();
        objectProperties.setKey(key);
        objectProperties.setAttrDesc(desc);
        objectProperties.setAttrValue(value);
        objectProperties.setCreateTime(LocalDateTime.now());
        objectProperties.setUpdateTime(LocalDateTime.now());
        objectPropertiesRepository.save(objectProperties);
    }

    public void setPropertyValues(ObjectPropertiesKey key, List<String> values, String desc) {
        Preconditions.checkNotNull(key, ResManager.loadKDString("待插入记录主键不能为null", "ObjectPropertyService_1", "ebg-aqap-common", new Object[0]));
        Preconditions.checkNotNull(values, ResManager.loadKDString("待插入的value 不能为null", "ObjectPropertyService_3", "ebg-aqap-common", new Object[0]));
        // An empty list is rejected here. A list whose items are all blank passes this check, but
        // it joins to "" and then fails the non-blank check in setPropertyValue.
        Preconditions.checkArgument(!values.isEmpty(), ResManager.loadKDString("待插入的value List 不能为空", "ObjectPropertyService_4", "ebg-aqap-common", new Object[0]));

        // joined with a plain separator that SEPARATOR splits on again
        String value = values.stream()
                .filter(StrUtil::isNotBlank)
                .collect(Collectors.joining(";"));
        setPropertyValue(key, value, desc);
    }

    public void delete(ObjectPropertiesKey key) {
        Preconditions.checkNotNull(key, ResManager.loadKDString("待删除记录主键不能为null", "ObjectPropertyService_5", "ebg-aqap-common", new Object[0]));
        objectPropertiesRepository.deleteById(key);
    }

    /**
     * Changes only a record that already exists. The value, description and update time are
     * replaced, and the creation time is kept. When the key is missing, the call logs at info
     * level and saves nothing.
     */
    public void update(ObjectPropertiesKey key, String value, String desc) {
        Preconditions.checkNotNull(key, ResManager.loadKDString("待更新记录主键不能为null", "ObjectPropertyService_6", "ebg-aqap-common", new Object[0]));
        Preconditions.checkArgument(StrUtil.isNotBlank(value), ResManager.loadKDString("更新的 value 不能为空", "ObjectPropertyService_7", "ebg-aqap-common", new Object[0]));

        ObjectProperties objectProperties = objectPropertiesRepository.findById(key);
        if (Objects.nonNull(objectProperties)) {
            objectProperties.setAttrValue(value);
            objectProperties.setAttrDesc(desc);
            objectProperties.setUpdateTime(LocalDateTime.now());
            objectPropertiesRepository.save(objectProperties);
        } else {
            logger.info("要更新的记录不存在 key:{}", key);
        }
    }

    public void update(ObjectPropertiesKey key, List<String> values, String desc) {
        Preconditions.checkNotNull(key, ResManager.loadKDString("待更新记录主键不能为null", "ObjectPropertyService_6", "ebg-aqap-common", new Object[0]));
        // Unlike setPropertyValues, this does not reject an empty list. An empty list, or one with
        // only blank items, joins to "" and then fails the non-blank check in the single-value
        // update. For example, ["x", " ", "y"] is stored as "x;y".
        Preconditions.checkNotNull(values, ResManager.loadKDString("待更新的values不能为null", "ObjectPropertyService_8", "ebg-aqap-common", new Object[0]));

        String value = values.stream()
                .filter(StrUtil::isNotBlank)
                .collect(Collectors.joining(";"));
        update(key, value, desc);

    }

    public boolean isConfigUsed(ObjectPropertiesKey key) {
        Preconditions.checkNotNull(key, ResManager.loadKDString("待查询记录主键不能为null", "ObjectPropertyService_9", "ebg-aqap-common", new Object[0]));
        // Reports only whether a record exists for the key; the stored value is not read.
        return objectPropertiesRepository.existsById(key);
    }

    public List<ObjectProperties> selectByCustomID(String customID) {
        // A blank customer number throws IllegalArgumentException before any query is made.
        Preconditions.checkArgument(StrUtil.isNotBlank(customID), ResManager.loadKDString("待查询的客户号不能为空", "ObjectPropertyService_10", "ebg-aqap-common", new Object[0]));
        return objectPropertiesRepository.findByCustomID(customID);
    }

    //保存银行账户属性
    public void saveAcntProperties(String key, String value, String accno) {
        String objectName = "BANK_BUSINESS";
        //objectID 存的是账户 object_name是一个常量： BANK_BUSINESS
        DynamicObject dynamicObject = objectPropertiesRepository.loadDynamicObject(key, accno, objectName);
        if (dynamicObject != null) {
            dynamicObject.set("attr_value", value);
            SaveServiceHelper.save(dynamicObject.getDataEntityType(), new DynamicObject[]{dynamicObject});
        } else {
            objectPropertiesRepository.save(key, value, accno, objectName);
        }
    }

    /**
     * Returns "" instead of null when the bank version has no detail_search_date record, so
     * callers can test for an empty string alone.
     */
    public String getBankSearchDetailDate(String bankVersionID) {

        ObjectProperties objectProperties = objectPropertiesRepository.findByAttrKeyAndObjectNameAndObjectID("detail_search_date", "BANK_BUSINESS", bankVersionID);
        if (objectProperties != null) {
            return objectProperties.getAttrValue();
        }
        return "";

    }

    //获取银行账号查询限制
    public String getAccnoSearchLimit(String accNo) {

        // Here the object ID is an account number, not a bank version ID, but the lookup is the
        // same as for the other BANK_BUSINESS settings.
        ObjectProperties objectProperties = objectPropertiesRepository.findByAttrKeyAndObjectNameAndObjectID("accno_search_limit", "BANK_BUSINESS", accNo);
        if (objectProperties != null) {
            return objectProperties.getAttrValue();
        }
        return "";

    }

    /**
     * 获取银行集成时是否支持薪酬业务，是否开放放薪功能
     */
    public String isOpenPayForSalary(String bankVersionID) {
        // Returns the stored string as it is; it is not turned into a boolean. Callers get "" when
        // no record exists.
        ObjectProperties objectProperties = objectPropertiesRepository.findByAttrKeyAndObjectNameAndObjectID("IS_OPEN_PAY_FOR_SALARY", "BANK_BUSINESS", bankVersionID);
        if (objectProperties != null) {
            return objectProperties.getAttrValue();
        }
        return "";
    }

    /**
     * 获取用户在私有属性（流水字段配置）中配置的备注字段
     */
    public String getCustomNoteField(String bankVersionID) {

        // Reads the detail_note_select setting for the given bank version and gives "" when it is
        // not set.
        ObjectProperties objectProperties = objectPropertiesRepository
                .findByAttrKeyAndObjectNameAndObjectID(
                        "detail_note_select", "BANK_BUSINESS", bankVersionID);
        if (objectProperties != null) {
            return objectProperties.getAttrValue();
        }
        return "";
    }


    /**
     * Defaults to true when no matching record exists. When a record is found, the result is true
     * only if attr_value is exactly "addKDFlag" or "true", so "TRUE", "false" or an empty value
     * give false.
     */
    public boolean isUseKDFlag(String bankVersionID) {
        boolean result = true;
        String entity = "aqap_object_properties";
        QFilter filter = QFilter.of("object_id=?", new Object[]{bankVersionID});
        // Added to the object_id filter with and(), so a row must match both the bank version and
        // the attribute key.
        filter.and(QFilter.like("attr_key", "isAddKDFlagToPay"));
        // Loads only the four listed fields, and attr_value is the only one read afterwards.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(entity, "attr_key, attr_value, object_id, object_name", filter.toArray());
        if (object != null) {
            String value = object.getString("attr_value");
            result = "addKDFlag".equals(value) || "true".equals(value);
        }
        return result;
    }
}
