/*
 * Constants without fields; each tab is told apart by its constant alone.
 */
package app.download;

/**
 * Kinds of the main screen's tabs, in pager order; the tab_items preference stores their names.
 */
public enum ItemKind {
    FOLDER,
    ALBUM,
    ARTIST,
    SONG
}
