/*
 * Stand-in for the platform's business rule element of a conversion rule, read from JSON:
 *   {"description": "<text>", "runActionClass": "<CRBizRuleAction class>",
 *    "fieldFormulas": {"<field>": "<formula>", ...}}
 * The action sets each field to its formula's value on the row, in the order given.
 */
package kd.bos.entity.botp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class CRBizRuleElement {

    private String description;
    private String runActionClass;
    private LinkedHashMap<String, String> fieldFormulas = new LinkedHashMap<>();

    public LocaleString getDescription() {
        return new LocaleString(description);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRunActionClass() {
        return runActionClass;
    }

    public void setRunActionClass(String runActionClass) {
        this.runActionClass = runActionClass;
    }

    /** Field name to formula, in the order the fields are set. */
    public Map<String, String> getFieldFormulas() {
        return fieldFormulas;
    }

    public void setFieldFormulas(LinkedHashMap<String, String> fieldFormulas) {
        this.fieldFormulas = fieldFormulas == null ? new LinkedHashMap<>() : fieldFormulas;
    }
}
