package com.vmware.vidm.audit.generation;

/**
 *
 * This helper structure provides information about property and class on which this property should be get
 *
*/
public class PropertyPointer <T extends Property> {

    private final T property;
    private final Class<?> pointer;

    /**
     * pointer is the class the property should be read on, kept apart from the property's own
     * entity.
     */
    public PropertyPointer(T property, Class<?> pointer) {

        this.property = property;
        this.pointer = pointer;
    }

    public Class<?> getPointer() {
        return pointer;
    }

    public T getProperty() {
        return property;
    }
}
