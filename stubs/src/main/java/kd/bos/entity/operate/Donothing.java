// Stand-in for the host platform's operation that only raises its events (its plug-ins do the work).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
