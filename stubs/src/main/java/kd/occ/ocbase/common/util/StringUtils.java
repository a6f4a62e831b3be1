// Replaces the shared base library: string helpers.
package kd.occ.ocbase.common.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }

    public static String join(String separator, Object[] parts) {
        return Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining(separator));
    }
}
