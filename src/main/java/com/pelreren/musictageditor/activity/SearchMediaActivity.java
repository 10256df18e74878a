/*
 * Searches the device media store for artists, albums and songs matching a typed keyword and shows
 * them in one RecyclerView. SearchBarHelper reacts to each change of the query text by starting a
 * SearchTask, or by filtering the current items in place when the new text only extends the
 * previous one. SearchTask runs three media-store queries off the UI thread and passes its whole
 * result list to ResultHandler as one batch, which appends it on the handler's thread.
 * ResultAdapter draws header and result rows, and its overflow button opens the per-song menu
 * served by ItemMenuListener.
 */
package com.pelreren.musictageditor.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.batch.dialog.ArtworkCallback;
import app.batch.dialog.BatchBaseActivity;
import app.callback.MusicActionListener;
import app.download.ArtworkLoader;
import app.download.DividerDecoration;
import app.feedback.ItemClickSupport;

import com.pelreren.musictageditor.MainActivity;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.SongDetailActivity;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Search screen over the media store: results are a flat list of artist, album and song rows, each
 * group preceded by a header row whose online flag is false.
 */
public class SearchMediaActivity extends BatchBaseActivity implements ItemClickSupport.OnItemClickListener {
    public SearchBarHelper searchBarHelper;
    public SearchTask searchTask;
    /**
     * Set on every query change before any new SearchTask starts; the task reads it from its
     * background thread.
     */
    public String keyword;
    /**
     * Guards backupItems so items are copied only on the first click of the search icon.
     */
    public boolean backupSaved;
    public final ArrayList<MusicInfo> items = new ArrayList<>();
    /**
     * Copy of items taken once, at the first search-icon click.
     */
    public final ArrayList<MusicInfo> backupItems = new ArrayList<>();
    /**
     * Last scroll state reported by the listener added in onCreate.
     */
    public int scrollState;
    public RecyclerView recyclerView;
    public TextView keywordView;
    public ProgressBar progressBar;
    public LinearLayoutManager layoutManager;
    /**
     * getHandler creates one lazily if asked before onCreate; onCreate then replaces it with a new
     * instance.
     */
    public ResultHandler handler;

    /**
     * Applies list changes on the thread of the looper it was created on, reaching the activity
     * through a weak reference so queued messages do not hold it; every message is ignored once
     * the activity is gone.
     */
    public static class ResultHandler extends Handler {

        public WeakReference<SearchMediaActivity> activityRef;

        public ResultHandler(SearchMediaActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SearchMediaActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 256: //开始搜索
                    activity.progressBar.setVisibility(View.VISIBLE);
                    break;
                case 257: //搜索结束
                    activity.progressBar.setVisibility(View.GONE);
                    break;
                case 259: //加入搜索结果
                    // msg.obj carries a ResultBatch; only the slice from start to start + count -
                    // 1 of its items is appended.
                    ResultBatch data = (ResultBatch) msg.obj;
                    // Example: a batch with start 0 and count 12 appends all twelve rows in their
                    // query order.
                    for (int i = data.start; i < data.start + data.count; ++i) {
                        // The reference is read again on each pass, and an item is dropped if the
                        // activity has been collected meanwhile.
                        activity = this.activityRef.get();
                        if (activity != null) {
                            activity.items.add(data.items.get(i));
                        }
                    }
                    activity = this.activityRef.get();
                    if (activity != null) {
                        activity.recyclerView.getAdapter().notifyDataSetChanged();
                    }
                    break;
                case 258: //刷新单项
                    // arg1 is the adapter position to redraw, sent by onViewAttachedToWindow.
                    activity.recyclerView.getAdapter().notifyItemChanged(msg.arg1);
                    break;
                // Trims the MusicTag cache, resets every item and redraws the whole list.
                case 16:
                    MusicTag.trimCache();
                    resetItems(activity);
                    activity.recyclerView.getAdapter().notifyDataSetChanged();
                    break;
                // Same as the case above but without trimming the MusicTag cache.
                case 18:
                    resetItems(activity);
                    activity.recyclerView.getAdapter().notifyDataSetChanged();
                    break;
            }
        }

        /**
         * Describes which part of a result list to append: count items starting at index start.
         */
        public static class ResultBatch {
            public int start;
            public int count;
            public ArrayList<MusicInfo> items;
        }
    }

    /**
     * Calls reset on each item and leaves the list itself unchanged; the callers redraw
     * afterwards.
     */
    public static void resetItems(SearchMediaActivity act) {
        for (MusicInfo item : act.items) {
            item.reset();
        }
    }

    //移除列表中的项，位置已变化时重新查找
    public static void removeItem(SearchMediaActivity activity, int position, MusicInfo info) {
        // The saved position is trusted only if it is in range and holds the very same object,
        // compared by identity; otherwise the list is searched from the start. Example: a row
        // saved at 5 that moved to 3 after local filtering fails the check at 5 and is found at 3.
        if (position >= activity.items.size() || activity.items.get(position) != info) {
            position = 0;
            while (true) {
                // If the item is no longer in the list at all, nothing is removed and the adapter
                // is not notified.
                if (position >= activity.items.size()) {
                    return;
                }
                if (activity.items.get(position) == info) {
                    break;
                }
                position++;
            }
        }
        // The backing list changes first, then the adapter is told, which also drops the id from
        // its recentCache.
        activity.items.remove(position);
        ((ResultAdapter) activity.recyclerView.getAdapter()).removeAt(position, info.id);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded search bar; only a press with the bar collapsed leaves
        // through ExitHandler.
        if (searchBarHelper.expanded) {
            searchBarHelper.setExpanded(false);
        } else {
            ExitHandler.exit(this);
        }
    }

    @Override
    public Handler getHandler() {
        // Returns the same ResultHandler on each call, creating it on first use.
        if (handler == null) {
            handler = new ResultHandler(this);
        }
        return handler;
    }

    @Override
    public MusicActionListener getCurrentFragment() {
        return null;
    }

    /**
     * Only rows with online set react, so header rows ignore taps. Artist and album rows open
     * their own screens with ids and names as extras, and a song row opens SongDetailActivity for
     * a result under request code 0x100, handled in onActivityResult.
     */
    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        MusicInfo info = items.get(position);
        if (info.online) {
            if (info.kind != MusicInfo.MediaKind.SONG) {
                Intent intent = null;
                switch (info.kind) {
                    case ALBUM:
                        intent = new Intent(this, AlbumActivity.class);
                        intent.putExtra("album_id", info.albumId);
                        intent.putExtra("album", info.title);
                        // For an album row, textTags.artist holds the album artist read in
                        // SearchTask.
                        intent.putExtra("artist", info.textTags.artist);
                        break;
                    case ARTIST:
                        intent = new Intent(this, ArtistActivity.class);
                        intent.putExtra("artist_id", info.artistId);
                        intent.putExtra("artist", info.title);
                        break;
                    // Any other non-song kind closes this screen and hands the MusicInfo to
                    // MainActivity with tag editing turned off.
                    default:
                        finish();
                        intent = new Intent(this, MainActivity.class);
                        intent.putExtra("search_musicinfo", info);
                        intent.putExtra("search_is_edit_tags", false);
                        break;
                }
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, SongDetailActivity.class);
                intent.putExtra("song", info);
                // 0x100 must match the check in onActivityResult.
                startActivityForResult(intent, 0x100);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without storage permission the activity closes before any view is set up.
        if (!Util.hasStoragePermission(this)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.toolbar_customview3);
        View custom = getSupportActionBar().getCustomView();

        // The custom view is stretched to fill the toolbar so the search view inside it can widen
        // across the whole bar.
        Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) custom.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        custom.setLayoutParams(layoutParams);
        keywordView = (TextView) custom.findViewById(R.id.tvKeyword);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        recyclerView = (RecyclerView) findViewById(R.id.listView);
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // Change animations are off, so notifyItemChanged redraws a row in place without a
        // crossfade, for example when artwork finishes loading.
        itemAnimator.setSupportsChangeAnimations(false);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new ResultAdapter());
        recyclerView.addItemDecoration(new DividerDecoration(this, 0));

        // Row taps reach onItemClick through ItemClickSupport.
        ItemClickSupport.bindItemClick(recyclerView, this);
        // Must come after setCustomView, because the SearchBarHelper constructor looks up the
        // search view inside the toolbar's custom view.
        searchBarHelper = new SearchBarHelper();
        handler = new ResultHandler(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                scrollState = newState;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancelling the task and clearing queued messages means no pending result batch or
        // progress message is handled after destroy.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up in the action bar closes the screen; the item is still passed on to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wires the toolbar's SearchView to the search: it tracks whether the bar is expanded, starts
     * or filters searches on text change, and keeps lastQuery to choose between the two.
     */
    public class SearchBarHelper implements
            SearchView.OnCloseListener,
            SearchView.OnQueryTextListener,
            View.OnFocusChangeListener,
            SearchView.OnSuggestionListener,
            View.OnClickListener {

        public boolean expanded = false;
        public SearchView searchView;
        /**
         * Text from the previous onQueryTextChange, used to tell whether the new text only extends
         * it.
         */
        public String lastQuery;

        public SearchBarHelper() {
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

        //提交搜索
        @Override
        public boolean onQueryTextSubmit(String newText) {
            // Submitting only collapses the bar; returning false leaves default handling to the
            // SearchView.
            setExpanded(false);
            return false;
        }

        //搜索内容改变
        @Override
        public boolean onQueryTextChange(String newText) {
            // stop ends true only when there was no previous task or it had already finished; a
            // task still pending or running forces a fresh search below.
            boolean stop = true;
            if (searchTask != null) {
                stop = searchTask.getStatus() == AsyncTask.Status.FINISHED;
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so its results
                // are never posted as a batch.
                searchTask.cancel(true);
                searchTask = null;
            }
            keyword = newText;
            // Lower-cased with Locale.US for case-insensitive matching in the local filter.
            String lower = newText.toLowerCase(Locale.US);
            if (!TextUtils.isEmpty(newText)) {
                //如果上一次搜索没有结束，或者没有上次的内容，或者这次内容不是在上次内容后追加，则重新搜索
                if (!stop || TextUtils.isEmpty(lastQuery) || !newText.startsWith(lastQuery)) {
                    searchTask = new SearchTask();
                    searchTask.executeOnExecutor(Constant.searchExecutor);
                } else { //本地过滤
                    // parent tracks the title of the last header row passed, starting as the songs
                    // label; each result row is matched by the rule of the section it sits under.
                    String parent = getString(R.string.label_songs1);
                    int len = items.size();
                    // i advances only when a row is kept; after a removal the next row has shifted
                    // into index i and len shrinks by one.
                    for (int i = 0; i < len; ) {
                        MusicInfo item = items.get(i);
                        if (item.online) {
                            //如果是在搜索歌曲，则匹配音乐的标题、艺术家和专辑
                            if (parent.equals(getString(R.string.label_songs1))) {
                                // A song row stays if the lower-cased text appears in its title,
                                // artist or album, and a null artist or album counts as no match.
                                // Example: the filter "lov" keeps a song titled "Glove".
                                if (!item.title.toLowerCase(Locale.US).contains(lower) &&
                                        ((item.textTags.artist == null || !item.textTags.artist.toLowerCase(Locale.US).contains(lower))
                                                && (item.textTags.album == null || !item.textTags.album.toLowerCase(Locale.US).contains(lower)))) {
                                    items.remove(i);
                                    --len;
                                    continue;
                                }
                            } else { //艺术家和专辑只匹配名字
                                if (!item.title.toLowerCase(Locale.US).contains(lower)) {
                                    items.remove(i);
                                    --len;
                                    continue;
                                }
                            }
                        } else {
                            // Header rows are never removed, so each section keeps its header even
                            // when all its results are filtered out.
                            parent = item.title;
                        }
                        ++i;
                    }
                    // The whole list is redrawn because several rows may have been removed at
                    // once.
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            } else {
                // Empty text clears the results without starting a task.
                items.clear();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            // Stored after both branches, so the next change is compared against this text.
            lastQuery = newText;
            return false;
        }

        //关闭搜索框
        @Override
        public boolean onClose() {
            // Returning false lets the SearchView carry out its own clear and collapse.
            return false;
        }

        @Override
        public void onFocusChange(View view, boolean b) {

        }

        //选中建议
        @Override
        public boolean onSuggestionSelect(int i) {
            return false;
        }

        //点击建议
        @Override
        public boolean onSuggestionClick(int i) {
            // Choosing a suggestion collapses the bar the same way a submit does.
            setExpanded(false);
            return false;
        }

        @Override
        public void onClick(View view) {
            // items is copied to backupItems only on the first click of the search icon.
            if (!backupSaved) {
                backupItems.addAll(items);
                backupSaved = true;
            }
            setExpanded(true);
        }

        /**
         * Switches the search view between collapsed (wrap content, keyword label shown) and
         * expanded (weight 1, full width, label hidden); a call that matches the current state
         * changes nothing.
         */
        public void setExpanded(boolean expand) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchView.getLayoutParams();
            if (!expand && expanded) {
                if (!searchView.isIconified()) {
                    // When the text was not already empty, the SearchView passes this change to
                    // onQueryTextChange, which clears the result list.
                    searchView.setQuery("", false);
                    searchView.setIconified(true);
                }
                keywordView.setVisibility(View.VISIBLE);
                params.weight = 0;
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                searchView.setLayoutParams(params);
                expanded = false;
            } else if (expand && !expanded) {
                keywordView.setVisibility(View.GONE);
                params.weight = 1;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                searchView.setLayoutParams(params);
                expanded = true;
            }
        }
    }

    /**
     * Runs the artist, album and song queries for keyword on Constant.searchExecutor and collects
     * every row, headers included, into results. The list is handed to ResultHandler as one batch
     * in onPostExecute. Each row takes the next value of a running id counter, which the adapter
     * uses as its stable id.
     */
    public class SearchTask extends AsyncTask<Void, Void, Void> {
        public final ArrayList<MusicInfo> results = new ArrayList<>();
        /**
         * offset and count give the start and length of the slice of results to send; offset -1
         * means nothing has been sent yet.
         */
        public int offset;
        public int count;

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before the background work, so the old results vanish as soon
            // as a new search starts.
            items.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
            handler.obtainMessage(256).sendToTarget();
        }

        @Override
        public Void doInBackground(Void... params) {
            offset = -1;
            count = 0;
            final String PREFIX_ARTIST = getString(R.string.label_artists);
            final String PREFIX_ALBUM = getString(R.string.label_albums);
            final String PREFIX_SONG = getString(R.string.label_songs1);
            // id increases across headers and results of all three sections, so ids are unique
            // within one search. Example: with 3 artists the artist header gets 0, the artists 1
            // to 3 and the album header 4.
            int id = 0;
            results.add(new MusicInfo(PREFIX_ARTIST, PREFIX_ARTIST, false, id++));
            Cursor c = null;
            try {
                // The keyword is bound as a parameter and wrapped in % on both sides, so it
                // matches anywhere in the name. Example: keyword "beat" becomes the pattern
                // %beat%.
                c = getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null,
                        "_id >= 0 and artist like ? ",
                        new String[]{String.format("%%%s%%", keyword)},
                        MediaStore.Audio.Artists.DEFAULT_SORT_ORDER);
                while (c != null && c.moveToNext()) {
                    String artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
                    // The artist id and name joined by a space are passed in the place where a
                    // song row passes its file path.
                    String artistKey = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID)) + " " + c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
                    MusicInfo music = new MusicInfo(artist, artistKey, true, id++);
                    music.artistId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID));
                    music.textTags.title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
                    // For artist rows the artist and album fields hold the formatted album and
                    // track counts, which the adapter shows in those two text views.
                    music.textTags.artist = String.format(getString(R.string.label_albums1), c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS)));
                    music.textTags.album = String.format(getString(R.string.label_songs), c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_TRACKS)));
                    music.kind = MusicInfo.MediaKind.ARTIST;
                    results.add(music);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            results.add(new MusicInfo(PREFIX_ALBUM, PREFIX_ALBUM, false, id++));
            c = null;
            try {
                c = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null,
                        "_id >= 0 and album like ? ",
                        new String[]{String.format("%%%s%%", keyword)},
                        MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
                while (c != null && c.moveToNext()) {
                    String album = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
                    String albumKey = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID)) + " " + c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
                    MusicInfo music = new MusicInfo(album, albumKey, true, id++);
                    music.albumId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
                    music.textTags.title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
                    music.textTags.artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST));
                    // The album song count is read through the literal column name "numsongs".
                    music.textTags.album = String.format(getString(R.string.label_songs), c.getInt(c.getColumnIndexOrThrow("numsongs")));
                    music.kind = MusicInfo.MediaKind.ALBUM;
                    results.add(music);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            results.add(new MusicInfo(PREFIX_SONG, PREFIX_SONG, false, id++));
            c = null;
            try {
                // Songs match when the keyword appears in title, artist or album; the same pattern
                // is bound three times, once per placeholder.
                c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                        String.format("%s like ? or %s like ? or %s like ?", MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM),
                        new String[]{String.format("%%%s%%", keyword),
                                String.format("%%%s%%", keyword),
                                String.format("%%%s%%", keyword)},
                        MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
                while (c != null && c.moveToNext()) {
                    String title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    // DATA is the file path, which becomes the row's path and is what the overflow
                    // menu and delete actions work on.
                    String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    MusicInfo music = new MusicInfo(title, path, true, id++);
                    music.artistId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
                    music.albumId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                    music.textTags.title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    music.textTags.artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    music.textTags.album = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                    music.textTags.composer = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.COMPOSER));
                    music.textTags.year = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR));
                    music.textTags.track = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
                    music.textTags.trackStr = String.valueOf(music.textTags.track);
                    int duration = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                    // Rows whose path is not an audio file are skipped, and so are known durations
                    // shorter than durationOfIgnoreMedias; a duration of 0 counts as unknown and is
                    // kept.
                    if (!Util.isAudioFile(music.path) ||
                            duration != 0 && duration < Constant.durationOfIgnoreMedias) {
                        continue;
                    }
                    results.add(music);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            results.size();
            return null;
        }

        @Override
        public void onCancelled() {
            // Hides the progress bar for a cancelled search; no batch is sent.
            handler.obtainMessage(257).sendToTarget();
        }

        @Override
        public void onPostExecute(Void result) {
            // On the first call offset -1 becomes 0 and count covers all results. Example: three
            // headers, 3 artists, 2 albums and 5 songs give offset 0 and count 13.
            offset = offset == -1 ? 0 : offset + count;
            count = results.size() - offset;
            ResultHandler.ResultBatch data = new ResultHandler.ResultBatch();
            data.start = offset;
            data.count = count;
            // The batch refers to the results list itself; the handler reads the slice later on
            // its own thread.
            data.items = results;
            handler.obtainMessage(259, data).sendToTarget();
            // Sent after the batch on the same handler, so the progress bar is hidden only after
            // the rows have been appended.
            handler.obtainMessage(257).sendToTarget();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 0x100) { //从歌曲详情界面返回
            MusicInfo music = data.getParcelableExtra("result_data");
            if (music != null) {
                // findViewHolderForItemId relies on the stable ids that ResultAdapter turns on.
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForItemId(music.id);
                if (viewHolder != null) {
                    int position = viewHolder.getAdapterPosition();
                    if (position < 0 || position >= items.size()) {
                        return;
                    }
                    // With is_deletefile set the row is removed. Otherwise the returned values are
                    // copied into the existing MusicInfo, so the list keeps the same object, which
                    // removeItem compares by identity.
                    if (data.getBooleanExtra("is_deletefile", false)) {
                        items.remove(position);
                        ((ResultAdapter) recyclerView.getAdapter()).removeAt(position, music.id);
                    } else {
                        MusicInfo m = items.get(position);
                        m.copyFrom(music);
                        // Held weakly so the pending artwork load does not keep the list alive.
                        WeakReference<RecyclerView> viewRef = new WeakReference<>(recyclerView);
                        m.loadAlbumArtDefault(getApplicationContext(), null,
                                getResources().getDimension(R.dimen.albumart_width),
                                getResources().getDimension(R.dimen.albumart_height), true, true, true, 0, Constant.lowPriorityExecutor,
                                new ArtworkLoader.LoadCallback() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onLoaded(ArtworkLoader.LoadResult result) {
                                        // After loading, the row is looked up again by id because
                                        // its position may have changed while the artwork loaded.
                                        RecyclerView recyclerView = viewRef.get();
                                        if (recyclerView != null) {
                                            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForItemId(music.id);
                                            if (viewHolder != null) {
                                                int position = viewHolder.getAdapterPosition();
                                                if (position < 0 || position >= items.size()) {
                                                    return;
                                                }
                                                recyclerView.getAdapter().notifyItemChanged(position);
                                            }
                                        }
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * Binds items to list_item1 rows. Header rows (online false) and result rows share one layout
     * and differ only in which child views are shown, their text color and their background.
     * Stable ids come from MusicInfo.id.
     */
    public class ResultAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        public final SearchMediaActivity activity = SearchMediaActivity.this;
        public LayoutInflater inflater;
        /**
         * Insertion-ordered map capped at 10 entries, so adding an 11th drops the oldest.
         * onViewAttachedToWindow redraws a row whose id is present and then removes it, and
         * removeAt drops the ids of deleted rows.
         */
        public Map<Long, Boolean> recentCache = new LinkedHashMap<Long, Boolean>() {
            @Override
            public boolean removeEldestEntry(Map.Entry<Long, Boolean> eldest) {
                return size() > 10; //最多保留10项
            }
        };
        public int normalColor;
        /**
         * Text color of header rows.
         */
        public int dimmedColor;

        public ResultAdapter() {
            super();
            inflater = LayoutInflater.from(SearchMediaActivity.this);
            normalColor = Util.getPrimaryTextColor(SearchMediaActivity.this);
            dimmedColor = b.w.AppHelper.accentColor(SearchMediaActivity.this);
            // Needed by getItemId callers and by findViewHolderForItemId in onActivityResult.
            setHasStableIds(true);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item1, parent, false);
            // Type 1 (first row) gets top padding equal to its left padding, and type 2 (last row)
            // gets bottom padding equal to it; other rows keep the layout's padding. A one-row
            // list is type 2 because getItemViewType checks the last position first.
            view.setPadding(view.getPaddingLeft(), viewType == 1 ? view.getPaddingLeft() : view.getPaddingTop(),
                    view.getPaddingRight(), viewType == 2 ? view.getPaddingLeft() : view.getPaddingBottom());
            return new ItemViewHolder(view);
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            public ImageView albumArt;
            public TextView displayName;
            public TextView artistView;
            public TextView albumView;
            public ImageButton overflowButton;

            public ItemViewHolder(View itemView) {
                super(itemView);
                albumArt = (ImageView) itemView.findViewById(R.id.ivAlbumArt);
                displayName = (TextView) itemView.findViewById(R.id.tvDisplayName);
                artistView = (TextView) itemView.findViewById(R.id.tvArtist);
                albumView = (TextView) itemView.findViewById(R.id.tvAlbum);
                overflowButton = (ImageButton) itemView.findViewById(R.id.ibOverflow);
                // One adapter-wide listener serves every overflow button; onClick works out the
                // row from the button's view tree.
                overflowButton.setOnClickListener(ResultAdapter.this);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ItemViewHolder viewHolder = (ItemViewHolder) holder;
            final MusicInfo musicInfo = items.get(position);
            viewHolder.displayName.setText(musicInfo.title);
            // The holder's previous MusicInfo is kept as the artwork view's tag; if the holder now
            // shows a different item, that item's pending artwork load is cancelled.
            MusicInfo m = (MusicInfo) viewHolder.albumArt.getTag();
            if (m != null && m != musicInfo) {
                m.cancelLoad();
            }
            if (musicInfo.online) {
                viewHolder.displayName.setEllipsize(TextUtils.TruncateAt.END);
                viewHolder.displayName.setPadding(0, 0, 0, 0);
                viewHolder.displayName.setTextColor(normalColor);

                viewHolder.albumArt.setVisibility(View.VISIBLE);

                Bitmap artworkBitmap = null;
                //艺术家不读取封面
                if (musicInfo.kind == MusicInfo.MediaKind.ARTIST) {
                    artworkBitmap = null;
                } else {
                    // ArtworkCallback gets the position and item so the row can be refreshed when
                    // artwork arrives later; a non-null return is shown at once.
                    WeakReference<RecyclerView> viewRef = new WeakReference<>(recyclerView);
                    artworkBitmap = musicInfo.loadAlbumArtDefault(getApplicationContext(), null,
                            getResources().getDimension(R.dimen.albumart_width),
                            getResources().getDimension(R.dimen.albumart_height), true, true, false, 0, Constant.lowPriorityExecutor,
                            new ArtworkCallback(this, viewRef, position, musicInfo));
                }

                if (musicInfo.kind != MusicInfo.MediaKind.ARTIST) {
                    if (artworkBitmap != null) {
                        viewHolder.albumArt.setImageBitmap(artworkBitmap);
                        viewHolder.albumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                        // Without artwork, albums show the album icon and songs the audio-track
                        // icon, centered rather than cropped.
                        int defaultArtwork = R.drawable.ic_audiotrack_black_36dp;
                        if (musicInfo.kind == MusicInfo.MediaKind.ALBUM) {
                            defaultArtwork = R.drawable.ic_album_black_36dp;
                        }
                        viewHolder.albumArt.setImageResource(defaultArtwork);
                        viewHolder.albumArt.setScaleType(ImageView.ScaleType.CENTER);
                    }
                } else {
                    viewHolder.albumArt.setVisibility(View.GONE);
                }
                viewHolder.artistView.setVisibility(View.VISIBLE);
                viewHolder.albumView.setVisibility(View.VISIBLE);
                viewHolder.artistView.setText(TextUtils.isEmpty(musicInfo.textTags.artist) ? getString(R.string.unknown_artist) : musicInfo.textTags.artist);
                viewHolder.albumView.setText(TextUtils.isEmpty(musicInfo.textTags.album) ? getString(R.string.unknown_album) : musicInfo.textTags.album);

                // Only song rows show the overflow button; other rows get right padding in its
                // place.
                if (musicInfo.kind != MusicInfo.MediaKind.SONG) {
                    viewHolder.overflowButton.setVisibility(View.GONE);
                    viewHolder.displayName.setPadding(0, 0, (int) getResources().getDimension(R.dimen.listitem_right_margin), 0);
                } else {
                    viewHolder.overflowButton.setVisibility(View.VISIBLE);
                }
                // itemViewHideBackground marks a reused view whose background was removed while it
                // showed a header. The background is restored from the saved tag, or from the
                // theme's selectableItemBackground when no drawable was saved.
                if (viewHolder.itemView.getTag(R.id.itemViewHideBackground) != null) {
                    if (viewHolder.itemView.getTag(R.id.itemViewBackground) == null) {
                        int[] selectableItemBackgroundAttr = new int[]{R.attr.selectableItemBackground};
                        TypedArray array = getTheme().obtainStyledAttributes(R.style.Theme_AppCompat_Light_DarkActionBar,
                                selectableItemBackgroundAttr);
                        Drawable drawable = array.getDrawable(0);
                        array.recycle();
                        viewHolder.itemView.setTag(R.id.itemViewBackground, drawable);
                    }
                    String n = "searchmedia setbackground enable " + viewHolder.displayName.getText();
                    viewHolder.itemView.setBackground((Drawable) viewHolder.itemView.getTag(R.id.itemViewBackground));
                    // Clearing the flag makes the restore run only once per switch from header to
                    // result.
                    viewHolder.itemView.setTag(R.id.itemViewHideBackground, null);
                }
            } else {
                // Header rows get dimmed text ellipsized at the start, and no artwork, detail
                // lines or menu button.
                viewHolder.displayName.setTextColor(dimmedColor);
                viewHolder.displayName.setEllipsize(TextUtils.TruncateAt.START);
                viewHolder.displayName.setPadding(0, 0, (int) getResources().getDimension(R.dimen.listitem_right_margin), 0);
                viewHolder.albumArt.setVisibility(View.GONE);
                viewHolder.artistView.setVisibility(View.GONE);
                viewHolder.albumView.setVisibility(View.GONE);
                viewHolder.overflowButton.setVisibility(View.GONE);
                // The first time a view shows a header, its current background is saved in a tag
                // and then removed, so it can be restored when the view is reused for a result.
                if (viewHolder.itemView.getTag(R.id.itemViewHideBackground) == null) {
                    viewHolder.itemView.setTag(R.id.itemViewBackground, viewHolder.itemView.getBackground());
                    viewHolder.itemView.setTag(R.id.itemViewHideBackground, true);
                    String n = "searchmedia setbackground disable " + viewHolder.displayName.getText();
                    viewHolder.itemView.setBackground(null);
                }
            }
            // Kept for the cancellation check on the next bind of this holder.
            viewHolder.albumArt.setTag(musicInfo);
        }

        /**
         * Only notifies the adapter and trims recentCache; the caller must already have removed
         * the item from items at this position.
         */
        public void removeAt(int position, long id) {
            notifyItemRangeRemoved(position, 1);
            recentCache.remove(id);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override
        public int getItemViewType(int position) {
            // The last position is tested first, so in a one-row list that row is type 2.
            if (position == items.size() - 1) {
                return 2;//最后一项，调整底部padding
            }
            if (position == 0) {
                return 1;
            }

            return 0;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            // A cached id means this row should be redrawn on attach, so a 258 message with the
            // adapter position is queued and the entry removed so it fires once.
            if (recentCache.containsKey(viewHolder.getItemId())) {
                handler.obtainMessage(258, viewHolder.getAdapterPosition(), 0).sendToTarget();
                recentCache.remove(viewHolder.getItemId());
            }
        }

        @Override
        public void onClick(final View itemView) {
            // The overflow button's grandparent is taken as the row view, whose adapter position
            // picks the item; this depends on the nesting in list_item1.
            final View parent = (View) itemView.getParent().getParent();
            final int position = recyclerView.getChildAdapterPosition(parent);
            final MusicInfo musicInfo = items.get(position);
            // Menus are built only for song rows.
            if (musicInfo.kind != MusicInfo.MediaKind.SONG) {
                return;
            }

            final File file = new File(musicInfo.path);
            final PopupMenu popup = new PopupMenu(itemView.getContext(), itemView);
            Menu menu = popup.getMenu();
            SearchMediaActivity.this.getMenuInflater().inflate(R.menu.listitem_file_popup, popup.getMenu());
            // When the file is gone from disk, only the delete entry stays visible, which lets the
            // row be cleared from the media store and the list.
            if (!file.exists()) {
                int len = menu.size();
                for (int i = 0; i < len; ++i) {
                    MenuItem item = menu.getItem(i);
                    item.setVisible(item.getItemId() == R.id.action_deletefile);
                }
            }
            // The listener captures the position at this moment; removeItem finds the item again
            // if the list changes before an action runs.
            popup.setOnMenuItemClickListener(new ItemMenuListener(this, itemView, file, position, parent, musicInfo));
            popup.show();
        }
    }
}
