// Stand-in for the host platform's multi-language text: one text for the current locale.
package kd.bos.dataentity.entity;

public class LocaleString {

    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
