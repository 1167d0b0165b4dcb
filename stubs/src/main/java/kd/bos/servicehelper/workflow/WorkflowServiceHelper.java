// Stand-in for the host platform's workflow service: only what this project calls.
package kd.bos.servicehelper.workflow;

import kd.bos.exception.KDBizException;
import kd.bos.form.OpenStyle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A bill is in a workflow when the store holds a process instance of it: a row of {@value #PROCESS_INSTANCE} whose
 * "businesskey" is the bill's id (none exists unless a test or the example puts it there).
 */
public class WorkflowServiceHelper {

    public static final String PROCESS_INSTANCE = "wf_processinstance";

    /** Shows, on the page, the flowchart of the bill's process; a bill in no process is refused with an exception. */
    public static void viewFlowchart(String pageId, Object businessKey, OpenStyle openStyle) {
        boolean inProcess = businessKey != null && QueryServiceHelper.exists(PROCESS_INSTANCE,
                new QFilter[]{new QFilter("businesskey", "=", String.valueOf(businessKey))});
        if (!inProcess) {
            throw new KDBizException("The bill " + businessKey + " is in no workflow process.");
        }
    }
}
