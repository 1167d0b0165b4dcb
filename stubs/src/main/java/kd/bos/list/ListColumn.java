// Stand-in for the host platform's column of a list: the field it shows and its caption.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {

    private final String listFieldKey;
    private LocaleString caption;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
        this.caption = new LocaleString(listFieldKey);
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public LocaleString getCaption() {
        return caption;
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
