/*
 * Carries a local user's forgot-password request as a JSON media type. It holds a type string, its
 * data string and a flag for whether a failure message should be shown. Values come from the
 * constructor or setters and are read back unchanged, and nothing here checks or interprets them.
 */
package com.vmware.vidm.password.rest.media;

import com.vmware.vidm.common.media.AbstractMediaType;

public class LocalUserPasswordRecovery extends AbstractMediaType {
    
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.localuser.passwordrecovery+json";
    
    private String forgotPasswordType;
    private String forgotPasswordData;
    /**
     * Starts false and neither constructor touches it, so only setShowFailureMessage turns it on.
     */
    private boolean showFailureMessage = false;
    
    private LocalUserPasswordRecovery() {    
    }
    
    public LocalUserPasswordRecovery(String forgotPasswordType, String forgotPasswordData) {
        this.forgotPasswordType = forgotPasswordType;
        this.forgotPasswordData = forgotPasswordData;
    }

    public String getForgotPasswordType() {
        return forgotPasswordType;
    }

    public void setForgotPasswordType(String forgotPasswordType) {
        this.forgotPasswordType = forgotPasswordType;
    }

    public String getForgotPasswordData() {
        return forgotPasswordData;
    }

    public void setForgotPasswordData(String forgotPasswordData) {
        this.forgotPasswordData = forgotPasswordData;
    }

    public boolean isShowFailureMessage() {
        return showFailureMessage;
    }

    public void setShowFailureMessage(boolean showFailureMessage) {
        this.showFailureMessage = showFailureMessage;
    }
    
    
}
