// Replaces the shared base library: decimal constants.
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

public class BigDecimalConstants {

    public static final BigDecimal ONEHUNDRED = new BigDecimal(100);

    private BigDecimalConstants() {
    }
}
