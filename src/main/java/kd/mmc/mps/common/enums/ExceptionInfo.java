/*
 * Exception codes that the planning engine writes on requirement and supply rows. getCode gives
 * the number as text, which MPSUtil appends to a row's comma-separated code list and tests by
 * substring (hasException and the like); getName gives the localized message appended to the
 * row's exception text. CODE_96 is a format with one %s argument.
 */
package kd.mmc.mps.common.enums;

public enum ExceptionInfo {
    /**
     * Each constant pairs its code text with a bridge whose resource key is "ExceptionInfo_"
     * followed by that same code, all in the resource project "mmc-mps-common"; a new constant
     * should follow the same pattern so its message resolves.
     */
    CODE_30("30", new MultiLangEnumBridge("No BOM found for the material.", "ExceptionInfo_30", "mmc-mps-common")),
    CODE_51("51", new MultiLangEnumBridge("The supply's flex metric differs from the requirement's.", "ExceptionInfo_51", "mmc-mps-common")),
    CODE_82("82", new MultiLangEnumBridge("The supply organization is not one of the plan's requirement organizations.", "ExceptionInfo_82", "mmc-mps-common")),
    CODE_83("83", new MultiLangEnumBridge("The requirement organization is not one of the plan's requirement organizations.", "ExceptionInfo_83", "mmc-mps-common")),
    CODE_84("84", new MultiLangEnumBridge("The requirement date is outside the planning horizon.", "ExceptionInfo_84", "mmc-mps-common")),
    CODE_85("85", new MultiLangEnumBridge("The supply organization is not one of the plan's organizations.", "ExceptionInfo_85", "mmc-mps-common")),
    CODE_86("86", new MultiLangEnumBridge("The supply date is outside the planning horizon.", "ExceptionInfo_86", "mmc-mps-common")),
    CODE_87("87", new MultiLangEnumBridge("The BOM entry is not effective on the requirement date.", "ExceptionInfo_87", "mmc-mps-common")),
    CODE_89("89", new MultiLangEnumBridge("The transfer between organizations forms a loop.", "ExceptionInfo_89", "mmc-mps-common")),
    CODE_90("90", new MultiLangEnumBridge("The material is not in the MPS calculation range.", "ExceptionInfo_90", "mmc-mps-common")),
    CODE_93("93", new MultiLangEnumBridge("No waste conversion ratio for the material.", "ExceptionInfo_93", "mmc-mps-common")),
    CODE_94("94", new MultiLangEnumBridge("The requirement was moved forward to the safe stock date.", "ExceptionInfo_94", "mmc-mps-common")),
    CODE_95("95", new MultiLangEnumBridge("The material has no plan strategy.", "ExceptionInfo_95", "mmc-mps-common")),
    /**
     * The text ends in an unfilled %s placeholder, and getName returns it as it stands, so the
     * caller formats it with exactly one argument; without that the literal "%s" ends up in the
     * row's exception text.
     */
    CODE_96("96", new MultiLangEnumBridge("The supply quantity is zero or less. %s", "ExceptionInfo_96", "mmc-mps-common")),
    CODE_99("99", new MultiLangEnumBridge("The supply is cancelled as a whole bill.", "ExceptionInfo_99", "mmc-mps-common")),
    CODE_103("103", new MultiLangEnumBridge("The warehouse is no longer planned; the supply is cancelled.", "ExceptionInfo_103", "mmc-mps-common")),
    CODE_112("112", new MultiLangEnumBridge("No BOM found; the requirement is not expanded.", "ExceptionInfo_112", "mmc-mps-common")),
    CODE_113("113", new MultiLangEnumBridge("The requirement date is adjusted as suggested.", "ExceptionInfo_113", "mmc-mps-common")),
    CODE_114("114", new MultiLangEnumBridge("The requirement is cancelled as suggested.", "ExceptionInfo_114", "mmc-mps-common")),
    CODE_115("115", new MultiLangEnumBridge("Plan order for a by-quantity substitute.", "ExceptionInfo_115", "mmc-mps-common")),
    CODE_116("116", new MultiLangEnumBridge("The by-quantity substitute allocation is exceeded.", "ExceptionInfo_116", "mmc-mps-common")),
    CODE_117("117", new MultiLangEnumBridge("No by-quantity substitute allocation found.", "ExceptionInfo_117", "mmc-mps-common")),
    CODE_121("121", new MultiLangEnumBridge("The BOM chosen in the calculation scope was not found.", "ExceptionInfo_121", "mmc-mps-common")),
    CODE_122("122", new MultiLangEnumBridge("Safe stock is not considered by the plan.", "ExceptionInfo_122", "mmc-mps-common")),
    CODE_123("123", new MultiLangEnumBridge("A nearer safe stock requirement of the same organization is kept.", "ExceptionInfo_123", "mmc-mps-common")),
    /**
     * Codes are neither consecutive nor ordered by value, so they are looked up by constant and
     * not by range or arithmetic on the number.
     */
    CODE_124("124", new MultiLangEnumBridge("The supply is cancelled; the bill cannot be split.", "ExceptionInfo_124", "mmc-mps-common"));

    /**
     * Kept as text, not as a number, because rows store and compare codes as strings, for example
     * "30" rather than 30.
     */
    private final String code;
    /**
     * The bridge is stored instead of resolved text, so the language is chosen when getName runs,
     * not when the enum is first loaded.
     */
    private final MultiLangEnumBridge name;

    ExceptionInfo(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Returns the text given in the constructor unchanged; for CODE_112 that is "112".
     */
    public String getCode() {
        return code;
    }

    /**
     * Resolves the message through ResManager on every call, falling back to the English default
     * text when the resource key has no entry; for CODE_30 that is "No BOM found for the
     * material."
     */
    public String getName() {
        return name.loadKDString();
    }
}
