// Stand-in for the host platform's base of op plug-ins: the events an operation raises on them, in the order the host runs them.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
