// Stand-in for the host platform's base data field property: a field that refers to base data.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataProp implements IDataEntityProperty {

    private final String name;

    public BasedataProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
