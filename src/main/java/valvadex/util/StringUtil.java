/*
 * Keeps the first max characters of longer text and returns shorter text unchanged.
 */
package valvadex.util;

public class StringUtil {

    public static String limiting(String text, int max) {
        return text.length() > max ? text.substring(0, max) : text;
    }
}
