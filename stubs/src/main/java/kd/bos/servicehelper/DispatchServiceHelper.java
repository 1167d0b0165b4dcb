// Stand-in for the host platform's remote service dispatcher: reaches the small working replacements of other apps' services in stubs/.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    /**
     * Calls {@code methodName} of service {@code serviceName} of app {@code appId} in cloud {@code cloudId}, that is of
     * class kd.&lt;cloud&gt;.&lt;app&gt;.service.&lt;serviceName&gt;, with the arguments, and returns its answer.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        String className = "kd." + cloudId + "." + appId + ".service." + serviceName;
        try {
            Class<?> service = Class.forName(className);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == paras.length) {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), paras);
                }
            }
            throw new KDException("no method " + methodName + " on service " + className);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDException(String.valueOf(cause));
        } catch (ReflectiveOperationException e) {
            throw new KDException("no service " + className);
        }
    }
}
