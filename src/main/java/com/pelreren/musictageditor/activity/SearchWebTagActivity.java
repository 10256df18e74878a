/*
 * Searches several online sources for tags that match the song passed in the intent, lists the
 * merged results with their cover art and lyric marks, and returns the chosen result to the
 * caller. SearchTask runs each pass in the background while holding PictureDownloadTask.LOCK. It
 * scores the items of each per-pass page list and moves them into the static cachedResults list
 * within per-source quotas, then publishes index ranges that UiHandler turns into picture and
 * lyric downloads on searchPool. Results, pages, lyric entries and picture sizes live in static
 * fields, so reopening the screen for the same unique code and keywords shows them again at once.
 * ResultAdapter shows only the first shownCount results, a count set on the main thread. A row
 * click clears the fields the user turned off before building the result intent, and a load-more
 * starts a new SearchTask that replays the same page order.
 */
package com.pelreren.musictageditor.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.w.AppHelper;

import app.dialog.ProgressDialog;
import app.feedback.ItemClickSupport;
import app.feedback.JsonPrefs;
import app.recycler.ListBuilder;
import app.recycler.LoadMoreAdapter;
import app.download.LyricDownloadTask;
import app.download.PictureDownloadTask;
import app.download.BitmapCache;
import tagedit.songtag.SongTagData;

import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;
import com.pelreren.musictageditor.Web.Kuwo.KuwoSearcher;
import com.pelreren.musictageditor.Web.Music163.Music163Searcher;
import com.pelreren.musictageditor.Web.QQ.QQSearcher;
import com.pelreren.musictageditor.Web.SearchSongInfo;
import com.pelreren.musictageditor.Web.Xiami.XiamiSearcher2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public class SearchWebTagActivity extends AppCompatActivity {
    /**
     * Shared by every instance of the screen. Picture and lyric downloads run on these 15 threads,
     * while the search itself, artwork decoding and building the result intent use the executors
     * in Constant.
     */
    public static final Executor searchPool = Executors.newFixedThreadPool(15);
    /**
     * Together with cachedKey, identifies the file whose results the static lists hold. onCreate
     * compares both before reusing the lists and overwrites both right after starting a new
     * search.
     */
    public static String cachedUniqueCode = "";
    public static String cachedKey = "";
    /**
     * Set true by SearchTask.onPostExecute when a run ends, and set false when onCreate clears the
     * caches. onCreate reuses cachedResults only while it is true.
     */
    public static boolean hasCachedResults;
    /**
     * Every result moved in so far, in display order. SearchTask appends to it in the background,
     * and the adapter reads it on the main thread, up to shownCount only.
     */
    public static ArrayList<SearchSongInfo> cachedResults = new ArrayList<>();
    /**
     * Result pages keyed by pass index. moveToResults removes each item it takes, so a page keeps
     * only what is left for the next load-more run.
     */
    public static Map<Integer, List<SearchSongInfo>> cachedSearchPages = new HashMap<>();
    /**
     * Outcome of the last finished run. A progress run that finds results already present returns
     * this value again instead of searching.
     */
    public static boolean lastSearchSucceeded;
    /**
     * Keyed by local picture path, holding the decoded file's full size as width and height joined
     * by "x", e.g. "500x500". onBindViewHolder shows it in the row's pixel label.
     */
    public static Map<String, String> artworkSizes = new HashMap<>();
    /**
     * One entry per result that has a titled lyric, together with that result's list position.
     * Lyric downloads and code 260 refer to an entry by its index in this list, not by list
     * position.
     */
    public static ArrayList<ResultEntry> cachedEntries = new ArrayList<>();
    /**
     * Wrapped in a synchronized list because the handler adds tasks while onDestroy may iterate.
     * Iterating it needs the list's own lock, which onDestroy takes.
     */
    public final List<AsyncTask> runningTasks =
            Collections.synchronizedList(new ArrayList<AsyncTask>());
    /**
     * Decoded artwork keyed by local path. ArtworkLoadTask fills it and onBindViewHolder reads it,
     * so a path decoded once is not decoded again on rebinding.
     */
    public final BitmapCache artworkCache = new BitmapCache();
    /**
     * Maps a picture address, as given by pictureAddress, to its index in groups. Results that
     * share an address therefore share one download.
     */
    public Map<String, Integer> groupIndexByKey = new HashMap<>();
    /**
     * Kept per instance, unlike the static result lists. When cached results are reused, it starts
     * empty and the search task rebuilds it from position 0.
     */
    public ArrayList<PictureGroup> groups = new ArrayList<>();
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public ProgressBar progressBar;
    public LayerDrawable statusBackground;
    public TextView titleView;
    public TextView subtitleView;
    public ResultAdapter adapter;
    public ListBuilder listBuilder;
    public MusicTag.TextTag tagText = new MusicTag.TextTag();
    /**
     * loadMore replaces it with a new task for each further run, and the adapter's load-more
     * listener follows. onDestroy cancels whichever task is current.
     */
    public SearchTask searchTask;
    public UiHandler uiHandler;
    /**
     * File name of the picture picked by a row click, handed to PictureDownloadTask.trimCache in
     * onDestroy. It stays null when no row with an existing picture file was clicked.
     */
    public String currentFileName;

    /**
     * Starts the download of one group's picture. The task gets the handler and code 259, which
     * UiHandler handles by refreshing every row of that group. It is called for code 261, so
     * groupIndex comes from a range that groupPictures returned.
     */
    public static void startPictureDownload(SearchWebTagActivity activity, int groupIndex) {
        PictureDownloadTask task = new PictureDownloadTask(
                activity.getApplicationContext(), activity.uiHandler,
                259, activity.searchTask,
                activity.groups.get(groupIndex).request,
                groupIndex);
        task.executeOnExecutor(searchPool, new Void[0]);
        // Tracked so onDestroy can cancel it along with the others.
        activity.runningTasks.add(task);
    }

    /**
     * Starts the download of one cachedEntries lyric. position is an index into cachedEntries, and
     * code 260 is the code UiHandler maps back to the entry's row.
     */
    public static void startLyricDownload(SearchWebTagActivity activity, int position) {
        LyricDownloadTask task = new LyricDownloadTask(activity.uiHandler,
                260, activity.searchTask,
                cachedEntries.get(position).lyric,
                position);
        task.executeOnExecutor(searchPool, new Void[0]);
        activity.runningTasks.add(task);
    }

    // A Kuwo request keeps its song's address in url; the other sources keep the image address in
    // title.
    public static String pictureAddress(PictureDownloadTask.PictureRequest request) {
        return !TextUtils.isEmpty(request.url) ? request.url : request.title;
    }

    public static boolean isSearchSucceeded() {
        return lastSearchSucceeded;
    }

    /**
     * Returned as a raw Map, so each reader in SearchTask casts the page it gets to
     * List<SearchSongInfo>.
     */
    public static Map getCachedSearchPages() {
        return cachedSearchPages;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Util.applyDarkTheme(this);
        super.onCreate(savedInstanceState);
        Util.applyThemeOverlays(this);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_24dp);

        getSupportActionBar().setCustomView(R.layout.toolbar_customview4);
        View customeView = getSupportActionBar().getCustomView();
        Toolbar.LayoutParams params = (Toolbar.LayoutParams) customeView.getLayoutParams();
        // -1 is MATCH_PARENT, so the custom title view fills the toolbar both ways.
        params.width = -1;
        params.height = -1;
        customeView.setLayoutParams(params);
        titleView = (TextView) customeView.findViewById(R.id.tvKeywordTitle);
        subtitleView = (TextView) customeView.findViewById(R.id.tvKeywordSubtitle);
        progressBar = (ProgressBar) customeView.findViewById(R.id.progressBar);

        recyclerView = (RecyclerView) findViewById(R.id.listView);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        Intent i = getIntent();
        // The intent must carry the tags under "song_tags". Their title, artist and album fill the
        // header and seed every query below.
        tagText = i.getParcelableExtra("song_tags");
        titleView.setText(tagText.title);
        subtitleView.setText(tagText.artist + " - " + tagText.album);

        uiHandler = new UiHandler(this);

        // Created before the adapter so that it can serve as the load-more listener. showProgress
        // true makes it show the progress bar and, when results are reused, reset and queue their
        // pictures.
        searchTask = new SearchTask(this, true);

        adapter = new ResultAdapter();
        listBuilder = ListBuilder.create(adapter);
        listBuilder.adapter.loadMoreListener = searchTask;
        listBuilder.attachTo(recyclerView);
        ItemClickSupport.bindItemClick(recyclerView,
                (ItemClickSupport.OnItemClickListener) listBuilder.adapter);

        final String UNIQUE_CODE = i.getStringExtra("unique_code");
        // Artist, title and album joined with " - ", e.g. "A - T - B". Both this string and the
        // unique code must equal the cached values before the cached results are reused.
        final String keywords = tagText.artist + " - " + tagText.title + " - " + tagText.album;

        // On reuse the cached rows appear at once. The search task still runs below, and its early
        // branch only queues the pictures again.
        if (hasCachedResults && !TextUtils.isEmpty(UNIQUE_CODE) &&
                UNIQUE_CODE.equals(cachedUniqueCode) && !TextUtils.isEmpty(keywords) &&
                keywords.equals(cachedKey) && !cachedResults.isEmpty()) {
            adapter.showResults();
        } else {
            // The search holds this lock for its whole run. Clearing here therefore waits until a
            // run started by an earlier screen has returned, so that run does not add to emptied
            // lists.
            synchronized (PictureDownloadTask.LOCK) {
                cachedResults.clear();
                cachedEntries.clear();
                artworkSizes.clear();
                cachedSearchPages.clear();
                hasCachedResults = false;
                lastSearchSucceeded = false;
            }
        }

        // Runs in both branches. The cache keys are set only afterwards, so they describe the
        // search now running.
        searchTask.executeOnExecutor(Constant.searchExecutor, new Void[0]);
        cachedUniqueCode = UNIQUE_CODE;
        cachedKey = keywords;

        // Below API 21 a background with a 1 dp stroke in the accent color is prepared. Any
        // failure along the way leaves statusBackground null.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                statusBackground = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.tags_src_background);
                GradientDrawable stroke = (GradientDrawable) statusBackground.findDrawableByLayerId(R.id.layerRect);
                int strokeWidth = Util.dpToPx(this, 1.0F);
                int strokeColor = AppHelper.accentColor(this);
                stroke.setStroke(strokeWidth, strokeColor);
            } catch (Exception e) {
                statusBackground = null;
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens the overwrite options dialog instead of going back. Its neutral
        // button is the one that closes the screen.
        if (item.getItemId() == android.R.id.home) {
            final Map<Constant.SearchCombinationTagsOption, Boolean> overwritePref =
                    Util.loadSearchCombinationOptions(this);
            // The choices are filled in the map's iteration order, but a click writes back by enum
            // ordinal. The map order must therefore match SearchCombinationTagsOption and the
            // entries array.
            boolean[] choices = new boolean[overwritePref.size()];
            int i = 0;
            for (Boolean b : overwritePref.values()) {
                choices[i++] = b;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.overwrite_options);
            DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Only the in-memory map changes here. Nothing is saved unless OK is pressed,
                    // and Cancel leaves the saved options as they were.
                    overwritePref.put(Constant.SearchCombinationTagsOption.values()[which], isChecked);
                }
            };
            builder.setMultiChoiceItems(R.array.overwrite_options_entries, choices, listener);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    SharedPreferences prefs = Util.getPrefs(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    // Stored as JSON under this key. commit writes synchronously, so a row click
                    // right after this loads the new options.
                    editor.putString("search_combination_tags_options", JsonPrefs.toJson(overwritePref));
                    editor.commit();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setNeutralButton(R.string.menuitem_exit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            });
            builder.show();
        }

        // Every item, the home item included, is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // The search is cancelled before the downloads so that it does not publish more ranges
        // while they are being stopped.
        searchTask.cancel(true);
        // The handler may add tasks on the main thread, and iterating a synchronized list needs
        // its lock.
        synchronized (runningTasks) {
            for (AsyncTask task : runningTasks) {
                task.cancel(true);
            }
        }
        // Drops queued messages, including pending 261 and 262 codes that would otherwise start
        // more downloads after the screen is gone.
        uiHandler.removeCallbacksAndMessages(null);
        // Passes the picked picture's file name, or null when no picture was picked.
        PictureDownloadTask.trimCache(getApplicationContext(), currentFileName);
        super.onDestroy();
    }

    /**
     * Turns the codes sent by the search and download tasks into UI work on the main thread. It
     * holds the activity weakly, so a queued message does not keep a closed screen alive, and each
     * message is dropped once the activity is gone.
     */
    public static class UiHandler extends Handler {
        public WeakReference<SearchWebTagActivity> activityRef;

        public UiHandler(SearchWebTagActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SearchWebTagActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // arg1 is an index whose meaning depends on the code: a group index for 259 and 261,
            // an entry index for 260 and 262, and a list position for 263.
            switch (msg.what) {
                // show the progress bar
                case 256:
                    activity.progressBar.setVisibility(View.VISIBLE);
                    break;
                // hide the progress bar
                case 257:
                    activity.progressBar.setVisibility(View.GONE);
                    break;
                // search finished
                case 258:
                    // When a run ends with no results, the screen closes with a toast and sets no
                    // result.
                    if (!cachedResults.isEmpty()) {
                        activity.adapter.showResults();
                    } else {
                        Toast.makeText(activity, R.string.msg_no_tags_found,
                                Toast.LENGTH_SHORT)
                                .show();

                        activity.finish();
                    }
                    break;
                // picture of a group updated
                case 259: {
                    int groupIndex = msg.arg1;
                    // Bounds checks guard against an index from a run whose lists have since been
                    // cleared or rebuilt.
                    if (groupIndex < 0 || groupIndex >= activity.groups.size()) {
                        return;
                    }
                    PictureGroup group = activity.groups.get(groupIndex);
                    // Only the group's request is downloaded. Other results with the same address
                    // have their own request objects, so they copy its local path and failed flag
                    // to show the same image.
                    for (int pos : group.indices) {
                        if (pos < 0 || pos >= cachedResults.size()) {
                            continue;
                        }
                        SearchSongInfo songInfo = cachedResults.get(pos);
                        if (songInfo.coverInfo != null && songInfo.coverInfo != group.request) {
                            songInfo.coverInfo.localPath = group.request.localPath;
                            songInfo.coverInfo.failed = group.request.failed;
                        }
                        // Positions not yet shown, at or beyond shownCount, are skipped. They bind
                        // with the copied state once showResults reveals them.
                        if (pos < activity.adapter.getItemCount()) {
                            activity.adapter.notifyItemChanged(pos);
                        }
                    }
                    break;
                }
                // lyric of an entry updated
                case 260: {
                    // arg1 is an index into cachedEntries, and the entry's stored position gives
                    // the row to refresh.
                    int entryIndex = msg.arg1;
                    if (entryIndex < 0 || entryIndex >= cachedEntries.size()) {
                        return;
                    }
                    ResultEntry entry = cachedEntries.get(entryIndex);
                    if (entry.position < 0 || entry.position >= activity.adapter.getItemCount()) {
                        return;
                    }
                    activity.adapter.notifyItemChanged(entry.position);
                    break;
                }
                // single result updated
                case 263:
                    if (msg.arg1 >= 0 && msg.arg1 < activity.adapter.getItemCount()) {
                        activity.adapter.notifyItemChanged(msg.arg1);
                    }
                    break;
                // Sent by onProgressUpdate once for each new group index.
                case 261:
                    startPictureDownload(activity, msg.arg1);
                    break;
                // Sent by onProgressUpdate once for each new lyric entry index.
                case 262:
                    startLyricDownload(activity, msg.arg1);
                    break;
            }

        }
    }

    /**
     * Results that share one picture address. indices holds their list positions, and request is
     * the first such result's picture request, the one that is downloaded.
     */
    public static class PictureGroup {
        public Set<Integer> indices = new HashSet<>();
        public PictureDownloadTask.PictureRequest request;
    }

    /**
     * A result's lyric data with the list position of that result, so a finished lyric download
     * can refresh the right row.
     */
    public static class ResultEntry {
        public SongTagData lyric;
        public int position;
    }

    /**
     * Decodes a downloaded picture off the main thread into a bitmap sized for a list row, then
     * caches it and refreshes the row that asked for it.
     */
    public static class ArtworkLoadTask extends AsyncTask<Void, Void, Bitmap> {
        public PictureDownloadTask.PictureRequest request;
        public String path;
        public int position;

        public WeakReference<SearchWebTagActivity> activityRef;
        public int width, height;

        public ArtworkLoadTask(SearchWebTagActivity activity,
                               PictureDownloadTask.PictureRequest request, int pos) {
            activityRef = new WeakReference<>(activity);
            this.request = request;
            // The path is read now. onPostExecute checks request.localPath again, so a request
            // reset in the meantime drops the result.
            path = request.localPath;
            position = pos;
        }

        @Override
        public Bitmap doInBackground(Void... nothing) {
            SearchWebTagActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            try {
                // The first pass reads only the size. The sample size is chosen from that size and
                // the album-art dimensions, so the second pass loads a smaller bitmap.
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                // Kept in fields so onPostExecute can record the file's full size.
                width = options.outWidth;
                height = options.outHeight;
                options.inJustDecodeBounds = false;
                options.inSampleSize = MusicTag.calculateSampleSize(width, height,
                        activity.getResources().getDimension(R.dimen.gridview1_albumart_width),
                        activity.getResources().getDimension(R.dimen.gridview1_albumart_height));
                Bitmap raw = BitmapFactory.decodeFile(path, options);
                Bitmap resized = Util.rotateByExif(raw, path, false);
                // The raw bitmap is recycled only when rotateByExif returned a different object.
                if (resized != raw && !raw.isRecycled()) {
                    raw.recycle();
                }
                return resized;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            SearchWebTagActivity activity = activityRef.get();
            if (activity == null || request.localPath == null) {
                return;
            }
            if (result != null) {
                activity.artworkCache.put(request.localPath, result);
                // Records the full size from the first pass, not the sampled size. A 1000x1000
                // file decoded at sample size 4 is still labeled "1000x1000".
                artworkSizes.put(request.localPath, width + "x" + height);
            } else {
                // A failed decode marks the request as failed, so the next bind shows the
                // not-found image rather than decoding again.
                request.failed = true;
            }
            // position was taken at bind time, and the row at that position is refreshed, whatever
            // result it now holds.
            activity.adapter.notifyItemChanged(position);
        }
    }

    /**
     * Carries out one search run: it fills a page per pass, scores each page and moves items into
     * cachedResults within the quotas. It then publishes the new group and entry ranges for
     * downloads. As the adapter's load-more listener, it also starts the next run.
     */
    public static class SearchTask extends AsyncTask<Void, Integer[], Boolean>
            implements LoadMoreAdapter.LoadMoreListener {
        public WeakReference<SearchWebTagActivity> activityRef;
        public MusicTag.TextTag tagData;
        public Handler uiHandler;
        /**
         * groups, groupIndexByKey, results and entries are the activity's and the static lists
         * themselves, not copies. What this task adds is therefore what the adapter and handler
         * read.
         */
        public ArrayList<PictureGroup> groups;
        public Map<String, Integer> groupIndexByKey;
        public ArrayList<SearchSongInfo> results;
        public ArrayList<ResultEntry> entries;
        public boolean showProgress;
        /**
         * Handed to the MusicBrainz and VGMdb searches, so they can check whether this task has
         * been cancelled.
         */
        public SearchSongInfo.Cancelable cancelable = new SearchSongInfo.Cancelable() {
            public boolean isCancelled() {
                return SearchTask.this.isCancelled();
            }
        };
        /**
         * Quota left per source name resource, rebuilt at the start of each run. A run's quotas
         * therefore do not carry over into a load-more.
         */
        public Map<Integer, Integer> remainingCounts = new HashMap<>();

        public SearchTask(SearchWebTagActivity activity, boolean showProgress) {
            this.activityRef = new WeakReference<>(activity);
            this.uiHandler = activity.uiHandler;
            this.tagData = activity.tagText;
            this.groups = activity.groups;
            this.groupIndexByKey = activity.groupIndexByKey;
            this.results = cachedResults;
            this.entries = cachedEntries;
            this.showProgress = showProgress;
        }

        @Override
        public void onPreExecute() {
            if (showProgress) {
                // Only progress runs clear the pictures of existing results, so reused results get
                // new downloads while a load-more run leaves shown pictures alone.
                Message.obtain(uiHandler, 256).sendToTarget();
                for (SearchSongInfo s : results) {
                    if (s.coverInfo != null) {
                        s.coverInfo.localPath = null;
                        s.coverInfo.failed = false;
                    }
                }
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // The whole run holds the lock, so onCreate's clearing waits until this run has
            // returned.
            synchronized (PictureDownloadTask.LOCK) {
                SearchWebTagActivity activity = activityRef.get();
                if (activity == null || isCancelled()) {
                    return false;
                }
                // Results are already there: only queue their pictures again
                if (showProgress && !results.isEmpty()) {
                    int[] pictureRange = groupPictures(0, results.size() - 1);
                    publishProgress(new Integer[]{pictureRange[0], pictureRange[1]});
                    return isSearchSucceeded();
                }
                // Each in-use source contributes its quota once. The run may then add at most the
                // smaller of the web search limit and their sum. With a limit of 30 and sources of
                // 15 and 10, remaining becomes 25.
                int remaining = Util.getWebSearchLimit(activity);
                remainingCounts.clear();
                int totalQuota = 0;
                for (SearchSongInfo.MusicSource musicSource : SearchSongInfo.MusicSource.values()) {
                    Constant.TagsSource tagsSource =
                            Constant.combinationTagsSources.get(activity.getString(musicSource.getNameResId()));
                    // Several MusicSource values can share a name resource, and only the first one
                    // counts toward totalQuota. A source that is not in use never gets an entry
                    // here; remainingCount reads it as 0.
                    if (!remainingCounts.containsKey(musicSource.getNameResId()) && tagsSource.isUse) {
                        int limit = tagsSource.formatSearchLimit(activity);
                        remainingCounts.put(musicSource.getNameResId(), limit);
                        totalQuota += limit;
                    }
                }
                remaining = Math.min(remaining, totalQuota);
                int searchIndex = 0;
                // An empty title skips every title pass, so the album-only passes below start at
                // page index 0.
                if (!tagData.title.isEmpty()) {
                    // A known Music163 id adds a direct lookup as page 0, but only while that
                    // source is in use. The keyword page then moves to index 1.
                    if (tagData.music163Id > 0L) {
                        List<Constant.TagsSource> orderedSources =
                                Util.filterUsedSources(activity, Util.getCombinationSources());
                        boolean netease = false;
                        for (Constant.TagsSource tagsSource : orderedSources) {
                            if (tagsSource.isUse
                                    && tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_music163))
                                    && !isCancelled()) {
                                netease = true;
                                break;
                            }
                        }
                        if (netease) {
                            // The id lookup runs only once. Later runs find page 0 and take only
                            // what is left in it.
                            List<SearchSongInfo> indexed = (List<SearchSongInfo>) getCachedSearchPages().get(0);
                            if (indexed == null) {
                                ArrayList<SearchSongInfo> fresh = new ArrayList<>();
                                getCachedSearchPages().put(0, fresh);
                                fresh.addAll(Music163Searcher.mergeSearchResults("", 0, 0, tagData.music163Id, 0,
                                        results, fresh, 0));
                                indexed = fresh;
                            }
                            if (!indexed.isEmpty()) {
                                remaining = moveToResults(indexed, remaining);
                                int[] pictureRange = groupPictures(0, results.size() - 1);
                                int[] lyricsRange = collectEntries(0, results.size() - 1);
                                publishProgress(new Integer[]{pictureRange[0], pictureRange[1], lyricsRange[0], lyricsRange[1]});
                                // The run stops when it is cancelled or when the whole quota is
                                // used up, and it reports false.
                                if (isCancelled() || remaining <= 0) {
                                    return false;
                                }
                            }
                            searchIndex = 1;
                        }
                    }
                    // Pages are keyed by searchIndex in a fixed order: optional length match,
                    // keyword search, the two MusicBrainz and VGMdb passes, then the two
                    // album-only passes. Load-more runs replay this order, so they reuse pages and
                    // draw only the items not yet moved.
                    List<SearchSongInfo> cached = (List<SearchSongInfo>) getCachedSearchPages().get(searchIndex);
                    // iSize is the first position that this run's keyword page adds. It stays 0
                    // when the page already existed, so the ranges then start from the top of the
                    // list.
                    int iSize;
                    if (cached == null) {
                        iSize = results.size();
                        ArrayList<SearchSongInfo> fresh = new ArrayList<>();
                        getCachedSearchPages().put(searchIndex, fresh);
                        List<Constant.TagsSource> orderedSources =
                                Util.filterUsedSources(activity, Util.getCombinationSources());
                        // With a single in-use source, the Music163 and QQ title-only and album
                        // passes ask for 15 items instead of 10 and 8.
                        boolean singleSource = orderedSources.size() == 1;
                        for (Constant.TagsSource tagsSource : orderedSources) {
                            // Each source runs up to three queries: title with artist, title alone
                            // when an artist exists, and album with artist when the album differs
                            // from the title.
                            if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_music163))) {
                                fresh.addAll(
                                        Music163Searcher.mergeSearchResults(
                                                (tagData.title + " " + tagData.artist)
                                                        .trim(),
                                                1, 15, 0L, 0, results,
                                                fresh, 0));
                                if (isCancelled()) {
                                    return false;
                                }
                                // The title-alone query differs from the first one only when the
                                // artist was not blank.
                                if (!tagData.artist.trim().isEmpty()) {
                                    fresh.addAll(
                                            Music163Searcher.mergeSearchResults(
                                                    tagData.title
                                                            .trim(),
                                                    1,
                                                    singleSource ? 15 : 10, 0L, 0,
                                                    results, fresh, 1));
                                }

                                if (isCancelled()) {
                                    return false;
                                }
                                // An album equal to the title would only repeat the first query.
                                if (!tagData.album.isEmpty() &&
                                        !tagData.album.equals(tagData.title)) {
                                    fresh.addAll(
                                            Music163Searcher.mergeSearchResults(
                                                    (tagData.album + " " + tagData.artist)
                                                            .trim(),
                                                    1,
                                                    singleSource ? 15 : 8, 0L, 0,
                                                    results, fresh, 2));
                                }
                                if (isCancelled()) {
                                    return false;
                                }
                            } else if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_qq))) {
                                fresh.addAll(QQSearcher.searchSongInfos(
                                        (tagData.title + " " + tagData.artist)
                                                .trim(),
                                        15, results, fresh, 0));
                                if (isCancelled()) {
                                    return false;
                                }
                                if (!tagData.artist.trim().isEmpty()) {
                                    fresh.addAll(QQSearcher.searchSongInfos(
                                            tagData.title.trim(),
                                            singleSource ? 15 : 10, results, fresh, 1));
                                }

                                if (isCancelled()) {
                                    return false;
                                }
                                if (!tagData.album.isEmpty() &&
                                        !tagData.album.equals(tagData.title)) {
                                    fresh.addAll(QQSearcher.searchSongInfos(
                                            (tagData.album + " " + tagData.artist)
                                                    .trim(),
                                            singleSource ? 15 : 8, results, fresh, 2));
                                }
                                if (isCancelled()) {
                                    return false;
                                }
                            } else if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_xiami))) {
                                // These counts are fixed at 8, 5 and 5, whether or not other
                                // sources are in use.
                                fresh.addAll(XiamiSearcher2.mergeSongs(
                                        (tagData.title + " " + tagData.artist)
                                                .trim(),
                                        8, results, fresh, 0));

                                if (isCancelled()) {
                                    return false;
                                }
                                if (!tagData.artist.trim().isEmpty()) {
                                    fresh.addAll(XiamiSearcher2.mergeSongs(
                                            tagData.title.trim(), 5,
                                            results, fresh, 1));
                                }
                                if (isCancelled()) {
                                    return false;
                                }
                                if (!tagData.album.isEmpty() &&
                                        !tagData.album.equals(tagData.title)) {
                                    fresh.addAll(XiamiSearcher2.mergeSongs(
                                            (tagData.album + " " + tagData.artist)
                                                    .trim(),
                                            5, results, fresh, 2));
                                }
                                if (isCancelled()) {
                                    return false;
                                }
                            } else if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_itunes))) {
                                List<SearchSongInfo> subResults = AppHelper.searchITunesSongs((tagData.title + " " + tagData.artist)
                                                .trim(),
                                        8, results, fresh, 0);
                                fresh.addAll(subResults);
                                if (isCancelled()) {
                                    return false;
                                }
                                // Only the title query and, when it returns nothing, an album
                                // query run here, with no title-alone query.
                                if (subResults.size() == 0 &&
                                        !tagData.album.isEmpty() &&
                                        !tagData.album.equals(tagData.title)) {
                                    fresh.addAll(AppHelper.searchITunesSongs(
                                            (tagData.album + " " + tagData.artist)
                                                    .trim(),
                                            8, results, fresh, 1));
                                }
                                if (isCancelled()) {
                                    return false;
                                }
                            } else if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_kuwo))) {
                                List<SearchSongInfo> subResults = KuwoSearcher.searchSongs(
                                        (tagData.title + " " + tagData.artist)
                                                .trim(),
                                        8, results, fresh, 0);
                                fresh.addAll(subResults);
                                if (isCancelled()) {
                                    return false;
                                }
                                // As above, the album query is only a fallback for an empty title
                                // result.
                                if (subResults.size() == 0 &&
                                        !tagData.album.isEmpty() &&
                                        !tagData.album.equals(tagData.title)) {
                                    fresh.addAll(
                                            KuwoSearcher.searchSongs(
                                                    (tagData.album + " " + tagData.artist)
                                                            .trim(),
                                                    8, results, fresh, 1));
                                }
                                if (isCancelled()) {
                                    return false;
                                }
                            }
                        }
                        cached = fresh;
                    } else {
                        iSize = 0;
                    }
                    searchIndex++;
                    // Items are filtered, scored and ordered before any of them move, so the best
                    // matches take the quota first.
                    if (!cached.isEmpty()) {
                        filterResults(cached);
                        remaining = moveToResults(cached, remaining);
                        // The helpers return only groups and entries created from positions iSize
                        // onward, which are the new groups to download and the new lyric entries.
                        int[] pictureRange = groupPictures(iSize, results.size() - 1);
                        int[] lyricsRange = collectEntries(iSize, results.size() - 1);
                        publishProgress(new Integer[]{pictureRange[0], pictureRange[1], lyricsRange[0], lyricsRange[1]});
                        for (SearchSongInfo g : cached) {
                            g.scoresToString();
                        }
                        if (isCancelled() || remaining <= 0) {
                            return false;
                        }
                    }
                    // Runs the other sources: a MusicBrainz page from queries with and without the
                    // artist, then a VGMdb page, each at its own index after the keyword page.
                    if (Util.hasOtherSource(activity, Util.getCombinationSources())) {
                        int sumCountBefore = results.size();
                        List<SearchSongInfo> subResults =
                                (List<SearchSongInfo>) getCachedSearchPages().get(searchIndex);
                        if (subResults == null) {
                            subResults = AppHelper.searchMusicBrainzSongs(tagData.title, tagData.artist, tagData.album, 10, results,
                                    null, cancelable);
                            getCachedSearchPages().put(searchIndex, subResults);
                            if (isCancelled()) {
                                return false;
                            }
                            if (!tagData.artist.trim().isEmpty()) {
                                // The query without the artist gets the first list as well, and
                                // its items are appended to that same page.
                                List<SearchSongInfo> withoutArtist = AppHelper.searchMusicBrainzSongs(tagData.title, "", tagData.album, 10,
                                        results, subResults, cancelable);
                                subResults.addAll(withoutArtist);
                            }
                        }
                        searchIndex++;
                        // These pages are scored and sorted but not filtered the way the keyword
                        // page is.
                        applyScores(subResults);
                        // The VGMdb pass below gets only what the MusicBrainz pass left of the
                        // run's quota.
                        int left = moveToResults(subResults, remaining);
                        int[] pictureRange = groupPictures(sumCountBefore, results.size() - 1);
                        publishProgress(new Integer[]{pictureRange[0], pictureRange[1]});
                        // The run also stops once the quota of the other sources reaches 0, since
                        // nothing more from them could move.
                        if (isCancelled() || left <= 0 || remainingCount(R.string.tags_src_other) <= 0) {
                            return false;
                        }
                        sumCountBefore = results.size();
                        List<SearchSongInfo> otherResults =
                                (List<SearchSongInfo>) getCachedSearchPages().get(searchIndex);
                        if (otherResults == null) {
                            otherResults = AppHelper.searchVgmdbSongs(tagData.title, tagData.artist, tagData.album, 5, results,
                                    null, cancelable);
                            getCachedSearchPages().put(searchIndex, otherResults);
                            if (isCancelled()) {
                                return false;
                            }
                            if (!tagData.artist.trim().isEmpty()) {
                                otherResults = AppHelper.searchVgmdbSongs(tagData.title, "", tagData.album, 5, results,
                                        otherResults, cancelable);
                            }
                        }
                        searchIndex++;
                        applyScores(otherResults);
                        remaining = moveToResults(otherResults, left);
                        pictureRange = groupPictures(sumCountBefore, results.size() - 1);
                        publishProgress(new Integer[]{pictureRange[0], pictureRange[1]});
                        if (isCancelled() || remaining <= 0 || remainingCount(R.string.tags_src_other) <= 0) {
                            return false;
                        }
                    }
                }
                // The album-only passes run with an empty title, whether or not title passes ran,
                // and follow the same page and quota rules.
                if (Util.hasOtherSource(activity, Util.getCombinationSources()) &&
                        !tagData.album.isEmpty()) {
                    int pageIndex = searchIndex;
                    int sumCountBefore = results.size();
                    List<SearchSongInfo> subResults =
                            (List<SearchSongInfo>) getCachedSearchPages().get(pageIndex);
                    if (subResults == null) {
                        subResults = AppHelper.searchMusicBrainzSongs("", tagData.artist,
                                tagData.album, 10, results, null,
                                cancelable);
                        getCachedSearchPages().put(pageIndex, subResults);
                    }
                    searchIndex = pageIndex + 1;
                    applyScores(subResults);
                    int left = moveToResults(subResults, remaining);
                    int[] pictureRange = groupPictures(sumCountBefore, results.size() - 1);
                    publishProgress(new Integer[]{pictureRange[0], pictureRange[1]});
                    if (isCancelled() || left <= 0 || remainingCount(R.string.tags_src_other) <= 0) {
                        return false;
                    }

                    sumCountBefore = results.size();
                    List<SearchSongInfo> otherResults =
                            (List<SearchSongInfo>) getCachedSearchPages().get(searchIndex);
                    if (otherResults == null) {
                        otherResults = AppHelper.searchVgmdbSongs("", tagData.artist,
                                tagData.album, 5, results,
                                null, cancelable);
                        getCachedSearchPages().put(searchIndex, otherResults);
                    }
                    applyScores(otherResults);
                    int leftAfterOther = moveToResults(otherResults, left);
                    pictureRange = groupPictures(sumCountBefore, results.size() - 1);
                    publishProgress(new Integer[]{pictureRange[0], pictureRange[1]});
                    if (isCancelled() || leftAfterOther <= 0 || remainingCount(R.string.tags_src_other) <= 0) {
                        return false;
                    }
                }
            }
            // Reached only when every pass ran without a stop.
            return true;
        }

        // Groups results within [start, end] by picture url.
        // Returns [first new group, last group].
        public final int[] groupPictures(int start, int end) {
            // With groups [a, b] and new results whose addresses are b, c and d, the result is [2,
            // 3]. b's group gets the new index and a 259 refresh instead of another download.
            int groupBefore = groups.size();
            Set<Integer> changed = new HashSet<>();
            for (int i = start; i <= end; i++) {
                // The range returned on cancel, [0, -1], is empty, so onProgressUpdate queues
                // nothing from it.
                if (isCancelled()) { return new int[]{0, -1}; }
                if (i >= results.size()) { break; }
                PictureDownloadTask.PictureRequest request = results.get(i).coverInfo;
                if (request == null || TextUtils.isEmpty(pictureAddress(request))) { continue; }
                Integer groupIdx = groupIndexByKey.get(pictureAddress(request));
                // A known address joins its existing group. That group's picture may already be
                // downloaded, so a 259 message later refreshes all of its rows.
                if (groupIdx != null) {
                    if (groupIdx < groups.size()) {
                        groups.get(groupIdx).indices.add(i);
                        changed.add(groupIdx);
                    }
                } else {
                    PictureGroup group = new PictureGroup();
                    group.request = request;
                    groups.add(group);
                    groupIndexByKey.put(pictureAddress(group.request), groups.size() - 1);
                    group.indices.add(i);
                }
            }
            for (int gi : changed) {
                Message.obtain(uiHandler, 259, gi, 0).sendToTarget();
            }
            // When nothing new was grouped, the range is [n, n-1], which the loop in
            // onProgressUpdate skips.
            return new int[]{groupBefore, groups.size() - 1};
        }

        // Extract lyrics entries for results within [start, end].
        // Returns [entriesBefore, entryCount-1].
        public final int[] collectEntries(int start, int end) {
            // Only results whose lyric has a non-empty title get an entry. With 4 entries before
            // and 2 added, the result is [4, 5].
            int entriesBefore = entries.size();
            for (int i = start; i <= end; i++) {
                if (isCancelled()) { return new int[]{0, -1}; }
                if (i >= results.size()) { break; }
                SongTagData td = results.get(i).lyrics;
                if (td != null && !TextUtils.isEmpty(td.title)) {
                    ResultEntry entry = new ResultEntry();
                    entry.lyric = td;
                    entry.position = i;
                    entries.add(entry);
                }
            }
            return new int[]{entriesBefore, entries.size() - 1};
        }

        /**
         * Scores every item against the song's own tags, then sorts the given list in place, so
         * moveToResults takes the best scores first.
         */
        public final void applyScores(List<SearchSongInfo> results) {
            SearchWebTagActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            for (SearchSongInfo r : results) {
                r.setupLevels(activity, this.tagData.title, this.tagData.artist,
                        this.tagData.album);
            }
            SearchSongInfo.sortByScores(results);
        }

        /**
         * Moves items from the front of the page into results and removes them from the page,
         * until max reaches 0 or an item's source has no quota. It stops at that item rather than
         * skipping it. With max 5, source A at 2 and a page A, A, A, B, two items move, 3 is
         * returned, and A, B stay in the page.
         */
        public final int moveToResults(List<SearchSongInfo> subResults, int max) {
            Iterator<SearchSongInfo> iterator = subResults.iterator();
            while (iterator.hasNext()) {
                SearchSongInfo info = iterator.next();
                int remaining =
                        remainingCount(info.source.getNameResId());
                if (remaining <= 0 || max <= 0) {
                    break;
                }
                results.add(info);
                iterator.remove();
                max--;
                remainingCounts
                        .put(info.source.getNameResId(), remaining - 1);
            }
            return max;
        }

        // A source that is not in use has no entry, and counts as having no quota left.
        public final int remainingCount(int nameResId) {
            Integer count = remainingCounts.get(nameResId);
            return count == null ? 0 : count;
        }

        @Override
        public void onProgressUpdate(Integer[]... values) {
            SearchWebTagActivity activity = activityRef.get();
            // The list is refreshed only when the count changed. showResults runs here on the main
            // thread, so the adapter's count never changes off it.
            if (activity != null && activity.adapter.shownCount != results.size()) {
                activity.adapter.showResults();
            }
            // ranges holds the first and last new group. Keyword passes add the first and last new
            // lyric entry.
            Integer[] ranges = values[0];
            for (int i = ranges[0]; i <= ranges[1]; i++) {
                // Each index becomes a message, so downloads start from the handler in queue order
                // rather than inside this callback.
                Message.obtain(uiHandler, 261, i, 0).sendToTarget();
            }
            if (ranges.length >= 4) {
                for (int j = ranges[2]; j <= ranges[3]; j++) {
                    Message.obtain(uiHandler, 262, j, 0)
                            .sendToTarget();
                }
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            SearchWebTagActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // A run that finished every pass and a run that stopped early set the list builder
            // differently.
            if (result) {
                activity.listBuilder.setEnabled(false);
            } else {
                activity.listBuilder.setChecked(true);
            }
            // Marks the static results as usable by a later onCreate with the same keys.
            hasCachedResults = true;
            lastSearchSucceeded = result;
            // Code 258 shows the list or, when no results exist, closes the screen.
            Message.obtain(uiHandler, 258).sendToTarget();
            if (showProgress) {
                Message.obtain(uiHandler, 257).sendToTarget();
            }
        }

        @Override
        public void loadMore() {
            SearchWebTagActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Only a finished run may start the next one, since an AsyncTask executes only once.
            // The new task is created and started from the handler on the main thread.
            if (activity.searchTask.getStatus() ==
                    Status.FINISHED) {
                activity.listBuilder.removeLastPlaceholder();
                uiHandler.post(new Runnable() {
                    public void run() {
                        SearchWebTagActivity activity = activityRef.get();
                        if (activity == null) {
                            return;
                        }
                        activity.searchTask =
                                new SearchTask(activity, false);
                        activity.listBuilder.adapter.loadMoreListener =
                                activity.searchTask;
                        activity.searchTask.executeOnExecutor(Constant.searchExecutor, new Void[0]);
                    }
                });
            } else {
                // A request while a run is still going only shows a toast.
                Toast.makeText(activity, "Run error",
                        Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * When the title came from a file name such as "Artist - Title", compares the order from
         * the raw title with the order from its split parts and keeps the one that fits. Other
         * titles are just scored and reordered. Callers pass a non-empty list, since get(0) is
         * read.
         */
        public final void filterResults(List<SearchSongInfo> subResults) {
            SearchWebTagActivity activity = activityRef.get();
            if (tagData.titleFromFileName && tagData.title.trim().contains(" - ")) {
                List<SearchSongInfo> result2 = new ArrayList<>(subResults);
                applyScores(result2);
                SearchSongInfo.reorderMatches(activityRef.get(), tagData.title, tagData.artist, tagData.album, result2);
                // Splitting is tried only when the best match by the raw title still has a dash in
                // its title.
                if (result2.get(0).title.trim().contains("-")) {
                    List<SearchSongInfo> result3 = new ArrayList<>(subResults);
                    // The limit of 2 keeps later dashes in the title part, so "A - B - C" gives
                    // artist "A" and title "B - C".
                    String[] parts = tagData.title.split(" - ", 2);
                    if (parts.length >= 2 &&
                            StringUtils.isNotBlank(parts[0]) &&
                            StringUtils.isNotBlank(parts[1])) {
                        String cleanArtist = parts[0].trim();
                        String cleanTitle = parts[1].trim();
                        for (SearchSongInfo s : result3) {
                            s.setupLevels(activity, cleanTitle, cleanArtist, "");
                        }
                        SearchSongInfo.sortByScores(result3);
                        SearchSongInfo.reorderMatches(activity, cleanTitle, cleanArtist, "", result3);
                        SearchSongInfo st3 = result3.get(0);
                        subResults.clear();
                        // The split order is kept when the top item's title and artist each
                        // contain, or are contained in, the split parts with scores of at least
                        // 0.5. It is also kept when both scores reach 0.8 without that check.
                        if (SearchSongInfo.containsEither(cleanTitle.toLowerCase(), st3.title.toLowerCase()) &&
                                st3.scores[0] >= 0.5 &&
                                SearchSongInfo.containsEither(cleanArtist.toLowerCase(), st3.artist.toLowerCase()) &&
                                st3.scores[1] >= 0.5) {
                            subResults.addAll(result3);
                            return;
                        }
                        if (st3.scores[0] >= 0.8 && st3.scores[1] >= 0.8) {
                            subResults.addAll(result3);
                            return;
                        }
                    } else {
                        subResults.clear();
                    }
                } else {
                    subResults.clear();
                }
                // Every fallback ends here with the order from the raw title.
                subResults.addAll(result2);
            } else {
                applyScores(subResults);
                SearchSongInfo.reorderMatches(activityRef.get(), tagData.title, tagData.artist, tagData.album, subResults);
            }
        }
    }

    /**
     * Lists cachedResults up to shownCount rows and turns a row click into the activity's result.
     */
    public class ResultAdapter extends RecyclerView.Adapter
            implements ItemClickSupport.OnItemClickListener {
        public LayoutInflater inflater;
        // Number of results the list shows; changed only on the main thread.
        private int shownCount;

        public ResultAdapter() {
            inflater = LayoutInflater.from(SearchWebTagActivity.this);
        }

        // Shows every result found so far.
        public void showResults() {
            // cachedResults grows in the background, and taking its size here on the main thread
            // keeps getItemCount in step with the notify calls.
            shownCount = cachedResults.size();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return shownCount;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.list_item_searchtags, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder textHolder = (ViewHolder) holder;
            // Only positions below shownCount are bound, and those are always inside
            // cachedResults.
            SearchSongInfo s = cachedResults.get(position);
            PictureDownloadTask.PictureRequest info = s.coverInfo;
            textHolder.titleView.setText(s.title);
            textHolder.artistView.setText(s.artist);
            textHolder.albumView.setText(s.albumName);
            textHolder.dateView.setText(s.year);
            textHolder.trackView.setText(s.subtitle);
            textHolder.genreView.setText(s.genre);
            SongTagData lyric = s.lyrics;
            textHolder.lyricIcon
                    .setVisibility(lyric != null &&
                            lyric.hasTitle() ? View.VISIBLE : View.GONE);
            textHolder.sourceView.setVisibility(View.VISIBLE);
            textHolder.pixelView.setVisibility(View.GONE);
            // The source label is picked by the enum's ordinal, and any ordinal beyond 6 hides the
            // label.
            switch (s.source.ordinal()) {
                case 0:
                    textHolder.sourceView.setText(R.string.tags_src_sname_music163);
                    break;
                case 1:
                    textHolder.sourceView.setText(R.string.tags_src_sname_musicbrainz);
                    break;
                case 2:
                    textHolder.sourceView.setText(R.string.tags_src_sname_vgmdb);
                    break;
                case 3:
                    textHolder.sourceView.setText(R.string.tags_src_sname_qq);
                    break;
                case 4:
                    textHolder.sourceView.setText(R.string.tags_src_sname_xiami);
                    break;
                case 5:
                    textHolder.sourceView.setText(getString(R.string.tags_src_sname_itunes));
                    break;
                case 6:
                    textHolder.sourceView.setText(getString(R.string.tags_src_sname_kuwo));
                    break;
                default:
                    textHolder.sourceView.setVisibility(View.GONE);
            }
            // A downloaded picture shows from the cache or starts a decode. An address not yet
            // downloaded shows the placeholder, and a failed download or a missing address shows
            // the not-found image.
            if (info != null && info.localPath != null) {
                if (!info.failed) {
                    Bitmap cached = artworkCache.get(info.localPath);
                    if (cached != null) {
                        textHolder.artView.setImageBitmap(cached);
                        if (artworkSizes.containsKey(
                                info.localPath)) {
                            textHolder.pixelView.setText(
                                    artworkSizes.get(info.localPath));
                            textHolder.pixelView.setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                    // Each bind with a cache miss starts a decode. The placeholder stays until
                    // that task's onPostExecute refreshes the row.
                    new ArtworkLoadTask(SearchWebTagActivity.this, info,
                            position)
                            .executeOnExecutor(Constant.lowPriorityExecutor, new Void[0]);
                    textHolder.artView.setImageResource(R.drawable.ic_audiotrack_black_36dp_1);
                    return;
                }
            } else if (info != null && !TextUtils.isEmpty(pictureAddress(info))) {
                textHolder.artView.setImageResource(R.drawable.ic_audiotrack_black_36dp_1);
                return;
            }
            textHolder.artView.setImageResource(R.drawable.ic_imagenotfound);
        }

        @Override
        public void onItemClick(RecyclerView parent, int position, View view) {
            // The clicked result is the shared object in cachedResults, so the fields cleared
            // below stay cleared there too.
            final SearchSongInfo c = cachedResults.get(position);
            PictureDownloadTask.PictureRequest d = c.coverInfo;
            // A picture path is returned only when the picture was downloaded and did not fail.
            final String d1 =
                    d != null && !TextUtils.isEmpty(d.localPath) &&
                            !d.failed ? d.localPath : null;
            if (d1 != null) {
                File f = new File(d1);
                if (f.exists()) {
                    // Recorded only when the file exists, for trimCache in onDestroy.
                    currentFileName = f.getName();
                }
            }
            final Map<Constant.SearchCombinationTagsOption, Boolean> e =
                    Util.loadSearchCombinationOptions(getApplicationContext());
            // Each option that is turned off clears its field in the result: text fields become
            // null, and track and disc become 0.
            if (!e.get(Constant.SearchCombinationTagsOption.title)) {
                c.title = null;
            }
            if (!e.get(Constant.SearchCombinationTagsOption.artist)) {
                c.artist = null;
            }
            if (!e.get(Constant.SearchCombinationTagsOption.album)) {
                c.albumName = null;
            }
            if (!e.get(Constant.SearchCombinationTagsOption.year)) {
                c.year = null;
            }
            if (!e.get(Constant.SearchCombinationTagsOption.track)) {
                c.trackNo = 0;
            }
            if (!e.get(Constant.SearchCombinationTagsOption.disc)) {
                c.disc = 0;
            }
            if (!e.get(Constant.SearchCombinationTagsOption.genre)) {
                c.genre = null;
            }
            if (!e.get(Constant.SearchCombinationTagsOption.comment)) {
                c.comment = null;
            }
            if (!e.get(Constant.SearchCombinationTagsOption.lyric)) {
                c.lyrics = null;
            }

            // The picture path is dropped as well when the picture option is off.
            final String d2 = e.get(Constant.SearchCombinationTagsOption.picture) ? d1 : null;

            // Builds the result intent off the main thread behind a wait dialog, then returns
            // RESULT_OK with it and closes the screen.
            new AsyncTask<Void, Void, Void>() {
                ProgressDialog progressDialog;
                Intent resultIntent = new Intent();

                @Override
                protected void onPreExecute() {
                    progressDialog =
                            ProgressDialog.showProgress(SearchWebTagActivity.this,
                                    "", getString(R.string.msg_progressdialog_wait));
                }

                @Override
                protected Void doInBackground(Void... params) {
                    resultIntent.putExtra("selected_search_song_infos", c);
                    resultIntent.putExtra("selected_picture_filepath", d2);
                    SongTagData lyric = c.lyrics;
                    // Lyric extras are added only when the lyric has a title. Otherwise the caller
                    // gets none of those keys.
                    if (lyric != null &&
                            lyric.hasTitle()) {
                        resultIntent.putExtra("selected_lyric_url", c.lyrics.title);
                        resultIntent.putExtra("selected_lyric", c.lyrics.formatTitle(getApplicationContext()));
                        resultIntent.putExtra("selected_lyric_source", c.lyrics.source);
                        resultIntent.putExtra("selected_lyric_type", c.lyrics.sourceIndex);
                        resultIntent.putExtra("selected_lyric_id", c.lyrics.comment);
                    }
                    resultIntent.putExtra("selected_album_id", c.sourceId);
                    // Passes whether the year option is on, as a boolean.
                    resultIntent.putExtra("selected_need_search_year", e.get(Constant.SearchCombinationTagsOption.year));
                    return null;
                }

                @Override
                protected void onPostExecute(Void note) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }.executeOnExecutor(Constant.tagIoExecutor, new Void[0]);
        }

        /**
         * Holds a row's views, found once when the row is inflated and reused on each bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView artView, lyricIcon;
            public TextView titleView, artistView, albumView, dateView, genreView, trackView, sourceView, pixelView;

            public ViewHolder(View itemView) {
                super(itemView);
                artView = (ImageView) itemView.findViewById(R.id.ivAlbumArt);
                titleView = (TextView) itemView.findViewById(R.id.tvTitle);
                artistView = (TextView) itemView.findViewById(R.id.tvArtist);
                albumView = (TextView) itemView.findViewById(R.id.tvAlbum);
                dateView = (TextView) itemView.findViewById(R.id.tvDate);
                genreView = (TextView) itemView.findViewById(R.id.tvGenre);
                trackView = (TextView) itemView.findViewById(R.id.tvTrack);
                lyricIcon = (ImageView) itemView.findViewById(R.id.ivLyric);
                sourceView = (TextView) itemView.findViewById(R.id.tvSrc);
                pixelView = (TextView) itemView.findViewById(R.id.tvPicPx);
            }
        }
    }
}
