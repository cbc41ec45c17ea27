package com.vmware.vidm.dirsynclib.sync.failcheck;

import com.google.common.base.Preconditions;

public final class FailSafeCheckUtil {

    private FailSafeCheckUtil() {
    }

    /**
     * Calculate the percentage between a and b, rounded up to the integer.
     * e.g. 7 and 100 will give 7%, 7 and 50 will give 14%
     */
    public static int calcIntPercent( int a, int b) {
        Preconditions.checkArgument(a >= 0, "a must be greater than or equal to 0");
        Preconditions.checkArgument(b >= 0, "b must be greater than or equal to 0");

        // With no base, any non-zero count counts as 100%, so it trips every threshold below 100.
        if (b == 0) {
            return a == 0 ? 0 : 100;
        }
        else {
            // Double maths keeps the fraction before rounding up: 1 of 3 gives 33.3, so 34.
            return (int) Math.ceil((100.0 * a) / b);
        }
    }
}
