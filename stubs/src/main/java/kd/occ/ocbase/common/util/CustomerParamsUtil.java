// Replaces the shared base library: per-org parameters, set by the caller, off by default.
package kd.occ.ocbase.common.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CustomerParamsUtil {

    private static final Set<Long> INVENTORY_MATCH_ORGS = ConcurrentHashMap.newKeySet();

    private CustomerParamsUtil() {
    }

    public static boolean isInventoryMatch(long orgId) {
        return INVENTORY_MATCH_ORGS.contains(orgId);
    }

    public static void setInventoryMatch(long orgId, boolean value) {
        if (value) {
            INVENTORY_MATCH_ORGS.add(orgId);
        } else {
            INVENTORY_MATCH_ORGS.remove(orgId);
        }
    }
}
