/*
 * Enum whose constants name the fields a search value can be taken from.
 */
package tagedit.fields;

/**
 * Which field a search value is taken from.
 */
public enum SortKey {
    TITLE_OR_FILENAME,
    FILENAME,
    ARTIST,
    ALBUM
}
