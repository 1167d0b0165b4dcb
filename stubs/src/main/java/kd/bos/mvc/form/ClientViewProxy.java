// Stand-in for the host platform's client view proxy: keeps the control methods a form called on its client.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {

    private final List<Object[]> invoked = new ArrayList<>();

    /**
     * The host's proxy sends each call to the client control, but this stub only records it.
     */
    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        invoked.add(new Object[]{key, methodName, args});
    }

    /** Each call made: control key, method name, arguments. */
    public List<Object[]> getInvoked() {
        return invoked;
    }
}
