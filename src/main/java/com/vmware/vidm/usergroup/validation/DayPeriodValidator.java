/*
 * Accepts a Period only when it is given purely in days, from 7 to 30 inclusive; null passes.
 */
package com.vmware.vidm.usergroup.validation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.time.Period;

/**
 * Validator for {@link java.time.Period} annotated with {@link ValidDayPeriod}
 */
public class DayPeriodValidator implements ConstraintValidator<ValidDayPeriod, Period> {
    @Override
    public boolean isValid(Period period, ConstraintValidatorContext context) {
        if (period == null) {
            return true;
        }
        // Years and months are checked before days, so P1M fails even though a month spans about
        // 30 days, while P30D passes.
        if (period.getYears() != 0 || period.getMonths() != 0) {
            return false;
        }
        int days = period.getDays();
        return (days >= 7) && (days <= 30);
    }

}
