// Stand-in for the host platform's column of a list: the field it shows and its caption.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {

    String getListFieldKey();

    LocaleString getCaption();

    void setCaption(LocaleString caption);
}
