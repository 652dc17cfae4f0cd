/*
 * Gives a bank detail record and its receipt the same receipt number. A record is first turned
 * into a JSON object, either from XML children or from separator-split text. getReceiptNo then
 * joins the account, the trade date and the chosen JSON fields into one string and hashes it with
 * MD5. The fields come from the receipt match rule of the bank version in the thread's EBContext,
 * or are all JSON keys when no rule applies.
 */
package kd.ebg.aqap.common.framework.match;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.constant.EntityKey;

import org.jdom.Element;

/**
 * 回单匹配规则
 * 把银行返回的明细记录转成 JSON（明细的 jsonMap），并由账号、交易日期和 JSON 生成回单号，
 * 回单与明细用同一规则得到同一个号而匹配
 */
public class MatchRule {
    private static final MatchRule INSTANCE = new MatchRule();

    private MatchRule() {
    }

    public static MatchRule getInstance() {
        return INSTANCE;
    }

    /**
     * 结构化记录（XML 节点）的 JSON：子节点名 -> 去掉首尾空白的文本；有子节点的节点转为嵌套对象，
     * 同名子节点转为数组
     */
    public String getDetailJsonWithStructuredData(Element element) {
        if (element == null) {
            return "{}";
        }
        return JSON.toJSONString(toMap(element));
    }

    /**
     * 非结构化记录（分隔符分隔的文本）的 JSON：第 i 段的字段名为 fields 的第 i 个，字段名为空的段不取；
     * 分隔符按原文匹配。记录或配置为空时为null
     */
    public String getDetailJsonWithNonStructuredData(List<String> fields, String record, String split) {
        if (fields == null || fields.isEmpty() || record == null || StringUtils.isEmpty(split)) {
            return null;
        }
        // Pattern.quote makes a separator such as "|" literal, and -1 keeps trailing empty parts.
        // Example: fields [acc, "", amt], record "62|x|100|" and split "|" give
        // {"acc":"62","amt":"100"}.
        String[] parts = record.split(Pattern.quote(split), -1);
        Map<String, Object> json = new LinkedHashMap<>(fields.size());
        // Parts beyond the field list are dropped; fields beyond the parts are left out of the
        // JSON.
        for (int i = 0; i < fields.size() && i < parts.length; i++) {
            String field = fields.get(i);
            if (StringUtils.isNotEmpty(field)) {
                // A repeated field name keeps its first position but takes the later value.
                json.put(field, parts[i].trim());
            }
        }
        return JSON.toJSONString(json);
    }

    /**
     * 回单号：账号、交易日期与明细 JSON 中参与匹配的字段（按字段名排序的 名=值）的 MD5，32 位小写十六进制
     * The fields that take part are the ones configured for the current bank version in the
     * receipt match rule table (receipt_bd_match_rule: bank_version, match_fields as a
     * comma-separated list); with no rule, every field of the JSON takes part. Identical records
     * of one account and day therefore give the same number.
     */
    public String getReceiptNo(String accNo, String transDate, String detailJson) {
        JSONObject json = StringUtils.isEmpty(detailJson) ? new JSONObject() : JSON.parseObject(detailJson);
        List<String> fields = getMatchFields();
        if (fields.isEmpty()) {
            // Without a rule every key takes part, so any extra or changed field changes the
            // number.
            fields = new ArrayList<>(json.keySet());
        }
        // Sorting makes the key order in the JSON irrelevant.
        Collections.sort(fields);
        StringBuilder text = new StringBuilder();
        text.append(accNo).append('|').append(transDate);
        for (String field : fields) {
            // An absent key and a null value both add just "name="; nested objects are written
            // with sorted keys so their key order doesn't matter either, while array order does.
            // Example: accNo "62", transDate "d", fields [amt, acc] and JSON {"acc":"1"} give
            // "62|d|acc=1|amt=".
            Object value = json.get(field);
            text.append('|').append(field).append('=');
            if (value instanceof Map || value instanceof List) {
                text.append(JSON.toJSONString(value, SerializerFeature.MapSortField));
            } else if (value != null) {
                text.append(value);
            }
        }
        // MD5 of the UTF-8 bytes as lowercase hex, 32 characters.
        return md5Hex(text.toString());
    }

    private static List<String> getMatchFields() {
        List<String> fields = new ArrayList<>(8);
        EBContext context = EBContext.getContext();
        // No bound context or no version gives an empty list, which makes getReceiptNo use every
        // key.
        if (context == null || StringUtils.isEmpty(context.getBankVersionID())) {
            return fields;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(EntityKey.ENTITY_KEY_RECEIPT_MATCH_RULE,
                "bank_version,match_fields", QFilter.of("bank_version=?", context.getBankVersionID()).toArray());
        if (!rows.isEmpty()) {
            String matchFields = rows.get(0).getString("match_fields");
            if (matchFields != null) {
                // Names are trimmed, and blanks and repeats are dropped: "amt, acc,,amt" gives
                // [amt, acc].
                for (String field : matchFields.split(",")) {
                    if (StringUtils.isNotEmpty(field.trim()) && !fields.contains(field.trim())) {
                        fields.add(field.trim());
                    }
                }
            }
        }
        return fields;
    }

    private static Map<String, Object> toMap(Element element) {
        Map<String, Object> map = new LinkedHashMap<>(16);
        for (Object child : element.getChildren()) {
            Element node = (Element) child;
            // A leaf gives its trimmed text; a node with children becomes a nested map and its own
            // text is dropped; attributes are never read.
            Object value = node.getChildren().isEmpty() ? node.getTextTrim() : toMap(node);
            Object existing = map.get(node.getName());
            // The first occurrence of a name is stored as is, the second turns it into an array of
            // both, and later ones are appended, so <a>1</a><a>2</a><a>3</a> gives
            // "a":["1","2","3"].
            if (existing == null) {
                map.put(node.getName(), value);
            } else if (existing instanceof JSONArray) {
                ((JSONArray) existing).add(value);
            } else {
                JSONArray array = new JSONArray();
                array.add(existing);
                array.add(value);
                map.put(node.getName(), array);
            }
        }
        return map;
    }

    private static String md5Hex(String text) {
        try {
            // Every Java platform must provide MD5, so the catch is not expected to run.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return BaseEncoding.base16().lowerCase().encode(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }
}
