package kd.taxc.tccit.formplugin.taxbook;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Base of the ledger bills' card plug-ins of this package: the host's bill plug-in, with its events (opening, field
 * changes, import of rows into the bill) left to the bills.
 */
public class ExtendAbstractBillPlugin extends AbstractBillPlugIn {
}
