/*
 * Static field, so the value is shared process-wide by all dialogs.
 */
package app.dialog;

/**
 * State shared by the dialogs: the path the last path dialog showed.
 */
public class DialogState {
    public static String lastPath;
}
