// Stand-in for the host platform's client view proxy: the calls a form makes on its client's controls.
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}
