// Stand-in for the host platform's status a bill opens in: only the ones this project uses.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT
}
