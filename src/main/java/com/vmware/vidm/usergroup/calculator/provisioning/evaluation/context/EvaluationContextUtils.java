package com.vmware.vidm.usergroup.calculator.provisioning.evaluation.context;

import java.time.LocalDateTime;
import java.util.Optional;

public class EvaluationContextUtils {
    private EvaluationContextUtils() {
    }

    /**
     * Merges two optional dates, by taking the minimum if the two dates are defined.
     *
     * @param date1opt An optional date
     * @param date2opt Another optional date
     * @return The minimum if the 2 dates are defined, one of them if only one is defined, or none if both don't exist
     */
    public static Optional<LocalDateTime> minDateTime(Optional<LocalDateTime> date1opt, Optional<LocalDateTime> date2opt) {
        // For example, 10:00 and 09:00 give 09:00, empty and 09:00 give 09:00, and two empties
        // give empty. When both dates are equal, the first one is returned.
        return Optional.ofNullable(
                date1opt
                        .map(date -> date2opt
                                .map(date2 -> {
                                    if (date.isAfter(date2)) {
                                        return date2;
                                    } else {
                                        return date;
                                    }
                                })
                                .orElse(date))
                        .orElse(date2opt.orElse(null))
        );
    }
}
