// Stand-in for the host platform's tip of a field or label: a title, a content and how it shows.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {

    private LocaleString title;
    private LocaleString content;
    private String type;

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setType(String type) {
        this.type = type;
    }
}
