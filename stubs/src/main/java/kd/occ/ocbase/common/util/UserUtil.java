// Replaces the shared base library: the signed-in user, set by the caller of the stand-in.
package kd.occ.ocbase.common.util;

public class UserUtil {

    private static long currUserId;

    private UserUtil() {
    }

    public static long getCurrUserId() {
        return currUserId;
    }

    public static void setCurrUserId(long userId) {
        currUserId = userId;
    }
}
