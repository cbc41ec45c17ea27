/*
 * Rewrites Set-Cookie headers just before the response headers are written, appending
 * "SameSite=None" to changed secure cookies when the user agent is judged to support it. doHandle
 * only registers a headers-end handler and continues the chain; the handler runs later for each
 * ServerCookie marked as changed. Each such cookie is removed from the response's cookie set
 * without invalidating it and re-added as a raw Set-Cookie header, so only the rewritten value is
 * sent. The user-agent check runs lazily, at most once per response, and only when a changed
 * secure cookie exists.
 */
package com.vmware.vidm.common.vertx;

import com.google.common.annotations.VisibleForTesting;

import io.vertx.core.http.Cookie;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.impl.ServerCookie;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

public class IdmCookieHandler extends AbstractRoutingContextHandler{
    private final static String UA_IOS12 = "(\\(iP.+; CPU .*OS 12[_\\d]*.*\\) AppleWebKit/)";
    private final static String UA_MACOS_10_14_SAFARI = "(^.*Macintosh;.*Mac OS X 10_14.*Version.*Safari.*$)";
    private final static String UA_MACOS_10_14_EMBEDDED_BROWSER = "(^Mozilla/[.\\d]+ \\(Macintosh;.*Mac OS X 10_14[_\\d]+\\) AppleWebKit/[.\\d]+ \\(KHTML, like Gecko\\)$)";
    private final static String UA_CHROME_51_66 = "((Chromium|Chrome)/(5[1-9]|6[0-6])\\.(\\d+)(?:\\.(\\d+)|)(?:\\.(\\d+)|))";
    private final static String UA_CHROME = "Chrom(e|ium)";
    
    private final static String UA_UC_BROWSER_0_11 = "(UC ?Browser/?[0-9][0-1]?.(\\d+)\\.(\\d+)[.\\d]*)";
    private final static String UA_UC_BROWSER_12 = "(UCBrowser/12.[0-9][0-2]?.(\\d+)[.\\d]*)";
    private final static String UA_UC_BROWSER_12_13 = "(UCBrowser/12.13.[0-2][.\\d]*)";
    private final static String UA_UC_BROWSER = "UC ?Browser/?";
    
    private final static Pattern IS_UC_BROWSER = Pattern.compile(UA_UC_BROWSER);
    private final static Pattern IS_OLD_UC_BROWSER = Pattern.compile(
                UA_UC_BROWSER_0_11 + "|" +
                UA_UC_BROWSER_12 + "|" +
                UA_UC_BROWSER_12_13);
    private final static Pattern IS_MACOS_10_14_SAFARI = Pattern.compile(UA_MACOS_10_14_SAFARI);
    private final static Pattern IS_CHROMIUM_BASED = Pattern.compile(UA_CHROME);
    private final static Pattern IS_OTHER_INCOMPATIBLE = Pattern.compile(
                    UA_IOS12 + "|" +
                    UA_MACOS_10_14_EMBEDDED_BROWSER + "|" +
                    UA_CHROME_51_66);

    @Override
    protected void doHandle(RoutingContext context) {
        context.addHeadersEndHandler(v -> {
            // Iterates a copy so removing cookies inside the loop cannot disturb the iteration; a
            // null cookie set is treated as empty.
            List<Cookie> allCookies = new ArrayList<>(Optional.ofNullable(context.request().cookies()).orElse(Collections.emptySet()));
            // Null means the user agent has not been evaluated yet.
            Boolean sameSiteCookieSupportFlag = null;
            for (Cookie cookie : allCookies) {
                // Only cookies set or modified during this request are rewritten; unchanged
                // incoming cookies are left alone.
                if (cookie instanceof ServerCookie && ((ServerCookie) cookie).isChanged()) {
                    String cookieHeaderVal = cookie.encode();
                    
                    // A cookie counts as secure when its encoded form contains "; Secure".
                    if (isSecure(cookieHeaderVal)) {
                        if (sameSiteCookieSupportFlag == null) {
                            sameSiteCookieSupportFlag = isSameSiteSupported(context.request().getHeader(HttpHeaders.USER_AGENT));
                        }
                        if (sameSiteCookieSupportFlag) {
                            cookieHeaderVal = cookieHeaderVal + "; SameSite=None";
                        }
                    }
                    
                    context.response().removeCookie(cookie.getName(), false);
                    context.response().headers().add(HttpHeaders.SET_COOKIE, cookieHeaderVal);
                }
            }
        });
        context.next();
    }

    private boolean isSecure(final String encodedCookie) {
        return encodedCookie.contains("; Secure");
    }

    @VisibleForTesting
    Boolean isSameSiteSupported(final String userAgent) {
        // A missing User-Agent is treated as supporting SameSite=None.
        if (userAgent == null) {
            return Boolean.TRUE;
        }

        // UC Browser is decided by its version alone: "UCBrowser/12.13.2" matches the 12.13
        // pattern and so returns false.
        if (IS_UC_BROWSER.matcher(userAgent).find()) {
            return !IS_OLD_UC_BROWSER.matcher(userAgent).find();
        }
        
        // Older Safari on MacOS that is not Chromium based
        if (IS_MACOS_10_14_SAFARI.matcher(userAgent).find() && !IS_CHROMIUM_BASED.matcher(userAgent).find()) {
            return Boolean.FALSE;
        }
        
        // Remaining exclusions are iOS 12 WebKit, macOS 10.14 embedded browsers and Chrome or
        // Chromium 51 to 66, so "Chrome/65.0.3325.181" gives false and "Chrome/67.0" gives true.
        return !IS_OTHER_INCOMPATIBLE.matcher(userAgent).find();
    }

}
