// Stand-in for the sibling tax module's remote service caller: reaches the small working replacements of other apps' services in stubs/.
package kd.taxc.bdtaxr.common.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;

public class ServiceInvokeUtils {

    /**
     * Calls {@code methodName} of the tax rule app's service {@code serviceName} (class kd.taxc.tpo.service.&lt;name&gt;)
     * with the arguments. A Map answer is read as {success, data, message}; a TaxResult is passed on; any other
     * answer is a success with it as data.
     */
    @SuppressWarnings("unchecked")
    public static <T> TaxResult<T> invokeTaxcTpoService(Class<?> returnType, String serviceName, String methodName, Object[] params) {
        Object answer;
        try {
            Class<?> service = Class.forName("kd.taxc.tpo.service." + serviceName);
            Method method = null;
            for (Method candidate : service.getMethods()) {
                if (candidate.getName().equals(methodName) && candidate.getParameterCount() == params.length) {
                    method = candidate;
                }
            }
            if (method == null) {
                throw new IllegalArgumentException("no method " + methodName + " on service " + serviceName);
            }
            answer = method.invoke(service.getDeclaredConstructor().newInstance(), params);
        } catch (InvocationTargetException e) {
            return TaxResult.fail(String.valueOf(e.getCause().getMessage()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + serviceName, e);
        }
        if (answer instanceof TaxResult) {
            return (TaxResult<T>) answer;
        }
        if (answer instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) answer;
            return new TaxResult<>(Boolean.TRUE.equals(map.get("success")), (T) map.get("data"), (String) map.get("message"));
        }
        return TaxResult.success((T) answer);
    }
}
