/*
 * Shows a list of lyrics found online for one song and returns the picked entry to the caller.
 * onCreate reads the song tags from the intent. It then starts a LyricSearchTask on a background
 * executor. The task queries the enabled sources within per-source and total quotas and appends
 * its results to the static lyrics list, and ActivityHandler refreshes the UI from the task's
 * messages. When the list scrolls to its end, loadMore starts a new task that continues from the
 * candidates and per-source lists left by earlier loads. The static fields keep results between
 * activity instances opened for the same caller code and song key.
 */
package com.pelreren.musictageditor.activity;

import android.content.Intent;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.w.AppHelper;

import app.dialog.ProgressDialog;
import app.feedback.ItemClickSupport;
import app.recycler.ListBuilder;
import app.recycler.LoadMoreAdapter;
import tagedit.songtag.SongTagData;

import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;
import com.pelreren.musictageditor.Web.Kugou.KugouLyricsSearcher;
import com.pelreren.musictageditor.Web.Kuwo.KuwoSearcher;
import com.pelreren.musictageditor.Web.Music163.Music163Searcher;
import com.pelreren.musictageditor.Web.QQ.QQSearcher;
import com.pelreren.musictageditor.Web.SearchSongInfo;
import com.pelreren.musictageditor.Web.Xiami.XiamiSearcher2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SearchWebLyricActivity extends AppCompatActivity {

    /**
     * Created in onCreate before the first LyricSearchTask, because the task's constructor copies
     * this reference.
     */
    public ActivityHandler handler;

    public TextView titleView;
    public TextView subtitleView;
    public ProgressBar progressBar;
    public LinearLayoutManager layoutManager;
    public RecyclerView listView;

    public LyricAdapter adapter;
    /**
     * Holds the load-more wrapper around the adapter; tasks swap its listener and pass it the
     * hasMore or exhausted outcome of each load.
     */
    public ListBuilder loadMoreWrapper;

    // Key: source index, value: lyrics from this source that are not shown yet.
    // Filled in the first loading, used in subsequent loadings.
    public static Map<Integer, List<SongTagData>> lyricsPerSource = new HashMap<>();
    // Unique code from the intent that started the current activity.
    public static String lastUniqueCode = "";
    // "artist - title" of the last searched song
    public static String lastSongKey = "";
    /**
     * Replaced by the parcelable extra in onCreate, so the default instance is only seen before
     * that.
     */
    public MusicTag.TextTag songTags = new MusicTag.TextTag();
    // Duration of the song, as passed in the intent
    public int songDuration;
    // Results from all sources
    public static ArrayList<SongTagData> lyrics = new ArrayList<>();

    // To indicate if all loadings finished.
    public static boolean loadComplete;

    /**
     * Only set on API levels below 21, and left null if building the bordered background fails.
     */
    public LayerDrawable tagsBackground;

    // Searches the enabled sources until the item limits are reached
    public LyricSearchTask searchTask;

    // Songs list, after the key-based search step
    public List<SearchSongInfo> songInfos;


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
        getSupportActionBar().setCustomView(R.layout.toolbar_customview4);
        View mCustomView = getSupportActionBar().getCustomView();

        // Stretches the custom toolbar view to fill the toolbar, so the title, subtitle and
        // progress bar can use the full width.
        ViewGroup.MarginLayoutParams layout = (Toolbar.LayoutParams) mCustomView.getLayoutParams();
        layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layout.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mCustomView.setLayoutParams(layout);

        titleView = (TextView) mCustomView.findViewById(R.id.tvKeywordTitle);
        subtitleView = (TextView) mCustomView.findViewById(R.id.tvKeywordSubtitle);
        progressBar = (ProgressBar) mCustomView.findViewById(R.id.progressBar);

        listView = (RecyclerView) findViewById(R.id.listView);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);

        adapter = new LyricAdapter();


        // The intent must carry a "song_tags" extra: songTags is dereferenced right away for the
        // key and the header texts.
        Intent intent = getIntent();
        String uniqueCode = intent.getStringExtra("unique_code");
        songTags = intent.getParcelableExtra("song_tags");
        songDuration = intent.getIntExtra("song_duration", 0);
        String curSongKey = songTags.artist + " - " + songTags.title;

        titleView.setText(songTags.title);
        subtitleView.setText(songTags.artist + " - " + songTags.album);


        // The handler has to exist before the task is built, since LyricSearchTask copies
        // activity.handler in its constructor.
        handler = new ActivityHandler(this);
        // The first task passes showSearchProgress true, which turns on the progress messages and
        // the cached-result shortcut in search().
        searchTask = new LyricSearchTask(this, true);
        ListBuilder builder = ListBuilder.create(adapter);
        builder.adapter.loadMoreListener = searchTask;
        builder.attachTo(listView);
        loadMoreWrapper = builder;

        // The wrapped adapter is cast to the click listener so that taps on rows reach
        // LyricAdapter.onItemClick.
        ItemClickSupport.bindItemClick(listView, (ItemClickSupport.OnItemClickListener) builder.adapter);


        // Another caller, another song or no cached results: start a new search
        if (TextUtils.isEmpty(uniqueCode) || !uniqueCode.equals(lastUniqueCode)
                || TextUtils.isEmpty(curSongKey) || !curSongKey.equals(lastSongKey)
                || lyrics.isEmpty()) {
            // All three shared values are reset together. If they were not, a new song would reuse
            // another song's leftover per-source lists or completion flag.
            lyricsPerSource.clear();
            lyrics.clear();
            loadComplete = false;
        }

        // Runs after the reset so the task sees the cleared static state; with cached results it
        // returns at once without a network search.
        searchTask.executeOnExecutor(Constant.searchExecutor);

        // Recorded only after the check above, so the next activity compares against this launch.
        lastUniqueCode = uniqueCode;
        lastSongKey = curSongKey;


        if (Build.VERSION.SDK_INT < 21) {
            // use GradientDrawable to setup border for pre-5.0
            try {

                // Gives the tags background a 1dp stroke in the accent colour. Any failure is
                // logged and leaves the field null rather than stopping the activity.
                tagsBackground = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.tags_src_background);
                ((GradientDrawable) tagsBackground.findDrawableByLayerId(R.id.layerRect)).setStroke(
                        Util.dpToPx(this, 1.0F), AppHelper.accentColor(this));

            } catch (Exception e) {
                tagsBackground = null;
                e.printStackTrace();
            }
        }
    }


    /**
     * Holds the activity through a weak reference, so pending messages cannot keep a finished
     * activity alive; messages that arrive after it is collected are dropped.
     */
    public static class ActivityHandler extends Handler {

        public WeakReference<SearchWebLyricActivity> activityRef;

        @Override
        public void handleMessage(android.os.Message msg) {

            SearchWebLyricActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {

                // search started
                case 256:
                    activity.progressBar.setVisibility(View.VISIBLE);
                    break;

                // search finished
                case 257:
                    activity.progressBar.setVisibility(View.GONE);
                    break;

                // results added
                case 258:
                    // An empty list after a load closes the screen with a toast, so a first search
                    // with no hits never shows an empty list.
                    if (!lyrics.isEmpty())
                        activity.adapter.notifyDataSetChanged();
                    else {
                        Toast.makeText(activity, R.string.msg_no_lyric_found, Toast.LENGTH_SHORT).show();
                        activity.finish();
                    }
                    break;

                // single item changed
                case 259:
                    // Positions outside the current list are ignored, so a stale index cannot
                    // reach notifyItemChanged.
                    if (msg.arg1 >= 0 && msg.arg1 < lyrics.size())
                        activity.adapter.notifyItemChanged(msg.arg1);
                    break;

                default:
                    break;
            }

        }

        public ActivityHandler(SearchWebLyricActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
    }

    // Searching from online;
    public static class LyricSearchTask extends AsyncTask<Void, Void, List<SongTagData>>
            implements LoadMoreAdapter.LoadMoreListener {

        /**
         * Collects this task's new lyrics; onPostExecute appends them to the shared static list.
         */
        public List<SongTagData> results = new ArrayList<>();
        /**
         * Maps a source's title resource id to how many more items it may add in this load;
         * addLyrics decrements it.
         */
        public Map<Integer, AtomicInteger> remainingQuota = new HashMap<>();
        public WeakReference<SearchWebLyricActivity> activityRef;
        public Handler handler;
        public MusicTag.TextTag songTags;
        /**
         * True only for the task started in onCreate; tasks from loadMore pass false and skip both
         * the progress messages and the cached shortcut.
         */
        public boolean showProgress;
        /**
         * hasMore means another load can add items; exhausted means nothing is left. The two are
         * set on different paths in search().
         */
        public boolean hasMore, exhausted;
        /**
         * Passes this task's cancellation state to the searchers that accept a checker, so they
         * can stop early when the task is cancelled.
         */
        public SearchSongInfo.Cancelable cancelChecker
                = new SearchSongInfo.Cancelable() {
            @Override
            public boolean isCancelled() {
                return LyricSearchTask.this.isCancelled();
            }
        };

        public LyricSearchTask(SearchWebLyricActivity activity, boolean showSearchProgress) {
            activityRef = new WeakReference<>(activity);
            handler = activity.handler;
            songTags = activity.songTags;
            showProgress = showSearchProgress;
        }

        /**
         * Called by the load-more adapter. A new task starts only when the current one has
         * finished; otherwise a toast is shown and nothing is queued.
         */
        @Override
        public void loadMore() {
            SearchWebLyricActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.searchTask.getStatus() == Status.FINISHED) {
                activity.loadMoreWrapper.removeLastPlaceholder();
                // The new task is started from a posted runnable and re-checks the activity,
                // because it may be destroyed before the runnable runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SearchWebLyricActivity activity = activityRef.get();
                        if (activity != null) {

                            // Passing false makes the new task search again instead of returning
                            // at once just because the static list is not empty.
                            LyricSearchTask searchTask = new LyricSearchTask(activity, false);
                            activity.searchTask = searchTask;
                            // The listener is repointed so the next loadMore call checks the
                            // status of this new task.
                            activity.loadMoreWrapper.adapter.loadMoreListener = searchTask;
                            searchTask.executeOnExecutor(Constant.searchExecutor);
                        }
                    }
                });
            } else {
                Toast.makeText(activity, "Run error", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Returns null when the activity is gone or the task is cancelled, and onPostExecute then
         * does nothing. Otherwise it returns the new lyrics, possibly empty, and sets hasMore or
         * exhausted.
         */
        public List<SongTagData> search() {
            SearchWebLyricActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            try {

                // If activity hasn't been (re-)created,
                // just return with empty list, no need for a new search
                if (isCancelled()) return null;
                // Cached-results shortcut for a reopened activity. The list already holds items,
                // so no search runs, and hasMore keeps paging on unless the earlier search had
                // completed.
                if (showProgress && !lyrics.isEmpty()) {
                    if (!loadComplete) hasMore = true;
                    return new ArrayList<>();
                }

                // Starts as the overall item limit for this load; addLyrics decrements it together
                // with each source's quota.
                AtomicInteger numWorkingThreads = new AtomicInteger(Util.getWebSearchLimit(activity));

                remainingQuota.clear();
                int searchLimit = 0;
                for (SongTagData.MusicSource source : SongTagData.MusicSource.values()) {
                    Constant.TagsSource tagsSource = Constant.lyricTagsSources.get(activity.getString(source.getTitleResId()));
                    // A title id already in the map is skipped, so its limit is counted once. Only
                    // sources marked isUse get a quota.
                    if (!remainingQuota.containsKey(source.getTitleResId()) && tagsSource.isUse) {
                        int maxItems = tagsSource.formatSearchLimit(activity);
                        remainingQuota.put(source.getTitleResId(), new AtomicInteger(maxItems));
                        searchLimit += maxItems;
                    }
                }
                // Just in case total limit is smaller than activited source limit
                numWorkingThreads.set(Math.min(numWorkingThreads.get(), searchLimit));

                // Set when the search stops before all candidates are used
                boolean stopped = false;

                // When the effective limit is below the configured maximum, this uses the
                // candidate-based path; otherwise it fetches lyrics from each source directly.
                if (numWorkingThreads.get() < activity.getResources().getInteger(R.integer.web_search_items_limit_max_count)) {
                    // num of items less than predefined limit, does key-based search first

                    // Step 1: search with keyword and fetch more info;
                    if (activity.songInfos == null) {
                        activity.songInfos = new ArrayList<>();

                        for (Constant.TagsSource tagsSource : Util.getLyricSources()) {
                            // Cancellation makes the loop skip the remaining sources rather than
                            // break, so the list holds what was gathered so far.
                            if (isCancelled()) continue;
                            if (!tagsSource.isUse) continue;
                            if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_music163))) {
                                activity.songInfos.addAll(Music163Searcher.mergeSearchResults((songTags.title + " " + songTags.artist).trim(),
                                        1, 15, 0L, 0, activity.songInfos, null, 0));
                            }
                            else if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_qq))) {
                                activity.songInfos.addAll(QQSearcher.searchSongInfos((songTags.title + " " + songTags.artist).trim(),
                                        15, activity.songInfos, null, 0));
                            }
                            else if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_xiami))) {
                                activity.songInfos.addAll(XiamiSearcher2.mergeSongs((songTags.title + " " + songTags.artist).trim(),
                                        8, activity.songInfos, null, 0));
                            }
                            else if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_kugou))) {
                                activity.songInfos.addAll(KugouLyricsSearcher.mergeSearchResults((songTags.title + " " + songTags.artist).trim(),
                                        5, activity.songInfos, null, 0));
                            }
                            else if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_kuwo))) {
                                activity.songInfos.addAll(KuwoSearcher.searchSongs((songTags.title + " " + songTags.artist).trim(),
                                        5, activity.songInfos, null, 0));
                            }
                        }

                        // Setup each song's match score
                        for (SearchSongInfo songInfo : activity.songInfos) {
                            // Gives each candidate a match score against the song's title, artist
                            // and album; the sort below then decides which candidates are fetched
                            // first.
                            songInfo.setupLevels(activity, songTags.title, songTags.artist, songTags.album);
                        }

                        SearchSongInfo.sortByScores(activity.songInfos);
                    }

                    // Step 2: fetch lyrics
                    while (true) {
                        // Always takes the head of the sorted list and removes it after the
                        // attempt. A candidate is therefore tried at most once, even when its
                        // fetch returns null or throws.
                        if (activity.songInfos.isEmpty()) break;
                        // Stopping on the total limit sets stopped, so hasMore is set and the
                        // untried candidates stay in songInfos for the next load.
                        if (isCancelled() || numWorkingThreads.get() <= 0) {
                            stopped = true;
                            break;
                        }
                        SearchSongInfo songInfo = activity.songInfos.get(0);
                        try {
                            if (songInfo.source == SearchSongInfo.MusicSource.MUSIC163) {
                                AtomicInteger quota = remainingQuota.get(SongTagData.MusicSource.MUSIC163.getTitleResId());
                                // A source whose quota is missing or used up is not fetched. Its
                                // candidate is still removed below, so it is not retried.
                                if (quota != null && quota.get() > 0) {
                                    SongTagData lyric = Music163Searcher.fetchTrackInfoForSong(songInfo);
                                    if (lyric != null)
                                        addLyric(lyric, new AtomicInteger[] {numWorkingThreads, quota});
                                }
                            }
                            else if (songInfo.source == SearchSongInfo.MusicSource.QQ) {
                                AtomicInteger quota = remainingQuota.get(SongTagData.MusicSource.QQ.getTitleResId());
                                if (quota != null && quota.get() > 0) {
                                    SongTagData lyric = QQSearcher.fetchLyric(songInfo);
                                    if (lyric != null)
                                        addLyric(lyric, new AtomicInteger[] {numWorkingThreads, quota});
                                }
                            }
                            else if (songInfo.source == SearchSongInfo.MusicSource.XIAMI) {
                                AtomicInteger quota = remainingQuota.get(SongTagData.MusicSource.XIAMI.getTitleResId());
                                if (quota != null && quota.get() > 0) {
                                    SongTagData lyric = AppHelper.xiamiLyricOf(songInfo);
                                    if (lyric != null)
                                        addLyric(lyric, new AtomicInteger[] {numWorkingThreads, quota});
                                }
                            }
                            else if (songInfo.extraInfo == SongTagData.MusicSource.KUGOU) {
                                AtomicInteger quota = remainingQuota.get(SongTagData.MusicSource.KUGOU.getTitleResId());
                                if (quota != null && quota.get() > 0) {
                                    SongTagData lyric = KugouLyricsSearcher.findLyricsForSong(songInfo);
                                    if (lyric != null)
                                        addLyric(lyric, new AtomicInteger[] {numWorkingThreads, quota});
                                }
                            }
                            else if (songInfo.source == SearchSongInfo.MusicSource.KUWO) {
                                AtomicInteger quota = remainingQuota.get(SongTagData.MusicSource.KUWO.getTitleResId());
                                if (quota != null && quota.get() > 0) {
                                    SongTagData lyric = KuwoSearcher.getLyricInfo(songInfo);
                                    if (lyric != null)
                                        addLyric(lyric, new AtomicInteger[] {numWorkingThreads, quota});
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        activity.songInfos.remove(0);
                    }
                }
                else {
                    // otherwise, search lyrics directly, reusing the lists left from earlier loadings

                    int count = 0;
                    for (Constant.TagsSource tagsSource : Util.getLyricSources()) {
                        if (!tagsSource.isUse) continue;
                        // Checked before each source, so once the total limit reaches zero the
                        // remaining sources are not queried and hasMore is set.
                        if (isCancelled() || numWorkingThreads.get() <= 0) {
                            stopped = true;
                            break;
                        }

                        List<SongTagData> searchedLyrics = lyricsPerSource.get(count);

                        if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_music163))) {
                            // A source is searched only the first time. Later loads draw from the
                            // stored list, from which addLyrics has removed the items already
                            // shown.
                            if (searchedLyrics == null) {
                                searchedLyrics = Music163Searcher.searchSongTags((songTags.title + " " + songTags.artist).trim(), 1,
                                        15, 0L, 0, cancelChecker);
                                lyricsPerSource.put(count, searchedLyrics);
                            }
                            // The quota is looked up by the source's title id and may be absent if
                            // that enum value was not counted above.
                            addLyrics(searchedLyrics, new AtomicInteger[] {numWorkingThreads, remainingQuota.get(SongTagData.MusicSource.MUSIC163.getTitleResId())});

                        } else if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_qq))) {
                            if (searchedLyrics == null) {
                                searchedLyrics = QQSearcher.searchLyrics((songTags.title + " " + songTags.artist).trim(),
                                        15, cancelChecker);
                                lyricsPerSource.put(count, searchedLyrics);
                            }
                            addLyrics(searchedLyrics, new AtomicInteger[] {numWorkingThreads, remainingQuota.get(SongTagData.MusicSource.QQ.getTitleResId())});

                        } else if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_xiami))) {
                            if (searchedLyrics == null) {
                                searchedLyrics = XiamiSearcher2.searchSongs((songTags.title + " " + songTags.artist).trim(),
                                        8, cancelChecker);
                                lyricsPerSource.put(count, searchedLyrics);
                            }
                            addLyrics(searchedLyrics, new AtomicInteger[] {numWorkingThreads, remainingQuota.get(SongTagData.MusicSource.XIAMI.getTitleResId())});

                        } else if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_kugou))) {
                            if (searchedLyrics == null) {
                                searchedLyrics = KugouLyricsSearcher.collectLyrics((songTags.title + " " + songTags.artist).trim(),
                                        5, cancelChecker);
                                lyricsPerSource.put(count, searchedLyrics);
                            }
                            addLyrics(searchedLyrics, new AtomicInteger[] {numWorkingThreads, remainingQuota.get(SongTagData.MusicSource.KUGOU.getTitleResId())});

                        } else if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_kuwo))) {
                            if (searchedLyrics == null) {
                                searchedLyrics = KuwoSearcher.searchLyrics((songTags.title + " " + songTags.artist).trim(),
                                        5, cancelChecker);
                                lyricsPerSource.put(count, searchedLyrics);
                            }
                            addLyrics(searchedLyrics, new AtomicInteger[] {numWorkingThreads, remainingQuota.get(SongTagData.MusicSource.KUWO.getTitleResId())});

                        } else {
                            // unknown sources take no index
                            continue;
                        }

                        // Only reached by recognised sources; the continue above keeps unknown
                        // ones from using an index.
                        count++;
                    }

                    // Setup each lyric's match score
                    for (SongTagData lyric : results) {
                        // Scores and sorts only this load's items, so each page is ordered on its
                        // own and earlier pages keep their order.
                        lyric.applyTo(activity, songTags.title, songTags.artist, songTags.album);
                    }

                    SongTagData.sortByScores(results);
                }

                // A load cut short by the limit or by cancellation always offers more. Otherwise
                // more is offered only while some stored per-source list still has items.
                if (stopped) {
                    hasMore = true;
                } else {
                    // Lyrics left over from an earlier search can still be loaded
                    for (Map.Entry<Integer, List<SongTagData>> entry : lyricsPerSource.entrySet()) {
                        if (!entry.getValue().isEmpty()) {
                            hasMore = true;
                            // Returns early with the same results, skipping the exhausted and
                            // complete flags that follow.
                            return results;
                        }
                    }
                    exhausted = true;
                    loadComplete = true;
                }
            }
            catch (Exception e) {
                e.printStackTrace();

                // complete unless cancelled
                exhausted = true;
                // A cancelled task leaves loadComplete false, so a later instance with cached
                // results still allows more loading through the shortcut above.
                if (!isCancelled()) loadComplete = true;
            }

            return results;
        }

        @Override
        public List<SongTagData> doInBackground(Void... voids) {
            return search();
        }

        /**
         * Moves items from the front of searchedLyrics into results while every quota is above
         * zero, and decrements every quota for each item. Example: total 3, source 2, four items;
         * two are moved, the source quota reaches 0, the loop stops and two items stay in the list
         * for a later load.
         */
        public final void addLyrics(List<SongTagData> searchedLyrics,
                               AtomicInteger[] quotaLimits) {

            for (Iterator<SongTagData> iterator = searchedLyrics.iterator(); iterator.hasNext(); ) {

                SongTagData lyric = iterator.next();
                boolean remove = true;
                for (AtomicInteger quota : quotaLimits) {
                    if (quota.get() <= 0) {
                        remove = false;
                        break;
                    }
                }
                if (!remove) break;
                results.add(lyric);
                // Removing the item from the source list is what lets the stored per-source lists
                // work as a queue of items not yet shown.
                iterator.remove();
                for (AtomicInteger quota : quotaLimits) {
                    quota.getAndDecrement();
                }
            }

        }

        public final void addLyric(SongTagData lyric, AtomicInteger[] quotaLimits) {
            // Wraps the single item in a mutable list, since addLyrics removes items through its
            // iterator.
            addLyrics(new ArrayList<SongTagData>(Arrays.asList(lyric)), quotaLimits);
        }

        @Override
        public void onPreExecute() {
            if (showProgress)
                Message.obtain(handler, 256).sendToTarget();
        }

        @Override
        public void onPostExecute(List<SongTagData> result) {
            SearchWebLyricActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // A null result, from a gone activity or a cancelled task, skips the list update and
            // both messages.
            if (result != null) {
                result.size();
                // Appended before message 258 is sent, so the handler's empty check and refresh
                // see the new items.
                lyrics.addAll(result);

                if (hasMore)
                    activity.loadMoreWrapper.setChecked(true);
                else if (exhausted)
                    activity.loadMoreWrapper.setEnabled(false);

                Message.obtain(handler, 258).sendToTarget();
                // Only the first task sent 256, so only it sends the matching 257 that hides the
                // progress bar.
                if (showProgress)
                    Message.obtain(handler, 257).sendToTarget();
            }
        }

    }



    /**
     * Reads the static lyrics list directly, so its positions and count follow whatever the tasks
     * have appended.
     */
    public class LyricAdapter extends RecyclerView.Adapter
            implements ItemClickSupport.OnItemClickListener {

        public LayoutInflater inflater = LayoutInflater.from(SearchWebLyricActivity.this);

        public LyricAdapter() {
        }

        @Override
        public int getItemViewType(int position) {
            int viewType = 0;
            // Type 2 marks the last row and type 0 the first. The last-row check comes first, so
            // with one item position 0 gets type 2, and any other row is 1.
            if (position == lyrics.size() - 1) {
                viewType = 2;
            } else if (position == 0) {
                viewType = 0;
            } else viewType = 1;

            return viewType;
        }

        @Override
        public void onItemClick(RecyclerView parent, int position, View view) {
            final SongTagData lyric = lyrics.get(position);
            // The result intent is filled on tagIoExecutor while a progress dialog is shown. When
            // done, the dialog is dismissed and the activity finishes with RESULT_OK.
            new AsyncTask<Void, Void, Void>() {
                public Intent resultIntent = new Intent();
                public ProgressDialog progressDialog;
                @Override
                public Void doInBackground(Void... args) {
                    resultIntent.putExtra("selected_lyric_url", lyric.title);
                    resultIntent.putExtra("selected_lyric", lyric.formatTitle(getApplicationContext()));
                    resultIntent.putExtra("selected_lyric_source", lyric.source);
                    resultIntent.putExtra("selected_lyric_type", lyric.sourceIndex);
                    resultIntent.putExtra("selected_lyric_id", lyric.comment);
                    return null;
                }

                @Override
                public void onPreExecute() {
                    progressDialog = ProgressDialog.showProgress(SearchWebLyricActivity.this, "",
                            getString(R.string.msg_progressdialog_wait));
                }

                @Override
                public void onPostExecute(Void result) {
                    if (progressDialog != null) progressDialog.dismiss();
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }.executeOnExecutor(Constant.tagIoExecutor);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = inflater.inflate(R.layout.list_item_searchlyric, parent, false);
            // The first row uses its left padding as top padding and the last row uses it as
            // bottom padding. This gives the list's outer edges the same spacing as its sides.
            view.setPadding(view.getPaddingLeft(),
                    viewType == 0 ? view.getPaddingLeft() : view.getPaddingTop(),
                    view.getPaddingRight(),
                    viewType == 2 ? view.getPaddingLeft() : view.getPaddingBottom());


            return new LyricViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LyricViewHolder vh = (LyricViewHolder) holder;

            SongTagData lyric = lyrics.get(position);
            vh.nameView.setText(lyric.artist);
            vh.artistView.setText(lyric.genre);
            vh.albumView.setText(lyric.year);

            // For one source the icon depends on sourceIndex > 1. For the others a null title
            // falls back to hasTitle(), and any other title is matched on a case-insensitive
            // ".lrc" suffix.
            if (lyric.source == SongTagData.MusicSource.XIAMI ? lyric.sourceIndex > 1
                    : lyric.title == null ? lyric.hasTitle() : lyric.title.toLowerCase().endsWith(".lrc")) {
                vh.albumArt.setImageResource(R.drawable.ic_fileext_lrc);
            } else vh.albumArt.setImageResource(R.drawable.ic_fileext_txt);

            vh.sourceView.setVisibility(View.VISIBLE);

            // Each known source shows its short name; any other value hides the label. Visibility
            // is reset first because recycled holders may have been hidden.
            switch (lyric.source) {
                case MUSIC163:
                    vh.sourceView.setText(R.string.tags_src_sname_music163);
                    break;

                case QQ:
                    vh.sourceView.setText(R.string.tags_src_sname_qq);
                    break;

                case XIAMI:
                    vh.sourceView.setText(R.string.tags_src_sname_xiami);
                    break;

                case KUGOU:
                    vh.sourceView.setText(R.string.tags_src_sname_kugou);
                    break;

                case KUWO:
                    vh.sourceView.setText(R.string.tags_src_sname_kuwo);
                    break;

                default:
                    vh.sourceView.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return lyrics.size();
        }

        public class LyricViewHolder extends RecyclerView.ViewHolder {

            public ImageView albumArt;
            public TextView nameView;
            public TextView artistView;
            public TextView albumView;
            public TextView sourceView;

            public LyricViewHolder(View itemView) {
                super(itemView);
                this.albumArt = (ImageView) itemView.findViewById(R.id.ivAlbumArt);
                this.nameView = (TextView) itemView.findViewById(R.id.tvDisplayName);
                this.artistView = (TextView) itemView.findViewById(R.id.tvArtist);
                this.albumView = (TextView) itemView.findViewById(R.id.tvAlbum);
                this.sourceView = (TextView) itemView.findViewById(R.id.tvSrc);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up button just closes the screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cancelling with interruption makes isCancelled true for the loops in search(). Removing
        // all callbacks and messages drops queued UI updates and any pending loadMore runnable.
        searchTask.cancel(true);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Returns the shared static list itself, so callers see and change the same list the adapter
     * displays.
     */
    public static ArrayList getLyrics() {
        return lyrics;
    }

    public static boolean isLoadComplete() {
        return loadComplete;
    }

    /**
     * Returns the live per-source map of items not yet shown, keyed by enabled-source position.
     */
    public static Map getLyricsPerSource() {
        return lyricsPerSource;
    }

    /**
     * Gives access to the given activity's candidate list, which is null until the first
     * candidate-based load builds it.
     */
    public static List getSongInfos(SearchWebLyricActivity main) {
        return main.songInfos;
    }

    /**
     * Sets the shared completion flag and returns the value passed in.
     */
    public static boolean setLoadComplete(boolean operation) {
        SearchWebLyricActivity.loadComplete = operation;
        return operation;
    }

    /**
     * Replaces the activity's candidate list. A null value makes the next candidate-based load
     * search all sources again.
     */
    public static List setSongInfos(SearchWebLyricActivity activity, List songInfos) {
        activity.songInfos = songInfos;
        return activity.songInfos;
    }

}
