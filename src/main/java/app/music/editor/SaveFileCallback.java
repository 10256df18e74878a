/*
 * Holds the stream a save read from and closes it when the save ends.
 */
package app.music.editor;

import java.io.InputStream;

import com.pelreren.musictageditor.SongDetailActivity;

/**
 * Told by SaveFileDialog when its save has ended (written or not); closes the stream that was
 * saved.
 */
public class SaveFileCallback {
    public final SongDetailActivity activity;
    public final InputStream input;

    public SaveFileCallback(SongDetailActivity activity, InputStream input) {
        this.activity = activity;
        this.input = input;
    }

    /**
     * Closes the stream whether or not the save succeeded; a failing close is only printed.
     */
    public void onFinished(boolean saved) {
        try {
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
