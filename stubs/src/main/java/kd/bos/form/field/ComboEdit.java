// Stand-in for the host platform's drop-down field editor: the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** The combo field it edits, with its items. */
    @Override
    public IDataEntityProperty getProperty() {
        ComboProp property = new ComboProp(key, null);
        for (ComboItem item : comboItems) {
            property.getComboItems().add(new ValueMapItem(item.getValue(), item.getCaption()));
        }
        return property;
    }
}
