/*
 * Fetches a publish year for one song off the main thread and writes it into the activity's year
 * field while a progress dialog is showing. onPreExecute shows the dialog, and its cancel listener
 * cancels the task. doInBackground does the lookup. Then either onPostExecute fills the field and
 * closes the dialog, or, after a cancel, onCancelled only closes it.
 */
package app.songdetail.callbacks;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.dialog.ProgressDialog;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.SongDetailActivity;
import com.pelreren.musictageditor.Web.Music163.Music163Searcher;
import com.pelreren.musictageditor.Web.SearchSongInfo;

public class LyricDownloadTask extends AsyncTask<Void, Object, Object> {
    public final SongDetailActivity activity;
    public ProgressDialog progressDialog;
    public final SearchSongInfo.MusicSource source;
    public final String songId;

    public LyricDownloadTask(SongDetailActivity activity, SearchSongInfo.MusicSource source, String songId) {
        this.activity = activity;
        this.source = source;
        this.songId = songId;
    }

    @Override
    public void onPreExecute() {
        this.progressDialog = ProgressDialog.showProgress(this.activity, this.activity.getString(R.string.title_progressdialog_download_lyric), this.activity.getString(R.string.msg_progressdialog_wait), false, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Passing true lets the running lookup thread be interrupted, and AsyncTask then
                // calls onCancelled instead of onPostExecute.
                LyricDownloadTask.this.cancel(true);
            }
        });
    }

    @Override
    public Object doInBackground(Void... params) {
        try {
            // Only the first source supports this lookup
            if (this.source.ordinal() == 0) {
                // The song id must be a decimal number: a value like "abc" throws
                // NumberFormatException, which the catch below turns into a null result.
                return Music163Searcher.getPublishYear(Long.parseLong(this.songId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any other source also ends here with null, which leaves the year field untouched.
        return null;
    }

    @Override
    public void onCancelled() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    public void onPostExecute(Object date) {
        // The cast relies on doInBackground returning only a String or null.
        String string = (String) date;
        // A null or empty result is skipped, so an existing year is never cleared, while " 2015 "
        // is written as "2015".
        if (!TextUtils.isEmpty(string)) {
            this.activity.yearEdit.setText(string.trim());
        }
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }
}
