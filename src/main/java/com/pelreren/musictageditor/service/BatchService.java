/*
 * Runs the app's batch jobs over many music files inside a background service. The jobs are:
 * matching tags, lyrics and cover art online; correcting lyrics, tags and file names; renaming
 * files from tags or reading tags out of file names; applying one edited tag set to many files;
 * and re-reading tags for the library list. handleWork resets the shared counters, gathers the
 * chosen files into mFileMusicInfoMap and reads each file's tags. It then hands each file to
 * MatchTask, CorrectTask, RenameTask or TagMergeTask, which add one to okCount, failCount or
 * skipCount. With several auto-match threads, searches run on a pool while writes stay on the
 * service thread, passed over through taskQueue one task at a time. Progress reaches a foreground
 * notification and broadcasts, and a final broadcast carries the counts and log paths.
 */
package com.pelreren.musictageditor.service;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import app.download.ArtworkLoader;
import app.download.FileTask;
import app.download.NotificationHelper;
import app.download.PictureDownloadTask;
import app.download.StorageVolume;
import app.feedback.Lyric;
import app.feedback.chinese.ChineseConverter;
import app.scan.AlbumArtCleanupListener;
import app.scan.AlbumArtUpdateListener;
import app.scan.BaseBatchService;
import app.scan.BatchScanListener;
import tagedit.fields.SortKey;
import tagedit.songtag.SongTagComparator;
import tagedit.songtag.SongTagData;

import b.w.AppHelper;

import com.pelreren.musictageditor.Fragment.AlbumFragment;
import com.pelreren.musictageditor.Fragment.ArtistFragment;
import com.pelreren.musictageditor.Fragment.SongFragment;
import com.pelreren.musictageditor.MainActivity;
import com.pelreren.musictageditor.MainApplication;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.SongDetailActivity;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.TagsDbHelper;
import com.pelreren.musictageditor.Util.Util;
import com.pelreren.musictageditor.Web.Kugou.KugouLyricsSearcher;
import com.pelreren.musictageditor.Web.Kuwo.KuwoSearcher;
import com.pelreren.musictageditor.Web.Music163.Music163Searcher;
import com.pelreren.musictageditor.Web.QQ.QQSearcher;
import com.pelreren.musictageditor.Web.SearchSongInfo;
import com.pelreren.musictageditor.Web.Xiami.XiamiSearcher2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BatchService extends BaseBatchService {

    /**
     * Each action picks one branch of handleWork and the log directory kept in mOperationName; the
     * start helpers below put them on their intents. BATCH_RELFILENAMES covers both renaming files
     * and changing tags from file names, chosen by the RenameMode extra.
     */
    private static final String ACTION_BATCH_CORRECT = "com.pelreren.musictageditor.service.action.BATCH_CORRECT";
    private static final String ACTION_BATCH_AUTO_MATCH = "com.pelreren.musictageditor.service.action.BATCH_AUTO_MATCH";
    private static final String ACTION_BATCH_RELFILENAMES = "com.pelreren.musictageditor.service.action.BATCH_RELFILENAMES";
    private static final String ACTION_BATCH_EDITTAGS = "com.pelreren.musictageditor.service.action.BATCH_EDITTAGS";
    /**
     * Unlike BATCH_EDITTAGS, which only re-reads tags and republishes the list, this action writes
     * a tag set loaded from a parcel file into every collected file, with the files taken straight
     * from MainApplication.musicInfos.
     */
    private static final String ACTION_BATCH_EDITTAGS_1 = "com.pelreren.musictageditor.service.action.BATCH_EDITTAGS_1";

    /**
     * Set to true at the end of handleWork while holding the pendingScans monitor, in the same
     * block that decides whether the refresh broadcast goes out.
     */
    public boolean finished;
    /**
     * Shared cursor over mFileMusicInfoMap's values during auto-match. dispatchMatchTask takes its
     * monitor around hasNext and next, so two pool threads cannot receive the same file.
     */
    public Iterator<MusicInfo> mMusicInfoIterator;
    /**
     * Created by handleAutoMatch only when more than one search thread is requested. Its own
     * monitor guards the isShutdown, shutdown and isTerminated checks made by dispatchMatchTask
     * and by the writing loop.
     */
    public ExecutorService executor;
    /**
     * Created fresh for each auto-match run, so temporary picture paths from an earlier run are
     * not reused from it.
     */
    public PictureNamer mPictureNamer;
    /**
     * Read from the intent; when true, searchLyricOnline returns no lyric for titles that
     * SearchSongInfo.isInstrumental accepts.
     */
    public boolean dontDownloadLyricWithInstrumentInTitle;
    /**
     * Log location chosen in handleWork from the action; every writeLog and logIgnoredSong call in
     * this file passes it, so the failures and skips of one run are logged together.
     */
    public String mOperationName;
    /**
     * Number of files collected for this run. In the collecting path it also counts files that are
     * then dropped as too large, so the progress total includes them. ProgressReceiver shows it as
     * the total, and progress broadcasts send it as total_count.
     */
    public int collectCount;
    /**
     * Number of files whose tags a task tried to read, counting failed reads but not files passed
     * over as short or as ignored video; sent in the final broadcast.
     */
    public int totalCount;
    /**
     * Becomes true once writeTagsToFile stores an old tag set in the history database, and is
     * reported as has_tags_history.
     */
    public boolean hasTagsHistory;
    /**
     * Set by writeTagsToFile when copying a file into the cache stops because isStopRequested
     * returned true. After a failed write the tasks check it, then log the song as ignored and
     * count a skip instead of a failure.
     */
    public boolean mCacheCopyCancelled;
    /**
     * Album-id map handed to SongDetailActivity.updateAlbumArt from TagMergeTask's scan callbacks;
     * handleWork creates a new one for each run.
     */
    public Map<Long, Long> mAlbumIdMap;
    /**
     * Snapshot of MainApplication.musicInfos taken under its lock at the start of handleWork.
     * Depending on frag_class its entries are read as songs, album ids, artist ids or paths to
     * walk, and the collecting step expands them into files.
     */
    public List<MusicInfo> mMusicInfoList = new ArrayList<>();
    /**
     * Files to process, keyed by path. Putting the same path twice keeps one entry at its first
     * position, so a song reached through two selected albums or folders is processed once, in the
     * order it was first collected.
     */
    public Map<String, MusicInfo> mFileMusicInfoMap = new LinkedHashMap<>();
    /**
     * Files longer than this many bytes are dropped while collecting and counted as skipped;
     * Long.MAX_VALUE admits every file.
     */
    public long mFileSizeLimit = Long.MAX_VALUE;
    /**
     * Atomic because ProgressReceiver also reads the three counters from onReceive, which runs on
     * the app's main thread while the work thread updates them.
     */
    public AtomicInteger okCount = new AtomicInteger(0);
    public AtomicInteger failCount = new AtomicInteger(0);
    public AtomicInteger skipCount = new AtomicInteger(0);
    /**
     * Replaced by a new receiver in handleWork before it is registered, so the throttling state of
     * an earlier run starts over.
     */
    public ProgressReceiver progressReceiver = new ProgressReceiver();
    /**
     * Maps a path to whether its scan has finished. scanFiles and scanMediaFiles store false for
     * each path before starting a scan, and handleWork waits up to five seconds while any false
     * value remains.
     */
    public final Map<String, Boolean> pendingScans = Collections.synchronizedMap(new HashMap<String, Boolean>());
    /**
     * Hand-over slot between the search threads and the writing loop in handleAutoMatch.
     * MatchTask.run adds only to an empty queue under the queue's monitor, so it holds at most one
     * task; the same monitor serves for wait and notify.
     */
    public final Queue<MatchTask> taskQueue = new ConcurrentLinkedQueue<>();
    /**
     * Monitor on which search threads wait for the slot to empty; the writing loop notifies it
     * right after polling a task.
     */
    public final Object lock = new Object();
    /**
     * All three checkers report cancelled when isStopRequested() returns true, and are shared by every
     * search thread.
     */
    public SearchSongInfo.Cancelable cancelChecker = new SearchSongInfo.Cancelable() {
        @Override
        public boolean isCancelled() {
            return BatchService.this.isStopRequested();
        }
    };
    public FileTask.CancelSignal cacheCopyCancelChecker = new FileTask.CancelSignal() {
        @Override
        public boolean isCancelled() {
            return BatchService.this.isStopRequested();
        }
    };
    public SearchSongInfo.Cancelable lyricSearchCancelChecker = new SearchSongInfo.Cancelable() {
        @Override
        public boolean isCancelled() {
            return BatchService.this.isStopRequested();
        }
    };

    public BatchService() {
        super("BatchService");
    }

    /**
     * Fills dest with src's text fields passed through the converter, for the tag conversion
     * options of CorrectTask. Numbers, rating, encoder, compilation flag and lyrics are copied
     * unchanged; CorrectTask converts the lyric on its own. Each call initialises the converter
     * with the application context before converting.
     */
    public static void convertTags(BatchService service, ChineseConverter chineseConverter, MusicTag.TextTag dest, MusicTag.TextTag src) {
        chineseConverter.init(service.getApplicationContext());
        dest.title = chineseConverter.convert(src.title);
        dest.artist = chineseConverter.convert(src.artist);
        dest.album = chineseConverter.convert(src.album);
        dest.albumArtist = chineseConverter.convert(src.albumArtist);
        dest.genre = chineseConverter.convert(src.genre);
        dest.composer = chineseConverter.convert(src.composer);
        dest.year = chineseConverter.convert(src.year);
        dest.track = src.track;
        dest.disc = src.disc;
        dest.trackStr = chineseConverter.convert(src.trackStr);
        dest.discStr = chineseConverter.convert(src.discStr);
        dest.comment = chineseConverter.convert(src.comment);
        dest.lyricist = chineseConverter.convert(src.lyricist);
        dest.rating = src.rating;
        dest.lyrics = src.lyrics;
        dest.encoder = src.encoder;
        dest.compilation = src.compilation;
    }

    /**
     * Shows msg in the progress notification and also sends it in a broadcast with handler_what
     * 19, together with the service name and the action of this run.
     */
    public final void showProgressNotification(String msg) {
        this.notifier.postProgressNotification(msg);

        Intent intent = new Intent("com.pelreren.musictageditor.Receiver.BaseActivityReceiver.batch_work");
        intent.putExtra("handler_what", 19);
        intent.putExtra("service_name", serviceName);
        intent.putExtra("action", action);
        intent.putExtra("message", msg);
        sendBroadcast(intent);
    }

    /**
     * Largest picture size in bytes allowed for a file whose text tags take tagByteLength bytes,
     * as worked out by SongDetailActivity.getPictureByteBudget.
     */
    public static int getAlbumArtLimit(BatchService service, int tagByteLength) {
        return SongDetailActivity.getPictureByteBudget(service, tagByteLength);
    }

    /**
     * Turns an image file into tag-ready picture data in pictureMap, under the keys data,
     * mimeType, imgWidth and imgHeight. The map is cleared first, so when compression fails or
     * throws it stays empty. writeTagsToFile and the tasks treat an empty map as no picture.
     */
    public static void compressPicture(BatchService service, File imageFile, Map<String, Object> pictureMap, int tagByteLength) {
        pictureMap.clear();

        byte[] pictureData = null;
        String mimeType = "";
        int imgWidth = 0;
        int imgHeight = 0;
        try {
            // Decoding with inJustDecodeBounds reads only the image header and allocates no
            // pixels; it gives the source MIME type that is passed to the compressor.
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), boundsOptions);

            Map<String, Object> compressResult = new HashMap<>();

            // The compressor receives the byte budget for this file's tag size, the app's largest
            // picture width and height, and JPEG as the target format; it reports the resulting
            // type and dimensions in compressResult.
            pictureData = ArtworkLoader.compressImage(
                    service,
                    null,
                    imageFile.getAbsolutePath(),
                    SongDetailActivity.getPictureByteBudget(service, tagByteLength),
                    SongDetailActivity.maxPicWidth,
                    SongDetailActivity.maxPicHeight,
                    boundsOptions.outMimeType,
                    Bitmap.CompressFormat.JPEG,
                    compressResult);

            String msg = new StringBuilder()
                    .append("compressPictureData image picData:")
                    .append(pictureData)
                    .append(",length:")
                    .append(pictureData != null ? pictureData.length : 0)
                    .append(",srcMimeType:")
                    .append(boundsOptions.outMimeType)
                    .append(",dstMimeType:")
                    .append(compressResult.get("mimeType"))
                    .append(",srcWidth:")
                    .append(compressResult.get("srcWidth"))
                    .append(",srcHeight:")
                    .append(compressResult.get("srcHeight"))
                    .append(",dstWidth:")
                    .append(compressResult.get("dstWidth"))
                    .append(",dstHeight:")
                    .append(compressResult.get("dstHeight"))
                    .append(",srcFileSize:")
                    .append(compressResult.get("srcFileSize"))
                    .append(",dstFileSize:")
                    .append(compressResult.get("dstFileSize"))
                    .toString();

            // Type and size are taken from compressResult only when data came back, because they
            // describe that data.
            if (pictureData != null) {
                mimeType = (String) compressResult.get("mimeType");
                imgWidth = (Integer) compressResult.get("dstWidth");
                imgHeight = (Integer) compressResult.get("dstHeight");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty array counts like no data, so the map is filled only with a usable picture.
        if (pictureData != null && pictureData.length > 0) {
            pictureMap.put("data", pictureData);
            pictureMap.put("mimeType", mimeType);
            pictureMap.put("imgWidth", imgWidth);
            pictureMap.put("imgHeight", imgHeight);
        }
    }

    /**
     * Decodes picture bytes at a reduced scale, with MusicTag.calculateSampleSize picking
     * inSampleSize from the stored and requested sizes. Returns null for null or empty data, and
     * BitmapFactory also gives null for bytes it cannot decode.
     */
    public static Bitmap decodeSampledBitmap(BatchService service, byte[] pictureData, int imgWidth, int imgHeight, int reqWidth, int reqHeight) {
        Bitmap b = null;
        if (pictureData != null && pictureData.length > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = MusicTag.calculateSampleSize(imgWidth, imgHeight, reqWidth, reqHeight);
            b = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length, options);
        }
        return b;
    }

    /**
     * Reads tags through readTagsWithPictureData and hands back the embedded picture bytes in
     * pictureData[0]. Passing null for pictureData skips loading the artwork. Otherwise
     * pictureData[0] ends up null when the file has no picture or reading failed.
     */
    public static boolean readTagsAndPicture(BatchService service, MusicInfo musicInfo, byte[][] pictureData, int[] textTagBytes) {
        Map<String, Object> pictureMap = null;
        if (pictureData != null) {
            pictureMap = new HashMap<>();
        }
        boolean result = service.readTagsWithPictureData(musicInfo, pictureMap, textTagBytes);
        if (pictureData != null) {
            pictureData[0] = (byte[]) pictureMap.get("data");
        }
        return result;
    }

    /**
     * Adapter for the tasks; newName matters only to the storage-access fallback of
     * moveFileWithContext.
     */
    public static boolean moveFileForService(BatchService service, File srcFile, File dstFile, String newName) {
        return moveFileWithContext((Context) service, srcFile, dstFile, newName);
    }

    /**
     * Searches the enabled online sources for the song and returns the best match's lyric,
     * downloaded picture and text tags, as far as each was asked for. The search terms come from
     * readTextTags. Results from all sources are pooled, scored against title, artist and album,
     * and sorted so that the first entry is the chosen match. The picture is downloaded to
     * tempPicturePath. The steps check isStopRequested before starting, so a stop ends the search
     * early.
     */
    public static Map<String, Object> searchOnlineTags(BatchService service, MusicInfo musicInfo, boolean needLyric, boolean needPicture, boolean needTextTags, String tempPicturePath, boolean isNeedYearTag) {
        Map<String, Object> map = new HashMap<>();
        // The result map may hold "lyric", "pictureFile" and "textTags". It is empty when nothing
        // was requested or when isStopRequested() returned true.
        if (needLyric || needPicture || needTextTags) {
            // With only the lyric wanted, the general song search is skipped and the lyric search
            // runs with no item cap of its own; the per-source caps inside searchLyricOnline still
            // apply.
            if (!needPicture && !needTextTags) {
                return service.searchLyricOnline(musicInfo, Integer.MAX_VALUE);
            }
            // readTextTags supplies the search terms: title, artist and album limited by the
            // user's search criteria, a title that may come from the file name, and a NetEase id
            // decoded from the comment tag.
            MusicTag.TextTag txtTag = service.readTextTags(musicInfo);
            String title = txtTag.title;
            String artist = txtTag.artist;
            String album = txtTag.album;
            List<SearchSongInfo> results = new ArrayList<>();
            // Only the sources the user enabled for combined tag search are searched, in the order
            // Util returns them.
            List<Constant.TagsSource> enabledSources = Util.filterUsedSources(service.getApplicationContext(), Util.getCombinationSources());

            // a NetEase music id read from the comment tag is tried first
            if (txtTag.music163Id > 0L) {
                // The id lookup runs for the first enabled NetEase entry only, and the loop stops
                // after it.
                for (Constant.TagsSource source : enabledSources) {
                    if (source.isUse && source.tagsSource.equals(service.getString(R.string.tags_src_music163)) && !service.isStopRequested()) {
                        results.addAll(Music163Searcher.mergeSearchResults("", 0, 0, txtTag.music163Id, 0, results, results, 0));
                        break;
                    }
                }
            }
            results.size();
            // Name-based searching runs only when the id lookup found nothing or was not tried.
            if (results.isEmpty() && !service.isStopRequested()) {
                // With a single source enabled, some queries ask for more items: NetEase's
                // title-only query asks for 15 instead of 10, and its album query for 15 instead
                // of 8.
                boolean singleSource = enabledSources.size() == 1;
                for (Constant.TagsSource source : enabledSources) {
                    List<SearchSongInfo> albumResults;
                    // NetEase, QQ and Xiami each run up to three queries: title with artist, then
                    // title alone when an artist is known, then album with artist unless the album
                    // is empty or equals the title. Each call receives the results gathered so
                    // far, and the trailing argument is 0, 1 or 2 for the three queries.
                    if (source.tagsSource.equals(service.getString(R.string.tags_src_music163))) {
                        if (!title.isEmpty() && !service.isStopRequested()) {
                            results.addAll(Music163Searcher.mergeSearchResults(title + " " + artist, 1, 15, 0L, 0, results, results, 0));
                            if (!artist.isEmpty() && !service.isStopRequested()) {
                                results.addAll(Music163Searcher.mergeSearchResults(title, 1, singleSource ? 15 : 10, 0L, 0, results, results, 1));
                            }
                        }
                        if (album.isEmpty() || StringUtils.equals(title, album) || service.isStopRequested()) {
                            continue;
                        }
                        albumResults = Music163Searcher.mergeSearchResults(album + " " + artist, 1, singleSource ? 15 : 8, 0L, 0, results, results, 2);
                    } else if (source.tagsSource.equals(service.getString(R.string.tags_src_qq))) {
                        if (!title.isEmpty() && !service.isStopRequested()) {
                            results.addAll(QQSearcher.searchSongInfos(title + " " + artist, 15, results, results, 0));
                            if (!artist.isEmpty() && !service.isStopRequested()) {
                                results.addAll(QQSearcher.searchSongInfos(title, singleSource ? 15 : 10, results, results, 1));
                            }
                        }
                        if (album.isEmpty() || StringUtils.equals(title, album) || service.isStopRequested()) {
                            continue;
                        }
                        albumResults = QQSearcher.searchSongInfos(album + " " + artist, singleSource ? 15 : 8, results, results, 2);
                    } else if (source.tagsSource.equals(service.getString(R.string.tags_src_xiami))) {
                        if (!title.isEmpty() && !service.isStopRequested()) {
                            results.addAll(XiamiSearcher2.mergeSongs(title + " " + artist, 8, results, results, 0));
                            if (!artist.isEmpty() && !service.isStopRequested()) {
                                results.addAll(XiamiSearcher2.mergeSongs(title, 5, results, results, 1));
                            }
                        }
                        if (album.isEmpty() || StringUtils.equals(title, album) || service.isStopRequested()) {
                            continue;
                        }
                        albumResults = XiamiSearcher2.mergeSongs(album + " " + artist, 5, results, results, 2);
                    } else if (source.tagsSource.equals(service.getString(R.string.tags_src_itunes))) {
                        List<SearchSongInfo> titleResults;
                        if (!title.isEmpty() && !service.isStopRequested()) {
                            titleResults = AppHelper.searchITunesSongs(title + " " + artist, 8, results, results, 0);
                            results.addAll(titleResults);
                        } else {
                            titleResults = null;
                        }
                        if (titleResults != null && titleResults.size() != 0 || album.isEmpty() || StringUtils.equals(title, album)
                                || service.isStopRequested()) {
                            continue;
                        }
                        albumResults = AppHelper.searchITunesSongs(album + " " + artist, 8, results, results, 1);
                    } else if (source.tagsSource.equals(service.getString(R.string.tags_src_kuwo))) {
                        List<SearchSongInfo> titleResults;
                        if (!title.isEmpty() && !service.isStopRequested()) {
                            titleResults = KuwoSearcher.searchSongs(title + " " + artist, 8, results, results, 0);
                            results.addAll(titleResults);
                        } else {
                            titleResults = null;
                        }
                        if (titleResults != null && titleResults.size() != 0 || album.isEmpty() || StringUtils.equals(title, album)
                                || service.isStopRequested()) {
                            continue;
                        }
                        albumResults = KuwoSearcher.searchSongs(album + " " + artist, 8, results, results, 1);
                    } else {
                        continue;
                    }
                    // Reached only after a source's album query; the continue statements above
                    // skip it otherwise.
                    results.addAll(albumResults);
                }

                if (!service.isStopRequested()) {
                    // a title taken from a file name like "artist - title" is also tried split up
                    if (txtTag.titleFromFileName && title.trim().contains(" - ")) {
                        // The split below needs a title taken from a file name containing " - ".
                        // Results are first scored against the whole title. Only if the best of
                        // those also has a hyphen in its title is the name split into artist and
                        // title and the results scored again.
                        if (!results.isEmpty()) {
                            // The first scoring works on a copy, so the split attempt below can
                            // start again from the unsorted pool.
                            List<SearchSongInfo> list1 = new ArrayList<>(results);
                            for (SearchSongInfo info : list1) {
                                info.setupLevels(service.getApplicationContext(), title, artist, album);
                            }
                            SearchSongInfo.sortByScores(list1);
                            SearchSongInfo.reorderMatches(service.getApplicationContext(), title, artist, album, list1);
                            if (list1.get(0).title.trim().contains("-")) {
                                List<SearchSongInfo> list2 = new ArrayList<>(results);
                                // Only the first " - " splits: for "Foo - Bar - Live" the artist
                                // part is "Foo" and the title part is "Bar - Live", and the album
                                // is left out of the second scoring.
                                String[] parts = title.split(" - ", 2);
                                if (parts.length >= 2 && StringUtils.isNotBlank(parts[0]) && StringUtils.isNotBlank(parts[1])) {
                                    String artistPart = parts[0].trim();
                                    String titlePart = parts[1].trim();
                                    for (SearchSongInfo info : list2) {
                                        info.setupLevels(service.getApplicationContext(), titlePart, artistPart, "");
                                    }
                                    SearchSongInfo.sortByScores(list2);
                                    SearchSongInfo.reorderMatches(service.getApplicationContext(), titlePart, artistPart, "", list2);
                                    SearchSongInfo info2 = list2.get(0);
                                    results.clear();
                                    // The split reading wins in two cases: its best match passes
                                    // SearchSongInfo.containsEither for both title and artist with
                                    // scores[0] and scores[1] at least 0.5, or both scores reach
                                    // 0.8 without that check. Otherwise the whole-title ranking is
                                    // kept. For example, scores of 0.9 and 0.85 pick the split
                                    // reading whatever the text check says.
                                    if (SearchSongInfo.containsEither(titlePart.toLowerCase(), info2.title.toLowerCase()) && info2.scores[0] >= 0.5
                                            && SearchSongInfo.containsEither(artistPart.toLowerCase(), info2.artist.toLowerCase()) && info2.scores[1] >= 0.5) {
                                        results.addAll(list2);
                                    } else if (info2.scores[0] >= 0.8 && info2.scores[1] >= 0.8) {
                                        results.addAll(list2);
                                    } else {
                                        results.addAll(list1);
                                    }
                                } else {
                                    results.clear();
                                    results.addAll(list1);
                                }
                            } else {
                                results.clear();
                                results.addAll(list1);
                            }
                        }
                    } else {
                        // A title from tags, or a file-name title without " - ", is scored once
                        // against title, artist and album, then sorted and reordered.
                        for (SearchSongInfo item : results) {
                            item.setupLevels(service.getApplicationContext(), title, artist, album);
                        }
                        SearchSongInfo.sortByScores(results);
                        SearchSongInfo.reorderMatches(service.getApplicationContext(), title, artist, album, results);
                    }
                }
            }

            // When other sources are enabled and nothing was found, MusicBrainz and then VGMdb are
            // tried. Each block runs only while the pool is still empty, except the title-only
            // query, which follows its title-with-artist query whenever an artist is known.
            if (Util.hasOtherSource(service.getApplicationContext(), Util.getCombinationSources()) && results.isEmpty()) {
                if (results.isEmpty() && !title.isEmpty() && !service.isStopRequested()) {
                    results.addAll(AppHelper.searchMusicBrainzSongs(title, artist, album, 10, results, null, service.cancelChecker));
                    if (!artist.isEmpty() && !service.isStopRequested()) {
                        results.addAll(AppHelper.searchMusicBrainzSongs(title, "", album, 10, results, results, service.cancelChecker));
                    }
                }
                if (results.isEmpty() && !album.isEmpty() && !service.isStopRequested()) {
                    results.addAll(AppHelper.searchMusicBrainzSongs("", artist, album, 10, results, null, service.cancelChecker));
                }
                if (results.isEmpty() && !title.isEmpty() && !service.isStopRequested()) {
                    results.addAll(AppHelper.searchVgmdbSongs(title, artist, album, 5, results, null, service.cancelChecker));
                    if (!artist.isEmpty() && !service.isStopRequested()) {
                        results.addAll(AppHelper.searchVgmdbSongs(title, "", album, 5, results, results, service.cancelChecker));
                    }
                }
                if (results.isEmpty() && !album.isEmpty() && !service.isStopRequested()) {
                    results.addAll(AppHelper.searchVgmdbSongs("", artist, album, 5, results, null, service.cancelChecker));
                }
                // These fallback results are scored and sorted but not reordered.
                if (!service.isStopRequested()) {
                    for (SearchSongInfo item : results) {
                        item.setupLevels(service.getApplicationContext(), title, artist, album);
                    }
                    SearchSongInfo.sortByScores(results);
                }
            }

            if (!service.isStopRequested()) {
                // The first entry is the chosen match. The second serves only as a backup for
                // lyric or picture, and only when it has the same title, artist and album.
                if (!results.isEmpty()) {
                    SearchSongInfo info = results.get(0);
                    String firstTitle = info.title;
                    if (!service.isStopRequested() && needLyric) {
                        SongTagData songTag = info.lyrics;
                        String lyric;
                        // The lyric handle in info.lyrics depends on the source. For NetEase its
                        // comment is parsed as an id, for QQ its title is passed on, Xiami gets
                        // its sourceIndex and title, and Kuwo's text comes from the search entry's
                        // tag data. An empty handle title means no lyric is fetched.
                        if (songTag != null && !TextUtils.isEmpty(songTag.title)) {
                            SearchSongInfo.MusicSource musicSource = info.source;
                            if (musicSource == SearchSongInfo.MusicSource.MUSIC163) {
                                lyric = Music163Searcher.fetchLyricText(service.getApplicationContext(), Long.parseLong(info.lyrics.comment));
                            } else if (musicSource == SearchSongInfo.MusicSource.QQ) {
                                lyric = QQSearcher.getLyricText(service.getApplicationContext(), info.lyrics.title);
                            } else if (musicSource == SearchSongInfo.MusicSource.XIAMI) {
                                SongTagData xiamiTag = info.lyrics;
                                lyric = AppHelper.xiamiLyricText(service.getApplicationContext(), xiamiTag.sourceIndex, xiamiTag.title);
                            } else if (musicSource == SearchSongInfo.MusicSource.KUWO) {
                                SongTagData kuwoTag = KuwoSearcher.getSearchEntry(info).tagData;
                                lyric = kuwoTag != null ? kuwoTag.formatTitle(service.getApplicationContext()) : null;
                            } else {
                                lyric = null;
                            }
                        } else {
                            lyric = null;
                        }
                        if (TextUtils.isEmpty(lyric)) {
                            if (!service.isStopRequested()) {
                                // the second result is used only when it names the same song
                                SearchSongInfo second = results.size() > 1 ? results.get(1) : null;
                                if (second != null) {
                                    SongTagData secondTag = second.lyrics;
                                    if (secondTag != null && !TextUtils.isEmpty(secondTag.title)
                                            && TextUtils.equals(second.title, info.title)
                                            && TextUtils.equals(second.artist, info.artist)
                                            && TextUtils.equals(second.album, info.album)) {
                                        SearchSongInfo.MusicSource musicSource = second.source;
                                        if (musicSource == SearchSongInfo.MusicSource.MUSIC163) {
                                            lyric = Music163Searcher.fetchLyricText(service.getApplicationContext(), Long.parseLong(second.lyrics.comment));
                                        } else if (musicSource == SearchSongInfo.MusicSource.QQ) {
                                            lyric = QQSearcher.getLyricText(service.getApplicationContext(), second.lyrics.title);
                                        } else if (musicSource == SearchSongInfo.MusicSource.XIAMI) {
                                            SongTagData xiamiTag = second.lyrics;
                                            lyric = AppHelper.xiamiLyricText(service.getApplicationContext(), xiamiTag.sourceIndex, xiamiTag.title);
                                        } else if (musicSource == SearchSongInfo.MusicSource.KUWO) {
                                            SongTagData kuwoTag = KuwoSearcher.getSearchEntry(second).tagData;
                                            lyric = kuwoTag != null ? kuwoTag.formatTitle(service.getApplicationContext()) : null;
                                        }
                                        if (!TextUtils.isEmpty(lyric)) {
                                            map.put("lyric", lyric.trim());
                                        }
                                    }
                                }
                            }
                        } else {
                            map.put("lyric", lyric.trim());
                        }
                    }

                    if (!service.isStopRequested() && needPicture) {
                        // The first and second candidates download to the same temporary path, so
                        // the second download replaces whatever the first left there.
                        File tempPictureFile = new File(tempPicturePath);
                        // download finds the address (PictureDownloadTask.resolveAddress) and gives 0 without one.
                        if (info.coverInfo != null) {
                            int downloaded = PictureDownloadTask.download(info.coverInfo, tempPictureFile, service.cancelChecker);
                            String pictureUrl = info.coverInfo.url;
                            // The file counts only when the download reported bytes and a
                            // non-empty file is on disk.
                            if (downloaded > 0 && tempPictureFile.exists() && tempPictureFile.length() > 0L) {
                                map.put("pictureFile", tempPictureFile);
                            }
                        }
                        // The backup entry is tried only when the first gave no usable file and
                        // names the same title, artist and album.
                        if (!service.isStopRequested() && !map.containsKey("pictureFile")) {
                            SearchSongInfo second = results.size() > 1 ? results.get(1) : null;
                            if (second != null) {
                                if (second.coverInfo != null
                                        && TextUtils.equals(second.title, info.title)
                                        && TextUtils.equals(second.artist, info.artist)
                                        && TextUtils.equals(second.album, info.album)
                                        && PictureDownloadTask.download(second.coverInfo, tempPictureFile, service.cancelChecker) > 0
                                        && tempPictureFile.exists() && tempPictureFile.length() > 0L) {
                                    map.put("pictureFile", tempPictureFile);
                                    // The chosen match switches to the second entry, so the text
                                    // tags below come from the same result as the picture.
                                    info = second;
                                }
                            }
                        }
                    }

                    if (!service.isStopRequested() && needTextTags) {
                        MusicTag.TextTag textTag = new MusicTag.TextTag();
                        // Missing values become empty strings, and track and disc are copied both
                        // as numbers and as text, so a track of 0 becomes "0". writeTagsToFile
                        // then takes a track only when it is above 0 unless forced.
                        textTag.title = StringUtils.defaultString(info.title).trim();
                        textTag.artist = StringUtils.defaultString(info.artist).trim();
                        textTag.album = StringUtils.defaultString(info.albumName).trim();
                        textTag.year = StringUtils.defaultString(info.year).trim();
                        textTag.track = info.trackNo;
                        textTag.disc = info.disc;
                        textTag.trackStr = String.valueOf(textTag.track);
                        textTag.discStr = String.valueOf(textTag.disc);
                        textTag.genre = StringUtils.defaultString(info.genre).trim();
                        textTag.comment = StringUtils.defaultString(info.comment).trim();
                        // NetEase results without a year get one from a separate publish-year
                        // lookup, but only when the year is going to be written.
                        if (isNeedYearTag && info.sourceId != null && TextUtils.isEmpty(textTag.year)
                                && info.source == SearchSongInfo.MusicSource.MUSIC163) {
                            textTag.year = Music163Searcher.getPublishYear(Long.parseLong(info.sourceId));
                        }
                        map.put("textTags", textTag);
                    }
                }
                // When the matched results gave no lyric, a lyric-only search with a per-source
                // cap of 3 runs, unless SearchSongInfo.isInstrumental accepts the title.
                if (!service.isStopRequested() && needLyric && !map.containsKey("lyric")
                        && !SearchSongInfo.isInstrumental(title.toLowerCase())) {
                    map.putAll(service.searchLyricOnline(musicInfo, 3));
                }
            }
        }
        return map;
    }

    /**
     * Writes the lyric beside the song under the name Util.buildLyricFile derives from textTag.
     * Returns 2 when no name can be built, otherwise writeLyricFile's 0, 1 or 2.
     */
    public static int writeLrcForService(BatchService service, MusicInfo musicInfo, MusicTag.TextTag textTag, String lyric, boolean overwriteLyric) {
        File lrcFile = Util.buildLyricFile(new File(musicInfo.path), textTag);
        return lrcFile != null ? service.writeLyricFile(lrcFile, musicInfo, lyric, overwriteLyric) : 2;
    }

    /**
     * Marks every path as pending and scans them together. The one-element count array starts at
     * the number of paths and goes to AlbumArtCleanupListener with the album id the caller looked
     * up before the change.
     */
    public static void scanMediaFiles(BatchService service, long albumId, String[] paths) {
        int[] count = {paths.length};
        for (String path : paths) {
            service.pendingScans.put(path, false);
        }
        MediaScannerConnection.scanFile(service, paths, null, new AlbumArtCleanupListener(service, albumId, count));
    }

    /**
     * Applies new text tags, lyric and picture to musicInfo.textTags and writes the file. The text
     * tags are changed in place before writing and stay changed when the write fails. A snapshot
     * of the old tags decides whether a history entry is stored. Returns true only when the file
     * was written, directly or through the cache copy.
     */
    public static boolean writeTagsToFile(BatchService service, MusicInfo musicInfo, Map<String, Object> pictureMap, String lrc,
            boolean overwriteLyric, boolean forceWrite, MusicTag.TextTag textTags, boolean clearAll,
            Set<SaveOption> saveOptionSet, Set<OverwriteOption> overwriteOptionSet, MessageListener messageListener) {
        MusicTag.TextTag tags = musicInfo.textTags;
        MusicTag.TextTag oldTags = new MusicTag.TextTag();
        oldTags.copyFrom(tags);
        String lyric;
        // A non-empty lrc replaces the tag lyric. An empty or null lrc clears it only when
        // overwriteLyric is true; otherwise the tag lyric is left alone and lyric stays null.
        if (!TextUtils.isEmpty(lrc)) {
            lyric = lrc;
            tags.lyrics = lyric;
        } else if (!overwriteLyric) {
            lyric = null;
        } else {
            lyric = "";
            tags.lyrics = lyric;
        }
        if (textTags != null) {
            // With clearAll, every field is replaced by textTags, blanks included, and the lyric
            // chosen above is put back because copyFrom overwrote it. saveOptionSet and
            // overwriteOptionSet are read only when clearAll is false, so callers passing true may
            // pass null for both.
            if (clearAll) {
                tags.copyFrom(textTags);
                if (lyric != null) {
                    tags.lyrics = lyric;
                }
            } else {
                // Each text field is taken only when its save option is set, the new value is not
                // empty, and the current value is empty or its overwrite option is set. For
                // example, title "Foo" stays when "Bar" arrives without OVERWRITE_TITLE, but an
                // empty title becomes "Bar".
                if (saveOptionSet.contains(SaveOption.TITLE_SAVE_TAG) && !TextUtils.isEmpty(textTags.title)
                        && (TextUtils.isEmpty(tags.title) || overwriteOptionSet.contains(OverwriteOption.OVERWRITE_TITLE))) {
                    tags.title = textTags.title;
                }
                if (saveOptionSet.contains(SaveOption.ARTIST_SAVE_TAG) && !TextUtils.isEmpty(textTags.artist)
                        && (TextUtils.isEmpty(tags.artist) || overwriteOptionSet.contains(OverwriteOption.OVERWRITE_ARTIST))) {
                    tags.artist = textTags.artist;
                }
                if (saveOptionSet.contains(SaveOption.ALBUM_SAVE_TAG) && !TextUtils.isEmpty(textTags.album)
                        && (TextUtils.isEmpty(tags.album) || overwriteOptionSet.contains(OverwriteOption.OVERWRITE_ALBUM))) {
                    tags.album = textTags.album;
                }
                if (saveOptionSet.contains(SaveOption.YEAR_SAVE_TAG) && !TextUtils.isEmpty(textTags.year)
                        && (TextUtils.isEmpty(tags.year) || overwriteOptionSet.contains(OverwriteOption.OVERWRITE_YEAR))) {
                    tags.year = textTags.year;
                }
                // Track and disc decide by the number rather than the text. A value above 0 is
                // taken, and with forceWrite a 0 is taken too, in both cases under the same
                // empty-or-overwrite rule. RenameTask passes forceWrite, so a file name giving
                // track 0 is written.
                if (saveOptionSet.contains(SaveOption.TRACK_SAVE_TAG) && textTags.track > 0
                        && (TextUtils.isEmpty(tags.trackStr) || overwriteOptionSet.contains(OverwriteOption.OVERWRITE_TRACK))
                        || saveOptionSet.contains(SaveOption.TRACK_SAVE_TAG) && forceWrite && textTags.track >= 0
                        && (TextUtils.isEmpty(tags.trackStr) || overwriteOptionSet.contains(OverwriteOption.OVERWRITE_TRACK))) {
                    tags.track = textTags.track;
                    tags.trackStr = textTags.trackStr;
                }
                if (saveOptionSet.contains(SaveOption.DISC_SAVE_TAG) && textTags.disc > 0
                        && (TextUtils.isEmpty(tags.discStr) || overwriteOptionSet.contains(OverwriteOption.OVERWRITE_DISC))
                        || saveOptionSet.contains(SaveOption.DISC_SAVE_TAG) && forceWrite && textTags.disc >= 0
                        && (TextUtils.isEmpty(tags.discStr) || overwriteOptionSet.contains(OverwriteOption.OVERWRITE_DISC))) {
                    tags.disc = textTags.disc;
                    tags.discStr = textTags.discStr;
                }
                if (saveOptionSet.contains(SaveOption.GENRE_SAVE_TAG) && !TextUtils.isEmpty(textTags.genre)
                        && (TextUtils.isEmpty(tags.genre) || overwriteOptionSet.contains(OverwriteOption.OVERWRITE_GENRE))) {
                    tags.genre = textTags.genre;
                }
                if (saveOptionSet.contains(SaveOption.COMMENT_SAVE_TAG) && !TextUtils.isEmpty(textTags.comment)
                        && (TextUtils.isEmpty(tags.comment) || overwriteOptionSet.contains(OverwriteOption.OVERWRITE_COMMENT))) {
                    tags.comment = textTags.comment;
                }
                if (saveOptionSet.contains(SaveOption.ALBUMARTIST_SAVE_TAG) && !TextUtils.isEmpty(textTags.albumArtist)
                        && (TextUtils.isEmpty(tags.albumArtist) || overwriteOptionSet.contains(OverwriteOption.OVERWRITE_ALBUMARTIST))) {
                    tags.albumArtist = textTags.albumArtist;
                }
            }
        }

        boolean isSuccess;
        // A non-empty picture map is written with the picture. The remove-picture paths build a
        // map holding an empty array, which still goes through this branch.
        if (!pictureMap.isEmpty()) {
            isSuccess = musicInfo.writeTags(false, true, (byte[]) pictureMap.get("data"), (String) pictureMap.get("mimeType"),
                    ((Integer) pictureMap.get("imgWidth")).intValue(), ((Integer) pictureMap.get("imgHeight")).intValue());
            String msg0 = "writeTag 0 " + pictureMap.get("data") + "," + isSuccess;
        } else {
            isSuccess = musicInfo.writeTags(false, false, null, null, 0, 0);
        }
        // When the direct write fails, a cache copy is tried, but only where hasWritePermission
        // finds a write grant for the volume.
        if (!isSuccess) {
            if (hasWritePermission(service, musicInfo.path)) {
                // the file is written in the cache directory and then moved back
                File file = new File(musicInfo.path);
                String cachePath;
                // 209715200 bytes is 200 MiB, and at least that much must remain in the cache
                // directory after the copy. With 1,000 MB free and a 30 MB file, 970 MB would
                // remain, so the copy goes ahead.
                if (Util.getCacheDir(service.getApplicationContext()).getFreeSpace() - file.length() < 209715200L) {
                    messageListener.reportMessage(service.getString(R.string.msg_cache_freespace_noenough));
                    cachePath = null;
                } else {
                    cachePath = Util.getCacheDirPath(service.getApplicationContext()) + File.separator + file.getName();
                    // The file is copied into the cache, its tags are written there, and it is
                    // then moved back over the original. A failed copy, or isStopRequested() returning
                    // true, deletes the partial copy. mCacheCopyCancelled marks that the copy was
                    // cancelled, so callers count the song as skipped rather than failed.
                    if (!new FileTask(service, file, cachePath, FileTask.OperationType.COPY, service.cacheCopyCancelChecker).finished
                            || service.isStopRequested()) {
                        new FileTask(service, new File(cachePath), null, FileTask.OperationType.DELETE);
                        if (service.isStopRequested()) {
                            service.mCacheCopyCancelled = true;
                        } else {
                            messageListener.reportMessage("copy file to cache fail");
                        }
                        cachePath = null;
                    }
                }
                // When no cache copy could be made, isSuccess stays false and the method falls
                // through to return false.
                if (cachePath != null) {
                    // A clone is pointed at the cache path, so musicInfo keeps the original path
                    // for the move back and for the history entry.
                    MusicInfo tmpInfo = musicInfo.clone();
                    tmpInfo.path = cachePath;
                    if (!pictureMap.isEmpty()) {
                        isSuccess = tmpInfo.writeTags(true, true, (byte[]) pictureMap.get("data"), (String) pictureMap.get("mimeType"),
                                ((Integer) pictureMap.get("imgWidth")).intValue(), ((Integer) pictureMap.get("imgHeight")).intValue());
                    } else {
                        isSuccess = tmpInfo.writeTags(true, false, null, null, 0, 0);
                    }
                    String msg1 = "writeTag 1 " + pictureMap.get("data") + "," + isSuccess;
                    if (!isSuccess) {
                        new FileTask(service, new File(cachePath), null, FileTask.OperationType.DELETE);
                        return false;
                    }
                    // CUT moves the edited cache copy over the original; if that fails, the cache
                    // copy is deleted and false is returned.
                    if (!new FileTask(service, new File(cachePath), musicInfo.path, FileTask.OperationType.CUT).finished) {
                        messageListener.reportMessage("copy file to dest fail");
                        new FileTask(service, new File(cachePath), null, FileTask.OperationType.DELETE);
                        return false;
                    }
                }
            } else {
                messageListener.reportMessage("no permission");
            }
        }

        // the previous tags are kept in the history when the main fields changed
        if (isSuccess && (!StringUtils.equals(tags.title, oldTags.title) || !StringUtils.equals(tags.artist, oldTags.artist)
                || !StringUtils.equals(tags.album, oldTags.album) || !StringUtils.equals(tags.year, oldTags.year)
                || tags.track != oldTags.track || tags.disc != oldTags.disc
                || !StringUtils.equals(tags.trackStr, oldTags.trackStr) || !StringUtils.equals(tags.discStr, oldTags.discStr))
                && (StringUtils.isNotBlank(oldTags.title) || StringUtils.isNotBlank(oldTags.artist)
                || StringUtils.isNotBlank(oldTags.album) || StringUtils.isNotBlank(oldTags.year)
                || StringUtils.isNotBlank(oldTags.trackStr) || StringUtils.isNotBlank(oldTags.discStr))) {
            // A history entry needs a change in title, artist, album, year, track or disc, and at
            // least one of those old fields non-blank, so files that had none of them get no
            // entry. Changes to genre, comment or album artist alone are not recorded.
            TagsDbHelper.HistoryDbSession.addHistoryEntry(service.getApplicationContext(), musicInfo.path, oldTags);
            service.hasTagsHistory = true;
        }
        return isSuccess;
    }

    /**
     * Marks every path as pending and scans them, with BatchScanListener wrapping the caller's
     * listener; callers in this file pass null when they need no callback.
     */
    public static void scanFiles(BatchService service, MediaScannerConnection.OnScanCompletedListener listener, String[] paths) {
        for (String path : paths) {
            service.pendingScans.put(path, false);
        }
        MediaScannerConnection.scanFile(service, paths, null, new BatchScanListener(service, listener));
    }

    /**
     * Serves BATCH_EDITTAGS by reading the tags of every collected file. It keeps readable audio
     * files outside ignored folders that are neither too short nor ignored videos. Each kept file
     * counts as ok and each unreadable one as failed, and the rest are dropped without a count.
     * The survivors then replace MainApplication.musicInfos. A stop ends the loop early and leaves
     * the unvisited files in the map as they were.
     */
    public final void filterReadableFiles(Class fragClass) {
        String msg = "handleBatch handleActionRelFilenames fragClass:" + fragClass + ",mMusicInfoListSize:" + mMusicInfoList.size()
                + ",mFileMusicInfoMap:" + mFileMusicInfoMap.size();
        Iterator<Map.Entry<String, MusicInfo>> iterator = mFileMusicInfoMap.entrySet().iterator();
        while (iterator.hasNext() && !isStopRequested()) {
            MusicInfo musicInfo = iterator.next().getValue();
            if (Util.isAudioFile(musicInfo.path) && !musicInfo.isInIgnoredDir()) {
                int[] textTagBytes = new int[1];
                // Progress uses the short format without skips, the same format onReceive picks
                // for BATCH_EDITTAGS.
                progressReceiver.updateProgress(musicInfo.title, true);
                musicInfo.prepareRead();
                if (!readTagsWithBitmap(musicInfo, (Bitmap[]) null, textTagBytes)) {
                    String path = musicInfo.path;
                    writeLog(mOperationName, path, "read tags fail");
                    failCount.getAndIncrement();
                    iterator.remove();
                    totalCount++;
                    continue;
                }
                if (isStopRequested()) {
                    break;
                }
                if (!musicInfo.isShortDuration() && !musicInfo.isIgnoredVideo()) {
                    okCount.getAndIncrement();
                    totalCount++;
                    continue;
                }
            }
            iterator.remove();
        }
        // The shared list is replaced under its own lock, the same lock handleWork takes when
        // copying it.
        synchronized (MainApplication.musicInfos) {
            Collection<MusicInfo> musicInfos = mFileMusicInfoMap.values();
            MainApplication.musicInfos.clear();
            MainApplication.musicInfos.addAll(musicInfos);
        }
    }

    /**
     * Runs one batch job per intent. It resets the counters, copies the selection, collects files
     * and runs the branch for the action, then waits briefly for media scans and broadcasts the
     * result. Counters and maps are cleared first because they are fields of the service rather
     * than locals.
     */
    @Override
    public void handleWork(Intent intent) {
        mMusicInfoList.clear();
        mFileMusicInfoMap.clear();
        synchronized (MainApplication.musicInfos) {
            mMusicInfoList.addAll(MainApplication.musicInfos);
        }
        pendingScans.clear();
        okCount.set(0);
        failCount.set(0);
        skipCount.set(0);
        collectCount = 0;
        totalCount = 0;
        hasTagsHistory = false;

        String action = intent.getAction();
        Class fragClass = (Class) intent.getSerializableExtra("frag_class");
        // Both extras default to the field's current value, so an intent without them keeps
        // whatever this instance held before.
        mFileSizeLimit = intent.getLongExtra("file_size_limit", mFileSizeLimit);
        dontDownloadLyricWithInstrumentInTitle = intent.getBooleanExtra("search_web_dont_download_lyric_with_instrument_in_title", dontDownloadLyricWithInstrumentInTitle);
        if (ACTION_BATCH_AUTO_MATCH.equals(action)) {
            mOperationName = Util.getLogDir(this, "automatch");
        } else if (ACTION_BATCH_CORRECT.equals(action)) {
            mOperationName = Util.getLogDir(this, "correct");
        } else if (ACTION_BATCH_RELFILENAMES.equals(action)) {
            mOperationName = Util.getLogDir(this, "rename");
        } else if (ACTION_BATCH_EDITTAGS.equals(action) || ACTION_BATCH_EDITTAGS_1.equals(action)) {
            mOperationName = Util.getEditTagsDir(this);
        }
        // Set by startEditTagsWithPicture: the selected entries are used as they are, keyed by
        // path, with no existence check and no size limit.
        if (intent.getBooleanExtra("no_need_parse_musicinfo_list", false)) {
            mMusicInfoList.size();
            showProgressNotification(getString(R.string.msg_collecting_data));
            for (MusicInfo musicInfo : mMusicInfoList) {
                if (isStopRequested()) {
                    break;
                }
                mFileMusicInfoMap.put(musicInfo.path, musicInfo);
                collectCount++;
            }
        } else {
            String msg0 = "collectData fragClass:" + fragClass;
            showProgressNotification(getString(R.string.msg_collecting_data));

            // collect all selected music files
            if (fragClass == MainActivity.class) {
                // collectFromLibrary walks the folders or files the entries point at.
                collectFromLibrary();
            } else if (fragClass == AlbumFragment.class) {
                // For an album selection, every track MediaStore lists for each selected album id
                // is added, ordered by track number, if its file exists. A query error is printed
                // and that album is passed over, and the cursor is closed in either case.
                ContentResolver contentResolver = getContentResolver();
                for (MusicInfo musicInfo : mMusicInfoList) {
                    if (isStopRequested()) {
                        break;
                    }
                    long albumId = musicInfo.albumId;
                    String artist = musicInfo.textTags.artist;
                    Cursor cursor = null;
                    try {
                        cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                                MediaStore.Audio.Media.ALBUM_ID + " = " + musicInfo.albumId, null,
                                MediaStore.Audio.Media.TRACK);
                        while (cursor != null && cursor.moveToNext() && !isStopRequested()) {
                            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                            File file = new File(path);
                            if (file.exists()) {
                                MusicInfo info = new MusicInfo(file.getName(), path, true);
                                mFileMusicInfoMap.put(path, info);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            } else if (fragClass == ArtistFragment.class) {
                // An artist selection works the same way by ARTIST_ID, ordered by album and then
                // track.
                ContentResolver contentResolver = getContentResolver();
                String sortOrder = MediaStore.Audio.Media.ALBUM + " , " + MediaStore.Audio.Media.TRACK;
                for (MusicInfo musicInfo : mMusicInfoList) {
                    if (isStopRequested()) {
                        break;
                    }
                    long artistId = musicInfo.artistId;
                    Cursor cursor = null;
                    try {
                        cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                                MediaStore.Audio.Media.ARTIST_ID + " = " + musicInfo.artistId, null,
                                sortOrder);
                        while (cursor != null && cursor.moveToNext() && !isStopRequested()) {
                            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                            File file = new File(path);
                            if (file.exists()) {
                                MusicInfo info = new MusicInfo(file.getName(), path, true);
                                mFileMusicInfoMap.put(path, info);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            } else if (fragClass == SongFragment.class) {
                // For a song selection, each chosen path that exists gets a fresh MusicInfo
                // instead of the list's object.
                for (MusicInfo musicInfo : mMusicInfoList) {
                    if (isStopRequested()) {
                        break;
                    }
                    try {
                        File file = new File(musicInfo.path);
                        if (file.exists()) {
                            MusicInfo info = new MusicInfo(file.getName(), musicInfo.path, true);
                            mFileMusicInfoMap.put(musicInfo.path, info);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // filter out missing files
            Iterator<Map.Entry<String, MusicInfo>> entryIterator = mFileMusicInfoMap.entrySet().iterator();
            // Files that vanished are dropped without a count. Existing ones are counted in
            // collectCount before the size check: with 10 existing files of which 2 exceed the
            // limit, collectCount is 10, skipCount is 2 and 8 files remain.
            while (entryIterator.hasNext()) {
                MusicInfo musicInfo = entryIterator.next().getValue();
                File file = new File(musicInfo.path);
                if (file.exists()) {
                    collectCount++;
                    // ignore too large files
                    if (file.length() > mFileSizeLimit) {
                        entryIterator.remove();
                        logIgnoredSong(mOperationName, musicInfo);
                        skipCount.getAndIncrement();
                    }
                    continue;
                }
                entryIterator.remove();
            }
        }

        mAlbumIdMap = new HashMap<>();
        // Registered only for USER_PRESENT. Progress updates are skipped while the screen is off,
        // and onReceive posts the latest pending one when the user unlocks.
        registerReceiver(progressReceiver = new ProgressReceiver(), new IntentFilter("android.intent.action.USER_PRESENT"));

        if (ACTION_BATCH_AUTO_MATCH.equals(action)) {
            // The option arrays come back from the intent as arrays, and each element is cast to
            // its enum; putting them into sets lets the tasks test options with contains.
            Object[] requestTypes = (Object[]) intent.getSerializableExtra("tag_types");
            Object[] overwriteList = (Object[]) intent.getSerializableExtra("overwrites");
            HashSet<SaveOption> saveOptionSet = new HashSet<>();
            HashSet<OverwriteOption> overwriteOptionSet = new HashSet<>();
            for (Object option : requestTypes) {
                saveOptionSet.add((SaveOption) option);
            }
            for (Object option : overwriteList) {
                overwriteOptionSet.add((OverwriteOption) option);
            }
            // The thread count falls back to the app's resource value when the intent lacks it.
            handleAutoMatch(fragClass, saveOptionSet, overwriteOptionSet,
                    intent.getIntExtra("search_web_thread_count",
                            getResources().getInteger(R.integer.batch_web_search_thread_default_count)));
        } else if (ACTION_BATCH_CORRECT.equals(action)) {
            Object[] requestTypes = (Object[]) intent.getSerializableExtra("tag_types");
            HashSet<CorrectOption> correctOptionSet = new HashSet<>();
            for (Object option : requestTypes) {
                correctOptionSet.add((CorrectOption) option);
            }
            boolean isOverwriteLrc = intent.getBooleanExtra("overwrite_lrc", false);
            String msg = "handleBatch handleActionCorrect fragClass:" + fragClass
                    + ",LYRIC_REFORMAT:" + correctOptionSet.contains(CorrectOption.LYRIC_REFORMAT)
                    + ",LYRIC_REMOVE_TIMETAG:" + correctOptionSet.contains(CorrectOption.LYRIC_REMOVE_TIMETAG)
                    + ",LYRIC_REMOVE:" + correctOptionSet.contains(CorrectOption.LYRIC_REMOVE)
                    + ",LYRIC_SAVE_AS:" + correctOptionSet.contains(CorrectOption.LYRIC_SAVE_AS)
                    + ",LYRIC_IMPORT:" + correctOptionSet.contains(CorrectOption.LYRIC_IMPORT)
                    + ",PICTURE_SAVE_AS:" + correctOptionSet.contains(CorrectOption.PICTURE_SAVE_AS)
                    + ",isOverwriteLrc:" + isOverwriteLrc
                    + ",mMusicInfoListSize:" + mMusicInfoList.size()
                    + ",mFileMusicInfoMap:" + mFileMusicInfoMap.size();
            // Each CorrectTask does all its work in its constructor, so files are corrected one
            // after another on this thread. totalCount grows for each audio file read, successful
            // or not, but not for short files or ignored videos.
            for (MusicInfo musicInfo : mFileMusicInfoMap.values()) {
                if (isStopRequested()) {
                    break;
                }
                if (Util.isAudioFile(musicInfo.path) && !musicInfo.isInIgnoredDir()) {
                    int[] textTagBytes = new int[1];
                    Map<String, Object> pictureMap = new HashMap<>();
                    progressReceiver.updateProgress(musicInfo.title, false);
                    musicInfo.prepareRead();
                    if (readTagsWithPictureData(musicInfo, pictureMap, textTagBytes)) {
                        if (isStopRequested()) {
                            break;
                        }
                        if (musicInfo.isShortDuration() || musicInfo.isIgnoredVideo()) {
                            continue;
                        }
                        new CorrectTask(musicInfo, pictureMap, correctOptionSet, isOverwriteLrc);
                    } else {
                        String path = musicInfo.path;
                        writeLog(mOperationName, path, "read tags fail");
                        failCount.getAndIncrement();
                    }
                    totalCount++;
                }
            }
        } else if (ACTION_BATCH_RELFILENAMES.equals(action)) {
            // Each RenameTask also works inside its constructor; relOpt chooses between renaming
            // files from tags and setting tags from file names.
            String pattern = intent.getStringExtra("pttern");
            RenameMode relOpt = (RenameMode) intent.getSerializableExtra("rel_operator");
            boolean isRenameLrcAndPicFile = intent.getBooleanExtra("rel_is_rename_lrc_and_picfile", false);
            String msg = "handleBatch handleActionRelFilenames fragClass:" + fragClass + ",pattern:" + pattern + ",relOpt:" + relOpt
                    + ",isRenameLrcAndPicFile:" + isRenameLrcAndPicFile + ",mMusicInfoListSize:" + mMusicInfoList.size()
                    + ",mFileMusicInfoMap:" + mFileMusicInfoMap.size();
            for (MusicInfo musicInfo : mFileMusicInfoMap.values()) {
                if (isStopRequested()) {
                    break;
                }
                if (Util.isAudioFile(musicInfo.path) && !musicInfo.isInIgnoredDir()) {
                    int[] textTagBytes = new int[1];
                    progressReceiver.updateProgress(musicInfo.title, false);
                    musicInfo.prepareRead();
                    if (readTagsWithBitmap(musicInfo, (Bitmap[]) null, textTagBytes)) {
                        if (isStopRequested()) {
                            break;
                        }
                        if (musicInfo.isShortDuration() || musicInfo.isIgnoredVideo()) {
                            continue;
                        }
                        new RenameTask(musicInfo, pattern, relOpt, isRenameLrcAndPicFile);
                    } else {
                        String path = musicInfo.path;
                        writeLog(mOperationName, path, "read tags fail");
                        failCount.getAndIncrement();
                    }
                    totalCount++;
                }
            }
        } else if (ACTION_BATCH_EDITTAGS.equals(action)) {
            // Re-reads tags only; this action writes no tags.
            filterReadableFiles(fragClass);
        } else if (ACTION_BATCH_EDITTAGS_1.equals(action)) {
            // The picture at picture_path is compressed into the tags, or with is_remove_picture
            // the picture is removed; the file at texttag_path holds the new text values.
            boolean isRemovePic = intent.getBooleanExtra("is_remove_picture", false);
            String picPath = intent.getStringExtra("picture_path");
            String texttagPath = intent.getStringExtra("texttag_path");
            // the text tags are stored as a marshalled parcel in a file
            MusicTag.TextTag textTag = null;
            FileInputStream in = null;
            ByteArrayOutputStream out = null;
            try {
                in = new FileInputStream(texttagPath);
                out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.close();

                byte[] array = out.toByteArray();
                // The bytes are the marshalled form of a TextTag parcel. The read position is set
                // back to 0 after unmarshall, so createFromParcel starts at the first field.
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(array, 0, array.length);
                parcel.setDataPosition(0);
                textTag = MusicTag.TextTag.CREATOR.createFromParcel(parcel);
                String title = textTag.title;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            // If the tag file could not be read, textTag is null and no file is touched, so the
            // ok, fail and total counts stay at zero.
            if (textTag != null) {
                Map<String, Object> tempMap = new HashMap<>();
                // Removing the picture is expressed as empty data with no type and zero size. The
                // same map is shared by every TagMergeTask, so a picture compressed for one file
                // is reused for the next unless it is missing or larger than that file's budget.
                if (isRemovePic) {
                    tempMap.put("data", new byte[0]);
                    tempMap.put("mimeType", "");
                    tempMap.put("imgWidth", 0);
                    tempMap.put("imgHeight", 0);
                }
                // Shared across the files. The scan callbacks store the album whose art was last
                // handled, so consecutive files of one album replace its art once.
                long[] lastAlbumId = {-1L};
                for (MusicInfo musicInfo : mFileMusicInfoMap.values()) {
                    if (isStopRequested()) {
                        break;
                    }
                    if (Util.isAudioFile(musicInfo.path) && !musicInfo.isInIgnoredDir()) {
                        progressReceiver.updateProgress(musicInfo.title, false);
                        musicInfo.prepareRead();
                        int[] textBytes = new int[1];
                        if (readTagsWithBitmap(musicInfo, (Bitmap[]) null, textBytes)) {
                            if (isStopRequested()) {
                                break;
                            }
                            if (musicInfo.isShortDuration() || musicInfo.isIgnoredVideo()) {
                                continue;
                            }
                            new TagMergeTask(musicInfo, textTag, textBytes[0], isRemovePic, picPath, tempMap, lastAlbumId);
                        } else {
                            String path = musicInfo.path;
                            writeLog(mOperationName, path, "read tags fail");
                            failCount.getAndIncrement();
                        }
                        totalCount++;
                    }
                }
            }
        }

        // Pairs with the registration made before the branches; handleWork has no return in
        // between.
        unregisterReceiver(progressReceiver);
        // The pending check and the finished flag are set while holding the map's own monitor,
        // which Collections.synchronizedMap also uses for put, so a scan cannot change the map
        // between them. The refresh broadcast goes out here only when no scan is pending and the
        // action is not BATCH_EDITTAGS.
        synchronized (pendingScans) {
            if (!pendingScans.containsValue(false) && !ACTION_BATCH_EDITTAGS.equals(action)) {
                sendRefreshBroadcast();
            }
            finished = true;
        }
        // Waits at most five seconds, one second at a time, for scans to finish; the result is
        // sent even if some are still pending.
        for (int i = 0; i < 5 && pendingScans.containsValue(false); i++) {
            SystemClock.sleep(1000L);
        }

        // Final report with handler_what 21: the three counters, totalCount, whether history was
        // stored, the log file paths, and whether the run ended on a stop request.
        Intent resultIntent = new Intent("com.pelreren.musictageditor.Receiver.BaseActivityReceiver.batch_work");
        resultIntent.putExtra("handler_what", 21);
        resultIntent.putExtra("service_name", serviceName);
        resultIntent.putExtra("action", action);
        resultIntent.putExtra("ok_count", okCount.get());
        resultIntent.putExtra("fail_count", failCount.get());
        resultIntent.putExtra("skip_count", skipCount.get());
        resultIntent.putExtra("total_count", totalCount);
        resultIntent.putExtra("has_tags_history", hasTagsHistory);
        resultIntent.putExtra("log_err_file", logPath);
        resultIntent.putExtra("log_ignore_file", ignorePath);
        resultIntent.putExtra("is_force_exit", isStopRequested());
        sendBroadcast(resultIntent);
    }

    /**
     * Searches the lyric sources for the song and returns a map holding "lyric", or an empty map.
     * There are two strategies. With a small overall item limit, it takes the best-scored song
     * from a general search and fetches the lyric for that one result. Otherwise it asks each
     * source's lyric searcher for candidates under shared counters and takes the best after
     * sorting with SongTagComparator. limit caps the items per query in the second strategy only.
     */
    public final Map<String, Object> searchLyricOnline(MusicInfo musicInfo, int limit) {
        MusicTag.TextTag originalTags = readTextTags(musicInfo);
        String title = originalTags.title;
        String artist = originalTags.artist;
        String album = originalTags.album;
        if (dontDownloadLyricWithInstrumentInTitle && SearchSongInfo.isInstrumental(title.toLowerCase())) {
            return new HashMap<>();
        }

        List<SongTagData> results = new ArrayList<>();
        AtomicInteger restLimit = new AtomicInteger(Util.getWebSearchLimit(getApplicationContext()));
        Map<Integer, AtomicInteger> sourceCounters = new HashMap<>();
        int totalLimit = 0;
        // One counter per enabled lyric source, keyed by its title resource, so two enum values
        // sharing a title are counted once. restLimit becomes the smaller of the user's web search
        // limit and the sum of those caps: a limit of 10 with caps of 3 and 4 gives 7.
        for (SongTagData.MusicSource source : SongTagData.MusicSource.values()) {
            Constant.TagsSource tagSource = Constant.lyricTagsSources.get(getString(source.getTitleResId()));
            if (!sourceCounters.containsKey(source.getTitleResId()) && tagSource.isUse) {
                int itemLimit = tagSource.formatSearchLimit(getApplicationContext());
                sourceCounters.put(source.getTitleResId(), new AtomicInteger(itemLimit));
                totalLimit += itemLimit;
            }
        }
        restLimit.set(Math.min(restLimit.get(), totalLimit));
        // A NetEase id from the comment tag is looked up first, through the first enabled NetEase
        // lyric source and under both counters.
        if (originalTags.music163Id > 0L) {
            for (Constant.TagsSource source : Util.getLyricSources()) {
                if (source.isUse && source.tagsSource.equals(getString(R.string.tags_src_music163)) && !isStopRequested()) {
                    try {
                        results.addAll(Music163Searcher.searchSongTagsWithLimits("", 0, 0, originalTags.music163Id, 0,
                                new AtomicInteger[]{restLimit, sourceCounters.get(SongTagData.MusicSource.MUSIC163.getTitleResId())},
                                lyricSearchCancelChecker));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        if (results.isEmpty()) {
            // The resource maximum decides the strategy: a limit below it takes the quick path
            // here, while a limit at or above it takes the per-source path below.
            if (restLimit.get() < getResources().getInteger(R.integer.web_search_items_limit_max_count)) {
                List<SearchSongInfo> temp = new ArrayList<>();
                for (Constant.TagsSource source : Util.getLyricSources()) {
                    if (!isStopRequested() && source.isUse) {
                        try {
                            List<SearchSongInfo> found;
                            if (source.tagsSource.equals(getString(R.string.tags_src_music163))) {
                                found = Music163Searcher.mergeSearchResults((title + " " + artist).trim(), 1, 15, 0L, 0, temp, null, 0);
                            } else if (source.tagsSource.equals(getString(R.string.tags_src_qq))) {
                                found = QQSearcher.searchSongInfos((title + " " + artist).trim(), 15, temp, null, 0);
                            } else if (source.tagsSource.equals(getString(R.string.tags_src_xiami))) {
                                found = XiamiSearcher2.mergeSongs((title + " " + artist).trim(), 8, temp, null, 0);
                            } else if (source.tagsSource.equals(getString(R.string.tags_src_kugou))) {
                                found = KugouLyricsSearcher.mergeSearchResults((title + " " + artist).trim(), 5, temp, null, 0);
                            } else if (source.tagsSource.equals(getString(R.string.tags_src_kuwo))) {
                                found = KuwoSearcher.searchSongs((title + " " + artist).trim(), 5, temp, null, 0);
                            } else {
                                continue;
                            }
                            temp.addAll(found);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Candidates from all sources are scored against title, artist and album and
                // sorted best first.
                for (SearchSongInfo item : temp) {
                    item.setupLevels(this, title, artist, album);
                }
                SearchSongInfo.sortByScores(temp);
                // the first result whose source still has quota left is used
                for (SearchSongInfo item : temp) {
                    // A source's counter must be above 0 for its lyric to be fetched, and the
                    // counters are only read here. The first candidate that yields lyric data ends
                    // the loop, and an exception moves on to the next candidate.
                    try {
                        SongTagData lyricInfo;
                        if (item.source == SearchSongInfo.MusicSource.MUSIC163) {
                            AtomicInteger counter = sourceCounters.get(SongTagData.MusicSource.MUSIC163.getTitleResId());
                            lyricInfo = (counter != null && counter.get() > 0) ? Music163Searcher.fetchTrackInfoForSong(item) : null;
                        } else if (item.source == SearchSongInfo.MusicSource.QQ) {
                            AtomicInteger counter = sourceCounters.get(SongTagData.MusicSource.QQ.getTitleResId());
                            lyricInfo = (counter != null && counter.get() > 0) ? QQSearcher.fetchLyric(item) : null;
                        } else if (item.source == SearchSongInfo.MusicSource.XIAMI) {
                            AtomicInteger counter = sourceCounters.get(SongTagData.MusicSource.XIAMI.getTitleResId());
                            lyricInfo = (counter != null && counter.get() > 0) ? AppHelper.xiamiLyricOf(item) : null;
                        } else if (item.extraInfo == SongTagData.MusicSource.KUGOU) {
                            AtomicInteger counter = sourceCounters.get(SongTagData.MusicSource.KUGOU.getTitleResId());
                            lyricInfo = (counter != null && counter.get() > 0) ? KugouLyricsSearcher.findLyricsForSong(item) : null;
                        } else {
                            AtomicInteger counter;
                            if (item.source == SearchSongInfo.MusicSource.KUWO
                                    && (counter = sourceCounters.get(SongTagData.MusicSource.KUWO.getTitleResId())) != null
                                    && counter.get() > 0) {
                                lyricInfo = KuwoSearcher.getLyricInfo(item);
                            } else {
                                lyricInfo = null;
                            }
                        }
                        if (lyricInfo != null) {
                            results.add(lyricInfo);
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Each enabled source adds its lyric candidates, and the loop stops once restLimit
                // reaches 0 or a stop is requested. The item count per query is limit, capped at
                // 15, 8 or 5 depending on the source.
                for (Constant.TagsSource source : Util.getLyricSources()) {
                    if (isStopRequested() || restLimit.get() <= 0) {
                        break;
                    }
                    if (source.isUse) {
                        try {
                            if (source.tagsSource.equals(getString(R.string.tags_src_music163))) {
                                results.addAll(Music163Searcher.searchSongTagsWithLimits((title + " " + artist).trim(), 1, Math.min(limit, 15), 0L, 0,
                                        new AtomicInteger[]{restLimit, sourceCounters.get(SongTagData.MusicSource.MUSIC163.getTitleResId())},
                                        lyricSearchCancelChecker));
                            } else if (source.tagsSource.equals(getString(R.string.tags_src_qq))) {
                                results.addAll(QQSearcher.searchLyrics((title + " " + artist).trim(), Math.min(limit, 15),
                                        new AtomicInteger[]{restLimit, sourceCounters.get(SongTagData.MusicSource.QQ.getTitleResId())},
                                        lyricSearchCancelChecker));
                            } else if (source.tagsSource.equals(getString(R.string.tags_src_xiami))) {
                                results.addAll(XiamiSearcher2.searchSongsLimited((title + " " + artist).trim(), Math.min(limit, 8),
                                        new AtomicInteger[]{restLimit, sourceCounters.get(SongTagData.MusicSource.XIAMI.getTitleResId())},
                                        lyricSearchCancelChecker));
                            } else if (source.tagsSource.equals(getString(R.string.tags_src_kugou))) {
                                results.addAll(KugouLyricsSearcher.collectLyricsWithLimits((title + " " + artist).trim(), Math.min(limit, 5),
                                        new AtomicInteger[]{restLimit, sourceCounters.get(SongTagData.MusicSource.KUGOU.getTitleResId())},
                                        lyricSearchCancelChecker));
                            } else if (source.tagsSource.equals(getString(R.string.tags_src_kuwo))) {
                                results.addAll(KuwoSearcher.searchLyrics((title + " " + artist).trim(), Math.min(limit, 5),
                                        new AtomicInteger[]{restLimit, sourceCounters.get(SongTagData.MusicSource.KUWO.getTitleResId())},
                                        lyricSearchCancelChecker));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // applyTo scores each candidate against the song's title, artist and album before
                // the comparator sorts them.
                for (SongTagData item : results) {
                    item.applyTo(this, title, artist, album);
                }
                Collections.sort(results, new SongTagComparator());
            }
        }

        HashMap<String, Object> map = new HashMap<>();
        // Only the first candidate is used, and only if hasTitle is true, with its formatTitle
        // text as the lyric. A stop request leaves the map empty even when there are results.
        if (!isStopRequested() && !results.isEmpty()) {
            SongTagData tag = results.get(0);
            String lyric;
            if (tag.hasTitle()) {
                lyric = tag.formatTitle(getApplicationContext());
            } else {
                TextUtils.isEmpty(tag.title);
                lyric = null;
            }
            if (!TextUtils.isEmpty(lyric)) {
                map.put("lyric", lyric);
            }
        }
        return map;
    }

    /**
     * Writes the picture beside the song, with the extension for its MIME type or .jpg by default.
     * Returns 0 without picture data, 1 when written and 2 when writing fails. An existing sidecar
     * with another extension is deleted only after the new file is written. So with an existing
     * .png sidecar and data whose type maps to .jpg, the .jpg file is written and the .png
     * removed.
     */
    public final int writePictureFile(String songPath, Map<String, Object> pictureMap) {
        byte[] pictureData = (byte[]) pictureMap.get("data");
        String extension = StringUtils.defaultIfEmpty(Util.extensionForMime((String) pictureMap.get("mimeType")), ".jpg");
        if (pictureData == null) {
            return 0;
        }

        // findPictureFile checks extensions in a fixed order, so only the first existing sidecar
        // is considered for deletion.
        File oldFile = findPictureFile(songPath);
        File newFile = withExtension(songPath, extension);
        boolean deleteOld = oldFile != null && !oldFile.getName().equals(newFile.getName());
        boolean success = false;

        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(newFile);
            fout.write(pictureData);
            fout.flush();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (success) {
            if (deleteOld) {
                oldFile.delete();
            }
            return 1;
        }

        // When direct writing fails, the picture is written through a storage-access document,
        // which needs the persisted grant hasWritePermission looks for.
        if (hasWritePermission(this, newFile.getAbsolutePath())) {
            StorageVolume volume = StorageVolume.findMountedByPath(newFile.getAbsolutePath());
            DocumentFile documentFile = FileTask.findOrCreateDocument(this, newFile.getAbsolutePath(), volume, false, "raw");
            if (documentFile != null) {
                OutputStream out = null;
                try {
                    out = getContentResolver().openOutputStream(documentFile.getUri());
                    out.write(pictureData);
                    out.flush();
                    if (deleteOld) {
                        new FileTask(this, oldFile, null, FileTask.OperationType.DELETE);
                    }
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return success ? 1 : 2;
            }
        }
        return 2;
    }

    /**
     * Writes text through a storage-access document in the lyric file encoding. Returns false
     * without a persisted grant, without a document, or on any write error.
     */
    public static boolean writeTextWithContext(Context context, File file, String text) {
        if (hasWritePermission(context, file.getAbsolutePath())) {
            StorageVolume vol = StorageVolume.findMountedByPath(file.getAbsolutePath());
            DocumentFile docFile = FileTask.findOrCreateDocument(context, file.getAbsolutePath(), vol, false, "raw");
            if (docFile != null) {
                OutputStreamWriter writer = null;
                try {
                    writer = new OutputStreamWriter(context.getContentResolver()
                            .openOutputStream(docFile.getUri()), Constant.lrcFilesEncoding);
                    writer.write(text);
                    writer.flush();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds a sidecar path from the song path without its extension, as Util.stripExtension gives
     * it, followed by extension; the callers here pass it with its leading dot.
     */
    public static File withExtension(String songPath, String extension) {
        return new File(Util.stripExtension(songPath) + extension);
    }

    /**
     * Static entry used by MatchTask.run to ask for the next file for the same thread slot.
     */
    public static void dispatchMatchTask(BatchService service, Set<SaveOption> tagTypeSet, Set<OverwriteOption> overwriteSet, int threadIndex) {
        service.dispatchMatchTask(tagTypeSet, overwriteSet, threadIndex);
    }

    /**
     * Each start helper marks the service name as running before starting the service, then passes
     * the action and options as extras that handleWork reads back.
     */
    public static void startEditTags(String serviceName, Context context, Class activityClass, Class fragmentClass) {
        markRunning(serviceName);

        Intent intent = new Intent(context, BatchService.class);
        intent.setAction(ACTION_BATCH_EDITTAGS);
        intent.putExtra("service_name", serviceName);
        intent.putExtra("activity_class", activityClass);
        intent.putExtra("frag_class", fragmentClass);
        context.startService(intent);
    }

    public static void startAutoMatch(String serviceName, Context context, Class activityClass, Class fragmentClass, SaveOption[] saveOptions, long fileSizeLimit, OverwriteOption[] overwriteOptions, int threadCount, boolean dontDownloadLyricWithInstrumentInTitle) {
        markRunning(serviceName);

        Intent intent = new Intent(context, BatchService.class);
        intent.setAction(ACTION_BATCH_AUTO_MATCH);
        intent.putExtra("service_name", serviceName);
        intent.putExtra("activity_class", activityClass);
        intent.putExtra("frag_class", fragmentClass);
        intent.putExtra("tag_types", saveOptions);
        intent.putExtra("file_size_limit", fileSizeLimit);
        intent.putExtra("overwrites", overwriteOptions);
        intent.putExtra("search_web_thread_count", threadCount);
        intent.putExtra("search_web_dont_download_lyric_with_instrument_in_title", dontDownloadLyricWithInstrumentInTitle);
        context.startService(intent);
    }

    public static void startCorrect(String serviceName, Context context, Class activityClass, Class fragmentClass, CorrectOption[] correctOptions, long fileSizeLimit, boolean overwriteLrc) {
        markRunning(serviceName);

        Intent intent = new Intent(context, BatchService.class);
        intent.setAction(ACTION_BATCH_CORRECT);
        intent.putExtra("service_name", serviceName);
        intent.putExtra("activity_class", activityClass);
        intent.putExtra("frag_class", fragmentClass);
        intent.putExtra("tag_types", correctOptions);
        intent.putExtra("file_size_limit", fileSizeLimit);
        intent.putExtra("overwrite_lrc", overwriteLrc);
        context.startService(intent);
    }

    /**
     * No fragment class is sent, because no_need_parse_musicinfo_list makes handleWork use
     * MainApplication.musicInfos as the file list directly.
     */
    public static void startEditTagsWithPicture(String serviceName, Context context, Class activityClass, boolean removePicture, String picturePath, String texttagPath) {
        markRunning(serviceName);

        Intent intent = new Intent(context, BatchService.class);
        intent.setAction(ACTION_BATCH_EDITTAGS_1);
        intent.putExtra("service_name", serviceName);
        intent.putExtra("activity_class", activityClass);
        intent.putExtra("no_need_parse_musicinfo_list", true);
        intent.putExtra("is_remove_picture", removePicture);
        intent.putExtra("picture_path", picturePath);
        intent.putExtra("texttag_path", texttagPath);
        context.startService(intent);
    }

    public static boolean moveFile(Context context, File srcFile, File destFile) {
        return moveFileWithContext(context, srcFile, destFile, destFile.getName());
    }

    /**
     * Tries File.renameTo first. If that fails and the volume has a write grant, the
     * storage-access fallback renames the source document to newName in place, so that route only
     * covers moves that keep the folder. Any exception there gives false.
     */
    public static boolean moveFileWithContext(Context context, File srcFile, File destFile, String newName) {
        if (srcFile.renameTo(destFile)) {
            return true;
        }
        if (hasWritePermission(context, srcFile.getAbsolutePath())) {
            StorageVolume vol = StorageVolume.findMountedByPath(srcFile.getAbsolutePath());
            DocumentFile docFile = FileTask.findOrCreateDocument(context, srcFile.getAbsolutePath(), vol, false, "raw");
            if (docFile != null) {
                try {
                    return docFile.renameTo(newName);
                } catch (Exception e) {
                    e.toString();
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * True only on API 21 or later, for a removable volume with a UUID, when the app holds a
     * persisted write grant on the external storage documents provider's tree whose path is /tree/
     * followed by that UUID and a colon. Paths on any other volume give false, which leaves their
     * writes to the plain file APIs.
     */
    public static boolean hasWritePermission(Context context, String path) {
        StorageVolume vol = StorageVolume.findMountedByPath(path);
        if (Build.VERSION.SDK_INT >= 21 && vol != null && vol.removable && !TextUtils.isEmpty(vol.uuid)) {
            // a persisted write grant on the volume's tree root is required
            for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
                // Null URIs are skipped, and the first matching grant returns true at once.
                Uri uri = permission.getUri();
                if (uri == null) {
                    continue;
                }
                uri.toString();
                uri.getPath();
                uri.getAuthority();
                uri.getScheme();
                if (uri.getScheme().equals("content")
                        && uri.getAuthority().equals("com.android.externalstorage.documents")
                        && uri.getPath().equals("/tree/" + vol.uuid + ":")
                        && permission.isWritePermission()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Writes textTag's lyric to the file named by Util.buildLyricFile, trying plain file output
     * before the storage-access route. resolvedFile, when given, receives the chosen file even if
     * writing fails.
     */
    public static boolean writeLrcFile(Context context, String songPath, MusicTag.TextTag textTag, File[] resolvedFile) {
        File tagFile = Util.buildLyricFile(new File(songPath), textTag);
        if (resolvedFile != null) {
            resolvedFile[0] = tagFile;
        }
        return tagFile != null && (writeTextToFile(tagFile, textTag.lyrics) || writeTextWithContext(context, tagFile, textTag.lyrics));
    }

    public static boolean validateRenamePattern(Context context, String pattern, boolean allowPattern0) {
        String normalizedPattern = pattern.replaceAll("[\\s/]", " ");
        int resId;
        if (!StringUtils.isBlank(normalizedPattern)) {
            // Collects each token from @1 to @8; a repeat such as "@1 - @1" stops the loop with
            // the duplicate message.
            Matcher matcher = Pattern.compile("@[1-8]").matcher(normalizedPattern);
            Set<String> placeholders = new HashSet<>();
            while (true) {
                if (!matcher.find()) {
                    if (placeholders.isEmpty()) {
                        resId = R.string.msg_params_in_pattern_not_found;
                        break;
                    }
                    if (!allowPattern0 && Pattern.compile("@0").matcher(normalizedPattern).find()) {
                        resId = R.string.msg_params_in_pattern_cannot_use_pattern0;
                        break;
                    }
                    // A pattern starting with "@5@4" is refused. Otherwise a leading "@4@5", "@4"
                    // or "@5" is stripped, later "@4@5" runs collapse to "@4", and any two
                    // placeholders still touching are refused. So "@4@5@1" becomes "@1" and
                    // passes, "@1 @4@5" becomes "@1 @4" and passes, and "@1@2" fails.
                    if (!normalizedPattern.startsWith("@5@4")) {
                        String adjusted = normalizedPattern;
                        if (adjusted.startsWith("@4@5")) {
                            adjusted = adjusted.replaceFirst("^@4@5", "");
                        } else if (adjusted.startsWith("@4")) {
                            adjusted = adjusted.replaceFirst("^@4", "");
                        } else if (adjusted.startsWith("@5")) {
                            adjusted = adjusted.replaceFirst("^@5", "");
                        }
                        adjusted = adjusted.replace("@4@5", "@4");
                        if (!Pattern.compile("@[0-8]@[0-8]").matcher(adjusted).find()) {
                            return true;
                        }
                    }
                    Toast.makeText(context, R.string.msg_params_in_pattern_cannot_adjacent, Toast.LENGTH_LONG).show();
                    return false;
                }
                String token = matcher.group();
                if (placeholders.contains(token)) {
                    resId = R.string.msg_params_in_pattern_cannot_duplicate;
                    break;
                }
                placeholders.add(token);
            }
        } else {
            resId = R.string.msg_pattern_cannot_empty;
        }
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Plain file output in the lyric file encoding; returns true only after the text is written
     * and flushed.
     */
    public static boolean writeTextToFile(File file, String text) {
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file), Constant.lrcFilesEncoding);
            writer.write(text);
            writer.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The sidecar lyric name that ignores tags; CorrectTask and RenameTask move this file along
     * with the song.
     */
    public static File lrcFileOf(String songPath) {
        return withExtension(songPath, ".lrc");
    }

    /** Returns 0 when there is no lyric to write, 1 on success and 2 on failure. */
    public final int writeLyricFile(File lrcFile, MusicInfo musicInfo, String lrc, boolean isOverwriteLyric) {
        // When not overwriting, a lyric already in the tags wins over lrc: with tags holding A and
        // lrc holding B, A is written. Plain output is tried before the storage-access route.
        if (!isOverwriteLyric) {
            String tagLyric = musicInfo.textTags.lyrics;
            if (!TextUtils.isEmpty(tagLyric)) {
                lrc = tagLyric;
            }
        }
        if (!TextUtils.isEmpty(lrc)) {
            if (writeTextToFile(lrcFile, lrc)) {
                return 1;
            }
            return writeTextWithContext(this, lrcFile, lrc) ? 1 : 2;
        }
        return 0;
    }

    /**
     * Builds the search terms for a song. If Music163Searcher.decodeComment turns the comment tag
     * into "music:" followed by a JSON object, that object supplies a NetEase id and fills a blank
     * title, artist or album. The user's search criteria then decide. With FILENAME the file's
     * base name is the title; otherwise the tag title is used, or the base name when it is blank.
     * Artist and album are kept only when their criteria are on, and are empty otherwise.
     */
    public final MusicTag.TextTag readTextTags(MusicInfo musicInfo) {
        MusicTag.TextTag originalTags = new MusicTag.TextTag();
        MusicTag.TextTag tags = musicInfo.textTags;
        String title = tags.title;
        String artist = tags.artist;
        String album = tags.album;

        // a NetEase comment tag may carry the song's id and names
        if (StringUtils.isNotBlank(tags.comment)) {
            // A parsing error only prints a trace, and the plain tag values are used.
            try {
                String data = Music163Searcher.decodeComment(musicInfo.textTags.comment.trim());
                if (StringUtils.isNotBlank(data)) {
                    Matcher matcher = Pattern.compile("music:(\\{[\\s\\S]+\\})[^}]*").matcher(data);
                    if (matcher.matches()) {
                        JSONObject jsonObject = new JSONObject(matcher.group(1));
                        long id = jsonObject.optLong("musicId");
                        String songName = jsonObject.optString("musicName").trim();
                        JSONArray artists = jsonObject.optJSONArray("artist");
                        JSONArray firstArtist;
                        String artistName;
                        // The artist name is the first element of the first inner array under
                        // "artist"; missing or empty arrays give an empty name.
                        if (artists != null && artists.length() > 0 && (firstArtist = artists.getJSONArray(0)) != null
                                && firstArtist.length() > 0) {
                            artistName = firstArtist.optString(0);
                        } else {
                            artistName = "";
                        }
                        String albumName = jsonObject.optString("album").trim();
                        jsonObject.optString("albumPic").trim();

                        originalTags.music163Id = id;
                        if (StringUtils.isBlank(title) && StringUtils.isNotBlank(songName)) {
                            title = songName;
                        }
                        if (StringUtils.isBlank(artist) && StringUtils.isNotBlank(artistName)) {
                            artist = artistName;
                        }
                        if (StringUtils.isBlank(album) && StringUtils.isNotBlank(albumName)) {
                            album = albumName;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        originalTags.artist = "";
        originalTags.album = "";
        // titleFromFileName lets searchOnlineTags try splitting the title at " - ".
        if (Constant.webSearchCriteria.contains(SortKey.FILENAME)) {
            originalTags.title = Util.baseNameOf(musicInfo.path);
            originalTags.titleFromFileName = true;
        } else if (StringUtils.isNotBlank(title)) {
            originalTags.title = title.trim();
        } else {
            originalTags.title = StringUtils.defaultString(Util.baseNameOf(musicInfo.path)).trim();
            originalTags.titleFromFileName = true;
        }
        if (Constant.webSearchCriteria.contains(SortKey.ARTIST)) {
            originalTags.artist = StringUtils.defaultString(artist).trim();
        }
        if (Constant.webSearchCriteria.contains(SortKey.ALBUM)) {
            originalTags.album = StringUtils.defaultString(album).trim();
        }
        return originalTags;
    }

    /**
     * Adds audio files under folder to mFileMusicInfoMap, depth first, in the order of
     * Constant.filesFirstNameAscComparator. Directories the filter lets through are walked
     * recursively, and a plain file passed in directly is added without the filter. Keys are
     * canonical paths, so a file reached through two links is added once. An exception ends the
     * walk of the folder being listed.
     */
    public final void collectFiles(File folder) {
        if (isStopRequested()) {
            return;
        }
        try {
            if (folder.exists()) {
                if (folder.isDirectory()) {
                    File[] subFiles = folder.listFiles(Constant.audioFileFilter);
                    if (subFiles != null && subFiles.length > 0) {
                        Arrays.sort(subFiles, Constant.filesFirstNameAscComparator);
                        for (File subFile : subFiles) {
                            if (isStopRequested()) {
                                return;
                            }
                            if (subFile.isDirectory()) {
                                collectFiles(subFile);
                            } else {
                                String path = subFile.getCanonicalPath();
                                MusicInfo info = new MusicInfo(subFile.getName(), path, true);
                                mFileMusicInfoMap.put(path, info);
                            }
                        }
                    }
                } else {
                    String path = folder.getCanonicalPath();
                    MusicInfo info = new MusicInfo(folder.getName(), path, true);
                    mFileMusicInfoMap.put(path, info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs auto-match over mFileMusicInfoMap. With more than one thread, each pool thread starts
     * with one file and keeps taking the next through dispatchMatchTask, while this thread writes
     * the results as they arrive through taskQueue. With one thread, search and write alternate on
     * this thread. In both modes every write happens on this thread.
     */
    public final void handleAutoMatch(Class fragClass, Set<SaveOption> tagTypeSet, Set<OverwriteOption> overwriteSet, int webThreadLimit) {
        SystemClock.uptimeMillis();
        String msg = "handleBatch handleActionAutoMatch fragClass:" + fragClass
                + ",picture_save_tag:" + tagTypeSet.contains(SaveOption.PICTURE_SAVE_TAG)
                + ",picture_save_file:" + tagTypeSet.contains(SaveOption.PICTURE_SAVE_FILE)
                + ",lyric_save_tag:" + tagTypeSet.contains(SaveOption.LYRIC_SAVE_TAG)
                + ",lyric_save_lrc:" + tagTypeSet.contains(SaveOption.LYRIC_SAVE_LRC)
                + ",isOverwritePicture:" + overwriteSet.contains(OverwriteOption.OVERWRITE_PICTURE)
                + ",isOverwriteLyric:" + overwriteSet.contains(OverwriteOption.OVERWRITE_LYRIC)
                + ",mMusicInfoListSize:" + mMusicInfoList.size()
                + ",thread:" + webThreadLimit;
        mMusicInfoIterator = mFileMusicInfoMap.values().iterator();
        taskQueue.clear();
        mPictureNamer = new PictureNamer();
        if (webThreadLimit > 1) {
            // One task per thread is dispatched up front, and each task asks for the next file
            // when it finishes, so the pool never holds more tasks than threads.
            executor = Executors.newFixedThreadPool(webThreadLimit, new NamedThreadFactory());
            for (int i = 0; i < webThreadLimit; i++) {
                dispatchMatchTask(tagTypeSet, overwriteSet, i);
            }
            // searches run on the pool, results are written one by one on this thread
            while (!isStopRequested()) {
                // Polling frees the slot, and notifying lock lets a search thread waiting to hand
                // over its task retry at once instead of after its 50 ms wait.
                if (!taskQueue.isEmpty()) {
                    SystemClock.uptimeMillis();
                    MatchTask task = taskQueue.poll();
                    synchronized (lock) {
                        lock.notify();
                    }
                    task.processTask();
                    SystemClock.uptimeMillis();
                    continue;
                }
                // With the queue empty there are three cases. A terminated pool means the run is
                // over. A running pool means waiting up to 50 ms for the next hand-over. A pool
                // that is shut down but still finishing tasks means waiting up to 50 ms for
                // termination.
                boolean shutdown;
                synchronized (executor) {
                    if (executor.isTerminated()) {
                        break;
                    }
                    shutdown = executor.isShutdown();
                }
                if (!shutdown) {
                    synchronized (taskQueue) {
                        try {
                            taskQueue.wait(50L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    continue;
                }
                try {
                    executor.awaitTermination(50L, TimeUnit.MILLISECONDS);
                    continue;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            }
            // When the loop ended because isStopRequested() returned true, the pool is shut down with
            // interrupts. This waits at most five rounds of one second, about 5 s in all, so the
            // service never waits without limit on a stuck network call.
            if (isStopRequested()) {
                int retry = 0;
                while (retry < 5) {
                    synchronized (executor) {
                        if (executor.isTerminated()) {
                            break;
                        }
                        if (!executor.isShutdown()) {
                            executor.shutdownNow();
                        }
                    }
                    try {
                        executor.awaitTermination(1000L, TimeUnit.MILLISECONDS);
                        retry++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        } else {
            // In single-thread mode, each task searches in run and processTask writes it right
            // away. queued is false, so run neither hands the task over nor asks for the next
            // file.
            while (!isStopRequested() && mMusicInfoIterator.hasNext()) {
                MusicInfo musicInfo = mMusicInfoIterator.next();
                MatchTask task = new MatchTask(musicInfo, tagTypeSet, overwriteSet, false, 0);
                task.run();
                if (isStopRequested()) {
                    break;
                }
                SystemClock.uptimeMillis();
                task.processTask();
                SystemClock.uptimeMillis();
            }
        }
        SystemClock.uptimeMillis();
    }

    /**
     * Hands the next file to the pool as a new MatchTask, or shuts the pool down once the files
     * run out. Shutting down lets running tasks finish while accepting no new ones. The iterator's
     * monitor makes the hasNext and next pair atomic across threads.
     */
    public final void dispatchMatchTask(Set<SaveOption> tagTypeSet, Set<OverwriteOption> overwriteSet, int threadIndex) {
        synchronized (mMusicInfoIterator) {
            if (mMusicInfoIterator.hasNext()) {
                MusicInfo musicInfo = mMusicInfoIterator.next();
                MatchTask task = new MatchTask(musicInfo, tagTypeSet, overwriteSet, true, threadIndex);
                executor.execute(task);
            } else {
                synchronized (executor) {
                    if (!executor.isShutdown()) {
                        executor.shutdown();
                    }
                }
            }
        }
    }

    /**
     * Reads the text and numeric tags into info. When pictureMap is given, loadArtwork is called
     * at the album-art width and its bitmap is recycled at once; only tag.imageData with its type
     * and size is kept. textTagBytes[0] receives the byte size of the main text fields, which sets
     * the picture budget. On failure the text tags are cleared and false is returned.
     */
    public final boolean readTagsWithPictureData(MusicInfo info, Map<String, Object> pictureMap, int[] textTagBytes) {
        MusicTag tag = new MusicTag();
        if (tag.openFile(info.path)) {
            info.textTags.loadFrom(tag, 1);
            info.numTags.loadFrom(tag);
            if (pictureMap != null) {
                float width = getResources().getDimensionPixelSize(R.dimen.albumart_width);
                MusicTag.Artwork artwork = tag.loadArtwork(this, width, width, null, false);
                if (artwork != null) {
                    Bitmap bitmap = artwork.bitmap;
                    if (bitmap != null) {
                        if (!bitmap.isRecycled()) {
                            artwork.bitmap.recycle();
                        }
                        pictureMap.put("data", tag.imageData);
                        pictureMap.put("mimeType", tag.mimeType);
                        pictureMap.put("imgWidth", tag.imageWidth);
                        pictureMap.put("imgHeight", tag.imageHeight);
                    }
                }
            }
            MusicTag.TextTag textTag = info.textTags;
            // Track and disc numbers are not counted; byteLength uses the platform default
            // charset.
            textTagBytes[0] = byteLength(textTag.title) + byteLength(textTag.artist) + byteLength(textTag.album)
                    + byteLength(textTag.albumArtist) + byteLength(textTag.composer) + byteLength(textTag.comment)
                    + byteLength(textTag.genre) + byteLength(textTag.year) + byteLength(textTag.lyrics)
                    + byteLength(textTag.encoder);
            tag.close();
            info.finishRead();
            return true;
        }
        info.textTags.clear();
        return false;
    }

    /**
     * Same reading as readTagsWithPictureData, except that the picture comes back as a decoded
     * bitmap in pictureArray[0]. Every call in this file passes null, so no artwork is loaded by
     * them.
     */
    public final boolean readTagsWithBitmap(MusicInfo info, Bitmap[] pictureArray, int[] textTagBytes) {
        MusicTag tag = new MusicTag();
        if (tag.openFile(info.path)) {
            info.textTags.loadFrom(tag, 1);
            info.numTags.loadFrom(tag);
            if (pictureArray != null) {
                float width = getResources().getDimensionPixelSize(R.dimen.albumart_width);
                MusicTag.Artwork artwork = tag.loadArtwork(this, width, width, null, false);
                if (artwork != null) {
                    Bitmap bitmap = artwork.bitmap;
                    if (bitmap != null) {
                        // Unlike readTagsWithPictureData, the bitmap is handed to the caller and not
                        // recycled.
                        pictureArray[0] = bitmap;
                    }
                }
            }
            MusicTag.TextTag textTag = info.textTags;
            textTagBytes[0] = byteLength(textTag.title) + byteLength(textTag.artist) + byteLength(textTag.album)
                    + byteLength(textTag.albumArtist) + byteLength(textTag.composer) + byteLength(textTag.comment)
                    + byteLength(textTag.genre) + byteLength(textTag.year) + byteLength(textTag.lyrics)
                    + byteLength(textTag.encoder);
            tag.close();
            info.finishRead();
            return true;
        }
        info.textTags.clear();
        return false;
    }

    /**
     * Returns the first existing sidecar picture in the order .jpg, .png, .bmp, .jpeg, .gif,
     * .webp, or null; with both a .jpg and a .png sidecar present, the .jpg one is returned.
     */
    public final File findPictureFile(String songPath) {
        String[] extensions = {".jpg", ".png", ".bmp", ".jpeg", ".gif", ".webp"};
        for (String ext : extensions) {
            File picture = withExtension(songPath, ext);
            if (picture.exists()) {
                return picture;
            }
        }
        return null;
    }

    /**
     * Byte length in the platform default charset, which is UTF-8 on Android: "abc" gives 3 and a
     * single CJK character also gives 3. Null gives 0.
     */
    public final int byteLength(String text) {
        return text != null ? text.getBytes().length : 0;
    }

    /**
     * Serves the MainActivity selection. Each selected path that lies under a mounted, visible
     * storage volume is walked by collectFiles, and a volume with no state counts as mounted. The
     * match is a plain prefix test on the volume's path key, and the volume map is locked while it
     * is searched.
     */
    public final void collectFromLibrary() {
        Map volumes = StorageVolume.getVolumes(getBaseContext());
        for (MusicInfo info : mMusicInfoList) {
            if (isStopRequested()) {
                break;
            }
            if (!TextUtils.isEmpty(info.path) && !info.path.equals("/")) {
                String path = new File(info.path).getAbsolutePath();
                synchronized (volumes) {
                    for (Map.Entry entry : (Set<Map.Entry>) volumes.entrySet()) {
                        if (isStopRequested()) {
                            break;
                        }
                        StorageVolume volume = (StorageVolume) entry.getValue();
                        if (!volume.hidden && (volume.state == null || Environment.MEDIA_MOUNTED.equals(volume.state)) && path.startsWith((String) entry.getKey())) {
                            // collectFiles receives the original path, which may be a folder or a
                            // single file.
                            collectFiles(new File(info.path));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Lets writeTagsToFile report failures into the calling task's log entry for that song.
     */
    public interface MessageListener {
        void reportMessage(String msg);
    }

    /** Splits a file name by a pattern; bracketed parts are masked so they stay whole. */
    public static class PatternSplitter {
        /**
         * Matches one innermost bracketed group, a pair with no bracket of the same kind inside,
         * for ASCII brackets, full-width brackets, and CJK title marks and quotes.
         */
        public static Pattern bracketPattern = Pattern.compile("\\([^()]*\\)|\\[[^\\[\\]]*\\]|\\{[^{}]*\\}|<[^<>]*>|\uff08[^\uff08\uff09]*\uff09|\u3010[^\u3010\u3011]*\u3011|\u300a[^\u300a\u300b]*\u300b|\u201c[^\u201c\u201d]\u201d|\u2018[^\u2018\u2019]\u2019|\u300e[^\u300e\u300f]\u300f|\u300c[^\u300c\u300d]\u300d");
        /**
         * One entry per masking level; after the constructor they run from most masked to original
         * text.
         */
        public List<Segment> segments = new ArrayList<>();
        /**
         * The pattern's captured groups with brackets restored, in group order; empty when no
         * level matches.
         */
        public List<String> parts = new ArrayList<>();

        /**
         * Each pass replaces every bracket group of the current text with a tab and a
         * level-and-index marker formatted as %05d%d. It then stores the level and repeats on the
         * masked text until nothing matches. For "A (x [y]) - B", level 0 masks [y] as a tab and
         * 000000, and level 1 masks the parenthesised group as a tab and 000010. Level 2 finds
         * nothing. The levels are then reversed, and the pattern is tried from the most masked
         * text outward.
         */
        public PatternSplitter(String str, String pattern) {
            int idx = 0;
            String source = str;
            while (true) {
                Segment s = new Segment();
                s.index = idx++;
                s.source = source;
                Matcher m = bracketPattern.matcher(source);
                StringBuffer sb = new StringBuffer();
                int index = 0;
                while (m.find()) {
                    s.matches.add(m.group());
                    m.appendReplacement(sb, "\t" + String.format("%05d%d", idx - 1, index));
                    index++;
                }
                if (sb.length() > 0) {
                    m.appendTail(sb);
                }
                s.replaced = sb.toString();
                // Every level is saved, so there is always one. A string that is made only of
                // brackets becomes all markers and is still non-empty, so it is masked again until
                // nothing more matches.
                segments.add(s);
                // A pass with no match leaves sb empty, because appendTail runs only after a
                // replacement, and that empty result ends the loop.
                if (s.replaced.isEmpty()) {
                    break;
                }
                source = s.replaced;
            }
            // After reversing, index 0 holds the most masked text and later entries reveal more.
            Collections.reverse(segments);

            // Trying the most masked text first keeps separators inside brackets out of the match.
            // With "(.*) - (.*)", "A - B (C - D)" splits into "A" and "B (C - D)" instead of "A -
            // B (C" and "D)".
            Pattern pat = Pattern.compile(pattern);
            for (int i = 0; i < segments.size(); i++) {
                Matcher m = pat.matcher(segments.get(i).source);
                if (m.find()) {
                    for (int j = 0; j < m.groupCount(); j++) {
                        String desc = m.group(j + 1);
                        // put the masked brackets back
                        for (int k = i + 1; k < segments.size(); k++) {
                            // A restored outer group may still hold inner markers, which the lower
                            // levels that follow then replace.
                            Segment s = segments.get(k);
                            for (int l = 0; l < s.matches.size(); l++) {
                                desc = desc.replace("\t" + String.format("%05d%d", s.index, l), s.matches.get(l));
                            }
                        }
                        parts.add(desc);
                    }
                    // Only the first level that matches contributes parts.
                    break;
                }
            }
        }

        /**
         * One masking level: source is its input, replaced is the masked output or empty when
         * nothing matched, and matches are the bracket texts in marker index order.
         */
        public static class Segment {
            public int index;
            public String source;
            public String replaced;
            public List<String> matches = new ArrayList<>();
        }
    }

    /**
     * Throttles progress output and reposts it when the user unlocks the device. The last fields
     * remember what was shown, so an update goes out only when something changed.
     */
    public class ProgressReceiver extends BroadcastReceiver {
        public int lastOkCount;
        public int lastFailCount;
        public int lastSkipCount;
        public int lastCollectCount;
        public long lastUpdateTime;
        public String lastMessage = "";
        public String pendingMessage = "";

        /**
         * Posts progress at most once a second, only while the screen is on and no stop is
         * requested, and only when the message or a counter changed. The message is kept as
         * pendingMessage in any case, so onReceive can show the latest one. shortText leaves skips
         * out of the title. The bar shows ok + fail + skip out of collectCount, so 3 + 1 + 1 of 10
         * is half full.
         */
        public void updateProgress(String message, boolean shortText) {
            if (message == null) {
                message = "";
            }
            pendingMessage = message;
            int ok = BatchService.this.okCount.get();
            int fail = BatchService.this.failCount.get();
            int skip = BatchService.this.skipCount.get();
            BatchService service = BatchService.this;
            int collected = service.collectCount;
            // at most one update per second while the screen is on
            if (!service.isStopRequested() && BatchService.this.isScreenOn() && SystemClock.uptimeMillis() - lastUpdateTime >= 1000L
                    && (!message.equals(lastMessage) || ok != lastOkCount || fail != lastFailCount
                    || skip != lastSkipCount || collected != lastCollectCount)) {
                BatchService service1 = BatchService.this;
                NotificationHelper notifier = service1.notifier;
                int total = service1.collectCount;
                NotificationCompat.Builder builder;
                String text;
                if (shortText) {
                    builder = notifier.builder;
                    text = String.format(notifier.service.getString(R.string.msg_progressdialog_batch_progress2),
                            Integer.valueOf(ok), Integer.valueOf(fail), Integer.valueOf(total));
                } else {
                    builder = notifier.builder;
                    text = String.format(notifier.service.getString(R.string.msg_progressdialog_batch_progress),
                            Integer.valueOf(ok), Integer.valueOf(fail), Integer.valueOf(skip), Integer.valueOf(total));
                }
                builder.setContentTitle(text);
                NotificationCompat.Builder progressBuilder = notifier.builder;
                progressBuilder.setProgress(total, ok + fail + skip, false);
                // startForeground is called again with the same id to refresh the notification
                // with the new title and progress.
                notifier.service.startForeground(notifier.pid, progressBuilder.build());

                // Screens receive handler_what 20 with the counts; the message extra is left out
                // when empty.
                Intent intent = new Intent("com.pelreren.musictageditor.Receiver.BaseActivityReceiver.batch_work");
                intent.putExtra("handler_what", 20);
                intent.putExtra("service_name", BatchService.this.serviceName);
                intent.putExtra("action", BatchService.this.action);
                if (!TextUtils.isEmpty(message)) {
                    intent.putExtra("message", message);
                }
                intent.putExtra("ok_count", ok);
                intent.putExtra("fail_count", fail);
                intent.putExtra("skip_count", skip);
                intent.putExtra("total_count", BatchService.this.collectCount);
                BatchService.this.sendBroadcast(intent);

                lastMessage = message;
                lastOkCount = ok;
                lastFailCount = fail;
                lastSkipCount = skip;
                lastCollectCount = collected;
                lastUpdateTime = SystemClock.uptimeMillis();
            }
        }

        /**
         * On unlock, re-sends the pending message in the short format for BATCH_EDITTAGS, as
         * filterReadableFiles uses; the one-second and change checks still apply.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (StringUtils.equals(intent.getAction(), "android.intent.action.USER_PRESENT")) {
                updateProgress(pendingMessage, StringUtils.equals(BatchService.this.action,
                        "com.pelreren.musictageditor.service.action.BATCH_EDITTAGS"));
            }
        }
    }

    /**
     * Names pool threads bsampool-N-thread-M, with N counting factories in the process and M
     * counting threads in this factory. The threads are non-daemon and run at the lowest Java
     * priority.
     */
    public static class NamedThreadFactory implements ThreadFactory {
        public static final AtomicInteger poolNumber = new AtomicInteger(1);
        public final AtomicInteger threadNumber = new AtomicInteger(1);
        public final ThreadGroup group;
        public final String namePrefix;

        public NamedThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            // Uses the security manager's thread group when one is installed, otherwise the
            // creating thread's group.
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix = "bsampool-" + poolNumber.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread t = new Thread(group, runnable, namePrefix + threadNumber.getAndIncrement(), 0L);
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.MIN_PRIORITY) {
                t.setPriority(Thread.MIN_PRIORITY);
            }
            return t;
        }
    }

    /**
     * One song's auto-match. run decides what the song needs and searches online, possibly on a
     * pool thread; processTask then writes the results on the service thread and counts the
     * outcome. Fields written in run are read in processTask after the hand-over.
     */
    public class MatchTask implements Runnable, MessageListener {
        /**
         * Need flags: picture or lyric into the tag, picture or lrc file beside the song, text
         * tags, and an online year lookup.
         */
        public boolean needPictureTag;
        public boolean needPictureFile;
        public boolean needLyricTag;
        public boolean needLyricFile;
        public boolean needTagWrite;
        public boolean needYearTag;
        /**
         * Search results kept between run and processTask; each stays null when nothing was found.
         */
        public String lyricText;
        public File pictureFile;
        public MusicTag.TextTag textTags;
        /** 0: not handled, 1: ready to write, 2: reading tags failed */
        public int resultCode;
        /**
         * Byte size of the song's text tags from the read, used for the picture budget.
         */
        public int tagByteLength;
        /**
         * Borrowed from mPictureNamer in run and given back in processTask after the picture has
         * been compressed.
         */
        public String tempPicturePath;
        /**
         * Per-task copies of the options. removeSatisfiedOption trims saveOptions, so one song's
         * trimming does not affect another's.
         */
        public Set<SaveOption> saveOptions = new HashSet<>();
        public Set<OverwriteOption> overwriteOptions = new HashSet<>();
        /**
         * The run's original option sets, passed on when asking for the next file.
         */
        public Set<SaveOption> saveOptionSet;
        public Set<OverwriteOption> overwriteOptionSet;
        public MusicInfo musicInfo;
        /**
         * True for pool tasks, which hand over through taskQueue and ask for the next file; false
         * in single-thread mode.
         */
        public boolean queued;
        public int threadIndex;
        // the service this task runs in, used by AlbumArtUpdateListener
        public final BatchService service = BatchService.this;

        public MatchTask(MusicInfo musicInfo, Set<SaveOption> saveOptionSet, Set<OverwriteOption> overwriteOptionSet, boolean queued, int threadIndex) {
            this.saveOptionSet = saveOptionSet;
            this.overwriteOptionSet = overwriteOptionSet;
            this.musicInfo = musicInfo;
            saveOptions.addAll(saveOptionSet);
            overwriteOptions.addAll(overwriteOptionSet);
            this.queued = queued;
            this.threadIndex = threadIndex;
        }

        /**
         * Writes one song's results and counts it: resultCode 1 writes, 2 logs a failed read, and
         * 0 counts nothing. totalCount grows only for 1 and 2.
         */
        public void processTask() {
            SystemClock.uptimeMillis();
            String fileName = musicInfo.title;
            progressReceiver.updateProgress(fileName, false);
            int lrcResult = 0;
            AtomicInteger counter;
            // The downloaded picture is compressed to this song's budget before its temporary path
            // goes back to the pool for reuse.
            if (resultCode == 1) {
                Map<String, Object> pictureMap = new HashMap<>();
                if (pictureFile != null) {
                    compressPicture(BatchService.this, pictureFile, pictureMap, tagByteLength);
                }
                mPictureNamer.releasePath(tempPicturePath);
                // Only sidecar files are written when no tag part was wanted or nothing was found.
                // Picture and lrc results of 0 mean nothing to do, and either result of 2 counts
                // the song as failed. For example, a written picture with a failed lrc counts as
                // failed.
                if (!needLyricTag && !needPictureTag && !needTagWrite
                        || TextUtils.isEmpty(lyricText) && pictureMap.isEmpty() && textTags == null) {
                    if (!needPictureFile && !needLyricFile) {
                        reportIgnored();
                        counter = skipCount;
                        counter.getAndIncrement();
                    } else {
                        // An empty picture map has no data, so writePictureFile returns 0. The lrc
                        // call overwrites, so a missing lyric also gives 0.
                        int pictureResult = needPictureFile ? writePictureFile(musicInfo.path, pictureMap) : 0;
                        if (needLyricFile) {
                            lrcResult = writeLrcForService(BatchService.this, musicInfo, musicInfo.textTags, lyricText, true);
                        }
                        if (pictureResult == 0 && lrcResult == 0) {
                            reportIgnored();
                            counter = skipCount;
                        } else if (pictureResult == 2 && lrcResult == 2) {
                            writeLog(mOperationName, musicInfo.path, "writepicturefile and writelrc fail ");
                            counter = failCount;
                        } else if (pictureResult == 2) {
                            writeLog(mOperationName, musicInfo.path, "writepicturefile fail ");
                            counter = failCount;
                        } else if (lrcResult == 2) {
                            writeLog(mOperationName, musicInfo.path, "writelrc fail ");
                            counter = failCount;
                        } else {
                            counter = okCount;
                        }
                        counter.getAndIncrement();
                    }
                } else {
                    // The tag write gets the picture only for a picture tag and the lyric only for
                    // a lyric tag. overwriteLyric is false, so a null lyric leaves the tag lyric
                    // alone.
                    boolean isUpdateTag = writeTagsToFile(BatchService.this, musicInfo,
                            needPictureTag ? pictureMap : new HashMap<String, Object>(),
                            needLyricTag ? lyricText : null,
                            false, false, textTags, false, saveOptions, overwriteOptions, this);
                    // Sidecars are written after the tags, so writeLrcForService names the lrc
                    // from musicInfo.textTags as just updated. Their failures are only logged and
                    // do not change how the song is counted.
                    if (needPictureFile && writePictureFile(musicInfo.path, pictureMap) == 2) {
                        writeLog(mOperationName, musicInfo.path, "writepicturefile fail ");
                    }
                    if (needLyricFile && writeLrcForService(BatchService.this, musicInfo, musicInfo.textTags, lyricText, true) == 2) {
                        writeLog(mOperationName, musicInfo.path, "writelrc fail ");
                    }
                    // A successful write is rescanned, with the picture map passed to
                    // AlbumArtUpdateListener.
                    if (isUpdateTag) {
                        scanFiles(BatchService.this, new AlbumArtUpdateListener(this, needPictureTag, pictureMap), new String[]{musicInfo.path});
                    }
                    if (!isUpdateTag) {
                        if (mCacheCopyCancelled) {
                            reportIgnored();
                            counter = skipCount;
                        } else {
                            writeLog(mOperationName, musicInfo.path, "update tags fail ");
                            counter = failCount;
                        }
                    } else {
                        counter = okCount;
                    }
                    counter.getAndIncrement();
                }
            } else if (resultCode == 2) {
                String title = musicInfo.title;
                writeLog(mOperationName, musicInfo.path, "read tags fail");
                failCount.getAndIncrement();
            }
            if (resultCode > 0) {
                totalCount++;
            }
            SystemClock.uptimeMillis();
        }

        /**
         * Searches for one song. It reads the tags, works out from the options and current tags
         * what is missing, runs searchOnlineTags and stores the findings. In pool mode it then
         * hands itself to the writing thread and asks for the next file for its thread slot.
         */
        @Override
        public void run() {
            // The early returns below skip the handover to the writing thread, but they still
            // reach the dispatch at the end only if they fall through. A return from here ends
            // this thread's chain of tasks, which happens once isStopRequested() returns true.
            if (isStopRequested()) {
                return;
            }
            if (Util.isAudioFile(musicInfo.path) && !musicInfo.isInIgnoredDir()) {
                String fileName = musicInfo.title;
                SystemClock.uptimeMillis();
                int[] textTagBytes = new int[1];
                musicInfo.prepareRead();
                boolean readTagsResult;
                boolean hasSongsPicture;
                // Tag reading is serialized across all MatchTasks by the class monitor; the
                // searches after it run in parallel.
                synchronized (MatchTask.class) {
                    byte[][] outPictureData;
                    // Picture bytes are read only when a picture option is set, to learn whether
                    // the song already has one.
                    if (!saveOptions.contains(SaveOption.PICTURE_SAVE_TAG) && !saveOptions.contains(SaveOption.PICTURE_SAVE_FILE)) {
                        outPictureData = null;
                    } else {
                        outPictureData = new byte[1][];
                    }
                    readTagsResult = readTagsAndPicture(BatchService.this, musicInfo, outPictureData, textTagBytes);
                    hasSongsPicture = readTagsResult && outPictureData != null && outPictureData[0] != null;
                }
                if (readTagsResult) {
                    if (isStopRequested()) {
                        return;
                    }
                    if (!musicInfo.isShortDuration() && !musicInfo.isIgnoredVideo()) {
                        tagByteLength = textTagBytes[0];
                        // Each need is set when its option is on and either overwriting is allowed
                        // or the song lacks the item. That means a picture tag when none is
                        // embedded, a picture file when no sidecar exists, a lyric tag when the
                        // tag lyric is empty, and a year when the year is empty.
                        if (saveOptions.contains(SaveOption.PICTURE_SAVE_TAG)
                                && (overwriteOptions.contains(OverwriteOption.OVERWRITE_PICTURE) || !hasSongsPicture)) {
                            needPictureTag = true;
                        }
                        if (saveOptions.contains(SaveOption.PICTURE_SAVE_FILE)
                                && (overwriteOptions.contains(OverwriteOption.OVERWRITE_PICTURE) || findPictureFile(musicInfo.path) == null)) {
                            needPictureFile = true;
                        }
                        if (saveOptions.contains(SaveOption.LYRIC_SAVE_TAG)
                                && (overwriteOptions.contains(OverwriteOption.OVERWRITE_LYRIC) || TextUtils.isEmpty(musicInfo.textTags.lyrics))) {
                            needLyricTag = true;
                        }
                        if (saveOptions.contains(SaveOption.YEAR_SAVE_TAG)
                                && (overwriteOptions.contains(OverwriteOption.OVERWRITE_YEAR) || TextUtils.isEmpty(musicInfo.textTags.year))) {
                            needYearTag = true;
                        }
                        // The lrc file is needed when overwriting lyrics. Otherwise, with
                        // tag-based lrc names, a title or artist that will be written makes it
                        // needed, as does a missing file under the current name. With plain names,
                        // only a missing .lrc beside the song does.
                        if (saveOptions.contains(SaveOption.LYRIC_SAVE_LRC)) {
                            if (!overwriteOptions.contains(OverwriteOption.OVERWRITE_LYRIC)) {
                                if (Constant.lrcFilesNameFormatMode > 0) {
                                    // the lrc file name depends on the tags, which may change
                                    if (saveOptions.contains(SaveOption.TITLE_SAVE_TAG)
                                            && (overwriteOptions.contains(OverwriteOption.OVERWRITE_TITLE) || TextUtils.isEmpty(musicInfo.textTags.title))) {
                                        needLyricFile = true;
                                    }
                                    if (!needLyricFile && saveOptions.contains(SaveOption.ARTIST_SAVE_TAG)
                                            && (overwriteOptions.contains(OverwriteOption.OVERWRITE_ARTIST) || TextUtils.isEmpty(musicInfo.textTags.artist))) {
                                        needLyricFile = true;
                                    }
                                    if (!needLyricFile) {
                                        File lyricFile = Util.buildLyricFile(new File(musicInfo.path), musicInfo.textTags);
                                        if (lyricFile != null && !lyricFile.exists()) {
                                            needLyricFile = true;
                                        }
                                    }
                                } else if (!withExtension(musicInfo.path, ".lrc").exists()) {
                                    needLyricFile = true;
                                }
                            } else {
                                needLyricFile = true;
                            }
                        }
                        // Any option from TITLE_SAVE_TAG onward in SaveOption's declared order
                        // means text tags are written, so reordering the enum changes this test.
                        for (SaveOption type : saveOptions) {
                            if (type.ordinal() >= SaveOption.TITLE_SAVE_TAG.ordinal()) {
                                needTagWrite = true;
                                break;
                            }
                        }

                        // A temporary picture path is taken even when no picture is needed.
                        tempPicturePath = mPictureNamer.nextTempPath();
                        Map<String, Object> map = searchOnlineTags(BatchService.this, musicInfo, needLyricTag || needLyricFile,
                                needPictureTag || needPictureFile, needTagWrite, tempPicturePath, needYearTag);
                        if (isStopRequested()) {
                            return;
                        }
                        if (map.containsKey("pictureFile")) {
                            pictureFile = (File) map.get("pictureFile");
                        }
                        if (map.containsKey("lyric")) {
                            lyricText = (String) map.get("lyric");
                        }
                        // Options whose found value adds nothing are dropped from this task's
                        // copy. Picture and lyric options are not dropped here, so needTagWrite
                        // turns false only when neither was chosen and every text option was
                        // dropped.
                        if (map.containsKey("textTags")) {
                            textTags = (MusicTag.TextTag) map.get("textTags");
                            removeSatisfiedOption(SaveOption.TITLE_SAVE_TAG, OverwriteOption.OVERWRITE_TITLE, musicInfo.textTags.title, textTags.title);
                            removeSatisfiedOption(SaveOption.ARTIST_SAVE_TAG, OverwriteOption.OVERWRITE_ARTIST, musicInfo.textTags.artist, textTags.artist);
                            removeSatisfiedOption(SaveOption.ALBUM_SAVE_TAG, OverwriteOption.OVERWRITE_ALBUM, musicInfo.textTags.album, textTags.album);
                            removeSatisfiedOption(SaveOption.YEAR_SAVE_TAG, OverwriteOption.OVERWRITE_YEAR, musicInfo.textTags.year, textTags.year);
                            removeSatisfiedOption(SaveOption.TRACK_SAVE_TAG, OverwriteOption.OVERWRITE_TRACK, musicInfo.textTags.trackStr, textTags.trackStr);
                            removeSatisfiedOption(SaveOption.DISC_SAVE_TAG, OverwriteOption.OVERWRITE_DISC, musicInfo.textTags.discStr, textTags.discStr);
                            removeSatisfiedOption(SaveOption.GENRE_SAVE_TAG, OverwriteOption.OVERWRITE_GENRE, musicInfo.textTags.genre, textTags.genre);
                            removeSatisfiedOption(SaveOption.COMMENT_SAVE_TAG, OverwriteOption.OVERWRITE_COMMENT, musicInfo.textTags.comment, textTags.comment);
                            if (saveOptions.isEmpty()) {
                                needTagWrite = false;
                            }
                        }
                        if (needLyricTag || needLyricFile || needPictureTag || needPictureFile || needTagWrite) {
                            MusicInfo info = musicInfo;
                            String str = info.title;
                            String str1 = info.textTags.title;
                            String msg = "handleActionAutoMatch tagtypes size:" + saveOptions.size() + ",set:" + saveOptions + ",need:" + needTagWrite;
                        }
                        // Set for every readable song that is long enough, even when nothing needs
                        // writing; processTask then counts it as skipped.
                        resultCode = 1;
                    }
                } else {
                    // A failed read is handed over too, so processTask can log and count it on the
                    // writing thread.
                    resultCode = 2;
                }
                String name = musicInfo.title;
                if (queued) {
                    // hand the task over to the writing thread, one at a time
                    while (!isStopRequested()) {
                        // The task adds itself only to an empty queue, then notifies the writer
                        // waiting on taskQueue. Otherwise it waits up to 50 ms on lock, which the
                        // writer notifies after each poll. A stop request ends the wait, and the
                        // task is then not written.
                        synchronized (taskQueue) {
                            if (taskQueue.isEmpty()) {
                                taskQueue.add(this);
                                taskQueue.notify();
                                break;
                            }
                        }
                        synchronized (lock) {
                            try {
                                lock.wait(50L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Each pool task that reaches here asks for the next file, whether its song was found,
            // failed to read or was passed over.
            if (queued) {
                dispatchMatchTask(BatchService.this, saveOptionSet, overwriteOptionSet, threadIndex);
            }
        }

        @Override
        public void reportMessage(String msg) {
            writeLog(mOperationName, musicInfo.path, msg);
        }

        public void reportIgnored() {
            logIgnoredSong(mOperationName, musicInfo);
        }

        /**
         * Drops a text option when the found value is empty, when the song already has a value and
         * overwriting is off, or when the values are equal. For example, old "Foo" and new "Bar"
         * without OVERWRITE_TITLE drops the title option, while an empty old value and new "Bar"
         * keeps it.
         */
        public final void removeSatisfiedOption(SaveOption saveOption, OverwriteOption overwriteOption, String oldValue, String newValue) {
            if (saveOptions.contains(saveOption)
                    && (TextUtils.isEmpty(newValue) || !TextUtils.isEmpty(oldValue) && !overwriteOptions.contains(overwriteOption)
                    || StringUtils.equals(oldValue, newValue))) {
                saveOptions.remove(saveOption);
            }
        }
    }

    /** Pool of temporary picture paths shared by the search threads. */
    public class PictureNamer {
        /**
         * Maps a temporary path to whether it is in use; it grows to the largest number of
         * searches holding a path at once.
         */
        public Map<String, Boolean> tempPaths = new HashMap<>();

        /**
         * Returns a free path if there is one, marking it used; which free one comes first follows
         * HashMap order. Otherwise it makes the first unused name: with tempPicture and
         * tempPicture1 both in use, tempPicture2 is added.
         */
        public synchronized String nextTempPath() {
            for (Map.Entry<String, Boolean> entry : tempPaths.entrySet()) {
                if (!entry.getValue().booleanValue()) {
                    entry.setValue(true);
                    return entry.getKey();
                }
            }
            int index = 0;
            while (true) {
                String path = Util.getCacheDirPath(BatchService.this.getApplicationContext()) + File.separator + "tempPicture"
                        + (index > 0 ? String.valueOf(index) : "");
                if (!tempPaths.containsKey(path)) {
                    tempPaths.put(path, true);
                    return path;
                }
                index++;
            }
        }

        /**
         * Marks the path free; the file itself is not deleted here.
         */
        public synchronized void releasePath(String path) {
            tempPaths.put(path, false);
        }
    }

    /**
     * Applies the tag set of BATCH_EDITTAGS_1 to one song, entirely in its constructor, and counts
     * the result.
     */
    public class TagMergeTask implements MessageListener {
        public MusicInfo musicInfo;

        /**
         * Starts from the song's current tags and merges each field with the template through
         * mergeValue. Track and disc take the template number unless it is negative, so -1 keeps
         * the old number.
         */
        public TagMergeTask(final MusicInfo musicInfo, MusicTag.TextTag textTags, int coverCapacity, final boolean isRemovePicture, String picturePath, final Map<String, Object> pictureMap, final long[] lastAlbumId) {
            this.musicInfo = musicInfo;
            MusicTag.TextTag newTags = new MusicTag.TextTag();
            newTags.copyFrom(musicInfo.textTags);
            newTags.title = mergeValue(newTags.title, textTags.title);
            newTags.artist = mergeValue(newTags.artist, textTags.artist);
            newTags.album = mergeValue(newTags.album, textTags.album);
            newTags.albumArtist = mergeValue(newTags.albumArtist, textTags.albumArtist);
            newTags.year = mergeValue(newTags.year, textTags.year);
            newTags.genre = mergeValue(newTags.genre, textTags.genre);
            newTags.track = textTags.track >= 0 ? textTags.track : newTags.track;
            newTags.disc = textTags.disc >= 0 ? textTags.disc : newTags.disc;
            newTags.trackStr = mergeValue(newTags.trackStr, textTags.trackStr);
            newTags.discStr = mergeValue(newTags.discStr, textTags.discStr);
            newTags.composer = mergeValue(newTags.composer, textTags.composer);
            newTags.lyricist = mergeValue(newTags.lyricist, textTags.lyricist);
            newTags.comment = mergeValue(newTags.comment, textTags.comment);
            newTags.lyrics = mergeValue(newTags.lyrics, textTags.lyrics);

            // The shared map is compressed again only when it has no data, or when its data is
            // over this song's budget, which depends on the song's own text size.
            if (!isRemovePicture && picturePath != null) {
                int largestPictureByteCount = getAlbumArtLimit(BatchService.this, coverCapacity);
                byte[] pictureData = (byte[]) pictureMap.get("data");
                if (pictureData == null || pictureData.length > largestPictureByteCount) {
                    compressPicture(BatchService.this, new File(picturePath), pictureMap, coverCapacity);
                }
                String msg1 = "ActionEditTagsHandle pic:" + pictureMap.get("data");
            }

            pictureMap.size();
            AtomicInteger counter;
            // clearAll is true, so every field of newTags is written as merged. The counter moves
            // at once, while the album art update waits for the scan.
            if (writeTagsToFile(BatchService.this, musicInfo, pictureMap, null, false, false, newTags, true, null, null, this)) {
                scanFiles(BatchService.this, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        long currAlbumId = SongDetailActivity.findAlbumIdByPath(BatchService.this, musicInfo.path);
                        String errorMessage = null;
                        // the album art is updated once per album
                        if (currAlbumId >= 0L && currAlbumId != lastAlbumId[0] && Constant.forceReplaceAlbumArt
                                && !isRemovePicture && !pictureMap.isEmpty()) {
                            // Album art is replaced once per change of album, only when forced
                            // replacement is on and a picture was written. The picture is decoded
                            // at most screen-sized. If decoding did not shrink it and the type is
                            // known, the original bytes are used; otherwise the decoded bitmap is.
                            byte[] pictureData = (byte[]) pictureMap.get("data");
                            int imgWidth = (Integer) pictureMap.get("imgWidth");
                            int imgHeight = (Integer) pictureMap.get("imgHeight");
                            String mimeType = (String) pictureMap.get("mimeType");
                            long oldAlbumId = lastAlbumId[0];
                            int screenSize = Math.min(BatchService.this.getResources().getDisplayMetrics().widthPixels,
                                    BatchService.this.getResources().getDisplayMetrics().heightPixels);
                            Bitmap b = decodeSampledBitmap(BatchService.this, pictureData, imgWidth, imgHeight, screenSize, screenSize);
                            if (b != null) {
                                if (pictureData != null && pictureData.length > 0 && imgWidth > 0 && imgHeight > 0
                                        && imgWidth <= b.getWidth() && imgHeight <= b.getHeight()
                                        && !TextUtils.isEmpty(mimeType)) {
                                    errorMessage = SongDetailActivity.updateAlbumArt(BatchService.this.getApplicationContext(), currAlbumId, null,
                                            false, pictureData, mimeType, BatchService.this.mAlbumIdMap);
                                } else {
                                    errorMessage = SongDetailActivity.updateAlbumArt(BatchService.this.getApplicationContext(), currAlbumId, b,
                                            false, null, null, BatchService.this.mAlbumIdMap);
                                }
                            }
                            // The album is recorded even when decoding failed, so the next file of
                            // the same album does not try again.
                            lastAlbumId[0] = currAlbumId;
                        }
                        if (!TextUtils.isEmpty(errorMessage)) {
                            TagMergeTask.this.reportMessage("update albumart fail: " + errorMessage);
                        }
                    }
                }, new String[]{musicInfo.path});
                counter = okCount;
            } else if (mCacheCopyCancelled) {
                logIgnoredSong(mOperationName, this.musicInfo);
                counter = skipCount;
            } else {
                writeLog(mOperationName, this.musicInfo.path, "update tags fail ");
                counter = failCount;
            }
            counter.getAndIncrement();
        }

        @Override
        public void reportMessage(String msg) {
            writeLog(mOperationName, musicInfo.path, msg);
        }

        /** "<keep>" in the new value stands for the old value. */
        public final String mergeValue(String oldVal, String newVal) {
            // "<keep>" alone keeps the old value, and inside other text it is replaced by the old
            // value, so old "Love" with new "<keep> (Live)" gives "Love (Live)". A blank new value
            // is returned unchanged and, with clearAll, written as it is.
            if (StringUtils.isNotBlank(newVal)) {
                if (newVal.equals("<keep>")) {
                    return oldVal;
                }
                if (newVal.contains("<keep>")) {
                    return newVal.replace("<keep>", oldVal);
                }
            }
            return newVal;
        }
    }

    /**
     * Applies the chosen correction options to one song, entirely in its constructor. These cover
     * text tag conversion or clearing, lyric changes, Chinese file name conversion, and saving the
     * lyric or picture as files. The song counts as failed if any step failed, as ok if anything
     * changed or a picture file was written, and as skipped otherwise.
     */
    public class CorrectTask implements MessageListener {
        public MusicInfo musicInfo;

        public CorrectTask(MusicInfo musicInfo, Map<String, Object> map, Set<CorrectOption> tagTypeSet, boolean isOverwriteLyric) {
            String msg = "ActionCorrectHandle tagTypeSet:" + tagTypeSet + ",pictureMap:" + map;
            this.musicInfo = musicInfo;
            MusicTag.TextTag newTags = new MusicTag.TextTag();
            // cover is the embedded picture read by handleWork, or null.
            byte[] cover = (byte[]) map.get("data");
            boolean clearAllTags = tagTypeSet.contains(CorrectOption.CLEAR_ALL_TAGS);
            boolean isFailed = false;
            Integer zero = 0;
            boolean removePicture = true;
            boolean workTextTags;
            boolean workLyric;
            boolean saveLrcFile;
            boolean savePictureFile;
            String lrc;
            File lrcFile;
            // Clearing all tags writes empty text tags (the lyric too), and removes the picture
            // only when one exists. The lrc and picture files are left alone.
            if (clearAllTags) {
                // reset is applied to a copy of the current tags. workTextTags stays false when
                // reset leaves every compared field unchanged, so the text is not rewritten then.
                newTags.copyFrom(musicInfo.textTags);
                newTags.reset();
                MusicTag.TextTag oldTags = musicInfo.textTags;
                workTextTags = !(StringUtils.equals(newTags.title, oldTags.title) && StringUtils.equals(newTags.artist, oldTags.artist)
                        && StringUtils.equals(newTags.album, oldTags.album) && StringUtils.equals(newTags.albumArtist, oldTags.albumArtist)
                        && StringUtils.equals(newTags.genre, oldTags.genre) && StringUtils.equals(newTags.composer, oldTags.composer)
                        && StringUtils.equals(newTags.year, oldTags.year) && StringUtils.equals(newTags.comment, oldTags.comment)
                        && StringUtils.equals(newTags.lyricist, oldTags.lyricist) && StringUtils.equals(newTags.lyrics, oldTags.lyrics)
                        && newTags.track == oldTags.track && newTags.disc == oldTags.disc
                        && StringUtils.equals(newTags.trackStr, oldTags.trackStr) && StringUtils.equals(newTags.discStr, oldTags.discStr));
                if (cover == null || cover.length <= 0) {
                    removePicture = false;
                }
                lrc = null;
                lrcFile = null;
                workLyric = false;
                saveLrcFile = false;
                savePictureFile = false;
            } else {
                // When both directions are chosen, traditional to simplified wins.
                if (tagTypeSet.contains(CorrectOption.TAGS_CONVERT_CHT_TO_CHS)) {
                    convertTags(BatchService.this, ChineseConverter.SIMPLIFIED, newTags, musicInfo.textTags);
                    workTextTags = true;
                } else if (!tagTypeSet.contains(CorrectOption.TAGS_CONVERT_CHS_TO_CHT)) {
                    workTextTags = false;
                } else {
                    convertTags(BatchService.this, ChineseConverter.TRADITIONAL, newTags, musicInfo.textTags);
                    workTextTags = true;
                }
                // Clearing the comment needs the other fields copied first when no conversion has
                // filled newTags.
                if (tagTypeSet.contains(CorrectOption.CLEAR_COMMENT_TAG) && !TextUtils.isEmpty(musicInfo.textTags.comment)) {
                    if (!workTextTags) {
                        newTags.copyFrom(musicInfo.textTags);
                    }
                    newTags.comment = "";
                    workTextTags = true;
                }
                // The lyric comes from the lrc file when importing, otherwise from the tag. Of
                // removal, time-tag removal and reformatting, only the first chosen in that order
                // is applied, and a Chinese conversion follows it.
                if (tagTypeSet.contains(CorrectOption.LYRIC_IMPORT)) {
                    File importFile = Util.findLyricFile(new File(musicInfo.path), musicInfo.textTags);
                    if (importFile != null && importFile.exists()) {
                        lrc = SongDetailActivity.readTextFile(importFile);
                        workLyric = StringUtils.isNotBlank(lrc);
                    } else {
                        lrc = null;
                        workLyric = false;
                    }
                } else {
                    lrc = musicInfo.textTags.lyrics;
                    workLyric = false;
                }
                // The lrc file name is built from the old tags; it is rebuilt after a file rename.
                lrcFile = Util.buildLyricFile(new File(musicInfo.path), musicInfo.textTags);
                if (!TextUtils.isEmpty(lrc)) {
                    if (tagTypeSet.contains(CorrectOption.LYRIC_REMOVE)) {
                        lrc = "";
                        workLyric = true;
                    } else if (tagTypeSet.contains(CorrectOption.LYRIC_REMOVE_TIMETAG)) {
                        lrc = Lyric.normalize(lrc);
                        workLyric = true;
                    } else if (tagTypeSet.contains(CorrectOption.LYRIC_REFORMAT)
                            || tagTypeSet.contains(CorrectOption.LYRIC_DELETE_BLANK_TEXT_LINES)
                            || tagTypeSet.contains(CorrectOption.LYRIC_DELETE_HEAD_TAGS)) {
                        lrc = Lyric.convert(lrc,
                                tagTypeSet.contains(CorrectOption.LYRIC_DELETE_BLANK_TEXT_LINES),
                                tagTypeSet.contains(CorrectOption.LYRIC_DELETE_HEAD_TAGS));
                        workLyric = true;
                    }
                    if (tagTypeSet.contains(CorrectOption.TAGS_CONVERT_CHT_TO_CHS)) {
                        ChineseConverter converter = ChineseConverter.SIMPLIFIED;
                        converter.init(BatchService.this.getApplicationContext());
                        lrc = converter.convert(lrc);
                        workLyric = true;
                    } else if (tagTypeSet.contains(CorrectOption.TAGS_CONVERT_CHS_TO_CHT)) {
                        ChineseConverter converter = ChineseConverter.TRADITIONAL;
                        converter.init(BatchService.this.getApplicationContext());
                        lrc = converter.convert(lrc);
                        workLyric = true;
                    }
                }
                // Saving as a file needs a lyric, and either overwriting, no name, or no existing
                // file. A null name is let through and logged as a failed lrc write. With
                // LYRIC_SAVE_AS alone, the tag lyric is saved to a file without rewriting the tag.
                saveLrcFile = !TextUtils.isEmpty(lrc) && tagTypeSet.contains(CorrectOption.LYRIC_SAVE_AS)
                        && (isOverwriteLyric || lrcFile == null || !lrcFile.exists());
                removePicture = false;
                savePictureFile = cover != null && cover.length > 0 && tagTypeSet.contains(CorrectOption.PICTURE_SAVE_AS);
            }

            boolean needScan;
            boolean changed;
            // With nothing to write, the file is left alone. Otherwise tagsToWrite is null when
            // the text stays as it is, and lrc is null unless the lyric changed. workLyric serves
            // as the overwrite flag, so the empty lyric from LYRIC_REMOVE clears the tag.
            if (!workTextTags && !removePicture && !workLyric) {
                changed = false;
                needScan = false;
            } else {
                Map<String, Object> newMap = new HashMap<>();
                if (removePicture) {
                    newMap.put("data", new byte[0]);
                    newMap.put("mimeType", "");
                    newMap.put("imgWidth", zero);
                    newMap.put("imgHeight", zero);
                }
                MusicTag.TextTag tagsToWrite = !workTextTags ? null : newTags;
                if (!workLyric) {
                    lrc = null;
                }
                if (writeTagsToFile(BatchService.this, musicInfo, newMap, lrc, workLyric, false, tagsToWrite, true, null, null, this)) {
                    changed = true;
                    needScan = true;
                    isFailed = false;
                } else if (!mCacheCopyCancelled) {
                    writeLog(mOperationName, this.musicInfo.path, "update tags fail ");
                    changed = false;
                    needScan = false;
                    isFailed = true;
                } else {
                    changed = false;
                    needScan = false;
                    isFailed = false;
                }
            }

            // convert the file name between simplified and traditional Chinese
            String filePath = musicInfo.path;
            // The file name conversion runs only when the tag write neither failed nor was
            // cancelled. The base name is converted and the extension kept. If that changes the
            // name and the target does not exist, the file is moved, both paths are rescanned and
            // the history moves to the new path. The lrc and cover sidecars are renamed when their
            // targets are free.
            if (!mCacheCopyCancelled && !isFailed && (tagTypeSet.contains(CorrectOption.FILENAME_CONVERT_CHT_TO_CHS)
                    || tagTypeSet.contains(CorrectOption.FILENAME_CONVERT_CHS_TO_CHT))) {
                File file = new File(musicInfo.path);
                StringBuilder builder = new StringBuilder().append(file.getParent()).append(File.separator);
                ChineseConverter converter = tagTypeSet.contains(CorrectOption.FILENAME_CONVERT_CHS_TO_CHT)
                        ? ChineseConverter.TRADITIONAL : ChineseConverter.SIMPLIFIED;
                converter.init(BatchService.this.getApplicationContext());
                filePath = builder.append(converter.convert(Util.baseNameOf(musicInfo.path))).append(Util.getExtension(file.getName())).toString();
                if (!filePath.equals(musicInfo.path)) {
                    File newFile = new File(filePath);
                    long oldAlbumId = SongDetailActivity.findAlbumIdByPath(BatchService.this.getApplicationContext(), musicInfo.path);
                    if (!newFile.exists() && moveFileWithContext(BatchService.this.getApplicationContext(), file, newFile, newFile.getName())) {
                        scanMediaFiles(BatchService.this, oldAlbumId, new String[]{musicInfo.path, filePath});
                        TagsDbHelper.HistoryDbSession.renameHistoryPath(BatchService.this.getApplicationContext(), musicInfo.path, filePath);
                        lrcFile = Util.buildLyricFile(newFile, musicInfo.textTags);
                        // The lrc file for saving is recomputed from the new song path.
                        saveLrcFile = !TextUtils.isEmpty(lrc) && tagTypeSet.contains(CorrectOption.LYRIC_SAVE_AS)
                                && (isOverwriteLyric || lrcFile == null || !lrcFile.exists());
                        // the lrc and cover files that share the song's name are renamed with it
                        File oldLrcFile = lrcFileOf(musicInfo.path);
                        if (oldLrcFile.exists()) {
                            File newLrcFile = lrcFileOf(filePath);
                            if (!newLrcFile.exists()) {
                                moveFileWithContext(BatchService.this, oldLrcFile, newLrcFile, newLrcFile.getName());
                            }
                        }
                        File oldCoverFile = findPictureFile(musicInfo.path);
                        if (oldCoverFile != null) {
                            File newCoverFile = withExtension(filePath, Util.getExtension(oldCoverFile.getAbsolutePath()));
                            if (!newCoverFile.exists()) {
                                moveFileWithContext(BatchService.this, oldCoverFile, newCoverFile, newCoverFile.getName());
                            }
                        }
                        // scanMediaFiles already covers the new path, so the separate scan is
                        // dropped.
                        needScan = false;
                        changed = true;
                    } else {
                        // A failed rename or an existing target cancels saving the lrc and picture
                        // files.
                        reportMessage(String.format("rename file '%s' fail", file.getAbsolutePath()));
                        isFailed = true;
                        saveLrcFile = false;
                        savePictureFile = false;
                    }
                }
            }
            // Rescans the song after a change made to its tags only.
            if (needScan) {
                scanFiles(BatchService.this, null, new String[]{musicInfo.path});
            }
            if (saveLrcFile) {
                if (lrcFile != null) {
                    // Passing false makes a lyric already in musicInfo.textTags win; after the
                    // write above, that is the corrected lyric whenever the tag was changed.
                    int lrcResult = writeLyricFile(lrcFile, musicInfo, lrc, false);
                    if (lrcResult == 1) {
                        changed = true;
                    } else if (lrcResult == 2) {
                        writeLog(mOperationName, this.musicInfo.path, "writelrc fail ");
                        isFailed = true;
                    }
                } else {
                    writeLog(mOperationName, this.musicInfo.path, "writelrc fail ");
                    isFailed = true;
                }
            }
            boolean done;
            if (savePictureFile) {
                // The embedded picture is saved beside the song at its possibly new path; a result
                // of 1 marks the song done even if nothing else changed.
                int coverResult = writePictureFile(filePath, map);
                done = true;
                if (coverResult != 1) {
                    if (coverResult == 2) {
                        writeLog(mOperationName, this.musicInfo.path, "save picture fail ");
                        done = changed;
                        isFailed = true;
                    } else {
                        done = changed;
                    }
                }
            } else {
                done = changed;
            }
            // Failure outranks success, so a changed tag with a failed lrc counts as failed.
            AtomicInteger counter;
            if (isFailed) {
                counter = failCount;
            } else if (done) {
                counter = okCount;
            } else {
                logIgnoredSong(mOperationName, this.musicInfo);
                counter = skipCount;
            }
            counter.getAndIncrement();
        }

        @Override
        public void reportMessage(String msg) {
            writeLog(mOperationName, this.musicInfo.path, msg);
        }
    }

    /**
     * Handles BATCH_RELFILENAMES for one song in its constructor: CHANGE_TAGS reads tag values out
     * of the file name with the pattern, and RENAME_FILES builds a new file name from the tags.
     */
    public class RenameTask implements MessageListener {
        public MusicInfo musicInfo;
        public String pattern;

        public RenameTask(MusicInfo musicInfo, String pattern, RenameMode renameMode, boolean isRenameLrcAndPicFile) {
            this.musicInfo = musicInfo;
            this.pattern = pattern;
            // Whitespace becomes plain spaces and regex characters are escaped, with backslashes
            // first so that the backslashes added for the other characters are not doubled.
            if (renameMode == RenameMode.CHANGE_TAGS) {
                // the pattern is turned into a regex with one group per placeholder run
                String escaped = pattern.replaceAll("\\s", " ")
                        .replace("\\", "\\\\")
                        .replace("(", "\\(")
                        .replace(")", "\\)")
                        .replace("[", "\\[")
                        .replace("]", "\\]")
                        .replace("{", "\\{")
                        .replace("}", "\\}")
                        .replace("^", "\\^")
                        .replace("$", "\\$")
                        .replace("?", "\\?")
                        .replace("*", "\\*")
                        .replace("+", "\\+")
                        .replace(".", "\\.")
                        .replace("|", "\\|");
                List<String> patternList = new ArrayList<>();
                // Each run of adjacent placeholders becomes one (.*) group, and patternList keeps
                // the runs in order. "@2 - @1" gives the regex "(.*) - (.*)" with runs @2 and @1,
                // so "Foo - Bar" yields artist Foo and title Bar.
                Matcher matcher = Pattern.compile("(@[0-8])+").matcher(escaped);
                while (matcher.find()) {
                    patternList.add(matcher.group());
                }
                String regex = escaped.replaceAll("(@[0-8])+", "(.*)");
                // Whitespace in the name becomes spaces, which also keeps tabs out of the text
                // that PatternSplitter marks with tabs.
                String filename = Util.baseNameOf(this.musicInfo.path).replaceAll("\\s", " ");
                PatternSplitter splitter = new PatternSplitter(filename, regex);
                MusicTag.TextTag oldTag = this.musicInfo.textTags;
                MusicTag.TextTag tag = new MusicTag.TextTag();
                HashSet<SaveOption> saveOptionSet = new HashSet<>();
                HashSet<OverwriteOption> overwriteOptionSet = new HashSet<>();
                // Parts beyond the placeholder runs are ignored. A run other than a single
                // placeholder, or @4@5, @4 or @5 followed by one more, reaches the default case
                // and sets nothing.
                for (int i = 0; i < splitter.parts.size(); i++) {
                    String placeholder = i < patternList.size() ? patternList.get(i) : null;
                    String value = splitter.parts.get(i).trim();
                    if (placeholder != null) {
                        // "@4@5", "@4" or "@5" directly followed by another placeholder: leading digits are the number
                        Matcher matcher1 = Pattern.compile("(?>(@4@5|@4|@5))(@[0-8])").matcher(placeholder);
                        Matcher matcher2 = Pattern.compile("(\\d*)(\\D*)").matcher(value);
                        // For a run such as "@4@5@1" with the value "0103Intro", the digits "0103"
                        // go to disc and track and the rest goes to the following placeholder. A
                        // value that is not digits followed by non-digits, such as "01 A 2", is
                        // skipped. The atomic group tries @4@5 before @4 or @5 and does not back
                        // off.
                        if (matcher1.matches()) {
                            if (!matcher2.matches()) {
                                continue;
                            }
                            if (StringUtils.isNotBlank(matcher2.group(1))) {
                                applyTagPattern(matcher1.group(1), matcher2.group(1), oldTag, tag, saveOptionSet, overwriteOptionSet);
                            }
                            if (!StringUtils.isNotBlank(matcher2.group(2))) {
                                continue;
                            }
                            placeholder = matcher1.group(2);
                            value = matcher2.group(2);
                        }
                        applyTagPattern(placeholder, value, oldTag, tag, saveOptionSet, overwriteOptionSet);
                    }
                }
                saveOptionSet.isEmpty();
                AtomicInteger counter;
                // With no changed field the song is skipped. Otherwise the collected options are
                // written with forceWrite, so a track or disc of 0 from the name is kept.
                if (!saveOptionSet.isEmpty()) {
                    if (writeTagsToFile(BatchService.this, this.musicInfo, new HashMap<String, Object>(), null, false, true, tag, false,
                            saveOptionSet, overwriteOptionSet, this)) {
                        okCount.getAndIncrement();
                        scanFiles(BatchService.this, null, new String[]{this.musicInfo.path});
                        return;
                    }
                    if (!mCacheCopyCancelled) {
                        writeLog(mOperationName, this.musicInfo.path, "change tags fail ");
                        counter = failCount;
                    } else {
                        reportIgnored();
                        counter = skipCount;
                    }
                } else {
                    reportIgnored();
                    counter = skipCount;
                }
                counter.getAndIncrement();
            } else if (renameMode == RenameMode.RENAME_FILES) {
                // Placeholders @1 to @8 stand for title, artist, album, disc, track, year, comment
                // and album artist. Track is padded to two digits and disc is not, so disc 1,
                // track 3 and title "Title" with "@4-@5 @1" give "1-03 Title".
                MusicTag.TextTag tags = musicInfo.textTags;
                String title = StringUtils.defaultString(tags.title).trim();
                String artist = StringUtils.defaultString(tags.artist).trim();
                String album = StringUtils.defaultString(tags.album).trim();
                String disc = String.valueOf(tags.disc);
                String track = String.format("%02d", Integer.valueOf(tags.track));
                String year = StringUtils.defaultString(tags.year).trim();
                String comment = StringUtils.defaultString(tags.comment).trim();
                String albumArtist = StringUtils.defaultString(tags.albumArtist).trim();
                AtomicInteger counter;
                // A pattern using @1 or @2 needs that tag to be non-empty; otherwise the song is
                // logged and counted as failed.
                if (!(this.pattern.contains("@1") && title.isEmpty() || this.pattern.contains("@2") && artist.isEmpty())) {
                    // Slashes become semicolons so that a tag value cannot add folder levels, and
                    // whitespace becomes plain spaces.
                    String newFileName = this.pattern.replace("@1", title)
                            .replace("@2", artist)
                            .replace("@3", album)
                            .replace("@4", disc)
                            .replace("@5", track)
                            .replace("@6", year)
                            .replace("@7", comment)
                            .replace("@8", albumArtist)
                            .replace("/", ";")
                            .replaceAll("[\\s]", " ");
                    if (!newFileName.isEmpty()) {
                        File oldFile = new File(this.musicInfo.path);
                        File oldLrcFile;
                        File oldCoverFile;
                        // Sidecars are moved only when asked. A missing lrc is left out, and the
                        // cover is whichever picture findPictureFile finds.
                        if (isRenameLrcAndPicFile) {
                            oldLrcFile = lrcFileOf(this.musicInfo.path);
                            if (!oldLrcFile.exists()) {
                                oldLrcFile = null;
                            }
                            oldCoverFile = findPictureFile(this.musicInfo.path);
                        } else {
                            oldLrcFile = null;
                            oldCoverFile = null;
                        }
                        String newPath = oldFile.getParent() + File.separator + newFileName + Util.getExtension(oldFile.getName());
                        File newFile = new File(newPath);
                        // an existing file with another name gets a numbered suffix
                        if (newFile.exists() && !newFile.getName().equals(oldFile.getName())) {
                            // When another file holds the target name, " (1)", " (2)" and so on
                            // are tried until one is free.
                            int n = 1;
                            while (true) {
                                newPath = oldFile.getParent() + File.separator + newFileName + " (" + n + ")" + Util.getExtension(oldFile.getName());
                                newFile = new File(newPath);
                                if (!newFile.exists()) {
                                    break;
                                }
                                n++;
                            }
                        }
                        File newLrcFile;
                        // A sidecar is moved only if its new name is free.
                        if (oldLrcFile == null || (newLrcFile = lrcFileOf(newFile.getAbsolutePath())).exists()) {
                            newLrcFile = null;
                        }
                        File newCoverFile;
                        if (oldCoverFile == null || (newCoverFile = withExtension(newFile.getAbsolutePath(),
                                Util.getExtension(oldCoverFile.getAbsolutePath()))).exists()) {
                            newCoverFile = null;
                        }
                        String name = newFile.getName();
                        oldFile.getName();
                        // A name that comes out unchanged is a skip, not a failure.
                        if (name.equals(oldFile.getName())) {
                            reportIgnored();
                            skipCount.getAndIncrement();
                            return;
                        }
                        long oldAlbumId = SongDetailActivity.findAlbumIdByPath(BatchService.this.getApplicationContext(), this.musicInfo.path);
                        // Sidecar moves are attempted after the song has moved, and their results
                        // do not affect the count.
                        if (moveFileForService(BatchService.this, oldFile, newFile, name)) {
                            if (oldLrcFile != null && newLrcFile != null) {
                                moveFileForService(BatchService.this, oldLrcFile, newLrcFile, newLrcFile.getName());
                            }
                            if (oldCoverFile != null && newCoverFile != null) {
                                moveFileForService(BatchService.this, oldCoverFile, newCoverFile, newCoverFile.getName());
                            }
                            okCount.getAndIncrement();
                            // The old and new paths are scanned together with the old album id,
                            // and history entries move to the new path.
                            scanMediaFiles(BatchService.this, oldAlbumId, new String[]{this.musicInfo.path, newPath});
                            TagsDbHelper.HistoryDbSession.renameHistoryPath(BatchService.this.getApplicationContext(), this.musicInfo.path, newPath);
                            return;
                        }
                    }
                    writeLog(mOperationName, this.musicInfo.path, "rename fail ");
                } else {
                    writeLog(mOperationName, this.musicInfo.path, "title or artist tags are empty");
                }
                counter = failCount;
                counter.getAndIncrement();
            }
        }

        @Override
        public void reportMessage(String msg) {
            writeLog(mOperationName, musicInfo.path, msg);
        }

        public void reportIgnored() {
            logIgnoredSong(mOperationName, musicInfo);
        }

        /**
         * Sets one tag field from a matched value, adding its save and overwrite options when the
         * value differs from the song's current one. Number placeholders parse the value, and a
         * non-number leaves that field unset with no options.
         */
        public final void applyTagPattern(String placeholder, String value, MusicTag.TextTag oldTag, MusicTag.TextTag tag,
                Set<SaveOption> saveOptionSet, Set<OverwriteOption> overwriteOptionSet) {
            try {
                switch (placeholder) {
                    case "@4@5": {
                        // disc * 100 + track
                        int number = Integer.parseInt(value);
                        // "0312" gives disc 3 and track 12, and "12" gives disc 0 and track 12. If
                        // both already match the song, no option is added.
                        tag.disc = number / 100;
                        tag.track = number % 100;
                        tag.discStr = String.valueOf(tag.disc);
                        tag.trackStr = String.valueOf(tag.track);
                        if (StringUtils.equals(tag.discStr, oldTag.discStr) && StringUtils.equals(tag.trackStr, oldTag.trackStr)) {
                            return;
                        }
                        saveOptionSet.add(SaveOption.DISC_SAVE_TAG);
                        saveOptionSet.add(SaveOption.TRACK_SAVE_TAG);
                        overwriteOptionSet.add(OverwriteOption.OVERWRITE_DISC);
                        overwriteOptionSet.add(OverwriteOption.OVERWRITE_TRACK);
                        break;
                    }
                    // Text placeholders store the value in any case but add options only for a
                    // non-empty, changed value, so writeTagsToFile ignores the field otherwise.
                    case "@1":
                        tag.title = value;
                        if (!TextUtils.isEmpty(value) && !StringUtils.equals(tag.title, oldTag.title)) {
                            saveOptionSet.add(SaveOption.TITLE_SAVE_TAG);
                            overwriteOptionSet.add(OverwriteOption.OVERWRITE_TITLE);
                        }
                        break;
                    case "@2":
                        tag.artist = value;
                        if (!TextUtils.isEmpty(value) && !StringUtils.equals(tag.artist, oldTag.artist)) {
                            saveOptionSet.add(SaveOption.ARTIST_SAVE_TAG);
                            overwriteOptionSet.add(OverwriteOption.OVERWRITE_ARTIST);
                        }
                        break;
                    case "@3":
                        tag.album = value;
                        if (!TextUtils.isEmpty(value) && !StringUtils.equals(tag.album, oldTag.album)) {
                            saveOptionSet.add(SaveOption.ALBUM_SAVE_TAG);
                            overwriteOptionSet.add(OverwriteOption.OVERWRITE_ALBUM);
                        }
                        break;
                    case "@4":
                        tag.disc = Integer.parseInt(value);
                        tag.discStr = String.valueOf(tag.disc);
                        if (!StringUtils.equals(tag.discStr, oldTag.discStr)) {
                            saveOptionSet.add(SaveOption.DISC_SAVE_TAG);
                            overwriteOptionSet.add(OverwriteOption.OVERWRITE_DISC);
                        }
                        break;
                    case "@5":
                        tag.track = Integer.parseInt(value);
                        tag.trackStr = String.valueOf(tag.track);
                        if (!StringUtils.equals(tag.trackStr, oldTag.trackStr)) {
                            saveOptionSet.add(SaveOption.TRACK_SAVE_TAG);
                            overwriteOptionSet.add(OverwriteOption.OVERWRITE_TRACK);
                        }
                        break;
                    case "@6":
                        tag.year = value;
                        if (!TextUtils.isEmpty(value) && !StringUtils.equals(tag.year, oldTag.year)) {
                            saveOptionSet.add(SaveOption.YEAR_SAVE_TAG);
                            overwriteOptionSet.add(OverwriteOption.OVERWRITE_YEAR);
                        }
                        break;
                    case "@7":
                        tag.comment = value;
                        if (!TextUtils.isEmpty(value) && !StringUtils.equals(tag.comment, oldTag.comment)) {
                            saveOptionSet.add(SaveOption.COMMENT_SAVE_TAG);
                            overwriteOptionSet.add(OverwriteOption.OVERWRITE_COMMENT);
                        }
                        break;
                    case "@8":
                        tag.albumArtist = value;
                        if (!TextUtils.isEmpty(value) && !StringUtils.equals(tag.albumArtist, oldTag.albumArtist)) {
                            saveOptionSet.add(SaveOption.ALBUMARTIST_SAVE_TAG);
                            overwriteOptionSet.add(OverwriteOption.OVERWRITE_ALBUMARTIST);
                        }
                        break;
                    default:
                        break;
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * How BATCH_RELFILENAMES uses its pattern.
     */
    public enum RenameMode {
        RENAME_FILES,
        CHANGE_TAGS
    }

    /**
     * Options for BATCH_CORRECT. CorrectTask lets CLEAR_ALL_TAGS take over every other option
     * except the file name conversions.
     */
    public enum CorrectOption {
        LYRIC_REFORMAT,
        LYRIC_REMOVE_TIMETAG,
        LYRIC_DELETE_BLANK_TEXT_LINES,
        LYRIC_DELETE_HEAD_TAGS,
        LYRIC_REMOVE,
        LYRIC_SAVE_AS,
        LYRIC_IMPORT,
        PICTURE_SAVE_AS,
        CLEAR_COMMENT_TAG,
        CLEAR_ALL_TAGS,
        TAGS_CONVERT_CHT_TO_CHS,
        TAGS_CONVERT_CHS_TO_CHT,
        FILENAME_CONVERT_CHT_TO_CHS,
        FILENAME_CONVERT_CHS_TO_CHT
    }

    /**
     * Lets a found value replace an existing one; without it, only empty fields or missing files
     * are filled.
     */
    public enum OverwriteOption {
        OVERWRITE_PICTURE,
        OVERWRITE_LYRIC,
        OVERWRITE_TITLE,
        OVERWRITE_ARTIST,
        OVERWRITE_ALBUM,
        OVERWRITE_YEAR,
        OVERWRITE_TRACK,
        OVERWRITE_DISC,
        OVERWRITE_GENRE,
        OVERWRITE_COMMENT,
        OVERWRITE_ALBUMARTIST
    }

    /**
     * What auto-match saves. The order matters, because MatchTask treats every option from
     * TITLE_SAVE_TAG onward as a text tag.
     */
    public enum SaveOption {
        PICTURE_SAVE_TAG,
        PICTURE_SAVE_FILE,
        LYRIC_SAVE_TAG,
        LYRIC_SAVE_LRC,
        TITLE_SAVE_TAG,
        ARTIST_SAVE_TAG,
        ALBUM_SAVE_TAG,
        YEAR_SAVE_TAG,
        TRACK_SAVE_TAG,
        DISC_SAVE_TAG,
        GENRE_SAVE_TAG,
        COMMENT_SAVE_TAG,
        ALBUMARTIST_SAVE_TAG
    }
}
