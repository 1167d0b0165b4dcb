// Stand-in for the host platform's base of bill plug-ins: a form plug-in on a bill's card.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
