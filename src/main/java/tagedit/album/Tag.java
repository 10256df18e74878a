/*
 * Wraps a single name string used as one comment entry.
 */
package tagedit.album;

public class Tag {
    public String name;
}
