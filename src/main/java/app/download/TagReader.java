/*
 * Reads text tags and audio properties from one file on a background executor and delivers them
 * through a MusicInfo.TagReadCallback. The task starts in the constructor. If cancelRequested is
 * set before the read begins, readTags sets aborted and returns null, and onPostExecute then skips
 * delivery. At level 2, the read text tag is copied into the owner's textTags only while its title
 * is still null. The tags also reach the nested LoadCallback, wrapped in an
 * ArtworkLoader.LoadResult.
 */
package app.download;

import android.os.AsyncTask;
import android.util.Pair;

import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.Object.MusicTag;

import java.util.concurrent.Executor;

public class TagReader {

    /**
     * Has no methods; callers must pass a MusicInfo.TagReadCallback or null, because both
     * callbacks below cast to it.
     */
    public interface ReadCallback {
    }

    /**
     * Checked under the TagReader lock in readTags; set it while holding that lock to stop a read
     * that has not yet started.
     */
    public boolean cancelRequested;
    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground completes.
     */
    public boolean aborted;

    public TagReader(String filePath, Executor executor, ReadCallback callback) {
        new AsyncTask<Void, Integer, Pair>() {
            @Override
            public void onPostExecute(Pair result) {
                // The check is required: an aborted read returns null, and result.first would then
                // throw.
                if (!aborted) {
                    if (callback != null) {
                        MusicTag.TextTag tag = (MusicTag.TextTag) result.first;
                        MusicTag.AudioProperties extra = (MusicTag.AudioProperties) result.second;
                        MusicInfo.TagReadCallback info = (MusicInfo.TagReadCallback) callback;
                        // Fill in the text tag only if it has not been loaded yet
                        if (info.level == 2 && tag != null) {
                            MusicTag.TextTag current = info.getOwner().textTags;
                            if (current.title == null)
                                current.copyFrom(tag);
                        }
                        if (info.callback != null) {
                            ArtworkLoader.LoadResult loaded = new ArtworkLoader.LoadResult();
                            loaded.textTag = tag;
                            loaded.id3Tag = extra;
                            info.callback.onLoaded(loaded);
                        }
                    }
                }
            }

            @Override
            public void onPreExecute() {
                if (callback != null) {
                    if (((MusicInfo.TagReadCallback) callback).callback != null)
                        ((MusicInfo.TagReadCallback) callback).callback.onStart();
                }
            }

            @Override
            public Pair doInBackground(Void... voids) {
                return readTags();
            }

            public Pair readTags() {
                // The lock pairs this check with the writer of cancelRequested, so a cancel set
                // before this point is always seen.
                synchronized (TagReader.this) {
                    if (cancelRequested) {
                        aborted = true;
                        return null;
                    }
                }

                MusicTag.TextTag tag = null;
                MusicTag.AudioProperties extra = null;

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                MusicTag mt = new MusicTag();
                // If the file cannot be opened, the pair holds two nulls, and onLoaded receives a
                // result whose textTag and id3Tag are both null.
                if (mt.openFile(filePath)) {
                    tag = new MusicTag.TextTag();
                    tag.loadFrom(mt, 0);
                    extra = new MusicTag.AudioProperties();
                    extra.loadFrom(mt);
                    mt.close();
                }
                return new Pair(tag, extra);
            }
        }.executeOnExecutor(executor);
    }
}
