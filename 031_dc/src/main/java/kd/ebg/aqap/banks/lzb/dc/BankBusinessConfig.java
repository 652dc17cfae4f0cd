/*
 * Declares the two bank-specific settings for the LZB_DC connection and exposes them with the
 * shared additional items. The first is a two-choice setting for how response files are fetched,
 * with values "1" and "2" and default "1". The second is a click-text setting for which field
 * fills the detail summary. getFileMethod reads the fetch setting at call time, and
 * ResponseFileUtils branches on it.
 */
package kd.ebg.aqap.banks.lzb.dc;

import com.google.common.collect.Lists;

import java.util.List;

import kd.ebg.aqap.common.constant.ConfigInputType;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.framework.properties.PropertyConfigItem;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

/**
 * 兰州银行
 *
 */
public class BankBusinessConfig extends BankPropertyConfig {

    /**获取响应文件的方式*/
    private static final PropertyConfigItem LZB_DC_GET_FILE_METHOD = PropertyConfigItem.builder()
            .key("SZSRCB_ISSUPPORTVOUCHERINFOSINPAYMENT")
            .mlName(new MultiLangEnumBridge(
                    "获取银行返回的文件方式","BankBusinessConfig_0","ebg-aqap-banks-lzb-dc"))
            .mlDesc(Lists.newArrayList(
                    new MultiLangEnumBridge(
                "1)获取银行返回的文件方式 ",
               "BankBusinessConfig_6","ebg-aqap-banks-lzb-dc"),
                    new MultiLangEnumBridge(
                       "2)银行前置机和银企平台在同一服务器器使用本地获取方式 ",
                    "BankBusinessConfig_2","ebg-aqap-banks-lzb-dc")))
            .mlSourceNames(Lists.newArrayList(new MultiLangEnumBridge("本地获取","BankBusinessConfig_3","ebg-aqap-banks-lzb-dc"),
                    new MultiLangEnumBridge("代理程序获取","BankBusinessConfig_4","ebg-aqap-banks-lzb-dc")))
            .sourceValues(Lists.newArrayList("1","2"))
            .defaultValues(Lists.newArrayList("1"))
            .build();

    /**指定交易明细摘要字段*/
    private static final PropertyConfigItem LZB_DC_DetailDesc = PropertyConfigItem.builder()
            .key("detail_note_select")
            .mlName(new MultiLangEnumBridge("交易明细摘要取值","BankBusinessConfig_5","ebg-aqap-banks-lzb-dc"))
            .mlDesc(Lists.newArrayList(new MultiLangEnumBridge("交易明细摘要取值","BankBusinessConfig_5","ebg-aqap-banks-lzb-dc")))
            .inputType(ConfigInputType.CLICK_TEXT.getInputType())
            .build();

    /**
     * Returns the live value of the fetch setting: "1" (labelled local) or "2" (labelled proxy).
     * With any other value, ResponseFileUtils leaves the response content empty.
     */
    public static String getFileMethod() {
        return LZB_DC_GET_FILE_METHOD.getCurrentValue();
    }

    @Override
    public String getBankVersionID() {
        // Same ID that LZBDcMetaDataImpl.metaDataInit sets, which ties this config to that
        // connection.
        return "LZB_DC";
    }

    @Override
    public List<PropertyConfigItem> getAllPropertyConfigItems() {
        // Shared items come first, and the two bank items are appended after them in the returned
        // order.
        List<PropertyConfigItem> LISTS = getBankAddtionalPropertyConfigItems(false,false);
        LISTS.addAll(Lists.newArrayList(
                LZB_DC_GET_FILE_METHOD,
                LZB_DC_DetailDesc
        ));
        return LISTS;
    }
}
