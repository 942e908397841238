/*
 * Carries the localizable text of an enum constant: its default text, resource key and resource
 * project. The text is loaded through ResManager on every call, so the current language applies.
 * loadString and loadKDString give the same text; enums use either name.
 */
package kd.mmc.mps.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 默认文本
     */
    private final String description;
    /**
     * 资源ID
     */
    private final String resourceID;
    /**
     * 资源所属工程
     */
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    public String loadString() {
        return loadKDString();
    }
}
