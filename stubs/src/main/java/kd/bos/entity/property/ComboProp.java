// Stand-in for the host platform's combo field property: its name, display name and items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp implements IDataEntityProperty {

    private final String name;
    private final LocaleString displayName;
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, LocaleString displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return String.class;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
