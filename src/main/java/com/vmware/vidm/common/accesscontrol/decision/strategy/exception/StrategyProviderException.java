package com.vmware.vidm.common.accesscontrol.decision.strategy.exception;

import com.vmware.vidm.common.accesscontrol.decision.strategy.RuleDecisionStrategy;

/**
 * Thrown when an exception occurs in obtaining a StrategyEvaluator internal registry.
 */
public class StrategyProviderException extends RuntimeException {

    /**
     * The "{}" placeholder is not a format specifier. The factories turn it into "%s" before
     * calling String.format.
     */
    public static final String ALREADY_EXISTS = "Strategy Provider already exists: {}";
    public static final String NOT_FOUND = "Strategy Provider has not been registered: {}";

    /**
     * Private constructor to prevent constructing an instance of StrategyProviderException directly, since there are
     * static factory methods like alreadyExists.
     * @param message the exception message
     */
    private StrategyProviderException(String message) {
        // Messages are built only by the static factories.
        super(message);
    }

    /**
     * Static factory method for constructing an exception indicating the strategy provider is already registered.
     * @param strategy the strategy to use for the exception's message
     */
    public static StrategyProviderException alreadyExists(String strategy) {
        // This takes a String, while notFound takes the enum. Both print the same way, because %s
        // uses the value's string form, and a null prints "null".
        return new StrategyProviderException(String.format(ALREADY_EXISTS.replace("{}", "%s"), strategy));
    }

    /**
     * Static factory method for constructing an exception indicating the strategy provider could not be found
     * @param strategy the strategy to use at the exception's message
     * @return the exception
     */
    public static StrategyProviderException notFound(RuleDecisionStrategy strategy) {
        return new StrategyProviderException(String.format(NOT_FOUND.replace("{}", "%s"), strategy));
    }
}
