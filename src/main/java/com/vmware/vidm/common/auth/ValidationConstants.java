/*
 * Holds message keys for UI elements whose name, display name, image file name, hint key or hint
 * display text has an unacceptable size.
 */
package com.vmware.vidm.common.auth;

public class ValidationConstants {

    public static final String INVALID_SIZE_NAME = "invalid.size.uielement.name";

    public static final String INVALID_SIZE_DISPLAY_NAME = "invalid.size.uielement.display.name";

    public static final String INVALID_SIZE_IMAGE_FILE_NAME = "invalid.size.uielement.image.file.name";

    public static final String INVALID_SIZE_HINT_KEY = "invalid.size.uielement.hint.key";

    public static final String INVALID_SIZE_HINT_DISPLAY = "invalid.size.uielement.hint.display";

}
