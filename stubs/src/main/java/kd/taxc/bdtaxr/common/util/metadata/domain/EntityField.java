// Stand-in for the sibling tax module's description of a report field: only what this project sets.
package kd.taxc.bdtaxr.common.util.metadata.domain;

import java.util.List;

/** A field of a return's business entity: its id, type ("decimal"...), combo items and display format. */
public class EntityField {

    private String fieldId;
    private String fieldType;
    private List<?> comboItems;
    private String formatStr;

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setComboItems(List<?> comboItems) {
        this.comboItems = comboItems;
    }

    public String getFormatStr() {
        return formatStr;
    }

    public void setFormatStr(String formatStr) {
        this.formatStr = formatStr;
    }
}
