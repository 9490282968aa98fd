package sedi.android.utils;

import java.util.regex.Pattern;

public class Validator {
    /**
     * True when the whole value matches the regular expression; a null value never does.
     */
    public static boolean valid(String regex, String value) {
        return value != null && Pattern.matches(regex, value);
    }
}
