// Stand-in for the host platform's ways of showing a form: only the ones this project uses.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, NonModal, Floating, InContainer
}
