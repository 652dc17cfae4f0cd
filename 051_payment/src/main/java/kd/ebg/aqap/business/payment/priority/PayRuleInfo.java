/*
 * Tests one configured rule, made of a key, a condition and a value, against a PayPriority and
 * returns true when the payment satisfies it. PayPriority.match combines these tests so that a
 * config applies only when all its rules pass.
 */
package kd.ebg.aqap.business.payment.priority;

import java.math.BigDecimal;

import kd.ebg.aqap.common.core.utils.StringUtils;

/**
 * 付款源-规则信息
 */
public class PayRuleInfo {
    private String key;//关键字
    private String condition;
    private String value;//值

    public PayRuleInfo(String key, String condition, String value) {
        this.key = key;
        this.condition = condition;
        this.value = value;
    }

    /**
     * 对单条数据进行匹配操作，如果满足规则则返回true，否则为false
     * @param payPriority
     */
    public boolean match(PayPriority payPriority) {
        // Keys and conditions are compared ignoring case; an unknown key, an unknown amount
        // condition or a subBizType with no listed match all fall through to false.
        if ("subBizType".equalsIgnoreCase(this.key)) {
            // The value lists alternatives separated by ";", so "A;B" matches a subBizType of "a"
            // or "B".
            String[] subTypes = this.value.split(";");
            for (String subType : subTypes) {
                if (subType.equalsIgnoreCase(payPriority.getSubBizType())) {
                    return true;
                }
            }
        } else if ("amount".equalsIgnoreCase(this.key)) {
            // compareTo ignores scale, so a rule ">=" with value "50000" passes for an amount of
            // 50000.00, because compareTo gives 0.
            BigDecimal amount = new BigDecimal(this.value);
            if ("=".equalsIgnoreCase(this.condition)) {
                return payPriority.getAmount().compareTo(amount) == 0;
            } else if (">=".equalsIgnoreCase(this.condition)) {
                return payPriority.getAmount().compareTo(amount) >= 0;
            } else if (">".equalsIgnoreCase(this.condition)) {
                return payPriority.getAmount().compareTo(amount) > 0;
            } else if ("<=".equalsIgnoreCase(this.condition)) {
                return payPriority.getAmount().compareTo(amount) <= 0;
            } else if ("<".equalsIgnoreCase(this.condition)) {
                return payPriority.getAmount().compareTo(amount) < 0;
            }
        } else if ("currency".equalsIgnoreCase(this.key)) {
            return payPriority.getCurrency().equalsIgnoreCase(this.value);
        } else if ("explanation".equalsIgnoreCase(this.key) || "useCn".equalsIgnoreCase(this.key)) {
            String str = payPriority.getExplanation();
            if ("useCn".equalsIgnoreCase(this.key))
                str = payPriority.getUseCn();
            // A missing explanation or usage counts as empty, so "null" passes, and "like" fails
            // unless the rule value is also empty.
            if (str == null)
                str = "";
            // "like" and "not like" are case-sensitive substring tests; any other condition falls
            // back to case-insensitive equality with the value.
            if ("like".equalsIgnoreCase(this.condition))
                return str.indexOf(this.value) >= 0;
            if ("not like".equalsIgnoreCase(this.condition))
                return str.indexOf(this.value) < 0;
            if ("null".equalsIgnoreCase(this.condition))
                return StringUtils.isEmpty(str);
            if ("not null".equalsIgnoreCase(this.condition))
                return StringUtils.isNotEmpty(str);
            return str.equalsIgnoreCase(this.value);
        } else if ("individual".equalsIgnoreCase(this.key))
            return (payPriority.isIndividual() == Boolean.parseBoolean(this.value));
        // Boolean.parseBoolean yields true only for "true" in any case, so any other rule value
        // matches payments whose flag is false.
        if ("sameBank".equalsIgnoreCase(this.key))
            return (payPriority.isSameBank() == Boolean.parseBoolean(this.value));
        if ("merge".equalsIgnoreCase(this.key))
            return (payPriority.isMerge() == Boolean.parseBoolean(this.value));
        return false;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
