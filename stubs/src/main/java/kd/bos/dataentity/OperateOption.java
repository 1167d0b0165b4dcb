// Stand-in for the host platform's options of an operation run from code: only what this project calls.
package kd.bos.dataentity;

/** The options an operation is run with; the project passes none, so an option set is only created. */
public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
