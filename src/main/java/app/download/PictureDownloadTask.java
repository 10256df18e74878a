/*
 * Cover picture fetch. download resolves the address, streams it over HttpURLConnection into a
 * uniquely named cache file, and deletes the file unless bytes arrived. The task then stores the
 * path and the failed flag on the request and messages the handler from the main thread.
 */
package app.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.common.base.tagedit.fields.TextPair;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Util;
import com.pelreren.musictageditor.Web.Kuwo.KuwoSearcher;
import com.pelreren.musictageditor.Web.SearchSongInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads one cover picture into the app's picture cache, then tells the handler which item
 * (arg1) changed.
 */
public class PictureDownloadTask extends AsyncTask<Void, Void, Void> {
    /**
     * Held by the picture and tag searches while they read or change their shared result lists.
     */
    public static final Object LOCK = new Object();
    /**
     * The counter plus the current millis make cache file names unique within the process, even
     * when two tasks start in the same millisecond.
     */
    public static final AtomicInteger fileCounter = new AtomicInteger(0);

    public final Context context;
    public final Handler handler;
    public final int what;
    public final AsyncTask ownerTask;
    public final PictureRequest picture;
    public final int index;

    /**
     * Filled by the search code; localPath and failed are written back by doInBackground.
     */
    public static class PictureRequest {
        public enum Source {
            MUSIC163, MUSIC_BRAINZ, VGMDB, QQ, XIAMI, Lastfm, Itunes, Kuwo;

            /**
             * The tag source name the picture comes from; the "other" web sources share one.
             */
            public int getLabelRes() {
                // Sources without a case of their own, such as MUSIC_BRAINZ, VGMDB and Lastfm,
                // fall through to the shared other label.
                switch (this) {
                    case MUSIC163:
                        return R.string.tags_src_music163;
                    case QQ:
                        return R.string.tags_src_qq;
                    case XIAMI:
                        return R.string.tags_src_xiami;
                    case Itunes:
                        return R.string.tags_src_itunes;
                    case Kuwo:
                        return R.string.tags_src_kuwo;
                    default:
                        return R.string.tags_src_other;
                }
            }
        }

        /**
         * Doubles as the picture address when url is empty.
         */
        public String title;
        public String url;
        public Source source;
        public String localPath;
        public boolean failed;
        public SearchSongInfo searchSongInfo;
    }

    public PictureDownloadTask(Context context, Handler handler, int what, AsyncTask ownerTask, PictureRequest picture, int index) {
        this.context = context;
        this.handler = handler;
        this.what = what;
        this.ownerTask = ownerTask;
        this.picture = picture;
        this.index = index;
    }

    /**
     * Rebuilt from Util on each call rather than kept.
     */
    public static File getCacheDir(Context context) {
        return new File(Util.getWebSearchPicturesDir(context));
    }

    /**
     * Trims the downloaded pictures to the cache's size, keeping the one named keepName (may be
     * null).
     */
    public static void trimCache(Context context, String keepName) {
        Util.trimDirectory(getCacheDir(context), keepName, 5242880L, 10485760L);
    }

    /**
     * The picture's address: a Kuwo request names its song, whose picture is looked up first; the
     * others carry the image address itself.
     */
    public static String resolveAddress(PictureRequest picture) {
        // Only a request whose search info carries a TextPair goes through the entry lookup. The
        // large picture wins, falling back to pictureUrl.
        if (picture.searchSongInfo != null && picture.searchSongInfo.tag instanceof TextPair) {
            TextPair entry = KuwoSearcher.getSearchEntry(picture.searchSongInfo);
            return !TextUtils.isEmpty(entry.largePictureUrl) ? entry.largePictureUrl : entry.pictureUrl;
        }
        return !TextUtils.isEmpty(picture.url) ? picture.url : picture.title;
    }

    /**
     * Downloads the picture to file. Returns the number of bytes written (> 0 on success); a failed
     * or cancelled download leaves no file.
     */
    public static int download(PictureRequest picture, File file, SearchSongInfo.Cancelable cancelable) {
        int total = 0;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            String address = resolveAddress(picture);
            if (TextUtils.isEmpty(address)) {
                // Returning before the FileOutputStream opens means no file exists to delete.
                return 0;
            }
            connection = (HttpURLConnection) new URL(address).openConnection();
            // Both timeouts are in milliseconds: 15 seconds for connecting and 15 seconds for each
            // read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // HttpURLConnection follows redirects only within the same protocol. An http-to-https
            // hop therefore ends in a 3xx, which counts as failure below.
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return 0;
            }
            in = new BufferedInputStream(connection.getInputStream());
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Cancellation is polled after every read. Setting total to 0 makes the code below
                // delete the partial file.
                if (cancelable != null && cancelable.isCancelled()) {
                    total = 0;
                    break;
                }
                out.write(buffer, 0, read);
                total += read;
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including one from the address lookup, is treated as no bytes.
            total = 0;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // disconnect releases the connection after both streams have been closed.
            if (connection != null) connection.disconnect();
        }
        // A zero-length response also counts as failure, so an empty file is never left in the
        // cache.
        if (total <= 0) {
            file.delete();
        }
        return total;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Counter value 3 gives a name like "picture3_" followed by the current millis, placed in
        // the web search picture folder.
        File file = new File(getCacheDir(context), "picture" + fileCounter.getAndIncrement() + "_" + System.currentTimeMillis());
        int size = download(picture, file, new SearchSongInfo.Cancelable() {
            @Override
            public boolean isCancelled() {
                // The download stops when either this task or its owner is cancelled.
                return PictureDownloadTask.this.isCancelled() || (ownerTask != null && ownerTask.isCancelled());
            }
        });
        // The path is set even on failure, so the item shows the failed picture instead of
        // downloading again.
        picture.failed = size <= 0;
        picture.localPath = file.getAbsolutePath();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (handler != null) {
            // arg1 carries index; arg2 is always 0.
            Message.obtain(handler, what, index, 0).sendToTarget();
        }
    }
}
