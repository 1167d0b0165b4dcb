// Stand-in for the host platform's field editor control: a control bound to a field of the model.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public String getFieldKey() {
        return key;
    }

    /** The field this editor edits. */
    public IDataEntityProperty getProperty() {
        final String name = key;
        return () -> name;
    }
}
