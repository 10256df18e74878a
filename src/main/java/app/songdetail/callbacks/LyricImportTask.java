/*
 * Async task that reads a lyric text file off the main thread and puts the text into the lyric
 * editor. A wait dialog is shown before the read and dismissed afterwards, whether or not any text
 * came back.
 */
package app.songdetail.callbacks;

import android.os.AsyncTask;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.SongDetailActivity;

import java.io.File;

public class LyricImportTask extends AsyncTask<Void, Void, String> {
    public final SongDetailActivity activity;
    public final File file;

    public LyricImportTask(SongDetailActivity songDetailActivity, File file) {
        this.activity = songDetailActivity;
        this.file = file;
    }

    @Override
    public void onPreExecute() {
        this.activity.showMessageDialog(R.string.title_progressdialog_import_lyric, R.string.msg_progressdialog_wait);
    }

    @Override
    public String doInBackground(Void[] params) {
        return SongDetailActivity.readTextFile(this.file);
    }

    @Override
    public void onPostExecute(String str) {
        // A null read result leaves the editor's text unchanged.
        if (str != null) {
            this.activity.lyricEdit.setText(str);
        }
        this.activity.dismissMessageDialog();
    }
}
