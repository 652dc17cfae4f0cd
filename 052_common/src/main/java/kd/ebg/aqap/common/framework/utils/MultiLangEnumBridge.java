/*
 * The holder can sit in long-lived metadata such as BankLoginConfig and be resolved each time it
 * is displayed. There are no setters, so the three values stay as the constructor set them.
 */
package kd.ebg.aqap.common.framework.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多语言文本桥接
 * 保存原文、资源ID和所属工程，用到时再取当前语言的文本
 */
public class MultiLangEnumBridge {
    private String description;
    private String resourceID;
    private String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * 取当前语言的文本
     */
    public String loadKDString() {
        // Each call asks ResManager again, so the text follows the language of the calling
        // request.
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }
}
