// Stand-in for the host platform's status a form opens in: only the ones this project uses.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
