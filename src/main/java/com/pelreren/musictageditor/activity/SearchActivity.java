/*
 * Searches storage for audio files and folders whose name, artist or album contain a lowercased
 * query, or lists everything under one directory, and shows them grouped under directory header
 * rows. A ScanTask walks the chosen roots breadth-first on a background executor and hands each
 * directory's matches to SearchHandler as a slice of its shared results list. The handler appends
 * that slice to displayList on the UI thread, and ResultAdapter draws displayList. Once the search
 * icon is tapped, SearchBarController filters a snapshot of the rows in memory instead of
 * rescanning. Row taps and the overflow menu open the editor or a detail screen, or play, share,
 * rename, bookmark or delete the file.
 */
package com.pelreren.musictageditor.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.feedback.ItemClickSupport;
import app.batch.dialog.AlbumArtCallback;
import app.batch.dialog.BatchBaseActivity;
import app.callback.MusicActionListener;
import app.download.ArtworkLoader;
import app.download.DividerDecoration;
import app.download.FileTask;
import app.download.StorageVolume;

import com.pelreren.musictageditor.MainActivity;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.SongDetailActivity;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.TagsDbHelper;
import com.pelreren.musictageditor.Util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * Every new search intent replaces scanTask and clears displayList before scanning, and the
 * handler drops batches from any task that is no longer scanTask.
 */
public class SearchActivity extends BatchBaseActivity implements ItemClickSupport.OnItemClickListener {

    public String searchDirectory;                  // 搜索目录
    public String query;                            // 搜索查询词
    public boolean directoryMode;                   // 目录传递模式
    public boolean searchActive;                    // 进入搜索模式

    /**
     * Rows bound by ResultAdapter, headers and items together. Each row's id is used as its stable
     * adapter id. The scan also reads this list to reuse tag data already loaded for a row.
     */
    public final ArrayList<MusicInfo> displayList = new ArrayList<>();
    /**
     * Snapshot of displayList taken on the first tap of the search icon. The live filter rebuilds
     * displayList from it, so it holds header rows as well as items.
     */
    public final ArrayList<MusicInfo> allList = new ArrayList<>();

    /**
     * Created in onCreate on the main thread, so messages that ScanTask posts from the background
     * are applied to the views on that thread.
     */
    public static class SearchHandler extends Handler {
        private static final int PROGRESS_BAR_SHOW = 256;
        private static final int PROGRESS_BAR_CLOSE = 257;
        private static final int NOTIFY_ONE = 258;
        private static final int NOTIFY_BATCH = 259;

        /**
         * Describes a slice of a ScanTask's results list: the rows from start to start + count - 1
         * are the ones not yet shown.
         */
        public static class ResultBatch {
            public int start;
            public int count;
            public ArrayList<MusicInfo> items;
        }

        // 持有Activity引用，避免内存泄漏
        public WeakReference<SearchActivity> activityRef;

        public SearchHandler(SearchActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A collected activity means the screen is gone, so the message is dropped.
            SearchActivity activity = activityRef.get();
            if (activity == null) return;

            switch (msg.what) {
                case PROGRESS_BAR_SHOW:
                    activity.progressBar.setVisibility(View.VISIBLE);
                    break;

                case PROGRESS_BAR_CLOSE:
                    activity.progressBar.setVisibility(View.GONE);
                    break;

                // Message 16 trims the tag cache and then falls through to the reset and full
                // refresh it shares with message 18.
                case 16:
                    MusicTag.trimCache();
                case 18:
                    recycleInfos(activity);
                    activity.listView.getAdapter().notifyDataSetChanged();
                    break;

                case NOTIFY_ONE:
                    // arg1 carries the adapter position to rebind.
                    activity.listView.getAdapter().notifyItemChanged(msg.arg1);
                    break;

                case NOTIFY_BATCH:
                    ResultBatch batch = (ResultBatch) msg.obj;
                    // Drops a batch from a cancelled or replaced scan. Such a batch is recognised
                    // because its list is not the current task's results.
                    if (activity.scanTask == null || batch.items != activity.scanTask.results) break;

                    // The old size is where the slice lands, so it is also the first position
                    // passed to notifyItemRangeInserted. Example: with 4 rows shown and a batch of
                    // start 4 and count 3, rows 4 to 6 of results are appended and positions 4 to
                    // 6 are announced.
                    int offset = activity.displayList.size();
                    for (int i = batch.start; i < batch.start + batch.count; i++) {
                        activity = activityRef.get();
                        if(activity != null) activity.displayList.add(batch.items.get(i));
                    }

                    activity = activityRef.get();
                    if(activity != null)
                        activity.listView.getAdapter().notifyItemRangeInserted(offset, batch.count);
                    break;

                // Message 261 makes the search box visible again.
                case 261:
                    activity.searchBar.searchView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Calls reset on each displayed item before the handler's refresh messages redraw the whole
     * list.
     */
    public static void recycleInfos(SearchActivity activity){
        for (MusicInfo info : activity.displayList) {
            info.reset();
        }
    }

    public SearchBarController searchBar;
    public ProgressBar progressBar;
    public TextView keywordView;
    /**
     * The running scan, replaced on every search. The handler compares batches against its results
     * list to tell current batches from stale ones.
     */
    public ScanTask scanTask;
    public SearchHandler handler;
    public RecyclerView listView;                                           // 列表视图
    public LinearLayoutManager layoutManager;
    /**
     * Latest RecyclerView scroll state. The scroll listener writes it on the UI thread, and
     * ScanTask's background tag loader polls it.
     */
    public int scrollState = 0;

    /* Activity回调 ########################################################################################### */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen closes before any layout is set, so none of the view fields are initialised
        // on this path.
        if (Util.hasStoragePermission(this) == false) { // 检查未通过时关闭界面
            finish();
            return;
        }
        setContentView(R.layout.activity_search);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.toolbar_customview2);

        // Stretches the custom toolbar view to fill the toolbar, so the keyword title and the
        // search box can share its width; setSearchExpanded moves that width between them by
        // weight.
        Toolbar.LayoutParams layoutParams;
        View actionBar = getSupportActionBar().getCustomView();
        layoutParams = (Toolbar.LayoutParams) actionBar.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        actionBar.setLayoutParams(layoutParams);

        keywordView = (TextView) actionBar.findViewById(R.id.tvKeyword);
        progressBar = (ProgressBar) actionBar.findViewById(R.id.progressBar);

        listView = (RecyclerView) findViewById(R.id.listView);
        ((SimpleItemAnimator) listView.getItemAnimator()).setSupportsChangeAnimations(false);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        // The adapter must exist before handleIntent, which casts it and notifies it.
        listView.setAdapter(new ResultAdapter());
        // 设置ItemDecoration
        listView.addItemDecoration(new DividerDecoration(this, 0));
        ItemClickSupport.bindItemClick(listView, this);

        // SearchBarController looks up the search box inside the custom toolbar view, so it must
        // be created after setCustomView.
        searchBar = new SearchBarController();
        // The handler must exist before handleIntent starts a ScanTask, because onPreExecute posts
        // through it.
        handler = new SearchHandler(this);

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                scrollState = newState;
            }
        });

        handleIntent(getIntent());
    }

    /**
     * Takes the query from the intent, then restarts the scan. ACTION_SEARCH saves the query to
     * recent suggestions. ACTION_VIEW with extra data opens that file directly in the editor and
     * ends this screen. ACTION_MAIN browses one directory with an empty query. Any other action
     * just closes the screen. An ACTION_VIEW without data falls through to an ordinary search.
     */
    public final void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            // The query is stored in the recent-suggestions provider under this authority so it
            // can be offered again later.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    "com.pelreren.musictageditor.SearchSugg",
                    1);
            suggestions.saveRecentQuery(query, null);

        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            String data = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
            if(data != null){
                // The extra holds parts separated by a backslash followed by a slash; the regex
                // escapes both characters. Limit -1 keeps an empty trailing part, so a value
                // ending in the separator yields an empty second part, and the folder argument
                // then becomes null.
                String[] paths = data.split("\\\\/", -1);
                MusicInfo musicInfo = new MusicInfo(query, paths[0],
                        !paths[1].isEmpty() ? paths[1] : null,
                        0, -1, true);
                // This screen finishes and hands the item to MainActivity in edit-tags mode, so it
                // is not left behind the editor.
                finish();
                startEditor(musicInfo, true);
                return;
            }

        } else if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            searchDirectory = intent.getStringExtra("SearchDirectory");
            query = "";
            directoryMode = true;

        } else{
            finish();
            return;
        }

        // A directory browse with no query titles the bar with the folder's name, so
        // "/storage/x/Music" shows "Music". Otherwise the raw query is shown, before it is
        // lowercased below.
        if(searchDirectory != null && query.isEmpty()){
            File dir = new File(searchDirectory);
            keywordView.setText(dir.getName());
        }else{
            keywordView.setText(query);
        }
        // Any running scan is cancelled and the list emptied first, so rows of the old search do
        // not mix with the new ones. Batches the old task already posted are dropped by the
        // handler's identity check.
        if(scanTask != null) scanTask.cancel(true);
        displayList.clear();
        ((ResultAdapter) listView.getAdapter()).notifyDataSetChanged();
        // Lowercased once here with Locale.US, so matchesQuery and the filter can lowercase names
        // the same way and compare with contains.
        query = query.toLowerCase(Locale.US);

        scanTask = new ScanTask();
        // Scans run on the shared tag executor rather than AsyncTask's default serial one.
        scanTask.executeOnExecutor(Constant.tagIoExecutor);
    }

    /**
     * 根据歌曲信息跳转界面
     * @param info
     * @param isEditTags
     */
    public final void startEditor(MusicInfo info, boolean isEditTags){
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("CurrentTab", 0);
        intent.putExtra("search_musicinfo", info);
        intent.putExtra("search_is_edit_tags", isEditTags);
        startActivity(intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the query as it stands, which is already lowercased by handleIntent.
        outState.putString("SavedKeyword", query);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case 256:
                MusicInfo info = data.getParcelableExtra("result_data");
                if(info != null) {
                    RecyclerView.ViewHolder holder = listView.findViewHolderForItemId(info.id);
                    if(holder != null){
                        int index = holder.getAdapterPosition();
                        // getAdapterPosition is -1 while adapter updates are pending, so
                        // out-of-range positions are skipped.
                        if (!(index < 0 || index >= displayList.size())) {
                            if(data.getBooleanExtra("is_deletefile", false)){
                                displayList.remove(index);
                                ResultAdapter adapter = (ResultAdapter) listView.getAdapter();
                                adapter.notifyItemRangeRemoved(index, 1);
                                // The row's pending thumbnail refresh mark is dropped along with
                                // the row.
                                adapter.thumbnailPositions.remove(info.id);
                            }else {
                                MusicInfo item = displayList.get(index);
                                item.copyFrom(info);
                                // The art callback holds the list only weakly, so a slow load does
                                // not keep the screen alive. It looks the row up again by id
                                // because rows may have moved by the time it fires.
                                WeakReference listViewRef = new WeakReference<>(listView);
                                item.loadAlbumArtDefault(getApplicationContext(), null,
                                        getResources().getDimension(R.dimen.albumart_width),
                                        getResources().getDimension(R.dimen.albumart_height),
                                        true, true, true, 0, Constant.lowPriorityExecutor,
                                        new ArtworkLoader.LoadCallback() {
                                            @Override
                                            public void onLoaded(ArtworkLoader.LoadResult result) {
                                                RecyclerView list = (RecyclerView) listViewRef.get();
                                                if(list != null) {
                                                    RecyclerView.ViewHolder holder = list.findViewHolderForItemId(info.id);
                                                    if (holder != null) {
                                                        int index = holder.getAdapterPosition();
                                                        if (index < 0 || index >= displayList.size())
                                                            return;

                                                        list.getAdapter().notifyItemChanged(index);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onStart() {

                                            }
                                        });
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded search box, and only a second press leaves the screen.
        if(searchBar.expanded){
            searchBar.setSearchExpanded(false);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cancelling the scan and removing queued messages keeps late batches and progress updates
        // from reaching this screen's views after destruction.
        if(scanTask != null) scanTask.cancel(true);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Handler getHandler() {
        if(handler == null) handler = new SearchHandler(this);
        return handler;
    }

    @Override
    public MusicActionListener getCurrentFragment() {
        return null;
    }

    /**
     * Drives the toolbar search box. Tapping its icon snapshots the rows and widens the box,
     * typing filters the rows in memory, and submitting or choosing a suggestion collapses the
     * box.
     */
    public class SearchBarController implements
            SearchView.OnCloseListener,
            SearchView.OnQueryTextListener,
            View.OnFocusChangeListener,
            SearchView.OnSuggestionListener,
            View.OnClickListener{

        public SearchView searchView;
        public boolean expanded = false;    // 搜索框是否展开
        public String lastQuery;

        public SearchBarController(){
            // The box is expanded and then iconified so it starts as an icon. The search-click
            // listener is what widens it and turns filtering on.
            searchView = (SearchView) getSupportActionBar().getCustomView().findViewById(R.id.searchView);
            searchView.onActionViewExpanded();
            searchView.setIconified(true);
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnCloseListener(this);
            searchView.setOnQueryTextListener(this);
            searchView.setOnQueryTextFocusChangeListener(this);
            searchView.setOnSuggestionListener(this);
            searchView.setOnSearchClickListener(this);
        }

        @Override
        public boolean onSuggestionSelect(int position) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            setSearchExpanded(false);
            return false;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            setSearchExpanded(false);
            return false;
        }

        @Override
        public boolean onClose() {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Matched against Locale.US lowercased text, like the scan's query.
            query = query.toLowerCase(Locale.US);
            if(searchActive) {
                if(!TextUtils.isEmpty(query)) {
                    // Narrowing in place removes each non-matching item row, where online is true.
                    // Rows with online false act as group headers, and a header must not be left
                    // without items.
                    if (!TextUtils.isEmpty(lastQuery) && query.startsWith(lastQuery)) {
                        int i;
                        for (i = 0; i < displayList.size(); i++) {
                            MusicInfo info = displayList.get(i);
                            if (info.online) {
                                if (!info.title.toLowerCase(Locale.US).contains(query) &&
                                        (info.textTags.artist == null || !info.textTags.artist.toLowerCase(Locale.US).contains(query)) &&
                                        (info.textTags.album == null || !info.textTags.album.toLowerCase(Locale.US).contains(query))) {
                                    displayList.remove(i);
                                    // After a removal, two adjacent headers mean the earlier group
                                    // lost its last item, so that header goes too and i steps back
                                    // over it. Example: [H1, a, H2, b] with a failing becomes [H1,
                                    // H2, b]. Then H1 is removed, i ends at -1, and the loop
                                    // resumes at 0 on H2.
                                    if (i > 0 && i < displayList.size() && !displayList.get(i - 1).online && !displayList.get(i).online) {
                                        displayList.remove(i - 1);
                                        i--;
                                    }
                                    i--;
                                }
                            }
                        }
                        // A header left at the very end has no items after it. Example: [H1, a,
                        // H2, b] with b failing leaves [H1, a, H2], and the loop exits with i = 3,
                        // so H2 at index 2 is removed.
                        if (i > 0 && !displayList.get(i - 1).online) {
                            displayList.remove(i - 1);
                        }
                    } else {
                        displayList.clear();
                        // The rebuild remembers the latest header and emits it once, just before
                        // the first matching item under it, so groups with no match leave no
                        // header behind.
                        MusicInfo lastNoFileInfo = null;
                        for (MusicInfo item : allList) {
                            if (item.online) {
                                if (item.title.toLowerCase(Locale.US).contains(query) ||
                                        (item.textTags.artist != null && item.textTags.artist.toLowerCase(Locale.US).contains(query)) ||
                                        (item.textTags.album != null && item.textTags.album.toLowerCase(Locale.US).contains(query))) {
                                    if (lastNoFileInfo != null) {
                                        displayList.add(lastNoFileInfo);
                                        lastNoFileInfo = null;
                                    }
                                    displayList.add(item);
                                }
                            } else {
                                lastNoFileInfo = item;
                            }
                        }
                    }
                }else{
                    // Empty text brings back the whole snapshot.
                    displayList.clear();
                    displayList.addAll(allList);
                }
                ((ResultAdapter) listView.getAdapter()).notifyDataSetChanged();
                // Stored lowercased, so the next call can test whether the new text only extends
                // it.
                lastQuery = query;
            }
            return false;
        }

        // 点击搜索按钮时展开搜索框
        @Override
        public void onClick(View v) {
            if(!searchActive){
                allList.addAll(displayList);
                searchActive = true;
            }
            setSearchExpanded(true);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

        }

        /**
         * 搜索框全屏显示模式开关
         */
        public void setSearchExpanded(boolean expanded){
            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) searchView.getLayoutParams();

            if(!expanded && this.expanded){              // 折叠搜索框
                if (!searchView.isIconified()) {
                    searchView.setQuery("", false);
                    searchView.setIconified(true);
                }

                // 显示关键词标题
                keywordView.setVisibility(View.VISIBLE);

                layoutParams.weight = 0;
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                searchView.setLayoutParams(layoutParams);

                this.expanded = false;

            }else if(expanded && !this.expanded){        // 展开搜索框
                keywordView.setVisibility(View.GONE);

                layoutParams.weight = 1;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                searchView.setLayoutParams(layoutParams);

                this.expanded = true;
            }
        }
    }

    /* Listener: 列表视图 callback ########################################################################################### */

    // 单击事件响应
    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        MusicInfo item = displayList.get(position);
        if(item.isFolder()){
            finish();
            startEditor(item, false);

        } else if(Util.isAudioFile(item.path)){
            Intent intent = new Intent(this, SongDetailActivity.class);
            intent.putExtra("song", item);
            startActivityForResult(intent, 256);
        }
    }

    /* 搜索结果列表适配器 ########################################################################################### */

    public class ResultAdapter extends RecyclerView.Adapter implements View.OnClickListener{

        public LayoutInflater inflater;            // 列表项布局加载器
        /**
         * Ids of rows whose view should be rebound when it is next attached. The map keeps at most
         * 10 entries, because removeEldestEntry runs after every put and evicts the oldest entry
         * once size exceeds 10.
         */
        public Map<Long, Boolean> thumbnailPositions;

        public ResultAdapter() {
            inflater = LayoutInflater.from(SearchActivity.this);
            thumbnailPositions = new LinkedHashMap<Long, Boolean>() {
                @Override
                public boolean removeEldestEntry(Map.Entry eldest) {
                    return size() > 10;
                }
            };
            // Stable ids are required for findViewHolderForItemId, which onActivityResult and its
            // art callback rely on.
            setHasStableIds(true); // 使用稳定的ID
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder a0) {
            // The rebind is posted through the handler rather than notified here, because
            // attachment happens inside a layout pass, when RecyclerView does not accept change
            // notifications. The id is removed so the row is rebound only once.
            ItemViewHolder vh = (ItemViewHolder) a0;
            if (thumbnailPositions.containsKey(vh.getItemId())) {
                handler.obtainMessage(SearchHandler.NOTIFY_ONE, vh.getAdapterPosition(), 0).sendToTarget();
                thumbnailPositions.remove(vh.getItemId());
            }
        }

        @Override
        public long getItemId(int position) {
            return (long) displayList.get(position).id;
        }

        // 根据位置返回布局类型
        // 0-中部位置，1-首部位置，2-尾部位置
        @Override
        public int getItemViewType(int position) {
            // Example: in a list of 5 rows, position 0 is type 1, position 4 is type 2, and
            // positions 1 to 3 are type 0. A single row is type 2 because the last-row test comes
            // first.
            if(position == displayList.size() - 1) return 2;
            else if(position == 0) return 1;
            else return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            android.view.View convertView = inflater.inflate(R.layout.list_item1, parent, false);
            // The first row's top padding and the last row's bottom padding are set equal to the
            // item's left padding. All other sides keep the layout's values.
            convertView.setPadding(convertView.getPaddingLeft(),
                    viewType == 1 ? convertView.getPaddingLeft() : convertView.getPaddingTop(),
                    convertView.getPaddingRight(),
                    viewType == 2 ? convertView.getPaddingLeft() : convertView.getPaddingBottom());

            ItemViewHolder holder = new ItemViewHolder(convertView);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ItemViewHolder vh = (ItemViewHolder) holder;
            final MusicInfo info = displayList.get(position);

            vh.displayName.setText(info.title);
            // The art view's tag remembers which row this holder showed last. If the holder is
            // being reused for a different row, that row's pending art load is cancelled.
            MusicInfo oldInfo = (MusicInfo) vh.albumArt.getTag();
            if(oldInfo != null && oldInfo != info) oldInfo.cancelLoad();

            if(!info.online) {
                // Header rows show only their text. The text is ellipsized at the start so the end
                // of a long path stays visible, with a right margin where the overflow button
                // would be.
                vh.displayName.setEllipsize(TextUtils.TruncateAt.START);
                vh.displayName.setPadding(0, 0, (int) getResources().getDimension(R.dimen.listitem_right_margin), 0);
                vh.albumArt.setVisibility(View.GONE);
                vh.artistView.setVisibility(View.GONE);
                vh.albumView.setVisibility(View.GONE);
                vh.overflowButton.setVisibility(View.GONE);

            }else{
                vh.displayName.setEllipsize(TextUtils.TruncateAt.END);
                vh.displayName.setPadding(0, 0, 0, 0);
                vh.albumArt.setVisibility(View.VISIBLE);

                if (Util.isAudioFile(info.path)) {
                    WeakReference listViewRef = new WeakReference<>(listView);
                    // A non-null bitmap is shown cropped to fill the view, and null leaves a
                    // centred note icon. The callback receives the adapter, the weakly held list,
                    // the position and the row.
                    Bitmap albumArtBitmap = info.loadAlbumArtDefault(getApplicationContext(), null,
                            getResources().getDimension(R.dimen.albumart_width),
                            getResources().getDimension(R.dimen.albumart_height),
                            true, true, false, query.isEmpty() ? 2 : 0, Constant.lowPriorityExecutor,
                            new AlbumArtCallback(this, listViewRef, position, info));
                    if(albumArtBitmap != null) {
                        vh.albumArt.setImageBitmap(albumArtBitmap);
                        vh.albumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                        vh.albumArt.setImageResource(R.drawable.ic_audiotrack_black_36dp);
                        vh.albumArt.setScaleType(ImageView.ScaleType.CENTER);
                    }

                    vh.artistView.setVisibility(View.VISIBLE);
                    vh.albumView.setVisibility(View.VISIBLE);

                    // A non-null tag title marks the tags as read. Until then artist and album
                    // stay blank instead of showing the unknown placeholders.
                    if (info.textTags.title != null) {
                        vh.artistView.setText(!TextUtils.isEmpty(info.textTags.artist) ? info.textTags.artist : getString(R.string.unknown_artist));
                        vh.albumView.setText(!TextUtils.isEmpty(info.textTags.album) ? info.textTags.album : getString(R.string.unknown_album));

                    } else {
                        vh.artistView.setText("");
                        vh.albumView.setText("");
                    }
                    vh.overflowButton.setVisibility(View.VISIBLE);

                } else if (!info.isFolder()) {
                    vh.albumArt.setImageResource(R.drawable.ic_insert_drive_file_black_36dp);
                    vh.albumArt.setScaleType(ImageView.ScaleType.CENTER);
                    vh.artistView.setVisibility(View.GONE);
                    vh.albumView.setVisibility(View.GONE);
                    vh.overflowButton.setVisibility(View.GONE);

                } else{
                    // Folders keep the overflow button for their directory menu, while plain files
                    // get none.
                    vh.albumArt.setImageResource(R.drawable.ic_folder_open_black_36dp);
                    vh.albumArt.setScaleType(ImageView.ScaleType.CENTER);
                    vh.artistView.setVisibility(View.GONE);
                    vh.albumView.setVisibility(View.GONE);
                    vh.overflowButton.setVisibility(View.VISIBLE);
                }
            }

            vh.albumArt.setTag(info);
        }

        @Override
        public int getItemCount() {
            return displayList.size();
        }

        @Override
        public void onClick(View v) {
            // The row view is the button's grandparent in the item layout, and the position lookup
            // depends on that nesting. Folders get the directory menu without its find-all-music
            // item; audio files get the file menu with open-directory shown.
            PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
            View itemView = (View) v.getParent().getParent();
            int position = listView.getChildAdapterPosition(itemView);

            MusicInfo info = displayList.get(position);
            File file = new File(info.path);
            Uri uri = Util.fileUri(SearchActivity.this, file, true);

            if(info.isFolder()){
                getMenuInflater().inflate(R.menu.listitem_dir_popup, popupMenu.getMenu());
                MenuItem menuItem = popupMenu.getMenu().findItem(R.id.action_findallmusic);
                menuItem.setVisible(false);
            } else if(Util.isAudioFile(info.path)){
                getMenuInflater().inflate(R.menu.listitem_file_popup, popupMenu.getMenu());
                MenuItem menuItem = popupMenu.getMenu().findItem(R.id.action_opendir);
                menuItem.setVisible(true);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()){
                        case R.id.action_edittags:
                            // Edit tags behaves exactly like tapping the row.
                            onItemClick(listView, position, itemView);
                            break;

                        case R.id.action_opendir:
                            // For a file this opens its location in MainActivity and closes this
                            // screen. For a folder it is the same as tapping it.
                            if(!info.isFolder()){
                                finish();
                                startEditor(info, false);

                            }else {
                                onItemClick(listView, position, itemView);
                            }
                            break;

                        case R.id.action_addtobookmarks:
                            // addBookmark returning false is reported to the user as the bookmark
                            // already existing.
                            if(!StorageVolume.addBookmark(getBaseContext(), info.path)){
                                Toast.makeText(getBaseContext(), R.string.msg_bookmark_exist, Toast.LENGTH_LONG).show();
                            }else{
                                Toast.makeText(getBaseContext(), R.string.msg_addtobooks_complete, Toast.LENGTH_LONG).show();
                            }

                            break;

                        case R.id.action_playmusic:
                            Util.openAudio(SearchActivity.this, uri);
                            break;

                        case R.id.action_share:
                            Util.shareAudio(SearchActivity.this, uri);
                            break;

                        case R.id.action_renamefile:
                            showRenameFileDialog(info, true, true, false);
                            break;

                        case R.id.action_deletefile:
                            AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
                            builder.setMessage(String.format(getString(R.string.msg_deletefile), info.path));
                            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The callback keeps the activity only weakly and uses the
                                    // application context for toasts and database work, so it can
                                    // still finish after the screen is gone.
                                    WeakReference activityRef = new WeakReference<>(SearchActivity.this);
                                    Context context = getApplicationContext();

                                    treeRequest = new FileTask(SearchActivity.this, 16,
                                            file, null, FileTask.OperationType.DELETE, false,
                                            new FileTask.OperationCallback() {
                                                @Override
                                                public void onBegin() {
                                                    showMessageDialog(R.string.title_progressdialog_deletefile,
                                                            R.string.msg_progressdialog_wait);
                                                }

                                                @Override
                                                public void onEnd(FileTask task) {
                                                    SearchActivity activity = (SearchActivity) activityRef.get();
                                                    if(task.finished){
                                                        // If no MediaStore entry was deleted for the path, a
                                                        // media scan is requested for it instead. The path
                                                        // is removed from the history database either way.
                                                        if(Util.deleteMediaByPath(context, info.path) <= 0){
                                                            Util.scanFile(context, info.path, null);
                                                        }
                                                        TagsDbHelper.HistoryDbSession.deleteHistoryByPath(context.getApplicationContext(), info.path);
                                                        if(activity != null){
                                                            // The row is found again by identity, since rows may have
                                                            // moved since the menu was opened. It is removed only while
                                                            // the activity is still reachable and the row still listed.
                                                            int index = activity.displayList.indexOf(info);
                                                            if (index >= 0) {
                                                                activity.displayList.remove(index);
                                                                ResultAdapter adapter = (ResultAdapter) activity.listView.getAdapter();
                                                                adapter.notifyItemRangeRemoved(index, 1);
                                                                adapter.thumbnailPositions.remove(info.id);
                                                            }
                                                        }
                                                        Toast.makeText(context, R.string.msg_deletefile_ok, Toast.LENGTH_LONG).show();

                                                    } else if(task.failed){
                                                        Toast.makeText(context, task.getMessage(R.string.msg_deletefile_fail),
                                                                Toast.LENGTH_LONG).show();
                                                    }

                                                    // The progress dialog shown in onBegin is closed
                                                    // only if the activity still exists.
                                                    if(activity != null)
                                                        activity.dismissMessageDialog();
                                                }
                                            });
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                            break;

                        case R.id.action_fileproperty:
                            Util.showFileProperties(SearchActivity.this, info);
                            break;

                        case R.id.action_mediastoreproperty:
                            Util.showMediaStoreProperties(SearchActivity.this, info.path);
                            break;
                    }
                    return true;
                }
            });
            popupMenu.show();
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public ImageView albumArt;
            public TextView displayName;
            public TextView artistView;
            public TextView albumView;
            public ImageButton overflowButton;

            public ItemViewHolder(View convertView) {
                super(convertView);
                albumArt = (ImageView) convertView.findViewById(R.id.ivAlbumArt);
                displayName = (TextView) convertView.findViewById(R.id.tvDisplayName);
                artistView = (TextView) convertView.findViewById(R.id.tvArtist);
                albumView = (TextView) convertView.findViewById(R.id.tvAlbum);
                overflowButton = (ImageButton) convertView.findViewById(R.id.ibOverflow);
                // Every holder's overflow button reports its clicks to the adapter's onClick.
                overflowButton.setOnClickListener(ResultAdapter.this);
            }
        }
    }

    /* AsyncTask 异步扫描匹配关键词的文件 ########################################################################################### */

    public class ScanTask extends AsyncTask<Void, Void, Void> {

        /**
         * Every row the scan has produced, headers included, in display order, with each match's
         * id equal to its index here. The UI thread copies slices of it into displayList, and the
         * handler checks this list's identity to drop batches from stale tasks.
         */
        public final ArrayList<MusicInfo> results = new ArrayList<>();
        /**
         * Bounds of the latest published slice; start is -1 until the first batch is sent.
         */
        public int start, count;

        @Override
        public void onPreExecute() {
            // Shows the toolbar progress bar through the handler. doInBackground hides it when the
            // walk ends without being cancelled.
            handler.obtainMessage(SearchHandler.PROGRESS_BAR_SHOW).sendToTarget();
        }

        /**
         * Picks the roots, then walks each one breadth-first: directoryQueue holds the current
         * level and tempQueue collects the next. Each directory's entries are filtered by
         * Constant.audioFileFilter and sorted files first by ascending name, and its matches are
         * published as one batch. An exception while walking a root is printed, and the walk moves
         * on to the next root.
         */
        public final void scanFiles(){
            Map<String, StorageVolume> volumes = StorageVolume.getVolumes(getBaseContext());
            ArrayList<String> directories = new ArrayList<>();
            // A chosen directory other than "/" is the sole root, and only if its path starts with
            // a volume that is neither bookmarked nor hidden. With no directory or with "/", every
            // external volume is a root. The volume map is locked while it is iterated.
            if(searchDirectory != null && !searchDirectory.equals("/")){
                String path = new File(searchDirectory).getPath();
                synchronized (volumes) {
                    for (Map.Entry<String, StorageVolume> entry : volumes.entrySet()) {
                        if (!entry.getValue().bookmarked && !entry.getValue().hidden &&
                                path.startsWith(entry.getKey())) {
                            directories.add(searchDirectory);
                            break;
                        }
                    }
                }
            }else {
                synchronized (volumes) {
                    for (Map.Entry<String, StorageVolume> entry : volumes.entrySet()) {
                        if (entry.getValue().external) {
                            directories.add(entry.getKey());
                        }
                    }
                }
            }

            for (String dir : directories) {
                if(isCancelled()) return;
                File file = new File(dir);

                try {
                    LinkedList<File> directoryQueue = new LinkedList<>();
                    LinkedList<File> tempQueue = new LinkedList<>();
                    LinkedList<MusicInfo> tempResults = new LinkedList<>();
                    directoryQueue.add(file);

                    // Each pass handles one whole level. Subdirectories found during the pass
                    // gather in tempQueue and become the next level once the pass ends.
                    while (!isCancelled() && directoryQueue.size() > 0) {
                        for (File item : directoryQueue) {
                            if(isCancelled()) return;
                            tempResults.clear();
                            File[] entries = item.listFiles(Constant.audioFileFilter);
                            if (entries != null && entries.length > 0) {
                                Arrays.sort(entries, Constant.filesFirstNameAscComparator);

                                for (int i = 0; i < entries.length; i++) {
                                    File entry = entries[i];
                                    // A cancel stops the listing, but whatever was matched so far
                                    // is still published before the outer checks return.
                                    if(isCancelled()) break;

                                    // Folders are listed as rows only if they match, but every
                                    // subfolder is queued whether it matches or not.
                                    if (entry.isDirectory()) {
                                        MusicInfo display = new MusicInfo(entry.getName(),
                                                entry.getPath(),
                                                true);
                                        if (matchesQuery(display)) {
                                            tempResults.add(display);
                                        }
                                        tempQueue.add(entry);

                                    } else {
                                        MusicInfo display = new MusicInfo(entry.getName(),
                                                entry.getPath(),
                                                true);

                                        // Reuses data already loaded for the row in displayList at
                                        // the index equal to the number of matches so far in this
                                        // directory, when that row is the same track, so a rescan
                                        // keeps tags without reading them again.
                                        MusicInfo old = displayList.size() > tempResults.size() ?
                                                displayList.get(tempResults.size()) : null;
                                        // 与显示列表中同位置的歌曲信息一致时，复制原来的信息
                                        if (old != null && display.sameTrackAs(old)) {
                                            display.copyFrom(old);    // 复制原来在列表中的歌曲详细信息
                                        } else if ((!query.isEmpty() || Constant.durationOfIgnoreMedias > 0) && display.textTags.title == null) {
                                            // 缺少艺术家或专辑时读取标签
                                            MusicTag.TextTag tags = display.textTags;
                                            if(tags.artist == null || tags.album == null)
                                                display.loadTagsDefault(0);
                                        }

                                        // A file must also pass the short-duration and
                                        // ignored-video checks to be listed.
                                        if (matchesQuery(display) && !display.isShortDuration() && !display.isIgnoredVideo()) {
                                            tempResults.add(display);
                                        }
                                    }
                                }

                                // One batch is sent per directory with at least one match, and
                                // publishResults clears tempResults afterwards.
                                publishResults(tempResults);
                            }
                        }

                        // The collected subfolders become the next level to walk.
                        directoryQueue.clear();
                        directoryQueue.addAll(tempQueue);
                        tempQueue.clear();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Folders never match in directory mode. An empty query matches everything else. Otherwise
         * the already lowercased query must occur in the lowercased title, artist or album, and a
         * missing artist or album is skipped.
         */
        public final boolean matchesQuery(MusicInfo info){
            if(directoryMode && info.isFolder())
                return false;

            if(query.isEmpty())
                return true;

            if (info.title.toLowerCase(Locale.US).contains(query) ||
                    info.textTags.artist != null && info.textTags.artist.toLowerCase(Locale.US).contains(query) ||
                    info.textTags.album != null && info.textTags.album.toLowerCase(Locale.US).contains(query)) {
                return true;

            } else
                return false;
        }

        /**
         * Appends a header row for the directory of the first match, then the matches, giving each
         * match an id equal to its index in this.results, and posts the new slice. Example: a
         * first batch of 3 matches makes rows 0 to 3, so start is 0 and count is 4. A next batch
         * of 2 makes rows 4 to 6, so start is 4 and count is 3.
         */
        public final void publishResults(LinkedList<MusicInfo> results){
            if(results.size() > 0){
                String dir = new File(results.getFirst().path).getParent();
                this.results.add(new MusicInfo(dir, dir, false, this.results.size()));

                for(int i = 0; i < results.size(); i++)
                    results.get(i).id = this.results.size() + i;
                this.results.addAll(results);

                // start moves past the previous slice, with -1 meaning none was sent yet. count
                // covers everything appended since then, the header included.
                start = start != -1 ? start + count : 0;
                count = this.results.size() - start;
                SearchHandler.ResultBatch batch = new SearchHandler.ResultBatch();
                batch.start = start;
                batch.count = count;
                // The batch points at the live results list, not a copy. The handler reads only
                // the announced range and uses the reference to detect stale tasks.
                batch.items = this.results;
                handler.obtainMessage(SearchHandler.NOTIFY_BATCH, batch).sendToTarget();

                // Clears the caller's list, so the walk's tempResults is empty for the next
                // directory.
                results.clear();
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            start = -1;
            count = 0;
            scanFiles();
            if(!isCancelled())
                handler.obtainMessage(SearchHandler.PROGRESS_BAR_CLOSE).sendToTarget();

            if(query.isEmpty() && Constant.durationOfIgnoreMedias == 0){
                // 列表静止时逐个加载标签
                int i = 0;
                while (i < results.size() && !isCancelled()) {
                    if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                        results.get(i).loadTagsDefault(0);
                        i++;

                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {

        }
    }
}
