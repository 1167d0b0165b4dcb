// Stand-in for the host platform's listener of hyperlink cell clicks.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
