/*
 * Background fetch of one lyric entry. doInBackground picks a searcher by the entry's source and
 * copies any non-empty texts into that same entry. onPostExecute then posts a message naming the
 * entry's index.
 */
package app.download;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import b.w.AppHelper;
import tagedit.songtag.SongTagData;

import com.pelreren.musictageditor.Web.Kugou.KugouLyricsSearcher;
import com.pelreren.musictageditor.Web.Kuwo.KuwoSearcher;
import com.pelreren.musictageditor.Web.Music163.Music163Searcher;
import com.pelreren.musictageditor.Web.QQ.QQSearcher;

/**
 * Downloads the lyric a search result's lyric entry points at (its title holds the lyric address,
 * NetEase's comment the song id) into that entry, then tells the handler which entry (arg1)
 * changed.
 */
public class LyricDownloadTask extends AsyncTask<Void, Void, Void> {
    public final Handler handler;
    public final int what;
    /**
     * Cancelling this task's owner also stops the fetch.
     */
    public final AsyncTask ownerTask;
    public final SongTagData lyric;
    public final int index;

    public LyricDownloadTask(Handler handler, int what, AsyncTask ownerTask, SongTagData lyric, int index) {
        this.handler = handler;
        this.what = what;
        this.ownerTask = ownerTask;
        this.lyric = lyric;
        this.index = index;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // A cancelled task skips the fetch, and AsyncTask then calls onCancelled instead of
        // onPostExecute. A null entry or source still ends with the message being sent.
        if (isCancelled() || (ownerTask != null && ownerTask.isCancelled()) || lyric == null || lyric.source == null) {
            return null;
        }
        SongTagData loaded = null;
        try {
            switch (lyric.source) {
                case MUSIC163:
                    // comment must hold a number; a NumberFormatException lands in the catch
                    // below.
                    loaded = Music163Searcher.buildSongTagData(null, Music163Searcher.postRequest(Music163Searcher.LYRIC_URL,
                            Music163Searcher.buildLyricParams(Long.parseLong(lyric.comment))));
                    break;
                case KUGOU:
                    loaded = KugouLyricsSearcher.parseLyrics(null, KugouLyricsSearcher.httpGet(lyric.title));
                    break;
                case QQ:
                    loaded = QQSearcher.parseLyricFor(null, QQSearcher.httpGet(lyric.title));
                    break;
                case XIAMI:
                    loaded = AppHelper.xiamiLyric(lyric.sourceIndex, lyric.title);
                    break;
                case KUWO:
                    if (lyric.searchInfo != null) {
                        loaded = KuwoSearcher.getSearchEntry(lyric.searchInfo).tagData;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A searcher may hand back the entry itself, and then there is nothing to copy.
        if (loaded != null && loaded != lyric) {
            // Only non-empty text overwrites, so a result without a translation keeps the entry's
            // existing translatedTitle.
            if (!TextUtils.isEmpty(loaded.originalTitle)) {
                lyric.originalTitle = loaded.originalTitle;
            }
            if (!TextUtils.isEmpty(loaded.translatedTitle)) {
                lyric.translatedTitle = loaded.translatedTitle;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (handler != null) {
            // Runs on the main thread; arg1 carries index and arg2 is always 0.
            Message.obtain(handler, what, index, 0).sendToTarget();
        }
    }
}
