/*
 * Matches a whole string against a pattern in which each * stands for any run of characters,
 * including none. Case is ignored by lower-casing both sides.
 */
package com.vmware.vidm.common.accesscontrol.decision.matcher;

import java.util.regex.Pattern;

public class MatchingUtils {

    public static boolean matchWildcard(String stringToLookFor, String inPattern) {

        // We need to convert to the regex expression
        inPattern = inPattern.toLowerCase();
        stringToLookFor = stringToLookFor.toLowerCase();

        StringBuilder newPattern = new StringBuilder();

        // Every character other than * is quoted on its own, so regex symbols in the pattern match
        // only themselves. "read.*" matches "read.all" but not "readXall".
        char[] cs = inPattern.toCharArray();
        for (Character c: cs) {
            if (c == '*') {
                newPattern.append(".*");
            } else {
                // every other character is taken literally
                newPattern.append(Pattern.quote(String.valueOf(c)));
            }
        }
        Pattern pattern = Pattern.compile(newPattern.toString());
        // matches requires the whole string to fit the pattern. "read*" matches "ReadUser", but
        // the pattern "user" does not match "ReadUser".
        return pattern.matcher(stringToLookFor).matches();

    }

}
