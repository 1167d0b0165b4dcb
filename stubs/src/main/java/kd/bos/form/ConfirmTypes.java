// Stand-in for the host platform's kinds of confirm box: only the ones this project uses.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save
}
