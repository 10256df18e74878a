/*
 * Runnable that clears the suggestions adapter's cursor by passing null to changeCursor.
 */
package app.songdetail.callbacks;

import app.search.SuggestionsAdapter;

import com.pelreren.musictageditor.MainActivity;

public class ReleaseCursorRunnable implements Runnable {
    public final SuggestionsAdapter cursorAdapter;

    public ReleaseCursorRunnable(final MainActivity.SearchController searchController, final SuggestionsAdapter cursorAdapter) {
        this.cursorAdapter = cursorAdapter;
    }

    @Override
    public void run() {
        // built but never logged
        String message = "call releaseCursorRunnable " + this.cursorAdapter;
        this.cursorAdapter.changeCursor(null);
    }
}
