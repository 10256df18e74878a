/*
 * Searches several web sources for cover pictures that match the song tags passed in the intent,
 * shows them in a grid, and returns the file path of the tapped picture to the caller. onCreate
 * either reuses the static results of the previous search, when the unique code and tag key are
 * unchanged, or clears them, and then starts a PictureSearchTask. The task adds results to the
 * static pictures list in batches under a per-source quota and publishes each batch's position
 * range. onProgressUpdate posts message 260 for each position, and PictureHandler starts a
 * PictureDownloadTask that is given the handler and the code 259, which the handler answers by
 * refreshing that item. Binding a downloaded item starts a ThumbnailLoadTask that decodes a scaled
 * bitmap into imageCache. Loading more from the list replaces the task with one that resumes from
 * the result pages cached in resultsBySource.
 */
package com.pelreren.musictageditor.activity;

import android.content.Intent;
import android.content.res.Configuration;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download.BitmapCache;
import app.download.PictureDownloadTask;
import app.feedback.ItemClickSupport;
import app.recycler.ListBuilder;
import app.recycler.LoadMoreAdapter;

import b.w.AppHelper;

import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;
import com.pelreren.musictageditor.Web.Kuwo.KuwoSearcher;
import com.pelreren.musictageditor.Web.Music163.Music163Searcher;
import com.pelreren.musictageditor.Web.QQ.QQSearcher;
import com.pelreren.musictageditor.Web.Xiami.XiamiSearcher2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tagedit.release.ReleaseInfo;

/**
 * The results, the cached query pages and the last search key are static, so they outlive this
 * activity and a new instance opened for the same song can show them without searching again. The
 * instance fields hold the views, the running tasks and the handler that connects them.
 */
public class SearchWebPictureActivity extends AppCompatActivity {

    /**
     * Set in onItemClick only when the chosen picture's file exists, and passed to
     * PictureDownloadTask.trimCache in onDestroy.
     */
    public String selectedFileName;//获取选择的图片的文件名
    /**
     * Keyed by a picture's local path; ThumbnailLoadTask fills it and onBindViewHolder reads it,
     * so an item that has a cached bitmap is shown without decoding again.
     */
    public final BitmapCache imageCache = new BitmapCache();
    public GridLayoutManager gridLayout;
    public ListBuilder resultController;
    public RecyclerView pictureList;
    public PictureSearchTask searchTask;
    /**
     * Every download started by startPictureTask is added here so onDestroy can cancel it;
     * iterating a synchronized list needs the list's own lock, which onDestroy takes.
     */
    public List<PictureDownloadTask> runningTasks = Collections.synchronizedList(new ArrayList<PictureDownloadTask>());
    /**
     * Set true by PictureSearchTask.onPostExecute once a search has finished; onCreate reuses the
     * static results only while it is true.
     */
    public static boolean hasCachedResults;
    /**
     * Holds the last Boolean returned by PictureSearchTask.doInBackground: true when every query
     * ran, false when the search stopped early.
     */
    public static boolean lastSearchSucceeded;
    /**
     * The same list object is held by every PictureSearchTask as its pictures field; positions in
     * it are the adapter positions and the message arguments used by PictureHandler.
     */
    public static ArrayList<PictureDownloadTask.PictureRequest> pictures = new ArrayList<>();
    /**
     * Despite the name, keyed by the page number pageNo that doInBackground gives each query, not
     * by source; takeFromList removes the items it takes, so each page holds only results not yet
     * shown.
     */
    public static Map<Integer, List<PictureDownloadTask.PictureRequest>> resultsBySource = new HashMap<>();
    /**
     * Maps a picture's local path to its original pixel size as "WIDTHxHEIGHT", for example
     * "1200x1200", written by ThumbnailLoadTask and shown by onBindViewHolder.
     */
    public static Map<String, String> sizeLabels = new HashMap<>();
    /**
     * The unique code and the "artist - title - album" key of the last search, compared in
     * onCreate to decide whether the cached results belong to the same song.
     */
    public static String lastUniqueCode = "";
    public static String lastTagKey = "";
    public PictureHandler messageHandler;
    public MusicTag.TextTag songTags = new MusicTag.TextTag();
    public LayerDrawable tagBackground;
    public TextView keywordView;

    public PictureAdapter adapter;
    public ProgressBar progressBar;

    /**
     * Returns the raw map, so each caller in doInBackground casts the page it reads back to a list
     * of PictureRequest.
     */
    public static Map getResultsBySource() {
        return resultsBySource;
    }

    /**
     * Read by doInBackground when a new task only republishes cached results, so the reused search
     * reports the same outcome as the original one.
     */
    public static boolean isResultFound() {
        return lastSearchSucceeded;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Util.applyDarkTheme(this);
        super.onCreate(savedInstanceState);
        Util.applyThemeOverlays(this);
        setContentView(R.layout.activity_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // 将Toolbar显示到界面
        setSupportActionBar(toolbar);
        // 让ActionBar支持ToolBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // The custom toolbar view is stretched to the full width and height of the toolbar; it
        // holds the keyword text and the progress bar that messages 256 and 257 show and hide.
        getSupportActionBar().setCustomView(R.layout.toolbar_customview2);
        View v = getSupportActionBar().getCustomView();
        Toolbar.LayoutParams p = (Toolbar.LayoutParams) v.getLayoutParams();
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        v.setLayoutParams(p);

        keywordView = (TextView) v.findViewById(R.id.tvKeyword);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        pictureList = (RecyclerView) findViewById(R.id.listView);
        // The grid starts with two columns; onConfigurationChanged switches between two and four,
        // and getItemViewType reads the current count.
        gridLayout = new GridLayoutManager(this, 2);
        pictureList.setLayoutManager(gridLayout);
        adapter = new PictureAdapter();
        // The search reads artist, title and album from these tags and calls isEmpty on them, so
        // the "song_tags" extra must be present and its fields non-null.
        songTags = getIntent().getParcelableExtra("song_tags");
        keywordView.setText(getTitle());
        this.messageHandler = new PictureHandler(this);

        String taggedCode = getIntent().getStringExtra("unique_code");
        String searchCode = songTags.artist + " - " + songTags.title + " - " + songTags.album;
        // Cached results are reused only when a search has finished, the unique code and the tag
        // key both match the last ones, and some pictures exist. For example, tags with artist
        // "A", title "T" and album "L" give the key "A - T - L".
        if (hasCachedResults && !TextUtils.isEmpty(taggedCode) && taggedCode.equals(lastUniqueCode) &&
                !TextUtils.isEmpty(searchCode) &&
                searchCode.equals(lastTagKey) && !pictures.isEmpty()) {
            adapter.showResults();
        } else {
            // Otherwise every static result is dropped, so the new search starts with no cached
            // pages and pageNo keys are filled again from zero.
            pictures.clear();
            resultsBySource.clear();
            hasCachedResults = false;
            lastSearchSucceeded = false;
            sizeLabels.clear();
        }
        // The first task always shows progress. In the reuse case its doInBackground finds a
        // non-empty list and only republishes the existing positions, and its onPreExecute clears
        // their local paths so each picture is downloaded again.
        searchTask = new PictureSearchTask(this, true);
        resultController = ListBuilder.create(adapter);
        // The search task is also the load-more listener; loadMore replaces both with a new task
        // when the list asks for more.
        resultController.adapter.loadMoreListener = searchTask;
        resultController.attachTo(pictureList);
        ItemClickSupport.bindItemClick(pictureList,
                (ItemClickSupport.OnItemClickListener) resultController.adapter);
        // The list gets only left padding; onCreateViewHolder adds top, right and bottom padding
        // per item so the gaps between grid cells stay even.
        pictureList.setPadding(getResources().getDimensionPixelSize(R.dimen.griditem_padding), 0, 0, 0);
        searchTask.executeOnExecutor(Constant.searchExecutor);
        // Stored after the search starts so the next onCreate compares against this song.
        lastUniqueCode = taggedCode;
        lastTagKey = searchCode;

        // Before API 21 the layered tag background is loaded and its rectangle layer is tinted
        // with the accent colour; if the drawable or layer cannot be cast, tagBackground stays
        // null.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                tagBackground = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.tags_src_background_accent);
                GradientDrawable gradientDrawable = (GradientDrawable) tagBackground.findDrawableByLayerId(R.id.layerRect);
                gradientDrawable.setColor(AppHelper.accentColor(this));
            } catch (Exception e) {
                tagBackground = null;
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Four columns when the display is wider than it is tall, two otherwise; row types depend
        // on the column count, so padding follows the new layout.
        if (getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels) {
            gridLayout.setSpanCount(4);
        } else {
            gridLayout.setSpanCount(2);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the search and every download, so none of them keeps running after the activity
        // is gone.
        searchTask.cancel(true);
        synchronized (runningTasks) {
            for (PictureDownloadTask task : runningTasks) {
                task.cancel(true);
            }
        }
        // Drops any pending messages 256 to 260, so no download starts and no view is touched
        // after destroy.
        messageHandler.removeCallbacksAndMessages(null);
        // Receives the file name of the chosen picture, which is null when nothing was chosen or
        // the file did not exist.
        PictureDownloadTask.trimCache(getApplicationContext(), selectedFileName);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //通过判断item的id号来确定item
        if (id == android.R.id.home) {
            // Finishing here sets no result, so the caller receives the default RESULT_CANCELED.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public static void startPictureTask(SearchWebPictureActivity activity, int position) {
        // Downloads the picture at this position of the static list, which must be within range;
        // the task is given the handler, the code 259 and the running search task.
        PictureDownloadTask task = new PictureDownloadTask(activity.getApplicationContext(),
                activity.messageHandler, 259, activity.searchTask,
                pictures.get(position), position);
        // Downloads run on SearchWebTagActivity.searchPool, separate from the search executor, so
        // they can run while the search is still querying.
        task.executeOnExecutor(SearchWebTagActivity.searchPool);
        activity.runningTasks.add(task);
    }

    /**
     * Decodes a downloaded picture into a thumbnail-sized bitmap off the main thread and records
     * its original size. The weak reference lets a destroyed activity be collected; if it is gone,
     * nothing is decoded or stored.
     */
    public static class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {
        public WeakReference<SearchWebPictureActivity> activityRef;
        public PictureDownloadTask.PictureRequest picture;
        public int position;
        public String path;
        public int width;
        public int height;

        public ThumbnailLoadTask(SearchWebPictureActivity activity,
                                 PictureDownloadTask.PictureRequest picture, int position) {
            activityRef = new WeakReference<>(activity);
            this.picture = picture;
            path = picture.localPath;
            this.position = position;
        }

        @Override
        public Bitmap doInBackground(Void... params) {
            SearchWebPictureActivity activity = activityRef.get();
            if (activity != null) {
                try {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only pass reads the original width and height without allocating
                    // pixels; these are the dimensions later shown in the size label.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    width = options.outWidth;
                    height = options.outHeight;

                    options.inJustDecodeBounds = false;
                    // With inSampleSize set, BitmapFactory keeps every nth pixel, so a value of 4
                    // decodes a 1200x1200 file as 300x300; the value comes from the original size
                    // and the grid cell dimensions.
                    options.inSampleSize = MusicTag.calculateSampleSize(width, height,
                            activity.getResources().getDimension(R.dimen.gridview_albumart_width),
                            activity.getResources().getDimension(R.dimen.gridview_albumart_height));
                    final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                    // rotateByExif may return a new bitmap; when it does, the unrotated one is
                    // recycled so both do not stay in memory at once, and when it returns the same
                    // object that bitmap is kept.
                    Bitmap bitmap2 = Util.rotateByExif(bitmap, path, false);
                    if (bitmap2 != bitmap) {
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                    return bitmap2;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            SearchWebPictureActivity activity = activityRef.get();
            if (activity != null) {
                // A null local path means the picture was reset by a new search after this task
                // started, so the result is dropped and the item is not refreshed.
                String localPath = picture.localPath;
                if (localPath != null) {
                    // A decoded bitmap is cached under the local path with its "WIDTHxHEIGHT"
                    // label; a null result marks the picture failed, so the next bind shows the
                    // failure icon instead of starting another decode.
                    if (bitmap != null) {
                        activity.imageCache.put(localPath, bitmap);
                        sizeLabels.put(picture.localPath, width + "x" + height);
                    } else {
                        picture.failed = true;
                    }
                    // Either way the item is rebound, which picks up the cached bitmap or the
                    // failed flag.
                    activity.adapter.notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * Grid adapter over the static pictures list, limited to shownCount items; tapping an item
     * returns its file path to the caller and finishes the activity.
     */
    public class PictureAdapter extends RecyclerView.Adapter implements ItemClickSupport.OnItemClickListener {
        public LayoutInflater inflater = LayoutInflater.from(SearchWebPictureActivity.this);

        public class PictureViewHolder extends RecyclerView.ViewHolder {
            public ImageView albumArtView;
            public TextView sourceView;
            public TextView pixelSizeView;

            public PictureViewHolder(View v) {
                super(v);
                albumArtView = (ImageView) v.findViewById(R.id.ivAlbumArt);
                sourceView = (TextView) v.findViewById(R.id.tvSrc);
                pixelSizeView = (TextView) v.findViewById(R.id.tvPicPx);
            }
        }

        @Override
        public PictureViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // All three row types use the same layout; only the padding differs.
            View view = inflater.inflate(R.layout.list_item2, viewGroup, false);
            int pd = getResources().getDimensionPixelSize(R.dimen.griditem_padding);
            // The first row also gets top padding; the middle rows (type 1) and the last row (type
            // 2) get only right and bottom padding.
            switch (viewType){
                case 0:
                    view.setPadding(0, pd, pd, pd);break;
                case 1:
                case 2:
                    view.setPadding(0, 0, pd, pd); break;
            }
            return new PictureViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            // Row type comes from the position and the current column count. With two columns and
            // 5 items, ceil(5 / 2) = 3 rows, so positions from 3 * 2 - 2 = 4 are the last row: 0
            // and 1 are type 0, 2 and 3 type 1, and 4 type 2.
            int numColumns = gridLayout.getSpanCount();
            if (position < numColumns) {
                return 0;
            } else if (position >= (int)Math.ceil( 1.0 * shownCount/ numColumns) * numColumns - numColumns) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            PictureViewHolder holder = (PictureViewHolder) vh;
            PictureDownloadTask.PictureRequest picture = pictures.get(position);
            // Holders are reused, so the size label is hidden first and shown again only when this
            // picture has a cached bitmap and a label.
            holder.pixelSizeView.setVisibility(View.GONE);
            String localPath = picture.localPath;
            // A null local path means the picture is not downloaded yet, so only the placeholder
            // is shown and the source label is hidden.
            if (localPath != null) {
                if (picture.failed) {
                    holder.albumArtView.setImageResource(R.drawable.ic_downloadfailed);
                } else {
                    // Without a cached bitmap a ThumbnailLoadTask is started on the low-priority
                    // executor and the placeholder stays until its onPostExecute refreshes this
                    // position.
                    Bitmap bitmap = imageCache.get(localPath);
                    if (bitmap != null) {
                        holder.albumArtView.setImageBitmap(bitmap);
                        if (sizeLabels.containsKey(picture.localPath)) {
                            holder.pixelSizeView.setText(sizeLabels.get(picture.localPath));
                            holder.pixelSizeView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        new ThumbnailLoadTask(SearchWebPictureActivity.this, picture, position).executeOnExecutor(Constant.lowPriorityExecutor);
                        holder.albumArtView.setImageResource(R.drawable.ic_audiotrack_black_36dp_1);
                    }
                }
                // Each known source enum value maps to its short name string; any other value, or
                // no source, hides the label.
                if (picture.source != null) {
                    holder.sourceView.setVisibility(View.VISIBLE);
                    switch (picture.source) {
                        case MUSIC163:
                            holder.sourceView.setText(R.string.tags_src_sname_music163);
                            break;
                        case MUSIC_BRAINZ:
                            holder.sourceView.setText(R.string.tags_src_sname_musicbrainz);
                            break;
                        case VGMDB:
                            holder.sourceView.setText(R.string.tags_src_sname_vgmdb);
                            break;
                        case QQ:
                            holder.sourceView.setText(R.string.tags_src_sname_qq);
                            break;
                        case XIAMI:
                            holder.sourceView.setText(R.string.tags_src_sname_xiami);
                            break;
                        case Lastfm:
                            holder.sourceView.setText(R.string.tags_src_sname_lastfm);
                            break;
                        case Itunes:
                            holder.sourceView.setText(R.string.tags_src_sname_itunes);
                            break;
                        case Kuwo:
                            holder.sourceView.setText(R.string.tags_src_sname_kuwo);
                            break;
                        default:
                            holder.sourceView.setVisibility(View.GONE);
                    }
                } else {
                    holder.sourceView.setVisibility(View.GONE);
                }
            } else {
                holder.albumArtView.setImageResource(R.drawable.ic_audiotrack_black_36dp_1);
                holder.sourceView.setVisibility(View.GONE);
            }
        }

        // Number of pictures the list shows; changed only on the main thread.
        private int shownCount;

        // Shows every picture found so far.
        public void showResults() {
            // The count can grow by several items at once, so the whole list is refreshed rather
            // than single insertions.
            shownCount = pictures.size();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // pictures.size() is not used here because the background thread adds to the list; the
            // count the RecyclerView sees changes only with a notify call on the main thread.
            return shownCount;
        }

        @Override
        public void onItemClick(RecyclerView recyclerView, int position, View v) {
            PictureDownloadTask.PictureRequest picture = pictures.get(position);
            // A path is returned only for a picture that has a non-empty local path and did not
            // fail; otherwise the result still carries the extra, with a null value.
            String selectedFilePath = !TextUtils.isEmpty(picture.localPath)
                    && !picture.failed ? picture.localPath : null;
            selectedFileName = null;

            // selectedFileName is set only for a file that exists on disk, and onDestroy passes it
            // to trimCache.
            if (selectedFilePath != null) {
                File f = new File(selectedFilePath);
                if (f.exists()) {
                    selectedFileName = f.getName();
                }
            }
            //把选中的图片的文件名获取并通知调用程序
            Intent data = new Intent();
            data.putExtra("selected_picture_filepath", selectedFilePath);
            // RESULT_OK is sent even when the path is null, so the caller must check the extra.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Runs the web queries in a fixed order, moves results into the shared pictures list under a
     * total limit and per-source quotas, and publishes each batch so its downloads start. The
     * first task shows progress and may only republish cached results; load-more tasks resume from
     * the pages cached in resultsBySource.
     */
    public static class PictureSearchTask extends AsyncTask<Void, Object, Boolean> implements LoadMoreAdapter.LoadMoreListener {
        public WeakReference<SearchWebPictureActivity> activityRef;
        public Handler handler;
        public boolean showProgress;
        /**
         * The same object as the activity's static pictures list, so every task and the adapter
         * see the same positions.
         */
        public ArrayList<PictureDownloadTask.PictureRequest> pictures;
        public MusicTag.TextTag searchTags;
        /**
         * Per-source quota left in this run, keyed by the source's label resource id; filled at
         * the start of doInBackground and decreased by takeFromList.
         */
        public Map<Integer, Integer> remainingPerSource = new HashMap<>();

        public PictureSearchTask(SearchWebPictureActivity activity, boolean showProgressBar) {
            this.activityRef = new WeakReference<>(activity);
            this.handler = activity.messageHandler;
            this.searchTags = activity.songTags;
            this.pictures = SearchWebPictureActivity.pictures;
            this.showProgress = showProgressBar;
        }
        /**
         * Moves items from the front of srcList into pictures while both the total limit and that
         * item's source quota stay above zero. It stops at the first item that fails either check,
         * leaving it and all later items in the page for a later load-more, and returns the limit
         * left. Example: limit 3 and a page of four items from a source with quota 2 take two
         * items, stop at the third and return 1.
         */
        public final int takeFromList(List<PictureDownloadTask.PictureRequest> srcList, int limit) {
            for (Iterator<PictureDownloadTask.PictureRequest> iter = srcList.iterator(); iter.hasNext(); ) {
                PictureDownloadTask.PictureRequest picture = iter.next();
                int remainingForSource = remainingPerSource.get(picture.source.getLabelRes());
                if (limit > 0 && remainingForSource > 0) {
                    pictures.add(picture);
                    // Removing the taken item keeps the cached page free of pictures already
                    // shown, so a later load-more does not add them twice.
                    iter.remove();
                    --limit;
                    remainingPerSource.put(picture.source.getLabelRes(), --remainingForSource);
                } else {
                    break;
                }
            }
            return limit;
        }
        @Override
        public Boolean doInBackground(Void... params) {
            // The whole search runs while holding PictureDownloadTask.LOCK, so it never overlaps
            // other code that takes the same lock.
            synchronized (PictureDownloadTask.LOCK) {
                final SearchWebPictureActivity activity = activityRef.get();
                if (activity != null && !isCancelled()) {
                    // Only the first task shows progress, so a non-empty list here means cached
                    // results are being reused: their full range 0..size-1 is published to
                    // download again and no query runs.
                    if (showProgress && !pictures.isEmpty()) {
                        publishProgress(0, pictures.size() - 1);
                        return isResultFound();
                    }
                    // The limit of this run is the web search limit, capped by the sum of the
                    // quotas of the enabled sources. For example, a limit of 30 with quotas 10 and
                    // 5 gives 15.
                    int resultLimit = Util.getWebSearchLimit(activity);
                    int total = 0;
                    remainingPerSource.clear();
                    for(PictureDownloadTask.PictureRequest.Source source : PictureDownloadTask.PictureRequest.Source.values()){
                        Constant.TagsSource tagsSource = Constant.pictureTagsSources.get(activity.getString(source.getLabelRes()));
                        // Sources are found by their label string; the containsKey check makes
                        // each label id count once in the total even if two enum values share it.
                        if(!remainingPerSource.containsKey(source.getLabelRes()) && tagsSource.isUse){
                            int s = tagsSource.formatSearchLimit(activity);
                            remainingPerSource.put(source.getLabelRes(), s);
                            total += s;
                        }
                    }
                    resultLimit = Math.min(resultLimit, total);
                    List<Constant.TagsSource> tagsSources = Util.getPictureSources();
                    // pageNo is the key of each query's page in resultsBySource. Queries run in a
                    // fixed order and pageNo grows by one per query run (or skipped iTunes title
                    // query), so a later load-more finds its cached pages under the same keys.
                    // Adding, removing or reordering a query shifts every later key.
                    int pageNo = 0, iTunesSize=0;
                    for (Constant.TagsSource tagsSource : tagsSources) {
                        if (!tagsSource.isUse) {
                            continue;
                        }
                        // Album queries run first, one per enabled source in the configured order.
                        // Each one reads its page from the cache or queries and stores it, takes
                        // what the limits allow, publishes the new range and stops the search
                        // early when cancelled or the limit is used up.
                        if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_music163))) {
                            // The query text is album and artist joined by a space and trimmed, so
                            // an empty artist gives just the album.
                            if (!searchTags.album.isEmpty()) {
                                int lenBefore = pictures.size();
                                List<PictureDownloadTask.PictureRequest> results = (List<PictureDownloadTask.PictureRequest>) getResultsBySource().get(pageNo);
                                if (results == null) {
                                    getResultsBySource().put(pageNo, results = Music163Searcher.searchPictureRequests(
                                            (searchTags.album + " " + searchTags.artist).trim(), 1, 15, 0));
                                }
                                resultLimit = takeFromList(results, resultLimit);
                                publishProgress(lenBefore, pictures.size() - 1);
                                ++pageNo;
                                // An early stop returns false, which onPostExecute passes to
                                // resultController.setChecked(true); true is returned only when
                                // every query has run.
                                if (isCancelled() || resultLimit <= 0) {
                                    return false;
                                }
                            }
                        } else if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_qq))) {
                            if (!searchTags.album.isEmpty()) {
                                int lenBefore = pictures.size();
                                List<PictureDownloadTask.PictureRequest> results = (List<PictureDownloadTask.PictureRequest>) getResultsBySource().get(pageNo);
                                if (results == null) {
                                    getResultsBySource().put(pageNo, results = QQSearcher.searchAlbumCovers(
                                            (searchTags.album + " " + searchTags.artist).trim(), 15));
                                }
                                resultLimit = takeFromList(results, resultLimit);
                                publishProgress(lenBefore, pictures.size() - 1);
                                ++pageNo;
                                if (isCancelled() || resultLimit <= 0) {
                                    return false;
                                }
                            }
                        } else if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_xiami))) {
                            if (!searchTags.album.isEmpty()) {
                                int lenBefore = pictures.size();
                                List<PictureDownloadTask.PictureRequest> results = (List<PictureDownloadTask.PictureRequest>) getResultsBySource().get(pageNo);
                                if (results == null) {
                                    getResultsBySource().put(pageNo, results = XiamiSearcher2.searchCovers(
                                            (searchTags.album + " " + searchTags.artist).trim(), 10));
                                }
                                resultLimit = takeFromList(results, resultLimit);
                                publishProgress(lenBefore, pictures.size() - 1);
                                ++pageNo;
                                if (isCancelled() || resultLimit <= 0) {
                                    return false;
                                }
                            }
                        } else if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_itunes))) {
                            if (!searchTags.album.isEmpty()) {
                                int lenBefore = pictures.size();
                                List<PictureDownloadTask.PictureRequest> results = (List<PictureDownloadTask.PictureRequest>) getResultsBySource().get(pageNo);
                                if (results == null) {
                                    getResultsBySource().put(pageNo, results = AppHelper.searchITunesAlbumCovers(
                                            (searchTags.album + " " + searchTags.artist).trim(), 10));
                                }
                                resultLimit = takeFromList(results, resultLimit);
                                // Records how many iTunes album results were left after taking,
                                // for example 6 when 10 came back and 4 were taken; the iTunes
                                // title query runs only when this is 0.
                                iTunesSize = results.size();
                                publishProgress(lenBefore, pictures.size() - 1);
                                ++pageNo;
                                if (isCancelled() || resultLimit <= 0) {
                                    return false;
                                }
                            }
                        }
                    }
                    // Title queries run second, in the same source order; each is skipped when the
                    // title is empty or equals the album, since the query text would repeat the
                    // album query.
                    for (Constant.TagsSource tagsSource : tagsSources) {
                        if (!tagsSource.isUse) {
                            continue;
                        }
                        if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_music163))) {
                            if (!searchTags.title.isEmpty() && !StringUtils.equals(searchTags.title, searchTags.album)) {
                                int lenBefore = pictures.size();
                                List<PictureDownloadTask.PictureRequest> results = (List<PictureDownloadTask.PictureRequest>) getResultsBySource().get(pageNo);
                                if (results == null) {
                                    getResultsBySource().put(pageNo, results = Music163Searcher.searchPictureRequests(
                                            (searchTags.title + " " + searchTags.artist).trim(), 1, 15, 0));
                                }
                                resultLimit = takeFromList(results, resultLimit);
                                publishProgress(lenBefore, pictures.size() - 1);
                                ++pageNo;
                                if (isCancelled() || resultLimit <= 0) {
                                    return false;
                                }
                            }
                        } else if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_qq))) {
                            if (!searchTags.title.isEmpty() && !StringUtils.equals(searchTags.title, searchTags.album)) {
                                int lenBefore = pictures.size();
                                List<PictureDownloadTask.PictureRequest> results = (List<PictureDownloadTask.PictureRequest>) getResultsBySource().get(pageNo);
                                if (results == null) {
                                    getResultsBySource().put(pageNo, results = QQSearcher.searchAlbumCovers(
                                            (searchTags.title + " " + searchTags.artist).trim(), 15));
                                }
                                resultLimit = takeFromList(results, resultLimit);
                                publishProgress(lenBefore, pictures.size() - 1);
                                ++pageNo;
                                if (isCancelled() || resultLimit <= 0) {
                                    return false;
                                }
                            }
                        } else if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_xiami))) {
                            if (!searchTags.title.isEmpty() && !StringUtils.equals(searchTags.title, searchTags.album)) {
                                int lenBefore = pictures.size();
                                List<PictureDownloadTask.PictureRequest> results = (List<PictureDownloadTask.PictureRequest>) getResultsBySource().get(pageNo);
                                if (results == null) {
                                    getResultsBySource().put(pageNo, results = XiamiSearcher2.searchCovers(
                                            (searchTags.title + " " + searchTags.artist).trim(), 10));
                                }
                                resultLimit = takeFromList(results, resultLimit);
                                publishProgress(lenBefore, pictures.size() - 1);
                                ++pageNo;
                                if (isCancelled() || resultLimit <= 0) {
                                    return false;
                                }
                            }
                        } else if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_itunes))) {
                            // The iTunes title query also needs iTunesSize to be 0, meaning the
                            // album query did not run or left nothing; otherwise its key is still
                            // reserved by the branch below.
                            if (iTunesSize == 0 && !searchTags.title.isEmpty() &&
                                    !StringUtils.equals(searchTags.title, searchTags.album)) {
                                int lenBefore = pictures.size();
                                List<PictureDownloadTask.PictureRequest> results = (List<PictureDownloadTask.PictureRequest>) getResultsBySource().get(pageNo);
                                if (results == null) {
                                    getResultsBySource().put(pageNo, results = AppHelper.searchITunesAlbumCovers(
                                            (searchTags.title + " " + searchTags.artist).trim(), 10));
                                }
                                resultLimit = takeFromList(results, resultLimit);
                                publishProgress(lenBefore, pictures.size() - 1);
                                ++pageNo;
                                if (isCancelled() || resultLimit <= 0) {
                                    return false;
                                }
                            } else if (!searchTags.title.isEmpty() && !StringUtils.equals(searchTags.title, searchTags.album)) {
                                // A skipped title query keeps its page key, so later keys do not
                                // move when it runs on a later load-more.
                                ++pageNo;
                            }
                        } else if (tagsSource.tagsSource.equals(activity.getString(R.string.tags_src_kuwo))) {
                            // Kuwo is queried only by title and does not skip a title equal to the
                            // album.
                            if (!searchTags.title.isEmpty()) {
                                int lenBefore = pictures.size();
                                List<PictureDownloadTask.PictureRequest> results = (List<PictureDownloadTask.PictureRequest>) getResultsBySource().get(pageNo);
                                if (results == null) {
                                    getResultsBySource().put(pageNo, results = KuwoSearcher.searchSongItems(
                                            (searchTags.title + " " + searchTags.artist).trim(), 5));
                                }
                                resultLimit = takeFromList(results, resultLimit);
                                publishProgress(lenBefore, pictures.size() - 1);
                                ++pageNo;
                                if (isCancelled() || resultLimit <= 0) {
                                    return false;
                                }
                            }
                        }
                    }

                    // The remaining queries run only when Util.hasOtherSource reports them; they
                    // all count against the R.string.tags_src_other quota, and each one also stops
                    // the search once that quota reaches 0.
                    if (Util.hasOtherSource(activity, Util.getPictureSources())) {
                        if (!searchTags.album.isEmpty()) {
                            String artist = searchTags.artist;
                            int lenBefore = pictures.size();
                            List<PictureDownloadTask.PictureRequest> results = (List<PictureDownloadTask.PictureRequest>) getResultsBySource().get(pageNo);
                            // The release list from the first query is kept so the second query
                            // can use it; if the first page came from the cache it is null, and
                            // the releases are searched again only when the second page is not
                            // cached.
                            List<ReleaseInfo> releasesByAlbum = null;
                            if (results == null) {
                                getResultsBySource().put(pageNo, results = AppHelper.coverArtArchiveFronts(
                                        releasesByAlbum = AppHelper.searchMusicBrainzReleases(artist, searchTags.album, 15), 3));
                            }
                            resultLimit = takeFromList(results, resultLimit);
                            publishProgress(lenBefore, pictures.size() - 1);
                            ++pageNo;
                            if (isCancelled() || resultLimit <= 0 || remainingPerSource.get(R.string.tags_src_other) <= 0) {
                                return false;
                            }
                            lenBefore = pictures.size();
                            results = (List<PictureDownloadTask.PictureRequest>) getResultsBySource().get(pageNo);
                            if (results == null) {
                                if(releasesByAlbum == null){
                                    releasesByAlbum = AppHelper.searchMusicBrainzReleases(artist, searchTags.album, 15);
                                }
                                getResultsBySource().put(pageNo, results = AppHelper.lastFmAlbumCovers(releasesByAlbum, 3));
                            }
                            resultLimit = takeFromList(results, resultLimit);
                            publishProgress(lenBefore, pictures.size() - 1);
                            ++pageNo;
                            if (isCancelled() || resultLimit <= 0 || remainingPerSource.get(R.string.tags_src_other) <= 0) {
                                return false;
                            }
                            lenBefore = pictures.size();
                            results = (List<PictureDownloadTask.PictureRequest>) getResultsBySource().get(pageNo);
                            if (results == null) {
                                // The VGMdb query is given the current pictures list along with
                                // artist and album.
                                getResultsBySource().put(pageNo, results = AppHelper.vgmdbAlbumCovers(artist, searchTags.album, 15, pictures));
                            }
                            resultLimit = takeFromList(results, resultLimit);
                            publishProgress(lenBefore, pictures.size() - 1);
                            ++pageNo;
                            if (isCancelled() || resultLimit <= 0 || remainingPerSource.get(R.string.tags_src_other) <= 0) {
                                return false;
                            }
                        }
                        if (!searchTags.title.isEmpty()) {
                            int lenBefore = pictures.size();
                            List<PictureDownloadTask.PictureRequest> results = (List<PictureDownloadTask.PictureRequest>) getResultsBySource().get(pageNo);
                            if (results == null) {
                                getResultsBySource().put(pageNo, results = AppHelper.musicBrainzRecordingCovers(searchTags.title, searchTags.artist, "", 15, pictures));
                            }
                            resultLimit = takeFromList(results, resultLimit);
                            publishProgress(lenBefore, pictures.size() - 1);
                            ++pageNo;
                            if (isCancelled() || resultLimit <= 0 || remainingPerSource.get(R.string.tags_src_other) <= 0) {
                                return false;
                            }
                        }
                        if (!searchTags.artist.isEmpty()) {
                            int lenBefore = pictures.size();
                            List<PictureDownloadTask.PictureRequest> results = (List<PictureDownloadTask.PictureRequest>) getResultsBySource().get(pageNo);
                            if (results == null) {
                                getResultsBySource().put(pageNo, results = AppHelper.lastFmArtistPictures(searchTags.artist, 15, pictures));
                            }
                            resultLimit = takeFromList(results, resultLimit);
                            publishProgress(lenBefore, pictures.size() - 1);
                            // No pageNo increment follows the last query because no later page
                            // needs a key.
                            if (isCancelled() || resultLimit <= 0 || remainingPerSource.get(R.string.tags_src_other) <= 0) {
                                return false;
                            }
                        }
                    }

                    // Reached only when every query ran without the limit running out or the task
                    // being cancelled.
                    return true;
                }
                // A collected activity or a cancelled task ends the search with false.
                return false;
            }
        }

        @Override
        public void onPreExecute() {
            // Only the first task shows the busy indicator and clears every picture's local path
            // and failed flag, so each one is bound as a placeholder and downloaded again when its
            // position is published.
            if (showProgress) {
                // 256: show the busy indicator
                Message.obtain(handler, 256).sendToTarget();
                for (PictureDownloadTask.PictureRequest source : pictures) {
                    source.localPath = null;
                    source.failed = false;
                }
            }
        }

        @Override
        public void onPostExecute(Boolean moreResultAvailable) {
            SearchWebPictureActivity activity = activityRef.get();
            if(activity != null){
                // true calls resultController.setEnabled(false); false calls setChecked(true).
                if(moreResultAvailable){
                    activity.resultController.setEnabled(false);
                } else {
                    activity.resultController.setChecked(true);
                }
                // Messages go to the same handler in this order, so the list is refreshed before
                // the indicator is hidden.
                hasCachedResults = true;
                lastSearchSucceeded = moreResultAvailable;
                // 258: refresh the list, 257: hide the busy indicator
                Message.obtain(handler, 258).sendToTarget();
                if (showProgress) {
                    Message.obtain(handler, 257).sendToTarget();
                }
            }
        }

        @Override
        public void onProgressUpdate(Object[] values) {
            // The list shows what the background thread has added so far before the new
            // positions are downloaded.
            SearchWebPictureActivity activity = activityRef.get();
            // The list is refreshed first so the positions about to be downloaded are shown by the
            // adapter when 259 refreshes them.
            if (activity != null && activity.adapter.shownCount != pictures.size()) {
                activity.adapter.showResults();
            }
            // The range is inclusive; an empty batch publishes lenBefore..size-1, for example
            // 5..4, so no message is sent.
            for (int i = (Integer) values[0]; i <= (Integer) values[1]; i++) {
                // 260: start downloading the picture at position i
                Message.obtain(handler, 260, i, 0).sendToTarget();
            }
        }

        @Override
        public void loadMore() {
            final SearchWebPictureActivity activity = activityRef.get();
            if(activity == null){
                return;
            }
            // A new search starts only after the current one has finished; otherwise a short "Run
            // error" toast is shown.
            if (activity.searchTask.getStatus() == AsyncTask.Status.FINISHED) {
                activity.resultController.removeLastPlaceholder();
                // The new task is created in a posted message rather than in this call, after the
                // last placeholder is removed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SearchWebPictureActivity activity = activityRef.get();
                        if(activity != null){
                            // showProgress false makes the new task skip the busy indicator and
                            // the path reset, and run the queries again from the cached pages with
                            // fresh quotas and limit.
                            activity.searchTask = new PictureSearchTask(activity, false);
                            activity.resultController.adapter.loadMoreListener = activity.searchTask;
                            activity.searchTask.executeOnExecutor(Constant.searchExecutor);
                        }
                    }
                });
            } else {
                Toast.makeText(activity, "Run error", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Receives the integer codes used by the tasks; it is created in onCreate on the main thread,
     * so each message is handled there, and it does nothing once the activity has been collected.
     */
    public static class PictureHandler extends Handler {
        public WeakReference<SearchWebPictureActivity> activityRef;

        public PictureHandler(SearchWebPictureActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            SearchWebPictureActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // 260 starts the download at arg1, 259 refreshes that item, 256 and 257 show and hide
            // the busy indicator, and 258 shows the results.
            switch (msg.what) {
                case 260:
                    startPictureTask(activity, msg.arg1);
                    break;
                case 259:
                    // The position is checked against the number of pictures shown before the
                    // item is refreshed.
                    if (msg.arg1 >= 0 && msg.arg1 < activity.adapter.getItemCount()) {
                        activity.adapter.notifyItemChanged(msg.arg1);
                    }
                    break;
                case 256:
                    activity.progressBar.setVisibility(View.VISIBLE);
                    break;
                case 257:
                    activity.progressBar.setVisibility(View.GONE);
                    break;
                case 258:
                    // When the search found nothing, a message is shown and the activity finishes
                    // without setting a result.
                    if (pictures.size() > 0) {
                        activity.adapter.showResults();
                    } else {
                        Toast.makeText(activity, R.string.msg_no_pictures_found, Toast.LENGTH_SHORT).show();
                        activity.finish();
                    }
                    break;
            }
        }
    }

}
