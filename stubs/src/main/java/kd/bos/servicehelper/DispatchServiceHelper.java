// Host stand-in (Kingdee platform): calls a micro service of another app: the class APP.SERVICE among the stand-ins
// of stubs/, its method of that name taking the arguments.
package kd.bos.servicehelper;

import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        try {
            Class<?> service = Class.forName(appId + "." + serviceName);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == paras.length) {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), paras);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service " + appId + "." + serviceName + "." + methodName + " failed", e);
        }
        throw new IllegalStateException("no service " + appId + "." + serviceName + "." + methodName);
    }
}
