package com.vmware.vidm.common.tracing.aop;

/**
 * toString returns the lowercase value, not the constant name. AbstractXRayAspect passes that text
 * to beginSubsegment, so changing a value changes the recorded subsegment type.
 */
public enum TraceType {
    /**
     * Spawns segment locally within the scope of the same local service
     *
     *   <blockquote><pre>
     *          ┌──────────┐
     *          │   P1     │
     *          │          │
     *          │   ┌──────┴───────┐
     *          │   │     P2       │
     *          │   │              │
     *          │   │              │
     *          │   │              │
     *          └───┘              │
     *              └──────────────┘
     *
     *    </pre></blockquote>
     */
    LOCAL("local"),

    /**
     * Spawns a remote segment for service P1::P2
     *   <blockquote><pre>
     *          ┌──────────┐
     *  P1::P2  │   P1     │
     *          │          ├──────────┐
     *          │  ┌───────┤    P2    │
     *          │  │       │          │
     *          │  │       │          │
     *          │  │       │          │
     *          └──┼───────┘          │
     *             └──────────────────┘
     *    </pre></blockquote>
     */
    REMOTE("remote");

    private String value;

    TraceType(String s) {
        this.value = s;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
