// Replaces the shared base library: system parameters, set by the caller, off by default.
package kd.occ.ocbase.common.util;

public class SysParamsUtil {

    private static boolean multiplePicking;
    private static boolean useRebateAmount;

    private SysParamsUtil() {
    }

    public static boolean isMultiplePicking() {
        return multiplePicking;
    }

    public static void setMultiplePicking(boolean value) {
        multiplePicking = value;
    }

    public static boolean isUseRebateAmount() {
        return useRebateAmount;
    }

    public static void setUseRebateAmount(boolean value) {
        useRebateAmount = value;
    }
}
