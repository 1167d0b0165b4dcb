// Stand-in for the host platform's kinds of message: only the one this project uses.
package kd.bos.form;

public enum MessageTypes {
    Default
}
