// Stand-in for the host platform's button sets of a message box: only the ones this project uses.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, YesNo
}
