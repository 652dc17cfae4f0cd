/*
 * Declares the pay-for-salary property items for the HSB_DC bank version and adds them to the bank
 * property items the base class supplies. Each item is a static PropertyConfigItem built once with
 * a builder. The builder sets a key, a multi-language name and description, and, for most items,
 * the allowed values and defaults. getAllPropertyConfigItems takes the list returned by
 * getBankAddtionalPropertyConfigItems(false,false) and appends five of these items, so the base
 * items come first in the result.
 */
package kd.ebg.aqap.banks.hsb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfigType;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public class BankBusinessConfig extends BankPropertyConfig
{
    /**
     * Fixed version identifier. HSBUtils.getHsbUseCode passes the same "HSB_DC" string to the
     * use-keyword lookup.
     */
    public String getBankVersionID() {
        return "HSB_DC";
    }

    /**
     * Interface selection, which must be filled in (mustInput). Its only source value and its
     * default are loaded with resource key BankBusinessConfig_3, the same key as the display name.
     * The stored value is therefore the text shown in the current language.
     */
    private static final PropertyConfigItem NHB_DC_SALARY_SELECT
            = PropertyConfigItem.builder()
            .key("SALARY_SELECT")
            .mlName(new MultiLangEnumBridge("关联接口", "BankBusinessConfig_0","ebg-aqap-banks-hsb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("已对接的代发业务接口:", "BankBusinessConfig_1","ebg-aqap-banks-hsb-dc"),
                    new MultiLangEnumBridge( "1)代发工资 (300002交易);", "BankBusinessConfig_18","ebg-aqap-banks-hsb-dc")
            ))
            .mlSourceNames(Lists.newArrayList(
                    new MultiLangEnumBridge("代发工资 (300002交易)", "BankBusinessConfig_3","ebg-aqap-banks-hsb-dc")
            ))
            .sourceValues(Lists.newArrayList(ResManager.loadKDString("代发工资 (300002交易)","BankBusinessConfig_3","ebg-aqap-banks-hsb-dc")))
            .defaultValues(Lists.newArrayList(ResManager.loadKDString("代发工资 (300002交易)","BankBusinessConfig_3","ebg-aqap-banks-hsb-dc")))
            .mustInput(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    private static final PropertyConfigItem NHB_DC_SALARY_SAME_BANK
            = PropertyConfigItem.builder()
            .key("SALARY_SAME_BANK")
            .mlName(new MultiLangEnumBridge("是否支持同行代发工资", "BankBusinessConfig_4","ebg-aqap-banks-hsb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否支持同行代发工资:", "BankBusinessConfig_5","ebg-aqap-banks-hsb-dc")
                    , new MultiLangEnumBridge("1)是;", "BankBusinessConfig_19","ebg-aqap-banks-hsb-dc")
                    , new MultiLangEnumBridge("2)否;", "BankBusinessConfig_20","ebg-aqap-banks-hsb-dc")
            ))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Cross-bank salary flag. It is built like the same-bank item and differs only in key and
     * text; it reuses resource keys BankBusinessConfig_19 and _20 for the yes/no description
     * lines.
     */
    private static final PropertyConfigItem NHB_DC_SALARY_OTHER_BANK
            = PropertyConfigItem.builder()
            .key("SALARY_OTHER_BANK")
            .mlName(new MultiLangEnumBridge("是否支持跨行代发工资", "BankBusinessConfig_8","ebg-aqap-banks-hsb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("是否支持跨行代发工资:", "BankBusinessConfig_9","ebg-aqap-banks-hsb-dc")
                    , new MultiLangEnumBridge("1)是;", "BankBusinessConfig_19","ebg-aqap-banks-hsb-dc")
                    , new MultiLangEnumBridge("2)否;", "BankBusinessConfig_20","ebg-aqap-banks-hsb-dc")
            ))
            .mlSourceNames(mlTrueFalseCN)
            .sourceValues(trueFalseEN)
            .defaultValues(defaultTrue)
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();


    /**
     * Batch size is fixed at "1", which is both the only choice and the default, and it is
     * read-only. Plain sourceNames are used here instead of multi-language names because the digit
     * needs no translation.
     */
    private static final PropertyConfigItem NHB_DC_SALARY_BATCH_SIZE
            = PropertyConfigItem.builder()
            .key("SALARY_BATCH_SIZE")
            .mlName(new MultiLangEnumBridge("每批笔数", "BankBusinessConfig_10","ebg-aqap-banks-hsb-dc"))
            .mlDesc(new MultiLangEnumBridge("代发接口每个批次支持的笔数:", "BankBusinessConfig_11","ebg-aqap-banks-hsb-dc"))
            .sourceNames(Lists.newArrayList("1"))
            .sourceValues(Lists.newArrayList("1"))
            .defaultValues(Lists.newArrayList("1"))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Read-only item whose only choice and default are the localized text loaded from resource key
     * BankBusinessConfig_14.
     */
    private static final PropertyConfigItem NHB_DC_SALARY_DETAIL
            = PropertyConfigItem.builder()
            .key("SALARY_DETAIL")
            .mlName(new MultiLangEnumBridge("银企交易明细是否汇总一条明细", "BankBusinessConfig_12","ebg-aqap-banks-hsb-dc"))
            .mlDesc(new MultiLangEnumBridge("银企交易明细是否汇总一条明细:", "BankBusinessConfig_13","ebg-aqap-banks-hsb-dc"))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("待补充", "BankBusinessConfig_14","ebg-aqap-banks-hsb-dc")))
            .sourceValues(Lists.newArrayList(ResManager.loadKDString("待补充","BankBusinessConfig_14","ebg-aqap-banks-hsb-dc")))
            .defaultValues(Lists.newArrayList(ResManager.loadKDString("待补充","BankBusinessConfig_14","ebg-aqap-banks-hsb-dc")))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Built the same way as the item above, with its own key, name and description and the same
     * BankBusinessConfig_14 value.
     */
    private static final PropertyConfigItem NHB_DC_SALARY_DETAIL_BANK
            = PropertyConfigItem.builder()
            .key("SALARY_DETAIL_BANK")
            .mlName(new MultiLangEnumBridge("网银交易明细是否汇总一条明细", "BankBusinessConfig_15","ebg-aqap-banks-hsb-dc"))
            .mlDesc(new MultiLangEnumBridge("网银交易明细是否汇总一条明细:", "BankBusinessConfig_16","ebg-aqap-banks-hsb-dc"))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("待补充", "BankBusinessConfig_14","ebg-aqap-banks-hsb-dc")))
            .sourceValues(Lists.newArrayList(ResManager.loadKDString("待补充","BankBusinessConfig_14","ebg-aqap-banks-hsb-dc")))
            .defaultValues(Lists.newArrayList(ResManager.loadKDString("待补充","BankBusinessConfig_14","ebg-aqap-banks-hsb-dc")))
            .readonly(true)
            .type(BankPropertyConfigType.PAY_FOR_SALARY_PARAM.getName())
            .build();

    /**
     * Detail-note item that sets only a key, a name, a description and the CLICK_TEXT input type,
     * with no source values or defaults. Its name and description share resource key
     * BankBusinessConfig_17.
     */
    private static final PropertyConfigItem  HSB_DC_DetailDesc=PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值","BankBusinessConfig_17","ebg-aqap-banks-hsb-dc"))
            .mlDesc(new MultiLangEnumBridge("交易明细摘要取值","BankBusinessConfig_17","ebg-aqap-banks-hsb-dc"))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .build();
    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // addAll is called on the list returned here, so the base method must return a modifiable
        // list; an unmodifiable one would throw UnsupportedOperationException.
        List<PropertyConfigItem> bankProp = getBankAddtionalPropertyConfigItems(false,false);
        // Order in this list is the order in which these items follow the base items in the
        // result.
        bankProp.addAll(Lists.newArrayList(NHB_DC_SALARY_SELECT
                , NHB_DC_SALARY_SAME_BANK
                , NHB_DC_SALARY_OTHER_BANK
                , NHB_DC_SALARY_BATCH_SIZE
                , HSB_DC_DetailDesc))
        ;
        return bankProp;
    }
}
