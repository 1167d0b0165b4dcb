// Stand-in for the host platform's show parameter of a base data card: a bill show parameter.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends BillShowParameter {

    /** The parameter the card opens with: this one, custom params included. */
    public FormShowParameter getShowParameter() {
        return this;
    }
}
