/*
 * Two stateless helpers for building log and message text.
 */
package app.util.text.log;

/**
 * Small string helpers for building log and message texts.
 */
public class DebugLog {

    /**
     * A new builder that starts with the given text.
     */
    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }

    /**
     * The given parts joined with nothing between them.
     */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        // A null part is appended as the text null, and no parts give an empty string.
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
