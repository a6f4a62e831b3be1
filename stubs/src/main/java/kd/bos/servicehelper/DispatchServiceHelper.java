// Stand-in for the host platform: calls the other applications' services, here their replacements by name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.occ.occba.mservice.RebateAccountPoolService;
import kd.occ.ococic.mservice.SharedInventoryService;
import kd.scmc.sbs.mservice.ReserveService;

public class DispatchServiceHelper {

    private static final Map<String, Class<?>> SERVICES = Map.of(
            "occ/occba/Occba_RebateAccountPoolService", RebateAccountPoolService.class,
            "occ/ococic/SharedInventoryService", SharedInventoryService.class,
            "scmc/sbs/ReserveService", ReserveService.class);

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        Class<?> service = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalStateException("unknown service " + cloudId + "/" + appId + "/" + serviceName);
        }
        // The platform calls the named application's service, but this stub calls a static method
        // of a local class, picked only by its name and argument count.
        for (Method method : service.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(null, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("unknown method " + serviceName + "." + methodName);
    }
}
