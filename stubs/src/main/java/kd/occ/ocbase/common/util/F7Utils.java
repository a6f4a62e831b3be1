// Replaces the shared base library: filters for selection lists.
package kd.occ.ocbase.common.util;

import kd.bos.orm.query.QFilter;

public class F7Utils {

    private F7Utils() {
    }

    /** A filter that no record passes. */
    public static QFilter getEveFalseFilter() {
        return new QFilter("id", "in", new Object[0]);
    }
}
