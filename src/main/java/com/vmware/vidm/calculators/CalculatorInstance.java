package com.vmware.vidm.calculators;

/**
 * This node as seen by the calculators: its name (the host name by default) marks the executions
 * it runs and the locks it holds. While disabled, the node neither produces nor executes jobs.
 */
public class CalculatorInstance {
    private final String name;
    private volatile boolean enabled = true;

    public CalculatorInstance(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return String.format("CalculatorInstance[Name: %s, Enabled: %s]", name, enabled);
    }
}
