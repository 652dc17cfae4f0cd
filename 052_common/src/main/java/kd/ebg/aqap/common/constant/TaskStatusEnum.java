/*
 * Task states numbered 1 to 11, each with a localized label resolved on each getCnName call and an
 * English name. The labels trace a pipeline: create, preprocess, download, integrity check,
 * receipt code matching, then finish. RETRYING and FAILED are side states. There are no setters,
 * so the values stay fixed for the run.
 */
package kd.ebg.aqap.common.constant;

import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public enum TaskStatusEnum {
    CREATE(1, new MultiLangEnumBridge("创建","TaskStatusEnum_0","ebg-aqap-common"), "CREATE"),

    PROCESSING(2, new MultiLangEnumBridge("预处理中","TaskStatusEnum_1","ebg-aqap-common"), "PROCESSING"),

    COMPLETED(3, new MultiLangEnumBridge("预处理完成","TaskStatusEnum_2","ebg-aqap-common"), "COMPLETED"),

    DOWNLOADING(4, new MultiLangEnumBridge("下载中","TaskStatusEnum_3","ebg-aqap-common"), "DOWNLOADING"),

    DOWNLOADED(5, new MultiLangEnumBridge("下载完成","TaskStatusEnum_4","ebg-aqap-common"), "DOWNLOADED"),

    RETRYING(6, new MultiLangEnumBridge("失败待重试","TaskStatusEnum_5","ebg-aqap-common"), "RETRYING"),

    CHECKING(7, new MultiLangEnumBridge("完整度检查中","TaskStatusEnum_6","ebg-aqap-common"), "CHECKING"),

    CHECKED(8, new MultiLangEnumBridge("完整度检查完成","TaskStatusEnum_7","ebg-aqap-common"), "CHECKED"),

    MATCHING(9, new MultiLangEnumBridge("回单码匹配中","TaskStatusEnum_8","ebg-aqap-common"), "MATCHING"),

    FINISH(10, new MultiLangEnumBridge("完成","TaskStatusEnum_9","ebg-aqap-common"), "FINISH"),

    FAILED(11, new MultiLangEnumBridge("失败","TaskStatusEnum_10","ebg-aqap-common"), "FAILED"),

    ;
    /**
     * Ids rise by one in declaration order, so id equals ordinal() + 1 for every constant;
     * inserting a constant in the middle breaks that match.
     */
    private int id;

    private MultiLangEnumBridge cnName;

    /**
     * For every constant this equals name(), so valueOf(getEnName()) returns the same constant.
     */
    private String enName;

    TaskStatusEnum(int id, MultiLangEnumBridge cnName, String enName) {
        this.id = id;
        this.cnName = cnName;
        this.enName = enName;

    }

    /**
     * @return the id
     */
    public int getId() {
        return this.id;
    }

    /**
     * @return the cnName
     */
    public String getCnName() {
        return this.cnName.loadKDString();
    }

    /**
     * @return the enName
     */
    public String getEnName() {
        return this.enName;
    }
}
