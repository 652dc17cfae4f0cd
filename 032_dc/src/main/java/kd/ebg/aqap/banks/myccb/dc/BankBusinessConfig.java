/*
 * Declares this bank version's salary payment settings and returns them after the framework's
 * shared bank items as one list for the configuration layer. Each item is a static constant built
 * once with PropertyConfigItem's builder, so every call of getAllPropertyConfigItems hands out the
 * same instances. One item chooses between two query transaction codes, and salaryChoose reads its
 * value back at runtime. The other four are tagged with the salary parameter type: one required
 * item naming the connected salary transaction, and three read-only placeholders whose only value
 * is "toBeAdd".
 */
package kd.ebg.aqap.banks.myccb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig {
    /**
     * Choice of the query used for salary payment results. The names and values are the same two
     * codes, and "200201" is the default. Unlike the four items below, no type is set, so it is
     * not grouped with the salary parameters.
     */
    private static final PropertyConfigItem MYCCB_DC_SALARY_CHOOSE = PropertyConfigItem.builder()
            .key("MYCCB_DC_SALARY_CHOOSE")
            .mlName(new MultiLangEnumBridge("代发同步付款接口选择","BankBusinessConfig_0","ebg-aqap-banks-myccb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("代发同步付款接口选择 ","BankBusinessConfig_1","ebg-aqap-banks-myccb-dc"),
                    new MultiLangEnumBridge("1)200100：使用接口代发工资结果查询 (200100交易)","BankBusinessConfig_2","ebg-aqap-banks-myccb-dc"),
                    new MultiLangEnumBridge("2)200201：使用接口代发工资结果明细查询 (200201交易)，默认方式","BankBusinessConfig_3","ebg-aqap-banks-myccb-dc")
            ))

            .sourceNames(Lists.newArrayList("200100", "200201"))
            .sourceValues(Lists.newArrayList("200100", "200201"))
            .defaultValues(Lists.newArrayList("200201")) //默认值
            .build();

    /**
     * Returns whatever getCurrentValue reports for the MYCCB_DC_SALARY_CHOOSE key. The offered
     * values are "200100" and "200201", and "200201" is declared as the default.
     */
    public static String salaryChoose() {
        return MYCCB_DC_SALARY_CHOOSE.getCurrentValue();
    }

    /**
     * Names the salary transaction this version connects to. "300002" is both the only source
     * value and the default, and mustInput(true) marks the item as required. The label uses
     * mlSourceNames rather than plain sourceNames so the single choice is shown translated.
     */
    private static final PropertyConfigItem myccb_dc_SALARY_SELECT = PropertyConfigItem.builder()
            .key("SALARY_SELECT")
            .mlName(new MultiLangEnumBridge("关联接口", "BankBusinessConfig_4", "ebg-aqap-banks-myccb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("已对接的代发业务接口:", "BankBusinessConfig_5", "ebg-aqap-banks-myccb-dc"),
                    new MultiLangEnumBridge("1)代发工资(300002交易)", "BankBusinessConfig_6","ebg-aqap-banks-myccb-dc")
            ))

            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("代发工资(300002交易)", "BankBusinessConfig_7","ebg-aqap-banks-myccb-dc")
            ))
            .sourceValues(Lists.newArrayList("300002"))
            .defaultValues(Lists.newArrayList("300002")) //默认值
            .mustInput(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Read-only placeholder for same-bank salary support. "toBeAdd" is its only source value and
     * its default, so no other value can be picked. The description reuses the name's resource key
     * BankBusinessConfig_8.
     */
    private static final PropertyConfigItem myccb_dc_SALARY_SAME_BANK = PropertyConfigItem.builder()
            .key("SALARY_SAME_BANK")
            .mlName(new MultiLangEnumBridge("是否支持同行代发工资", "BankBusinessConfig_8", "ebg-aqap-banks-myccb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("是否支持同行代发工资", "BankBusinessConfig_8", "ebg-aqap-banks-myccb-dc")
            ))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("待补充", "BankBusinessConfig_9", "ebg-aqap-banks-myccb-dc")))
            .sourceValues(Lists.newArrayList("toBeAdd"))
            .defaultValues(Lists.newArrayList("toBeAdd"))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * Read-only placeholder for cross-bank salary support, built the same way as the item above.
     * It shares the BankBusinessConfig_9 source label with the other placeholders.
     */
    private static final PropertyConfigItem myccb_dc_SALARY_OTHER_BANK = PropertyConfigItem.builder()
            .key("SALARY_OTHER_BANK")
            .mlName(new MultiLangEnumBridge("是否支持跨行代发工资", "BankBusinessConfig_10", "ebg-aqap-banks-myccb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("是否支持跨行代发工资", "BankBusinessConfig_10", "ebg-aqap-banks-myccb-dc")
            ))

            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("待补充", "BankBusinessConfig_9", "ebg-aqap-banks-myccb-dc")))
            .sourceValues(Lists.newArrayList("toBeAdd"))
            .defaultValues(Lists.newArrayList("toBeAdd"))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();
    /**
     * Read-only placeholder for the number of records per salary batch. Although it describes a
     * count, its only value is the string "toBeAdd" rather than a number.
     */
    private static final PropertyConfigItem myccb_dc_SALARY_BATCH_SIZE = PropertyConfigItem.builder()
            .key("SALARY_BATCH_SIZE")
            .mlName(new MultiLangEnumBridge("每批笔数", "BankBusinessConfig_11", "ebg-aqap-banks-myccb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge("代发接口每个批次支持的笔数:", "BankBusinessConfig_12", "ebg-aqap-banks-myccb-dc")
            ))

            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("待补充", "BankBusinessConfig_9", "ebg-aqap-banks-myccb-dc")))
            .sourceValues(Lists.newArrayList("toBeAdd"))
            .defaultValues(Lists.newArrayList("toBeAdd"))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Both encryption flags are false for this bank. They are passed to the base class, which
        // builds the shared items.
        boolean ifCanEncryptEn = false;
        boolean specEncryptEn = false;
        List<PropertyConfigItem> configItemList = super.getBankAddtionalPropertyConfigItems(ifCanEncryptEn, specEncryptEn);
        // The list returned by the base class is changed in place, so it must accept additions.
        // The five salary items are placed after the shared items, in this order.
        configItemList.addAll(Lists.newArrayList(
                MYCCB_DC_SALARY_CHOOSE,
                myccb_dc_SALARY_SELECT,
                myccb_dc_SALARY_SAME_BANK,
                myccb_dc_SALARY_OTHER_BANK,
                myccb_dc_SALARY_BATCH_SIZE
        ));
        return configItemList;
    }
}
