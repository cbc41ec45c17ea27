/*
 * Static helpers: a calculator user name and a check for whether a job state has expired.
 */
package com.vmware.vidm.calculators.runtime;

import com.vmware.vidm.calculators.CalculationJobState;
import com.vmware.vidm.calculators.CalculatorType;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Optional;

public final class CalculatorUtils {

    private CalculatorUtils() {}

    public static String getCalculatorUserName(CalculatorType type) {
        return String.format("Calculator(%s)", type);
    }

    public static boolean isExpired(
        CalculationJobState state,
        Optional<LocalDateTime> stateExpirationTime,
        Clock clock
    ) {

        // Only states that expire qualify. A missing expiration time counts as expired; otherwise
        // now must be strictly after it, so an expiry of 12:00 checked at 12:00 is not expired.
        return state.isExpires() && stateExpirationTime.map(LocalDateTime.now(clock)::isAfter).orElse(true);
    }
}
