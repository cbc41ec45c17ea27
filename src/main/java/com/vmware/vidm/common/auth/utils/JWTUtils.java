package com.vmware.vidm.common.auth.utils;

import com.vmware.vidm.common.auth.token.AuthTokenException;

import jakarta.annotation.Nonnull;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class JWTUtils {

    public static final String JWT_SEP = ".";

    public static final String UTF_8_ENC = "UTF-8";

    public static final Charset UTF_8_CHARSET = Charset.forName(UTF_8_ENC);

    /**
     * Default used by getSignedContent(token): the token is not validated.
     *
     * Note: Only when validateToken is true - does validation happen.
     */
    private static final boolean DO_NOT_VALIDATE_TOKEN = false;

    /**
     * Splits the given token into three parts using "." and validates the parts. If not valid, throws exception.
     *
     * @throws AuthTokenException when token cannot be parsed.
     */
    public static String[] splitToken(@Nonnull final String token) throws AuthTokenException {
        // StringUtils.split returns null for a null token and never yields empty parts;
        // isValidTokenParts rejects both null and whitespace-only parts.
        String[] tokenParts = StringUtils.split(token, JWT_SEP);
        if (!isValidTokenParts(tokenParts)) {
            throw new AuthTokenException("Failed to parse token.");
        }
        return tokenParts;
    }

    /**
     * Decode the given base64 encoded String.
     *
     * @param encodedString base64 encoded String
     * @return decoded string
     */
    public static String decodeString(@Nonnull final String encodedString) {
        return new String(decodeStringAsBytes(encodedString), UTF_8_CHARSET);
    }

    public static byte[] decodeStringAsBytes(@Nonnull final String encodedString) {
        // JWT segments are base64url without padding, and commons-codec's decoder accepts both
        // alphabets and missing padding.
        return Base64.decodeBase64(encodedString.getBytes(UTF_8_CHARSET));
    }

    /**
     * Extracts and returns the signed portion of the given JWT token (i.e. actual signature bytes are excluded).
     *
     * @param token JWT token consisting of three segments separated by .
     */
    public static byte[] getSignedContent(@Nonnull final String token) throws AuthTokenException {
        // Without validation, a token with no "." comes back whole. For "a.b.c", the result is the
        // bytes of "a.b".
        return getSignedContent(token, DO_NOT_VALIDATE_TOKEN);
    }

    /**
     * Extracts and returns the signed portion of the given JWT token (i.e. actual signature bytes are excluded).
     *
     * @param token JWT token consisting of three segments separated by .
     */
    public static byte[] getSignedContent(@Nonnull final String token, final boolean validateToken)
            throws AuthTokenException {
        // The token is only split when validateToken is true; splitToken throws on its own unless
        // there are exactly three non-blank parts.
        if (validateToken && !isValidTokenParts(splitToken(token))) {
            throw new AuthTokenException("Failed to parse token.");
        }

        // return without last segment after the last separator.
        return StringUtils.substringBeforeLast(token, JWT_SEP).getBytes(UTF_8_CHARSET);
    }

    private static boolean isValidTokenParts(String[] tokenParts) {
        // The three parts are header, payload and signature. All three must be present and
        // non-blank.
        return null != tokenParts && tokenParts.length == 3 &&
                StringUtils.isNotBlank(tokenParts[0]) &&
                StringUtils.isNotBlank(tokenParts[1]) &&
                StringUtils.isNotBlank(tokenParts[2]);
    }

}
