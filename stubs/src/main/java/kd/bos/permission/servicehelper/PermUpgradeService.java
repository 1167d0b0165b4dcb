// Stand-in for the host platform's base of permission upgrade services: only what this project calls.
package kd.bos.permission.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PermUpgradeService {

    /** The exception's stack trace as text. */
    protected String printMyStatckTrace(Exception e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
