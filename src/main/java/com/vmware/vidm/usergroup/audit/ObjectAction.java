/*
 * Lists audit actions, each with a capitalised export name returned by toExportName. toString is
 * not overridden, so it still returns the constant name, such as CREATE.
 */
package com.vmware.vidm.usergroup.audit;

public enum ObjectAction {
    CREATE("Create"), UPDATE("Update"), DELETE("Delete"), LINK("Link"), UNLINK("Unlink");
    
    private final String exportName;

    private ObjectAction(String exportName) {
        this.exportName = exportName;
    }

    
    public String toExportName() {
        return this.exportName;
    }
    
}
