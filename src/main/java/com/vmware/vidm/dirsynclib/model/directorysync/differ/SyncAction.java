package com.vmware.vidm.dirsynclib.model.directorysync.differ;

import java.util.Objects;

/**
 * Common base of the actions a sync plan holds: each one carries the operation (create, update or
 * delete) to apply.
 */
public abstract class SyncAction {

    private Diff.Type operation;

    public Diff.Type getOperation() {
        return operation;
    }

    public void setOperation(Diff.Type operation) {
        this.operation = operation;
    }

    /**
     * Two actions are equal at this level when they are of the same class and have the same
     * operation; subclasses add their own fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return operation == ((SyncAction) o).operation;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(operation);
    }
}
