/*
 * Runs the main screen: a navigation drawer, a toolbar with search and a breadcrumb title, and a
 * ViewPager whose first page is a folder browser and whose other pages are fragments implementing
 * MusicActionListener. The folder browser shows musicItems through FileListAdapter. Each directory
 * change starts a FileLoadTask, which lists entries on a background executor, publishes the whole
 * list once, then fills in tags and folder counts and removes filtered entries in throttled
 * batches. Selection mode, whether entered by long press, batch menu or handler messages from
 * fragments, swaps the toolbar menu, title and speed dial together. Tab, directory, scroll and
 * sort state go to preferences and instance state, and onCreate reads them back.
 */
package com.pelreren.musictageditor;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.songdetail.callbacks.BatchProcessMenuListener;
import app.songdetail.callbacks.BookmarkLongClickListener;
import app.songdetail.callbacks.DeleteFileCallback;
import app.songdetail.callbacks.MainActivityInitRunnable;
import app.songdetail.callbacks.MusicInfoRefreshCallback;
import app.songdetail.callbacks.ReleaseCursorRunnable;
import app.songdetail.callbacks.ScrollBackCallback;
import app.songdetail.callbacks.ScrollRestoreRunnable;
import app.songdetail.callbacks.SongLocateCallback;
import app.batch.dialog.ActivityCallbacks;
import app.batch.dialog.BatchBaseActivity;
import app.batch.PermissionCheck;
import app.callback.MusicActionListener;
import app.dialog.FullScreenProgressDialog;
import app.download.ArtworkLoader;
import app.download.FileTask;
import app.download.ItemKind;
import app.download.StorageVolume;
import app.feedback.ItemClickSupport;
import app.receiver.RefreshReceiver;
import app.search.SuggestionsAdapter;

import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.pelreren.musictageditor.Fragment.SongFragment;
import com.pelreren.musictageditor.Object.ListViewScrollPositionWithOffset;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;
import com.pelreren.musictageditor.View.SpeedDialView;
import com.pelreren.musictageditor.activity.SearchActivity;
import com.pelreren.musictageditor.activity.SearchMediaActivity;
import com.pelreren.musictageditor.activity.SettingsActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import me.zhanghai.android.fastscroll.PopupTextProvider;

/**
 * Central activity shared by the inner adapter, loader, handler and search classes. They all read
 * and write its public fields directly. The folder list state (musicItems, currentDirectory,
 * sortType, sortReverse, loadTask) must only be changed on the UI thread, except where the loader
 * thread reads the sort fields.
 */
public class MainActivity extends BatchBaseActivity implements NavigationView.OnNavigationItemSelectedListener, ActivityCallbacks {
    /**
     * Toolbar menu view, found lazily by setActionMenuVisible the first time the search box is
     * expanded or collapsed, and then cached.
     */
    public ActionMenuView actionMenuView;
    public NavigationView navigationView1;
    public NavigationView navigationView2;
    /**
     * Switched between the drawer icon and a back arrow whenever the folder list or a fragment
     * enters or leaves selection mode.
     */
    public ActionBarDrawerToggle drawerToggle;
    public Toolbar toolbar;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    /**
     * First pager page. It is inflated once and then reused by every rebuilt TabPagerAdapter, so
     * the recyclerView found inside it in onCreate stays attached to the pager.
     */
    public FrameLayout folderContainer;
    public FrameLayout titleFrame;
    public HorizontalScrollView titleScroll;
    /**
     * Plain title shown on non-folder tabs, while titleScroll (the breadcrumb bar) is shown on the
     * folder tab; updateTitleForSelection chooses between them.
     */
    public TextView titleText;
    public TextView actionModeText;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    /**
     * Created in the first idle callback after onCreate, so it is null for a short time; every
     * caller checks it for null first.
     */
    public SearchController searchController;
    /**
     * The only loader allowed to publish into musicItems. loadDirectory and onDestroy cancel it
     * before replacing it or leaving.
     */
    public FileLoadTask loadTask;
    public FileListAdapter fileAdapter;
    /**
     * Created on demand by getHandler and reused afterwards; it dispatches the numbered messages
     * handled in MainHandler.
     */
    public MainHandler handler;
    public RefreshReceiver bookmarkReceiver;
    /**
     * Read by the loader thread when it picks a comparator. It is saved under
     * "SavedIsOrderbyReserve" and "IsOrderbyReserve".
     */
    public boolean sortReverse;
    /**
     * Modification time of the directory at the end of its last completed load. onResume reloads
     * when the directory's current time differs from this value.
     */
    public long lastModified;
    /**
     * Any non-zero value makes the loader poll every 50 ms without advancing until it returns to
     * zero.
     */
    public int loadPaused = 0;
    /**
     * Backing list for fileAdapter. Positions match adapter positions, and ids are the loader's
     * sequence numbers. A full refresh replaces the whole content; removals happen one index at a
     * time.
     */
    public List<MusicInfo> musicItems = new ArrayList<>();
    /**
     * A path of "/" means the list shows storage volumes instead of files. Selection, batch mode
     * and the batch menu item are refused there and when this is null.
     */
    public File currentDirectory;
    /**
     * Stack of first-visible position and pixel offset, pushed each time a folder is opened from
     * the list and cleared when jumping straight to a volume or to an unrelated folder.
     */
    public LinkedList<ListViewScrollPositionWithOffset> scrollPositions = new LinkedList<>();
    /**
     * Defaults to NAME until onCreate reads the saved value; sortType and sortReverse together
     * pick one of six comparators in the loader.
     */
    public SortType sortType = SortType.NAME;
    /**
     * Tab views keyed by ItemKind name. Adapter rebuilds reuse them, and currentTabType maps the
     * current page view back to its kind through this map.
     */
    public Map<String, View> tabViewCache = new HashMap<>();

    static {
        // Vector drawables from resources need this compat switch on API levels below 21.
        if (Build.VERSION.SDK_INT < 21) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }
        // The native library loads when the class loads, before any instance can call the class's
        // native method.
        System.loadLibrary("main");
    }

    /**
     * Chooses the comparator family used to sort a directory listing; reversal is a separate flag.
     */
    public enum SortType {
        NAME,
        TYPE,
        DATE
    }

    /**
     * Page adapter whose pages are plain views. The folder page is always first, and album, artist
     * and song pages follow only when their kind's name is in Constant.tabItems. It also listens
     * for tab changes so it can keep the pager, search box, title, menu and selection state in
     * step.
     */
    public class TabPagerAdapter extends PagerAdapter implements TabLayout.OnTabSelectedListener {
        /**
         * Page order: index 0 is always folderContainer, and the others follow the order of the
         * addTab calls.
         */
        public final ArrayList<View> tabViews = new ArrayList<>();
        /**
         * Names of the optional tabs actually added. initTabAdapter compares this set with
         * Constant.tabItems to decide whether a rebuild is needed, and selectTabType uses it to
         * check that a tab exists.
         */
        public final Set<String> addedTabTypes = new HashSet<>();

        /**
         * Adds one optional page if its kind is enabled. An already inflated view is taken from
         * tabViewCache, so a rebuild keeps the same view objects. The title string is stored as
         * the view's tag, which is where getPageTitle reads it from.
         */
        public final void addTab(ItemKind type, LayoutInflater inflater, int layoutId, int titleId) {
            String tabId = type.name();
            if (Constant.tabItems.contains(tabId)) {
                View view = MainActivity.this.tabViewCache.get(tabId);
                if (view == null) {
                    view = inflater.inflate(layoutId, null, false);
                    view.setTag(MainActivity.this.getString(titleId));
                    MainActivity.this.tabViewCache.put(tabId, view);
                }
                this.tabViews.add(view);
                this.addedTabTypes.add(tabId);
            }
        }

        /**
         * Builds the page list. The folder page is created on first use only, and is always added
         * so position 0 is the folder browser.
         */
        public TabPagerAdapter() {
            LayoutInflater inflater = MainActivity.this.getLayoutInflater();
            if (MainActivity.this.folderContainer == null) {
                MainActivity mainActivity = MainActivity.this;
                mainActivity.folderContainer = (FrameLayout) inflater.inflate(R.layout.content_main, null, false);
                MainActivity.this.folderContainer.setTag(MainActivity.this.getString(R.string.label_folder));
            }
            this.tabViews.add(MainActivity.this.folderContainer);
            addTab(ItemKind.ALBUM, inflater, R.layout.content_main_album, R.string.label_album);
            addTab(ItemKind.ARTIST, inflater, R.layout.content_main_artist, R.string.label_artist);
            addTab(ItemKind.SONG, inflater, R.layout.content_main_song, R.string.label_song);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = this.tabViews.get(position);
            // Pages are persistent views, so instantiating just reattaches the same object;
            // isViewFromObject then matches by identity.
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = this.tabViews.get(position);
            // Detaching does not discard the view; tabViews keeps it so the next instantiateItem
            // can reattach it.
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return this.tabViews.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            View view = this.tabViews.get(position);
            // Titles live in each page view's tag, set in addTab or the constructor.
            return (String) view.getTag();
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            new StringBuilder("onTabSelected ").append(tab.getPosition()).append(" ").append((Object) tab.getText()).toString();
            // A swipe already moved the pager, so the page is only set when the tab click came
            // first; this avoids a redundant page change.
            if (MainActivity.this.viewPager.getCurrentItem() != tab.getPosition()) {
                MainActivity.this.viewPager.setCurrentItem(tab.getPosition());
            }
            // Search stays open only for the tab it was opened on; switching to a tab of another
            // kind collapses it.
            if (!(MainActivity.this.searchController == null || !MainActivity.this.searchController.expanded || MainActivity.this.searchController.tabType == MainActivity.this.currentTabType())) {
                MainActivity.this.searchController.setSearchExpanded(false, false);
            }
            // Every tab change returns the toolbar to normal mode and leaves any selection mode,
            // in the folder list and in all fragments.
            MainActivity.updateTitleForSelection(MainActivity.this, false);
            MainActivity.inflateActionMenu(MainActivity.this, false);
            MainActivity.this.exitSelectionMode();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            new StringBuilder("onTabUnselected ").append(tab.getPosition()).append(" ").append((Object) tab.getText()).toString();
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            new StringBuilder("onTabReselected ").append(tab.getPosition()).append(" ").append((Object) tab.getText()).toString();
        }
    }

    /**
     * Called on the UI thread after the loader publishes the full listing, before tags and counts
     * are filled in.
     */
    public interface OnLoadFinishedListener {
        void onLoadFinished();
    }

    /**
     * Adapter for the folder list over musicItems. It also handles row clicks and long clicks, the
     * overflow popup, the fast-scroll letter, selection mode and directory loading.
     */
    public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemClickSupport.OnItemClickListener, ItemClickSupport.OnItemLongClickListener, View.OnClickListener, PopupTextProvider {
        /**
         * Outer instance exposed for helper callbacks that receive the adapter.
         */
        public final MainActivity activity = MainActivity.this;
        /**
         * While true, row clicks toggle selection instead of opening the entry, and some popup
         * actions are disabled.
         */
        public boolean selectionMode;
        public LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        /**
         * Insertion-ordered map capped at ten entries: removeEldestEntry drops the oldest key once
         * size exceeds 10, so an eleventh put evicts the first. loadDirectory clears it, and
         * onViewAttachedToWindow consumes its entries.
         */
        public Map<Long, Boolean> recentIds = new LinkedHashMap<Long, Boolean>() {
            @Override
            public boolean removeEldestEntry(Map.Entry<Long, Boolean> eldest) {
                return size() > 10;
            }
        };

        /**
         * Holds the views of one list_item1 row; the overflow button's clicks go to the adapter's
         * onClick.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public View background;
            public ImageView albumArt;
            public TextView displayName;
            public TextView artist;
            public TextView album;
            public ImageButton overflowButton;

            public ItemViewHolder(View itemView) {
                super(itemView);

                this.background = itemView.findViewById(R.id.background);
                this.albumArt = itemView.findViewById(R.id.ivAlbumArt);
                this.displayName = itemView.findViewById(R.id.tvDisplayName);
                this.artist = itemView.findViewById(R.id.tvArtist);
                this.album = itemView.findViewById(R.id.tvAlbum);
                this.overflowButton = itemView.findViewById(R.id.ibOverflow);
                // One listener is shared by all rows. onClick works out the row from the button's
                // view hierarchy rather than from per-holder state.
                this.overflowButton.setOnClickListener(FileListAdapter.this);
            }
        }

        /**
         * Stable ids let onActivityResult and artwork callbacks find a row again with
         * findViewHolderForItemId after the list has shifted. The initial directory load starts
         * from the constructor.
         */
        public FileListAdapter(String directory, OnLoadFinishedListener finishedListener) {
            setHasStableIds(true);
            loadDirectoryPath(directory, finishedListener);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = this.inflater.inflate(R.layout.list_item1, parent, false);
            (view).setPadding(view.getPaddingLeft(), viewType == 1 ? view.getPaddingLeft() : view.getPaddingTop(), view.getPaddingRight(), viewType == 2 ? view.getPaddingLeft() : view.getPaddingBottom());
            return new ItemViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            // The last-row test comes first, so a one-item list gets type 2 and only the extra
            // bottom padding.
            if (position == MainActivity.this.musicItems.size() - 1) {
                return 2;
            }
            return position == 0 ? 1 : 0;
        }

        @Override
        public void onClick(View v) {
            // Builds the per-row overflow popup. The menu depends on whether the entry is a
            // folder, a volume or bookmark, or a file. Each action runs against the position
            // captured when the popup opened.
            final PopupMenu popup = new PopupMenu(v.getContext(), v);

            // The overflow button sits two levels below the row root, so the grandparent is the
            // view RecyclerView knows as the item.
            final View itemView = (View) v.getParent().getParent();
            final int position = MainActivity.this.recyclerView.getChildAdapterPosition(itemView);
            final MusicInfo info = MainActivity.this.musicItems.get(position);
            File file = new File(info.path);
            final Uri uri = Util.fileUri(v.getContext(), file, true);
            // When the path no longer exists, no menu resource is inflated and the popup has no
            // items.
            if (file.exists()) {
                if (info.isFolder()) {
                    MainActivity.this.getMenuInflater().inflate(R.menu.listitem_dir_popup, popup.getMenu());
                    // Entries with a volume appear only in the root listing. They cannot be
                    // bookmarked again, and only bookmarked ones offer removal.
                    if (info.volume != null) {
                        popup.getMenu().findItem(R.id.action_addtobookmarks).setVisible(false);
                        if (info.volume.bookmarked) {
                            popup.getMenu().findItem(R.id.action_deletefrombookmark).setVisible(true);
                        }
                    } else if (StorageVolume.getByPath(info.path) != null) {
                        popup.getMenu().findItem(R.id.action_addtobookmarks).setVisible(false);
                    }
                    // In selection mode a row click toggles selection, so "open" would not open
                    // anything; it is disabled instead.
                    popup.getMenu().findItem(R.id.action_opendir).setEnabled(!selectionMode);
                } else {
                    MainActivity.this.getMenuInflater().inflate(R.menu.listitem_file_popup, popup.getMenu());
                    // Single-file actions are disabled while a multi-item selection is active.
                    popup.getMenu().findItem(R.id.action_edittags).setEnabled(!selectionMode);
                    popup.getMenu().findItem(R.id.action_renamefile).setEnabled(!selectionMode);
                    popup.getMenu().findItem(R.id.action_deletefile).setEnabled(!selectionMode);
                }
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_addtobookmarks: {
                            // A false return from addBookmark means the path is already
                            // bookmarked; on success the drawer's bookmark group is rebuilt.
                            if (!StorageVolume.addBookmark(MainActivity.this, info.path)) {
                                Toast.makeText(MainActivity.this, R.string.msg_bookmark_exist, Toast.LENGTH_LONG).show();
                            } else {
                                MainActivity.refreshBookmarkMenuFor(MainActivity.this);
                                Toast.makeText(MainActivity.this, R.string.msg_addtobooks_complete, Toast.LENGTH_LONG).show();
                            }
                            break;
                        }
                        case R.id.action_deletefrombookmark: {
                            StorageVolume.removeBookmark(MainActivity.this, info.path);
                            MainActivity.refreshBookmarkMenuFor(MainActivity.this);
                            // The item is removed from the list first, then the adapter is told,
                            // so the counts agree when RecyclerView asks.
                            MainActivity.this.musicItems.remove(position);
                            MainActivity.this.fileAdapter.removeItemAt(position);
                            break;
                        }
                        case R.id.action_opendir: {
                            // Reuses the click path, which pushes the scroll position and loads
                            // the folder.
                            FileListAdapter.this.onItemClick(MainActivity.this.recyclerView, position, itemView);
                            break;
                        }
                        case R.id.action_playmusic: {
                            Util.openAudio(MainActivity.this, uri);
                            break;
                        }
                        case R.id.action_edittags: {
                            // Reuses the click path, which opens SongDetailActivity with request
                            // code 256.
                            FileListAdapter.this.onItemClick(MainActivity.this.recyclerView, position, itemView);
                            break;
                        }
                        case R.id.action_share: {
                            Util.shareAudio(MainActivity.this, uri);
                            break;
                        }
                        case R.id.action_mediastoreproperty: {
                            Util.showMediaStoreProperties(MainActivity.this, info.path);
                            break;
                        }
                        case R.id.action_fileproperty: {
                            Util.showFileProperties(MainActivity.this, info);
                            break;
                        }
                        case R.id.action_renamefile: {
                            MainActivity.this.showRenameFileDialog(info, false, false, false);
                            break;
                        }
                        case R.id.action_deletefile: {
                            // Goes through a confirmation dialog before anything is deleted.
                            MainActivity.deleteItemAt(MainActivity.this, position);
                            break;
                        }
                        case R.id.action_relatedfilename: {
                            // Selects just this row in batch mode. The rename dialog only opens if
                            // selection mode was entered, which enterBatchMode refuses at the
                            // volume root.
                            MainActivity.enterBatchModeFor(MainActivity.this, position);
                            if (MainActivity.this.isSelectionMode()) {
                                MainActivity.this.autoMatchMusicItems(R.id.fabRelFilenames, true);
                            }
                            break;
                        }
                        case R.id.action_findallmusic: {
                            Intent intent = new Intent(MainActivity.this.getBaseContext(), SearchActivity.class);
                            intent.setAction(Intent.ACTION_MAIN);
                            // The search screen receives the folder to scan through the
                            // "SearchDirectory" extra.
                            intent.putExtra("SearchDirectory", info.path);
                            MainActivity.this.startActivity(intent);
                            break;
                        }
                    }
                    // Every popup item is reported as consumed.
                    return true;
                }
            });
            popup.show();
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder v) {
            ItemViewHolder holder = (ItemViewHolder) v;
            if (this.recentIds.containsKey(holder.getItemId())) {
                MainActivity.this.recyclerView.post(new ScrollRestoreRunnable(this, holder));
                this.recentIds.remove(holder.getItemId());
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are the loader's sequence numbers 0..n-1. They are not renumbered when filtered
            // items are removed, so they stay stable for the whole listing.
            return MainActivity.this.musicItems.get(position).id;
        }

        @Override
        public String getPopupText(int position) {
            MusicInfo info = MainActivity.this.musicItems.get(position);
            if (TextUtils.isEmpty(info.title) || info.title.length() <= 0) return "";
            String pingyin = Util.toPinyin(info.title.charAt(0));
            if (TextUtils.isEmpty(pingyin) || pingyin.length() <= 0) return "";
            return pingyin.substring(0, 1);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Binds one row. Files get artwork and tag text, folders get a storage-kind icon and
            // either usage or child counts, and any other entry gets a generic icon with no
            // overflow menu.
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            MusicInfo info = MainActivity.this.musicItems.get(position);
            holder.displayName.setText(info.title);
            holder.artist.setVisibility(View.VISIBLE);
            holder.album.setVisibility(View.VISIBLE);
            // Selected rows are tinted with colorItemChecked; others are transparent, so a
            // recycled row never keeps an old highlight.
            holder.background.setBackgroundColor(info.selected ? ContextCompat.getColor(MainActivity.this, R.color.colorItemChecked) : Color.TRANSPARENT);

            String note = null;
            if (info.isFile()) {
                // The image view's tag holds the item last bound to it. If a recycled row now
                // shows a different item, the older pending artwork load is cancelled so it cannot
                // land in this row.
                MusicInfo oldInfo = (MusicInfo) holder.albumArt.getTag();
                if (oldInfo != null && oldInfo != info) {
                    oldInfo.cancelLoad();
                }

                // The callback holds the list only weakly, so a pending load does not keep a
                // destroyed screen alive.
                final WeakReference<RecyclerView> recyclerRef = new WeakReference<>(MainActivity.this.recyclerView);

                // A non-null return is artwork available right away. Otherwise the placeholder
                // below is shown, and the callback gets the position and item for a later refresh.
                Bitmap artwork = info.loadAlbumArtDefault(getApplicationContext(), null, (float) getResources().getDimension(R.dimen.albumart_width), (float) getResources().getDimension(R.dimen.albumart_height), true, true, false, 2, Constant.lowPriorityExecutor, new MusicInfoRefreshCallback(this, recyclerRef, position, info));
                holder.albumArt.setTag(info);
                if (artwork != null) {
                    holder.albumArt.setImageBitmap(artwork);
                    holder.albumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    holder.albumArt.setImageResource(R.drawable.ic_audiotrack_black_36dp);
                    holder.albumArt.setScaleType(ImageView.ScaleType.CENTER);
                }
                holder.overflowButton.setVisibility(View.VISIBLE);
            } else if (info.isFolder()) {
                // Icon precedence for volume entries: bookmarked, then non-removable (internal),
                // then USB, then any other removable storage. Plain folders keep the open-folder
                // icon.
                int iconId = R.drawable.ic_folder_open_black_36dp;
                StorageVolume volume = info.volume;
                if (volume != null) {
                    if (volume.bookmarked) {
                        iconId = R.drawable.ic_bookmark_border_black_36dp;
                    } else if (!volume.removable) {
                        iconId = R.drawable.ic_phone_android_black_36dp;
                    } else if (volume.isUsb()) {
                        iconId = R.drawable.ic_usb_black_36dp;
                    } else {
                        iconId = R.drawable.ic_sd_storage_black_36dp;
                    }

                    // Non-bookmarked volumes show usage on the artist line, computed as total
                    // minus available. Example: total 64 GB, available 16 GB gives "48 GB/64 GB"
                    // after formatFileSize. A total of 0 hides both lines.
                    if (!info.volume.bookmarked) {
                        long usedSpace = info.volume.getTotalSize() - info.volume.getAvailableSize();
                        long totalSpace = info.volume.getTotalSize();
                        if (totalSpace > 0L) {
                            holder.album.setVisibility(View.GONE);
                            note = String.format("%s/%s", Util.formatFileSize(usedSpace), Util.formatFileSize((long) totalSpace));
                        } else {
                            holder.artist.setVisibility(View.GONE);
                            holder.album.setVisibility(View.GONE);
                        }
                    }
                }

                holder.albumArt.setImageResource(iconId);
                holder.albumArt.setScaleType(ImageView.ScaleType.CENTER);
                holder.overflowButton.setVisibility(View.VISIBLE);
            } else {
                // Entries that are neither file nor folder get no overflow menu, because onClick
                // would have nothing to inflate for them.
                holder.albumArt.setImageResource(R.drawable.ic_insert_drive_file_black_36dp);
                holder.albumArt.setScaleType(ImageView.ScaleType.CENTER);
                holder.overflowButton.setVisibility(View.GONE);
            }

            // Text precedence: volume usage, then blank while textTags.title is still null (tags
            // or counts not loaded yet), then artist and album with "unknown" fallbacks. The
            // loader sets folders' title to "", so their counts show once ready.
            if (note != null) {
                holder.artist.setText(note);
            } else if (info.textTags.title == null) {
                holder.artist.setText("");
                holder.album.setText("");
            } else {
                holder.artist.setText(!TextUtils.isEmpty(info.textTags.artist) ? info.textTags.artist : getString(R.string.unknown_artist));
                holder.album.setText(!TextUtils.isEmpty(info.textTags.album) ? info.textTags.album : getString(R.string.unknown_album));
            }
        }

        /**
         * Starts selection with the pressed row toggled. At the volume root or with no directory
         * nothing happens, but the press is still consumed.
         */
        public boolean onItemLongClick(RecyclerView parent, int position, View v) {
            File directory = MainActivity.this.currentDirectory;
            if (directory != null && !directory.getPath().equals("/")) {
                this.setSelectionMode(true);
                this.toggleItem(position);
                this.updateSelectionCount();
            }
            return true;
        }

        /**
         * In selection mode a click only toggles the row. Otherwise folders are opened and files
         * are sent to the detail screen.
         */
        public void onItemClick(RecyclerView parent, int position, View v) {
            if (this.selectionMode) {
                this.toggleItem(position);
                this.updateSelectionCount();
                return;
            }
            MusicInfo item = MainActivity.this.musicItems.get(position);
            if (item.isFolder()) {
                // Saves the first visible position and its top offset before leaving, so going
                // back can restore the exact scroll. The new folder always starts at the top.
                int current = MainActivity.this.layoutManager.findFirstVisibleItemPosition();
                View currentView = MainActivity.this.layoutManager.findViewByPosition(current);
                int currentPadding = currentView == null ? 0 : currentView.getTop();

                MainActivity.this.scrollPositions.add(
                        new ListViewScrollPositionWithOffset(current, currentPadding));

                this.loadDirectoryPath(item.path, new OnLoadFinishedListener() {
                    public void onLoadFinished() {
                        MainActivity.this.layoutManager.scrollToPosition(0);
                    }
                });
            } else if (item.isFile()) {
                // Request code 256 is matched in onActivityResult, which updates or removes this
                // row afterwards.
                Intent intent = new Intent(MainActivity.this, SongDetailActivity.class);
                intent.putExtra("song", item);
                MainActivity.this.startActivityForResult(intent, 256);
            }

        }

        @Override
        public int getItemCount() {
            return MainActivity.this.musicItems.size();
        }

        /**
         * Returns true only when the mode actually changed. On exit, selectAll(false) runs before
         * the flag is cleared because selectAll does nothing outside selection mode; in the other
         * order the rows would stay marked.
         */
        public boolean setSelectionMode(boolean enabled) {
            if (this.selectionMode != enabled) {
                if (enabled) {
                    MainActivity.this.drawerToggle.setDrawerIndicatorEnabled(false);
                    MainActivity.this.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_24dp);
                    // The back arrow that replaces the drawer icon leaves selection mode.
                    MainActivity.this.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            FileListAdapter.this.setSelectionMode(false);
                        }
                    });
                } else {
                    this.selectAll(false);

                    MainActivity.this.drawerToggle.setDrawerIndicatorEnabled(true);
                    MainActivity.this.setSpeedDialShown(false);
                }

                this.selectionMode = enabled;
                // The speed dial, title area and toolbar menu all switch together so they always
                // show the same mode.
                MainActivity.speedDialOf(MainActivity.this).setActionMode(enabled);
                MainActivity.updateTitleForSelection(MainActivity.this, enabled);
                MainActivity.inflateActionMenu(MainActivity.this, enabled);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Does nothing outside selection mode; the whole list is rebound afterwards.
         */
        public void selectAll(boolean selected) {
            if (this.selectionMode) {
                Iterator<MusicInfo> iterator = MainActivity.this.musicItems.iterator();

                while (iterator.hasNext()) {
                    MusicInfo item = iterator.next();
                    item.selected = selected;
                }

                this.notifyDataSetChanged();
            }
        }

        /**
         * Out-of-range positions and calls outside selection mode change nothing, but the list is
         * still rebound.
         */
        public final void toggleItem(int position) {
            if (this.selectionMode && position >= 0 && position < MainActivity.this.musicItems.size()) {
                MusicInfo item = MainActivity.this.musicItems.get(position);
                item.selected = !item.selected;
            }

            this.notifyDataSetChanged();
        }

        /**
         * The caller must already have removed the item from musicItems; this only tells
         * RecyclerView that one row at that position is gone.
         */
        public void removeItemAt(int position) {
            this.notifyItemRangeRemoved(position, 1);
            this.recentIds.remove(position);
        }

        /**
         * Reloads the current directory. With restore, the first visible row and its pixel offset,
         * captured before the reload, are scrolled back to afterwards; without it the list goes to
         * the top, as after a sort change.
         */
        public void refreshPosition(final boolean restore) {
            final int current = MainActivity.this.layoutManager.findFirstVisibleItemPosition();
            View currentView = MainActivity.this.layoutManager.findViewByPosition(current);
            final int currentPadding = currentView == null ? 0 : currentView.getTop();

            this.loadDirectory(MainActivity.this.currentDirectory, new OnLoadFinishedListener() {
                public void onLoadFinished() {
                    if (restore) {
                        MainActivity.this.layoutManager.scrollToPositionWithOffset(current, currentPadding);
                    } else {
                        MainActivity.this.layoutManager.scrollToPositionWithOffset(0, 0);
                    }

                }
            });
        }

        /**
         * Counts selected items and writes both the count and the list size into the inherited
         * selection fields, shown as for example "3/20".
         */
        public void updateSelectionCount() {
            int selectionCount = 0;
            for (Iterator<MusicInfo> iterator = MainActivity.this.musicItems.iterator(); iterator.hasNext(); ) {
                if (iterator.next().selected) {
                    ++selectionCount;
                }
            }
            MainActivity.this.firstSelection = selectionCount;
            MainActivity.this.secondSelection = MainActivity.this.musicItems.size();
            MainActivity.this.actionModeText.setText(String.format("%d/%d", new Object[]{Integer.valueOf(MainActivity.this.firstSelection), Integer.valueOf(MainActivity.this.secondSelection)}));
        }

        /**
         * A null path becomes a null File, which makes loadDirectory cancel the running load
         * without starting a new one.
         */
        public void loadDirectoryPath(String directory, OnLoadFinishedListener callback) {
            this.loadDirectory(directory != null ? new File(directory) : null, callback);
        }

        /**
         * Cancels any running load first so only one task ever publishes into musicItems, and
         * forgets the pending recentIds of the old listing.
         */
        public void loadDirectory(File directory, OnLoadFinishedListener callback) {
            if (loadTask != null) {
                loadTask.cancel();
            }
            this.recentIds.clear();

            final LinearLayout container = titleScroll.findViewById(R.id.container);
            // The tag marks that the layout listener has been added, so repeated loads do not
            // stack duplicate listeners.
            if (container.getTag() == null) {
                container.setTag(new Object());
                // Keep the end of the path bar in view when it grows
                container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (v == container) {
                            // Scrolls only forward to the end. Example: content 900 px wide in a
                            // 600 px viewport gives a width of 300; at scroll 0 it smooth-scrolls
                            // to 300, and at 300 it does nothing.
                            int offset = titleScroll.getScrollX();
                            int width = container.getMeasuredWidth() - titleScroll.getMeasuredWidth();
                            if (width > offset) {
                                titleScroll.smoothScrollTo(width, 0);
                            }
                        }
                    }
                });
            }

            // With no directory the list keeps its current content and no new task starts.
            if (directory != null && directory.getPath() != null) {
                // The task starts in its constructor. The finish listener is wrapped with the
                // directory and the breadcrumb container, so it runs after the full listing is
                // published.
                loadTask = new FileLoadTask(MainActivity.this, recyclerView,
                        directory, new BreadcrumbUpdater(this, directory, container, callback));
            }
        }

    }

    /**
     * One directory load. It starts on construction and keeps only weak references to the activity
     * and list, so a running load does not hold a finished screen. loadedItems is built on the
     * worker thread and copied into musicItems once; removedItems collects filtered items between
     * throttled publishes.
     */
    public static class FileLoadTask {
        public ArrayList<MusicInfo> loadedItems = new ArrayList<>();
        public HashSet<MusicInfo> removedItems = new HashSet<>();
        public WeakReference<MainActivity> activityRef;
        public WeakReference<RecyclerView> recyclerRef;
        public File directory;
        public OnLoadFinishedListener finishListener;
        /**
         * Kept so cancel() and onResume can check cancellation and completion.
         */
        public AsyncTask<Void, Object, Void> task;

        /**
         * Worker: it publishes (true) once with the full listing, then (false, set-or-null) for
         * tag progress and removals.
         */
        class LoaderTask extends AsyncTask<Void, Object, Void> {
            LoaderTask() {
            }

            @Override
            public Void doInBackground(Void... voids) {
                runLoad();
                return null;
            }

            public Void runLoad() {
                // Holds the activity strongly only for this run; if it is already gone nothing is
                // loaded.
                MainActivity activity = FileLoadTask.this.activityRef.get();
                if (activity == null) {
                    return null;
                } else {
                    long now;
                    int itemId;
                    // The "/" pseudo-directory lists volumes that are external or bookmarked
                    // instead of real files. The shared volume map is locked while it is read.
                    if (FileLoadTask.this.directory.getPath().equals("/")) {
                        itemId = 0;
                        LinkedHashMap<String, StorageVolume> volumes = StorageVolume.getVolumes(activity.getBaseContext());
                        synchronized (volumes) {
                            for (StorageVolume volume : volumes.values()) {
                                if (!this.isCancelled() && (volume.external || volume.bookmarked)) {
                                    MusicInfo info = new MusicInfo(volume.description, volume.path, false);
                                    info.id = itemId;
                                    info.volume = volume;

                                    FileLoadTask.this.loadedItems.add(info);
                                    ++itemId;
                                }
                            }
                        }
                    } else {
                        itemId = 0;
                        // listFiles returns null when the path is not a readable directory, which
                        // leaves the listing empty.
                        File[] files = FileLoadTask.this.directory.listFiles(Constant.audioFileFilter);
                        if (files != null) {
                            if (files.length > 0) {
                                Comparator comparator;
                                // One of six comparators from Constant, chosen by sortType and
                                // sortReverse; NAME is the fallback for any other sort type.
                                if (activity.sortType == SortType.DATE) {
                                    comparator = activity.sortReverse ? Constant.dirsFirstDateDescComparator : Constant.dirsFirstDateAscComparator;
                                } else if (activity.sortType == SortType.TYPE) {
                                    comparator = activity.sortReverse ? Constant.dirsFirstTypeDescComparator : Constant.dirsFirstTypeAscComparator;
                                } else {
                                    comparator = activity.sortReverse ? Constant.dirsFirstNameDescComparator : Constant.dirsFirstNameAscComparator;
                                }
                                Arrays.sort(files, comparator);
                            }

                            int fileCount = files.length;
                            for (int j = 0; j < fileCount; ++j) {
                                File file = files[j];
                                // Checked before each entry so a cancelled load stops quickly in
                                // large folders.
                                if (this.isCancelled()) {
                                    return null;
                                }
                                MusicInfo info = new MusicInfo(file.getName(), file.getPath(), false);
                                info.id = itemId;
                                FileLoadTask.this.loadedItems.add(info);
                                ++itemId;
                            }
                        }
                    }

                    if (this.isCancelled()) {
                        return null;
                    }

                    // The first publish swaps the entire list into the UI, dismisses the progress
                    // dialog and runs the finish listener, so names appear before any tags are
                    // read.
                    this.publishProgress(true);

                    // Second pass: tags for files and child counts for folders, with the same item
                    // objects the UI is already showing.
                    long lastUpdatedTime = SystemClock.uptimeMillis();
                    itemId = 0;

                    while (itemId < FileLoadTask.this.loadedItems.size()) {
                        if (this.isCancelled()) {
                            return null;
                        }
                        // While paused the loop sleeps 50 ms and retries the same index. An
                        // interrupt, such as cancel(true), just continues to the cancellation
                        // check.
                        if (activity.loadPaused != 0) {
                            try {
                                Thread.sleep(50L);
                                continue;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                continue;
                            }
                        }
                        MusicInfo item = FileLoadTask.this.loadedItems.get(itemId);
                        if (item.isFile()) {
                            item.loadTagsDefault(0);

                            String itemLog = "mainact item:" + item.title + "," + item.path + "," + item.fileType + "," + itemId;

                            // Items that are too short or are ignored videos are queued for
                            // removal instead of being removed here, because musicItems belongs to
                            // the UI thread.
                            if (item.isShortDuration() || item.isIgnoredVideo()) {
                                new StringBuilder("mainact remove item:")
                                        .append(item.title).append(",")
                                        .append(item.path).append(",")
                                        .append(item.fileType).append(",")
                                        .append(itemId).toString();

                                FileLoadTask.this.removedItems.add(item);
                            }
                        } else {
                            File file = new File(item.path);
                            // Counts children only for existing plain folders and bookmarks;
                            // storage volumes show usage instead, so their count lines are
                            // blanked.
                            if (file.exists() && (item.volume == null || item.volume.bookmarked)) {
                                int folderCount = 0;
                                int fileCount = 0;

                                File[] children = file.listFiles(Constant.audioFileFilter);
                                int j = 0;
                                // Pausing sleeps without advancing j, so no child is skipped or
                                // counted twice.
                                while (children != null && j < children.length) {
                                    if (this.isCancelled()) {
                                        return null;
                                    }
                                    if (activity.loadPaused == 0) {
                                        if (children[j].isFile()) {
                                            ++fileCount;
                                        } else {
                                            ++folderCount;
                                        }
                                        ++j;
                                        continue;
                                    }
                                    try {
                                        Thread.sleep(50L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The counts go into the artist and album fields because those are
                                // the two text lines a row shows. Example: 2 subfolders and 5
                                // audio files fill the label_folders and label_files formats with
                                // 2 and 5.
                                item.textTags.artist = String.format(activity.getString(R.string.label_folders), new Object[]{folderCount});
                                item.textTags.album = String.format(activity.getString(R.string.label_files), new Object[]{fileCount});
                            } else {
                                item.textTags.artist = "";
                                item.textTags.album = "";
                            }

                            // An empty, non-null title tells onBindViewHolder that the counts are
                            // ready to show.
                            item.textTags.title = "";
                        }

                        now = SystemClock.uptimeMillis();
                        // Throttle: at most one progress publish per 500 ms. Example: items
                        // finished at 120 ms and 480 ms go out together with the publish at or
                        // after 500 ms.
                        if (now - lastUpdatedTime >= 500L) {
                            this.publishProgress(false, takeRemoved());
                            lastUpdatedTime = now;
                        }
                        ++itemId;
                    }

                    // Final flush so removals queued after the last throttled publish still reach
                    // the list.
                    if (!FileLoadTask.this.removedItems.isEmpty()) {
                        this.publishProgress(false, takeRemoved());
                    }
                    return null;
                }
            }

            /**
             * Returns a copy and empties the queue, so each item is sent to the UI exactly once.
             * It returns null when nothing is queued, and the UI then only rebinds.
             */
            public final HashSet<MusicInfo> takeRemoved() {
                HashSet<MusicInfo> result = null;
                if (!FileLoadTask.this.removedItems.isEmpty()) {
                    result = new HashSet<>(FileLoadTask.this.removedItems);
                    FileLoadTask.this.removedItems.clear();
                }
                return result;
            }

            @Override
            protected void onPreExecute() {
                MainActivity activity = FileLoadTask.this.activityRef.get();
                if (activity != null) {
                    MainActivity.showProgressDialogFor(activity);
                }
            }

            @Override
            protected void onProgressUpdate(Object... progress) {
                MainActivity activity = FileLoadTask.this.activityRef.get();

                if (activity == null) {
                    return;
                }

                // Slot 0 tells a full replacement from incremental progress; slot 1, when present,
                // is the set of items to drop.
                boolean fullRefresh = (Boolean) progress[0];
                HashSet<MusicInfo> removedItems = progress.length > 1 ? (HashSet<MusicInfo>) progress[1] : null;

                RecyclerView rv = FileLoadTask.this.recyclerRef.get();
                if (rv != null) {
                    if (!fullRefresh) {
                        if (removedItems != null) {
                            int i = 0;
                            // The index only advances when nothing is removed, because removal
                            // shifts the next item into slot i; the loop stops early once the set
                            // is empty. Example: [a,b,c] with {b}: i=0 keeps a, i=1 removes b, set
                            // empty, stop.
                            while (i < activity.musicItems.size() && !isCancelled() && !removedItems.isEmpty()) {
                                MusicInfo item = activity.musicItems.get(i);
                                if (removedItems.contains(item)) {
                                    new StringBuilder("mainact remove item1:").append(item.title).append(",").append(item.path).append(",").append(item.fileType).toString();

                                    activity.musicItems.remove(i);
                                    activity.fileAdapter.removeItemAt(i);

                                    removedItems.remove(item);
                                } else {
                                    ++i;
                                }
                            }
                        }
                        // Rebinds everything so newly read tags and counts appear even when
                        // nothing was removed.
                        rv.getAdapter().notifyDataSetChanged();
                    } else {
                        // The list is replaced in place because the adapter reads musicItems
                        // directly.
                        activity.musicItems.clear();
                        activity.musicItems.addAll(FileLoadTask.this.loadedItems);
                        rv.getAdapter().notifyDataSetChanged();

                        MainActivity mainActivity = FileLoadTask.this.activityRef.get();
                        if (mainActivity != null) {
                            mainActivity.dismissProgressDialog();
                        }

                        if (FileLoadTask.this.finishListener != null) {
                            FileLoadTask.this.finishListener.onLoadFinished();
                        }

                    }
                } else {
                    // With the list gone there is nothing to update, so the rest of the load is
                    // cancelled.
                    FileLoadTask.this.cancel();
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                MainActivity activity = FileLoadTask.this.activityRef.get();
                RecyclerView rv = FileLoadTask.this.recyclerRef.get();
                if (activity != null && rv != null) {
                    // onPostExecute runs only for uncancelled tasks, so lastModified is recorded
                    // only after a complete load.
                    activity.lastModified = FileLoadTask.this.directory.lastModified();
                    rv.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            protected void onCancelled(Void result) {
                // Cancellation can come before the first publish, which would leave the progress
                // dialog up; dismissing it here covers that.
                MainActivity activity = FileLoadTask.this.activityRef.get();
                if (activity != null) {
                    MainActivity.dismissProgressDialogFor(activity);
                }
            }
        }

        /**
         * Hides the speed dial while loading, then starts the worker on Constant.tagIoExecutor.
         * AsyncTask requires this to run on the UI thread.
         */
        public FileLoadTask(MainActivity mainActivity, RecyclerView recyclerView, File currentFile, OnLoadFinishedListener finishListener) {
            activityRef = new WeakReference<>(mainActivity);
            recyclerRef = new WeakReference<>(recyclerView);
            directory = currentFile;
            this.finishListener = finishListener;
            MainActivity.setBatchButtonVisibleFor(mainActivity, false);
            task = new LoaderTask().executeOnExecutor(Constant.tagIoExecutor, new Void[0]);
        }

        /**
         * cancel(true) also interrupts the worker; its sleeps swallow the interrupt and the next
         * isCancelled check ends the run.
         */
        public void cancel() {
            if (task != null) {
                task.cancel(true);
            }
        }
    }

    /**
     * Handler for messages from fragments and background work. It uses the base class's weak
     * activity reference, handles its own codes, then always passes the message to the base class
     * as well.
     */
    public static class MainHandler extends BatchMessageHandler {
        public MainHandler(MainActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            // After the activity is gone, messages are dropped without reaching the base handler.
            final MainActivity activity = (MainActivity) this.activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                // Clears cached tags so folder rows reload them, then lets every fragment drop
                // artwork and refresh using the "song_id" and "new_song_id" entries of the map in
                // msg.obj.
                case 16: {
                    MusicTag.trimCache();
                    MainActivity.clearMusicTagsFor(activity);
                    activity.fileAdapter.notifyDataSetChanged();
                    activity.notifyFragments(new FragmentVisitor() {
                        public void visit(MusicActionListener fragment) {
                            fragment.clearAllAlbumArt();
                            Map<String, Long> data = (Map<String, Long>) msg.obj;
                            fragment.refreshSong(data.get("song_id"), data.get("new_song_id"));
                        }
                    });
                    break;
                }
                // Rebuilds the bookmark group in the drawer; the list itself reloads only when it
                // is showing the volume root, where bookmarks appear as rows.
                case 17:
                    MainActivity.refreshBookmarkMenuFor(activity);
                    if (activity.currentDirectory != null && TextUtils.equals(activity.currentDirectory.getPath(), "/")) {
                        activity.fileAdapter.refreshPosition(true);
                    }
                    break;
                // Full reload of the folder list plus a refresh of every fragment.
                case 18:
                    MainActivity.reloadFilesFor(activity);
                    activity.notifyFragments(new FragmentVisitor() {
                        public void visit(MusicActionListener fragment) {
                            fragment.refresh();
                        }
                    });
                    break;
                // A fragment entering (arg1 == 1) or leaving selection mode. It mirrors
                // FileListAdapter.setSelectionMode, but the back arrow ends the current fragment's
                // selection instead of the folder list's.
                case 512:
                    final boolean actionMode = msg.arg1 == 1;
                    if (actionMode) {
                        activity.drawerToggle.setDrawerIndicatorEnabled(false);
                        activity.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_24dp);
                        activity.drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                MainActivity.visitCurrentFragment(activity, new FragmentVisitor() {
                                    public void visit(MusicActionListener fragment) {
                                        fragment.exitSelectionMode();
                                    }
                                });
                            }
                        });
                    } else {
                        activity.drawerToggle.setDrawerIndicatorEnabled(true);
                        activity.setSpeedDialShown(false);
                    }

                    MainActivity.speedDialOfActivity(activity).setActionMode(actionMode);
                    MainActivity.updateTitleForSelection(activity, actionMode);
                    MainActivity.inflateActionMenu(activity, actionMode);
                    break;
                // Selected count in arg1 and total in arg2, shown as "count/total".
                case 513:
                    MainActivity.setFirstSelection(activity, msg.arg1);
                    activity.secondSelection = msg.arg2;
                    activity.actionModeText.setText(String.format("%d/%d", new Object[]{activity.firstSelection, activity.secondSelection}));
                    break;
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Drives the SearchView in the toolbar's custom view. On the folder tab it expands in place,
     * taking the title's space; on other tabs it launches a separate search screen. Suggestions
     * come from its own adapter.
     */
    public class SearchController implements SearchView.OnCloseListener, SearchView.OnQueryTextListener,
            View.OnFocusChangeListener,
            SearchView.OnSuggestionListener, View.OnClickListener {
        /**
         * Tab kind that was active when search expanded, so a tab change to another kind can
         * collapse it.
         */
        public ItemKind tabType = ItemKind.FOLDER;
        public boolean expanded = false;
        /**
         * Anonymous listener that overrides nothing, passed to the suggestions adapter.
         */
        public SuggestionsAdapter.SuggestionListener suggestionListener = new SuggestionsAdapter.SuggestionListener() {
        };
        public SearchView searchView;
        public SuggestionsAdapter suggestionsAdapter;

        public SearchController() {
            // Needs the toolbar custom view set in onCreate, which is why this object is created
            // only in the idle callback.
            searchView = (SearchView) MainActivity.this.getSupportActionBar().getCustomView().findViewById(R.id.searchView);
            // Make the SearchView act as if expanded in an action view, with no fullscreen IME
            searchView.onActionViewExpanded();

            // Starts collapsed to the icon; clicking it calls onClick, which decides how to
            // expand.
            searchView.setIconified(true);
            searchView.setSubmitButtonEnabled(true);
            // Suggestions and submit intents use SearchActivity's searchable configuration.
            final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchableInfo searchable = searchManager.
                    getSearchableInfo(new ComponentName(MainActivity.this.getPackageName(), SearchActivity.class.getName()));
            WeakHashMap<String, Drawable.ConstantState> outsideDrawablesCache = new WeakHashMap<>();
            SuggestionsAdapter adapter = new SuggestionsAdapter(MainActivity.this, searchView, searchable, outsideDrawablesCache);
            suggestionsAdapter = adapter;
            adapter.suggestionListener = this.suggestionListener;

            String releaseLog = "updateReleaseCursorRunnable " + searchView;
            // Replaces SearchView's private mReleaseCursorRunnable through reflection with one
            // bound to this adapter. If the field cannot be found or set, the stack trace is
            // printed and the view keeps its own runnable.
            ReleaseCursorRunnable releaseRunnable = new ReleaseCursorRunnable(this, adapter);
            try {
                Field releaseRunnableField = searchView.getClass().getDeclaredField("mReleaseCursorRunnable");
                releaseRunnableField.setAccessible(true);
                releaseRunnableField.set(searchView, releaseRunnable);
            } catch (Exception e) {
                e.printStackTrace();
            }
            searchView.setSearchableInfo(searchable);
            searchView.setSuggestionsAdapter(suggestionsAdapter);
            searchView.setOnCloseListener(this);
            searchView.setOnQueryTextListener(this);
            searchView.setOnQueryTextFocusChangeListener(this);
            searchView.setOnSuggestionListener(this);
            searchView.setOnSearchClickListener(this);
        }

        public boolean onQueryTextChange(String query) {
            return false;
        }

        /**
         * Collapses the box; returning false lets SearchView do its default submit with the
         * searchable configuration.
         */
        public boolean onQueryTextSubmit(String query) {
            setSearchExpanded(false, false);
            return false;
        }

        public boolean onClose() {
            return false;
        }

        public boolean onSuggestionSelect(int position) {
            return false;
        }

        /**
         * A suggestion with a suggest_intent_query collapses search and returns false so
         * SearchView launches it. One without a query clears the recent-search history instead.
         * Any other path, including an exception, collapses search and consumes the click.
         */
        public boolean onSuggestionClick(int position) {
            try {
                Cursor cursor = this.suggestionsAdapter.getCursor();
                if (cursor != null && cursor.moveToPosition(position)) {
                    String query = cursor.getString(cursor.getColumnIndexOrThrow("suggest_intent_query"));
                    if (query != null) {
                        this.setSearchExpanded(false, false);
                        return false;
                    } else {
                        new SearchRecentSuggestions(MainActivity.this.getApplicationContext(), "com.pelreren.musictageditor.SearchSugg", 1).clearHistory();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.setSearchExpanded(false, false);
            return true;
        }

        public void onFocusChange(View v, boolean hasFocus) {
        }

        /**
         * On the folder tab this expands in place. On other tabs it forces a collapse (force
         * applies even when already collapsed) and opens SearchMediaActivity.
         */
        public void onClick(View v) {
            ItemKind tabType = MainActivity.currentTabTypeFor(MainActivity.this);
            setSearchExpanded(tabType == ItemKind.FOLDER, true);

            if (tabType != ItemKind.FOLDER) {
                Intent intent = new Intent(MainActivity.this.getBaseContext(), SearchMediaActivity.class);
                MainActivity.this.startActivity(intent);
            }
        }

        /**
         * Expanding hides the title and action menu and stretches the view with weight 1;
         * collapsing clears the query and restores the title. force reapplies a state even if
         * expanded already matches. Example: expanded false, expand false, force false changes
         * nothing.
         */
        public void setSearchExpanded(boolean expand, boolean force) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) searchView.getLayoutParams();
            if (!expand && (expanded || force)) {
                if (!searchView.isIconified()) {
                    searchView.setQuery("", false);
                    searchView.setIconified(true);
                }

                titleFrame.setVisibility(View.VISIBLE);
                setActionMenuVisible(MainActivity.this, true);

                layoutParams.weight = 0.0F;
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                searchView.setLayoutParams(layoutParams);

                expanded = false;
            } else if (expand && (!expanded || force)) {
                tabType = MainActivity.currentTabTypeFor(MainActivity.this);
                titleFrame.setVisibility(View.GONE);
                MainActivity.setActionMenuVisible(MainActivity.this, false);

                layoutParams.weight = 1.0F;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                searchView.setLayoutParams(layoutParams);

                expanded = true;
            }
        }
    }

    @Override
    public boolean exitSelectionMode() {
        boolean[] mutable = {false};
        FileListAdapter adapter = MainActivity.this.fileAdapter;
        if (adapter != null && adapter.setSelectionMode(false)) {
            mutable[0] = true;
        }

        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MusicActionListener && ((MusicActionListener) fragment).exitSelectionMode()) {
                mutable[0] = true;
            }
        }
        return mutable[0];
    }

    @Override
    public void enterSelectionMode() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MusicActionListener) {
                MusicActionListener listener = (MusicActionListener) fragment;
                if (listener.getItemKind() == currentTabType()) {
                    listener.selectAll();
                    return;
                }
            }
        }
        enterBatchMode((Integer) null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // State is saved on every stop so the next cold start reopens the same tab, folder and
        // scroll position.
        MainActivity.this.saveState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        int currentPosition = layoutManager.findFirstVisibleItemPosition();
        View currentView = layoutManager.findViewByPosition(currentPosition);
        int currentPadding = currentView == null ? 0 : currentView.getTop();

        outState.putString("SavedTabLayoutTab", currentTabType().toString());
        outState.putString("SavedCurrentDirectory", currentDirectory != null ? currentDirectory.getPath() : null);
        outState.putParcelable("SavedListViewScrollPositionWithOffset", new ListViewScrollPositionWithOffset(currentPosition, currentPadding));

        outState.putString("SavedFileListOrderBy", this.sortType.toString());
        outState.putBoolean("SavedIsOrderbyReserve", this.sortReverse);
        super.onSaveInstanceState(outState);
    }

    /**
     * Writes the preference keys that onCreate reads when there is no saved instance state, and
     * asks each fragment to save its own list position.
     */
    public final void saveState() {
        int currentPosition = layoutManager.findFirstVisibleItemPosition();
        View currentView = layoutManager.findViewByPosition(currentPosition);
        int currentPadding = currentView == null ? 0 : currentView.getTop();

        SharedPreferences.Editor editor = Util.getPrefs(this).edit();
        editor.putString("TabLayoutTab", currentTabType().toString());
        editor.putString("CurrentDirectory", currentDirectory != null ? currentDirectory.getPath() : null);
        editor.putInt("ListViewScrollPosition", currentPosition);
        editor.putInt("ListViewScrollOffset", currentPadding);
        editor.putString("ListOrderBy", this.sortType.toString());
        editor.putBoolean("IsOrderbyReserve", this.sortReverse);
        // apply() writes in the background, so exiting right after this does not block on disk.
        editor.apply();
        List<Fragment> availableFragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : availableFragments) {
            if (fragment instanceof MusicActionListener) {
                ((MusicActionListener) fragment).saveListState();
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SystemClock.uptimeMillis();

        setContentView(R.layout.activity_main);
        // Exposes this instance through a static field of MainApplication for code outside the
        // activity.
        MainApplication.activity = this;

        speedDial = (SpeedDialView) findViewById(R.id.speedDial);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(MainActivity.this.toolbar);
        getSupportActionBar().setCustomView(R.layout.toolbar_customview);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        View customView = getSupportActionBar().getCustomView();

        // The custom view is stretched to fill the toolbar so the search box can take the whole
        // width when expanded.
        Toolbar.LayoutParams titlePanelLayoutParams = (Toolbar.LayoutParams) customView.getLayoutParams();
        titlePanelLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        titlePanelLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        customView.setLayoutParams(titlePanelLayoutParams);

        titleFrame = customView.findViewById(R.id.frameLayout);
        titleScroll = customView.findViewById(R.id.scrollView);
        titleText = customView.findViewById(R.id.textView);
        actionModeText = customView.findViewById(R.id.actionModeTextView);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // Register the toggle as drawer listener and sync its indicator with the drawer state
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        StorageVolume.loadVolumes(this, true);
        Util.loadPreferences(this);

        this.navigationView1 = (NavigationView) findViewById(R.id.nav_view1);
        this.navigationView1.setNavigationItemSelectedListener(this);
        this.navigationView2 = (NavigationView) findViewById(R.id.nav_view2);
        this.navigationView2.setNavigationItemSelectedListener(this);

        if (Build.VERSION.SDK_INT >= 21) {
            this.navigationView2.setElevation(0.0F);
        }

        try {
            // Pushes the header logo below the status bar: top padding becomes the larger of the
            // two. Example: status bar 24 px and padding 16 px give 24. If the dimension is
            // missing, the exception leaves the padding unchanged.
            int statusBarHeightId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = this.getResources().getDimensionPixelSize(statusBarHeightId);
            ImageView image = (ImageView) this.navigationView1.getHeaderView(0).findViewById(R.id.ivLogo);
            int paddingTop = image.getPaddingTop();
            paddingTop = Math.max(statusBarHeight, image.getPaddingTop());
            image.setPadding(image.getPaddingLeft(), paddingTop, image.getPaddingRight(), image.getPaddingBottom());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The drawer's menu is a NavigationMenuView child; long presses on its entries, such as
        // bookmarks, go to BookmarkLongClickListener.
        for (int i = 0; i < this.navigationView1.getChildCount(); ++i) {
            View childAt = this.navigationView1.getChildAt(i);
            if (childAt instanceof NavigationMenuView) {
                ItemClickSupport.bindItemLongClick((NavigationMenuView) childAt, new BookmarkLongClickListener(this));
            }
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(1);

        initTabAdapter();

        // Instance state wins over preferences, and FOLDER is the default; ItemKind.valueOf throws
        // on a name that is not a kind.
        String tabLayoutTab = (savedInstanceState != null) ? savedInstanceState.getString("SavedTabLayoutTab", "FOLDER") :
                PreferenceManager.getDefaultSharedPreferences(this).getString("TabLayoutTab", "FOLDER");
        selectTabType(ItemKind.valueOf(tabLayoutTab));

        Intent intent = getIntent();
        String currentDirectoryName = null;
        ListViewScrollPositionWithOffset currentScroll = null;

        // After recreation the saved bundle is used; on a cold start the same values come from
        // preferences, with scroll 0,0 and the current sort as defaults.
        if (savedInstanceState != null) {
            currentDirectoryName = savedInstanceState.getString("SavedCurrentDirectory", null);
            currentScroll = savedInstanceState.getParcelable("SavedListViewScrollPositionWithOffset");
            this.sortType = SortType.valueOf(savedInstanceState.getString("SavedFileListOrderBy", this.sortType.toString()));
            this.sortReverse = savedInstanceState.getBoolean("SavedIsOrderbyReserve", this.sortReverse);
        } else {
            SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(this);
            currentDirectoryName = options.getString("CurrentDirectory", null);
            currentScroll = new ListViewScrollPositionWithOffset(
                    options.getInt("ListViewScrollPosition", 0),
                    options.getInt("ListViewScrollOffset", 0));
            this.sortType = SortType.valueOf(options.getString("ListOrderBy", this.sortType.toString()));
            this.sortReverse = options.getBoolean("IsOrderbyReserve", this.sortReverse);
        }

        recyclerView = folderContainer.findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(this, 1, false);
        recyclerView.setLayoutManager(layoutManager);

        // Request code 258 is handled in onRequestPermissionsResult, which reloads the lists once
        // access is granted.
        if (!Util.hasStoragePermission(this)) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 258);
        }

        // Deferred so the first layout finishes before the restored directory, scroll position and
        // launch intent are applied.
        this.handler.postDelayed(new MainActivityInitRunnable(this, currentDirectoryName, currentScroll, intent), 50L);

        // Listens for storage mounts and unmounts on file URIs; onDestroy unregisters it.
        RefreshReceiver bookmarkReceiver = new RefreshReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addDataScheme(ContentResolver.SCHEME_FILE);
        this.registerReceiver(bookmarkReceiver, filter);
        this.bookmarkReceiver = bookmarkReceiver;
        this.a(Util.getNativeLogDir(this));
        MusicTag.trimCache();

        // Runs once, the first time the main queue is idle, because returning false removes the
        // handler. This keeps the speed dial setup, search setup and log trimming off the startup
        // path.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                MainActivity.initFabActions(MainActivity.this);
                MainActivity.this.searchController = MainActivity.this.new SearchController();

                Util.trimJavaLogs(MainActivity.this.getApplicationContext());
                Util.trimNativeLogs(MainActivity.this.getApplicationContext());
                Util.trimOldLogs(MainActivity.this.getApplicationContext());
                Context ctx1 = MainActivity.this.getApplicationContext();

                File dir;
                // Each log directory is trimmed only if it exists; the edit-tags log lives in its
                // own directory.
                if (Util.logFileExists(ctx1, "automatch")) {
                    dir = new File(Util.getLogDir(ctx1, "automatch"));
                    Util.trimDirectory(dir, null, 5242880L, 10485760L);
                }

                ctx1 = MainActivity.this.getApplicationContext();
                if (Util.logFileExists(ctx1, "correct")) {
                    dir = new File(Util.getLogDir(ctx1, "correct"));
                    Util.trimDirectory(dir, null, 5242880L, 10485760L);
                }

                ctx1 = MainActivity.this.getApplicationContext();
                if (Util.logFileExists(ctx1, "rename")) {
                    dir = new File(Util.getLogDir(ctx1, "rename"));
                    Util.trimDirectory(dir, null, 5242880L, 10485760L);
                }

                ctx1 = MainActivity.this.getApplicationContext();
                if (Util.logFileExists(ctx1, "edittags")) {
                    dir = new File(Util.getEditTagsDir(ctx1));
                    Util.trimDirectory(dir, null, 5242880L, 10485760L);
                }

                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        if (this.loadTask != null) {
            this.loadTask.cancel();
        }
        if (this.bookmarkReceiver != null) {
            this.unregisterReceiver(this.bookmarkReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        MusicInfo info = (MusicInfo) intent.getParcelableExtra("search_musicinfo");
        if (info != null) {
            this.openFileLocation(info, intent.getBooleanExtra("search_is_edit_tags", false));
        }

    }

    /**
     * Shows a toast and stops when the item's kind ordinal is not 2. Otherwise it switches to the
     * folder tab, loads the file's parent folder (or the folder itself) and lets
     * SongLocateCallback find the item. The back stack is cleared unless the target is the folder
     * already shown.
     */
    public void openFileLocation(MusicInfo musicInfo, boolean editTags) {
        if (musicInfo.kind.ordinal() != 2) {
            Toast.makeText(this, "No support type", Toast.LENGTH_LONG).show();
        } else {
            selectTabType(ItemKind.FOLDER);
            File file = new File(musicInfo.path);
            if (file.exists()) {
                file = file.isFile() ? file.getParentFile() : file;
                if (file.exists()) {
                    this.fileAdapter.loadDirectory(file, new SongLocateCallback(this, editTags, musicInfo));
                    if (this.currentDirectory == null || !file.getPath().equals(this.currentDirectory.getPath())) {
                        this.scrollPositions.clear();
                    }
                }

            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateMenuVisibility(menu);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.main, menu);
        updateMenuVisibility(menu);
        return true;
    }

    /**
     * Menus without the add-bookmark item are left as they are. On the folder tab, bookmarking is
     * offered only for folders that are not already volumes or bookmarks, and batch is hidden at
     * the root or with no directory. Other tabs hide bookmark and find-all and always show batch.
     */
    public final void updateMenuVisibility(Menu menu) {
        if (menu.findItem(R.id.action_addtobookmarks) != null) {
            if (this.currentTabType() == ItemKind.FOLDER) {
                menu.findItem(R.id.action_addtobookmarks).setVisible(this.currentDirectory != null && this.currentDirectory.getPath() != null && StorageVolume.getByPath(this.currentDirectory.getPath()) == null);
                menu.findItem(R.id.action_findallmusic).setVisible(true);
                if (this.currentDirectory == null || this.currentDirectory.getPath().equals("/")) {
                    menu.findItem(R.id.action_batch).setVisible(false);
                    return;
                }
            } else {
                menu.findItem(R.id.action_addtobookmarks).setVisible(false);
                menu.findItem(R.id.action_findallmusic).setVisible(false);
            }

            menu.findItem(R.id.action_batch).setVisible(true);
        }
    }

    /**
     * When the current tab has a fragment, every item goes to it: batch selects all and shows the
     * speed dial, anything else goes to onMenuItemClick2. Only the folder tab reaches the switch
     * below.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (this.visitFragment(new FragmentVisitor() {
            public void visit(MusicActionListener fragment) {
                if (item.getItemId() == R.id.action_batch) {
                    fragment.selectAll();
                    MainActivity.setSpeedDialShownFor(MainActivity.this, true);
                } else {
                    fragment.onMenuItemClick2(item);
                }

            }
        })) {
            return true;
        }

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_addtobookmarks: {
                int messageId;
                // A false return from addBookmark means the folder is already bookmarked; in the
                // other branch the drawer menu is rebuilt.
                if (this.currentDirectory != null && this.currentDirectory.exists() && !StorageVolume.addBookmark(this, this.currentDirectory.getPath())) {
                    messageId = R.string.msg_bookmark_exist;
                } else {
                    refreshBookmarkMenu();
                    messageId = R.string.msg_addtobooks_complete;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();

                return true;
            }
            case R.id.action_clearselect: {
                this.fileAdapter.selectAll(false);
                this.fileAdapter.updateSelectionCount();
                return true;
            }
            case R.id.action_fullselect: {
                this.fileAdapter.selectAll(true);
                this.fileAdapter.updateSelectionCount();
                return true;
            }
            // Fills the gap between the first and last selected rows. Example: with rows 2 and 6
            // selected, rows 3, 4 and 5 become selected. With one row, or with adjacent rows,
            // nothing changes.
            case R.id.action_intervalselect:
                if (this.fileAdapter.selectionMode) {
                    int index;
                    Integer firstSelected = null;
                    Integer lastSelected = null;

                    for (index = 0; index < this.musicItems.size(); ++index) {
                        MusicInfo musicInfo = this.musicItems.get(index);
                        if (musicInfo.selected) {
                            if (firstSelected == null) {
                                firstSelected = index;
                            } else {
                                lastSelected = index;
                            }
                        }
                    }

                    if (firstSelected != null && lastSelected != null) {
                        if (lastSelected - firstSelected > 1) {
                            index = firstSelected + 1;

                            while (index < lastSelected) {
                                MusicInfo musicInfo = this.musicItems.get(index);
                                musicInfo.selected = true;
                                ++index;
                            }

                            this.fileAdapter.notifyDataSetChanged();
                        }
                    }
                }

                this.fileAdapter.updateSelectionCount();
                return true;
            case R.id.action_findallmusic: {
                Intent intent = new Intent(this.getBaseContext(), SearchActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                // The menu item is shown only on the folder tab, and the search starts in the
                // current folder.
                intent.putExtra("SearchDirectory", this.currentDirectory.getPath());
                this.startActivity(intent);
                return true;
            }
            case R.id.action_batch:
                // Batch from the menu selects every item; the speed dial is shown only when batch
                // mode could be entered, which is not the case at the root.
                if (this.enterBatchMode((Integer) null)) {
                    this.setSpeedDialShown(true);
                }
                return true;
            case R.id.action_refresh:
                this.reloadFiles();
                return true;
            case R.id.action_sorting: {
                // Sorting dialog. The radio buttons are set after show() because the dialog's
                // views exist only from then on.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_sorting);
                builder.setView(R.layout.dialog_sorting);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Dialog sortingView = (Dialog) dialog;
                        RadioButton rbFileType = sortingView.findViewById(R.id.rbFileType);
                        RadioButton rbFileUpdateTime = sortingView.findViewById(R.id.rbFileUpdateTime);
                        CheckBox cbReserve = sortingView.findViewById(R.id.cbReserve);
                        // If several options were checked, date wins over type, and type over
                        // name.
                        sortType = rbFileUpdateTime.isChecked() ? SortType.DATE :
                                rbFileType.isChecked() ? SortType.TYPE : SortType.NAME;
                        sortReverse = cbReserve.isChecked();

                        sortType.toString();
                        boolean reverse = sortReverse;

                        // Reloads from the top, since old scroll positions mean nothing in a new
                        // order.
                        fileAdapter.refreshPosition(false);

                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog sortingDialog = builder.show();
                RadioButton rbFileName = (RadioButton) sortingDialog.findViewById(R.id.rbFileName);
                RadioButton rbFileType = (RadioButton) sortingDialog.findViewById(R.id.rbFileType);
                RadioButton rbFileUpdateTime = (RadioButton) sortingDialog.findViewById(R.id.rbFileUpdateTime);
                CheckBox cbReserve = (CheckBox) sortingDialog.findViewById(R.id.cbReserve);

                if (sortType == SortType.DATE) {
                    rbFileUpdateTime.setChecked(true);
                } else if (sortType == SortType.TYPE) {
                    rbFileType.setChecked(true);
                } else {
                    rbFileName.setChecked(true);
                }
                cbReserve.setChecked(sortReverse);

                return true;
            }
            // Speed dial action ids are consumed here without any action.
            case R.id.fabAutoMatch:
            case R.id.fabCorrect:
            case R.id.fabEditTags:
            case R.id.fabRelFilenames: {
                return true;
            }
            case R.id.action_exit:
                // super.finish bypasses the overridden finish, so state is saved only once.
                this.saveState();
                super.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Result from SongDetailActivity. The row is found by its stable id, and only rows still
        // bound to a view are updated here.
        if (requestCode == 256) {
            this.startDebounce();
            try {
                final MusicInfo musicInfo = data.getParcelableExtra("result_data");
                if (musicInfo != null) {
                    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForItemId(musicInfo.id);
                    if (viewHolder != null) {
                        int position = viewHolder.getAdapterPosition();

                        if (position >= 0 && position < this.musicItems.size()) {
                            // A deleted file drops its row. Otherwise the edited data is copied
                            // into the list's own object and its artwork reloaded.
                            if (data.getBooleanExtra("is_deletefile", false)) {
                                this.musicItems.remove(position);
                                ((FileListAdapter) recyclerView.getAdapter()).removeItemAt(position);
                            } else {
                                MusicInfo mediaInfo = this.musicItems.get(position);
                                mediaInfo.copyFrom(musicInfo);

                                final WeakReference<RecyclerView> recyclerRef = new WeakReference<>(recyclerView);
                                mediaInfo.loadAlbumArtDefault(MainActivity.this.getApplicationContext(), null,
                                        (float) MainActivity.this.getResources().getDimension(R.dimen.albumart_width),
                                        (float) MainActivity.this.getResources().getDimension(R.dimen.albumart_height),
                                        true, true, true, 0,
                                        Constant.lowPriorityExecutor, new ArtworkLoader.LoadCallback() {
                                            @Override
                                            public void onLoaded(ArtworkLoader.LoadResult result) {
                                                RecyclerView rv = recyclerRef.get();
                                                if (rv != null) {
                                                    // The row is looked up again by id in the callback,
                                                    // because its position may have changed while the
                                                    // artwork loaded.
                                                    RecyclerView.ViewHolder holder = rv.findViewHolderForItemId(musicInfo.id);
                                                    if (holder != null) {
                                                        int itemPosition = holder.getAdapterPosition();
                                                        if (itemPosition >= 0 && itemPosition < MainActivity.this.musicItems.size()) {
                                                            rv.getAdapter().notifyItemChanged(itemPosition);
                                                        }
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
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == 259) {
            Util.loadPreferences(this);

            // A missing flag defaults to the opposite of the current setting, so an absent extra
            // counts as a change.
            final boolean lastIsShowFiletagsImage = data.getBooleanExtra("last_is_show_filetags_image", !Constant.showFileTagsImage);
            final boolean lastIsShowAlbumartImage = data.getBooleanExtra("last_is_show_albumart_image", !Constant.showAlbumArtImage);
            final boolean lastIsShowFolderImage = data.getBooleanExtra("last_is_show_folder_image", !Constant.showFolderImage);

            final int lastDurationOfIgnoreMedias = data.getIntExtra("last_duration_of_ignore_medias", 0);
            final boolean lastIgnoreDirpathsChanged = data.getBooleanExtra("ignore_dirpaths_changed", false);
            final boolean lastVideoOfIgnoreMedias = data.getBooleanExtra("last_video_of_ignore_medias", false);
            final boolean lastAllowEditDffFileTags = data.getBooleanExtra("last_allow_edit_dff_file_tags", false);

            final int lastAllowBlackTheme = data.getIntExtra("last_allow_black_theme", -1);
            final int lastPrimaryColor = data.getIntExtra("last_primary_color", 0);
            final int lastAccentColor = data.getIntExtra("last_accent_color", 0);

            // 1 means true, 0 means false, and any other value leaves null, which never equals a
            // boolean setting.
            Boolean selectedAllowBlackTheme = null;
            if (lastAllowBlackTheme == 1) {
                selectedAllowBlackTheme = true;
            } else if (lastAllowBlackTheme == 0) {
                selectedAllowBlackTheme = false;
            }

            String themeLog = "lastAllowBlackTheme:" + selectedAllowBlackTheme + ",lastPrimaryColor:" + lastPrimaryColor + ",currPrimaryColor:" + Constant.primaryColor;
            // A changed theme or color needs a full recreate; cached tags are dropped first if
            // image settings also changed, and nothing else runs.
            if (!(Constant.allowBlackTheme == selectedAllowBlackTheme && lastPrimaryColor == Constant.primaryColor.intValue() && lastAccentColor == Constant.accentColor.intValue())) {

                if (Constant.showFileTagsImage != lastIsShowFiletagsImage || Constant.showAlbumArtImage != lastIsShowAlbumartImage || Constant.showFolderImage != lastIsShowFolderImage) {
                    MusicTag.trimCache();
                    MainActivity.clearMusicTagsFor(this);
                }

                recreate();
                return;
            }

            // Changed filters (minimum duration, ignored folders, videos, DFF editing) change
            // which items are listed, so the folder list and song fragments reload.
            if (lastDurationOfIgnoreMedias != Constant.durationOfIgnoreMedias || lastIgnoreDirpathsChanged || lastVideoOfIgnoreMedias != Constant.ignoreVideos || lastAllowEditDffFileTags != Constant.allowEditDffTags) {
                reloadFiles();

                for (final Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof MusicActionListener && fragment instanceof SongFragment) {
                        ((MusicActionListener) fragment).refresh();
                    }
                }
            }

            // Image display settings changed, so cached tags and artwork are dropped everywhere;
            // refreshSong(-1, -1) asks fragments to refresh without a specific song.
            if (Constant.showFileTagsImage != lastIsShowFiletagsImage || Constant.showAlbumArtImage != lastIsShowAlbumartImage || Constant.showFolderImage != lastIsShowFolderImage) {
                MusicTag.trimCache();
                MainActivity.clearMusicTagsFor(this);
                this.fileAdapter.notifyDataSetChanged();

                for (final Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof MusicActionListener) {
                        ((MusicActionListener) fragment).clearAllAlbumArt();
                        ((MusicActionListener) fragment).refreshSong(-1L, -1L);
                    }
                }
            }

            // Rebuilds the pager only when the enabled tabs changed, then reselects the previous
            // tab, or the folder tab if that tab was removed.
            ItemKind tabType = this.currentTabType();

            if (this.initTabAdapter()) {
                this.selectTabType(tabType);
            }
            updateSpeedDialState();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.refreshBookmarkMenuFor(MainActivity.this);
                if (!MainActivity.this.busy && MainActivity.this.loadTask != null) {
                    if (!(MainActivity.this.loadTask.task != null ? MainActivity.this.loadTask.task.isCancelled() : false) &&
                            (MainActivity.this.loadTask.task != null ? MainActivity.this.loadTask.task.getStatus() : null) == AsyncTask.Status.FINISHED) {
                        if (MainActivity.this.currentDirectory != null) {
                            long newLastModified = MainActivity.this.currentDirectory.lastModified();
                            if (newLastModified != MainActivity.this.lastModified) {
                                MainActivity.this.currentDirectory.lastModified();
                                long oldLastModified = MainActivity.this.lastModified;
                                MainActivity.this.reloadFiles();
                            }
                        }
                    }
                }
            }
        }, 50L);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            if (searchController != null && searchController.expanded) {
                searchController.setSearchExpanded(false, false);
                return;
            }

            if (MainActivity.this.speedDial.handleBack()) {
                return;
            }

            boolean handled = exitSelectionMode();

            if (handled) {
                return;
            }

            if (this.currentTabType() == ItemKind.FOLDER) {
                File upperLevel = null;
                if (currentDirectory != null && currentDirectory.getPath() != null) {

                    // From the root of an external volume, going up leads to the "/" volume list
                    // rather than the real parent.
                    StorageVolume volume = StorageVolume.findExternalByPath(currentDirectory.getPath(), false);
                    if (volume != null) {
                        upperLevel = new File("/");
                    } else {
                        upperLevel = currentDirectory.getParentFile();
                    }
                }

                if (upperLevel != null && upperLevel.exists()) {
                    this.fileAdapter.loadDirectory(upperLevel, new ScrollBackCallback(this));
                    handled = true;
                }
                if (handled) {
                    return;
                }
                saveState();
            }
            super.onBackPressed();
        }

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        StorageVolume volume = StorageVolume.findBySlot(itemId);
        if (volume != null) {
            this.selectTabType(ItemKind.FOLDER);
            this.scrollPositions.clear();
            this.fileAdapter.loadDirectoryPath(volume.path, new OnLoadFinishedListener() {
                public void onLoadFinished() {
                    MainActivity.this.layoutManager.scrollToPosition(0);

                }
            });
        }

        if (itemId == R.id.nav_exit) {
            this.saveState();
            super.finish();
        } else {
            if (itemId == R.id.nav_settings) {
                Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
                startActivityForResult(intent, 259);
            }

            if (itemId == R.id.nav_musictag_for_pc_link) {
                Uri uri = Uri.parse("https://blog.example/p/pc-version.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(Gravity.START);
        }
        return true;
    }

    @Override
    public void finish() {
        this.saveState();
        super.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 258:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= 30) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(MainActivity.this.getApplicationContext(), MainActivity.class);
                                intent.addFlags(805339136);
                                MainActivity.this.getApplicationContext().startActivity(intent);
                            }
                        });
                    } else {
                        this.fileAdapter.refreshPosition(true);

                        for (final Fragment fragment : getSupportFragmentManager().getFragments()) {
                            if (fragment instanceof MusicActionListener) {
                                ((MusicActionListener) fragment).refresh();
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isSelectionMode() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MusicActionListener) {
                MusicActionListener listener = (MusicActionListener) fragment;
                if (listener.getItemKind() == currentTabType()) {
                    return listener.isSelectionMode();
                }
            }
        }
        return this.fileAdapter.selectionMode;
    }

    @Override
    public MusicActionListener getCurrentFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof MusicActionListener &&
                    ((MusicActionListener) fragment).getItemKind() == currentTabType()) {
                return (MusicActionListener) fragment;
            }
        }
        return null;
    }

    @Override
    public Handler getHandler() {
        if (this.handler == null) {
            this.handler = new MainHandler(this);
        }

        return this.handler;
    }

    /**
     * Rebuilds the drawer's bookmark group from the volume map. Entries are external or bookmarked
     * volumes; icons are root, then bookmark, then internal, then USB, with SD as the default.
     */
    public final void refreshBookmarkMenu() {
        Menu menu = this.navigationView1.getMenu();
        menu.removeGroup(R.id.bookmark);

        LinkedHashMap<String, StorageVolume> volumes = StorageVolume.getVolumes(this);
        synchronized (volumes) {

            Iterator<StorageVolume> iterator = volumes.values().iterator();
            while (true) {
                StorageVolume volume;
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }

                    volume = iterator.next();
                } while (!volume.external && !volume.bookmarked);
                int icon = R.drawable.ic_sd_storage_black_36dp;

                if (volume.path.equals("/")) {
                    icon = R.drawable.ic_rootfolder_18dp;
                } else if (volume.bookmarked) {
                    icon = R.drawable.ic_bookmark_border_black_36dp;
                } else if (!volume.removable) {
                    icon = R.drawable.ic_phone_android_black_36dp;
                } else if (volume.isUsb()) {
                    icon = R.drawable.ic_usb_black_36dp;
                }

                // A volume keeps its first generated id, so later rebuilds give it the same menu
                // id and onNavigationItemSelected can find it by slot.
                int slotId = volume.slot != 0 ? volume.slot : Util.newViewId();
                MenuItem menuItem = menu.add(R.id.bookmark, slotId, 0, volume.description);
                menuItem.setIcon(icon);
                volume.slot = slotId;
            }
        }
    }

    @Override
    public void updateSpeedDialState() {
        new StringBuilder("visibleBatchButton ").append(this.currentTabType()).append(",").append(this.currentDirectory).append(",").append(this.isSelectionMode()).toString();
        if (Constant.alwaysShowBatchButtons) {
            if (this.currentTabType() != ItemKind.FOLDER) {
                toggleSpeedDial(true);
            } else if (this.currentDirectory != null && !this.currentDirectory.getPath().equals("/")) {
                toggleSpeedDial(true);
            } else {
                toggleSpeedDial(false);
            }

        } else {
            toggleSpeedDial(this.isSelectionMode());
        }
    }

    /**
     * At the root, volumes are rescanned first so mount changes show up; then tags are reset and
     * the folder reloads at the same scroll position.
     */
    public final void reloadFiles() {
        if (currentDirectory != null && TextUtils.equals(currentDirectory.getPath(), "/")) {
            StorageVolume.loadVolumes(this, true);
            refreshBookmarkMenu();
        }

        MusicTag.trimCache();
        clearMusicTags();
        this.fileAdapter.refreshPosition(true);
    }

    /**
     * Reuses the adapter when the added tabs match Constant.tabItems exactly. Example: added
     * {ALBUM, ARTIST} and enabled {ALBUM, SONG} have equal sizes but ARTIST is missing, so a new
     * adapter is built. Returns whether it rebuilt.
     */
    public final boolean initTabAdapter() {
        TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
        boolean needAdapter = true;
        if (adapter != null && adapter.addedTabTypes.size() == Constant.tabItems.size()) {
            Iterator<String> iterator = Constant.tabItems.iterator();

            needAdapter = false;
            while (iterator.hasNext()) {
                String tabId = iterator.next();
                if (!adapter.addedTabTypes.contains(tabId)) {
                    needAdapter = true;
                    break;
                }
            }
        }

        if (needAdapter) {
            adapter = new TabPagerAdapter();
            viewPager.setAdapter(adapter);
            tabLayout.addOnTabSelectedListener(adapter);
        }
        return needAdapter;
    }

    /**
     * Stores the request in the inherited treeRequest field and returns it.
     */
    public static FileTask setTreeRequest(MainActivity activity, FileTask request) {
        activity.treeRequest = request;
        return request;
    }

    /**
     * A tab that is not present falls back to page 0, which is always the folder browser.
     */
    public final void selectTabType(ItemKind type) {
        TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
        if (adapter != null && adapter.addedTabTypes.contains(type.name())) {
            // Disabled tabs are left out of the pager, so the page is found by its view.
            viewPager.setCurrentItem(adapter.tabViews.indexOf(tabViewCache.get(type.name())));
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * Speed dial actions must exist before the listener that dispatches them is set.
     */
    public static void initFabActions(MainActivity activity) {
        activity.setupFabActions();
        activity.speedDial.setOnActionSelectedListener(new BatchProcessMenuListener(activity));
    }

    public static void showAutoMatchDialogFor(MainActivity activity, Class fromClz, Class parentClz) {
        activity.showAutoMatchDialog(fromClz, parentClz);
    }

    public static void showCorrectTagsDialogFor(MainActivity activity, Class fromClz, Class parentClz) {
        activity.showCorrectTagsDialog(fromClz, parentClz);
    }

    public static void showRenameDialogFor(MainActivity activity, Class fromClz, Class parentClz, boolean showNotes) {
        activity.showRenameDialog(fromClz, parentClz, showNotes);
    }

    public static void startBatchTaskFor(MainActivity activity, Class fromClz, Class parentClz) {
        activity.startBatchTask(fromClz, parentClz);
    }

    public static void setSpeedDialShownFor(MainActivity activity, boolean shown) {
        activity.setSpeedDialShown(shown);
    }

    public static boolean visitCurrentFragment(MainActivity activity, FragmentVisitor visitor) {
        return activity.visitFragment(visitor);
    }

    /**
     * Visits the first fragment whose kind is the current tab's, and returns whether one was
     * found.
     */
    public final boolean visitFragment(FragmentVisitor visitor) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        for (Fragment fragment : fragments) {
            if (fragment instanceof MusicActionListener &&
                    ((MusicActionListener) fragment).getItemKind() == currentTabType()) {
                visitor.visit((MusicActionListener) fragment);
                return true;
            }
        }

        return false;
    }

    public static boolean enterBatchModeFor(MainActivity activity, Integer position) {
        return activity.enterBatchMode(position);
    }

    /**
     * Refused at the root and with no directory. A position toggles that single row; null selects
     * everything. The selection count is refreshed either way.
     */
    public final boolean enterBatchMode(Integer position) {
        if (this.currentDirectory != null && !this.currentDirectory.getPath().equals("/")) {
            this.fileAdapter.setSelectionMode(true);
            if (position != null) {
                this.fileAdapter.toggleItem(position.intValue());
            } else {
                this.fileAdapter.selectAll(true);
            }

            this.fileAdapter.updateSelectionCount();
            return true;
        } else {
            return false;
        }
    }

    public static int setFirstSelection(MainActivity activity, int count) {
        activity.firstSelection = count;
        return count;
    }

    public static void reloadFilesFor(MainActivity activity) {
        activity.reloadFiles();
    }

    /**
     * Resets every listed item so its tags are read again the next time they are needed.
     */
    public final void clearMusicTags() {
        Iterator<MusicInfo> iterator = this.musicItems.iterator();

        while (iterator.hasNext()) {
            MusicInfo musicInfo = iterator.next();
            musicInfo.reset();
        }

    }

    /**
     * Copies the selected items into the shared MainApplication.musicInfos list, holding that
     * list's lock, then checks storage access and opens the dialog or task for the chosen speed
     * dial action.
     */
    public final void autoMatchMusicItems(final int fabResId, final boolean showNotesDlg) {
        String log = "autoMatchMusicItems " + this;
        List<MusicInfo> batchItems = MainApplication.musicInfos;
        synchronized (batchItems) {
            batchItems.clear();
            for (MusicInfo musicInfo : this.musicItems) {
                if (musicInfo.selected) {
                    batchItems.add(musicInfo);
                }
            }
        }

        PermissionResultCallback resultCallback = new PermissionResultCallback() {
            @Override
            public void onAccessResult(boolean granted) {
                switch (fabResId) {
                    case R.id.fabAutoMatch: {
                        MainActivity.showAutoMatchDialogFor(MainActivity.this,
                                MainActivity.this.getClass(), MainActivity.this.getClass());
                        break;
                    }
                    case R.id.fabCorrect: {
                        MainActivity.showCorrectTagsDialogFor(MainActivity.this,
                                MainActivity.this.getClass(), MainActivity.this.getClass());
                        break;
                    }
                    case R.id.fabEditTags: {
                        MainActivity.startBatchTaskFor(MainActivity.this,
                                MainActivity.this.getClass(), MainActivity.this.getClass());
                        break;
                    }
                    case R.id.fabRelFilenames: {
                        MainActivity.showRenameDialogFor(MainActivity.this,
                                MainActivity.this.getClass(), MainActivity.this.getClass(), showNotesDlg);
                        break;
                    }
                    default:
                        break;
                }

            }
        };
        checkStorageAccess(new PermissionCheck(this, resultCallback));
    }

    /**
     * Positions outside the list only show an error toast; valid ones go through the confirmation
     * in requestDeleteFile.
     */
    public static void deleteItemAt(MainActivity activity, int index) {
        if (index >= 0 && index < activity.musicItems.size()) {
            MusicInfo musicInfo = activity.musicItems.get(index);
            WeakReference<MainActivity> reference = new WeakReference<>(activity);
            activity.requestDeleteFile(musicInfo, new DeleteFileCallback(activity, reference, musicInfo, index));
        } else {
            Toast.makeText(activity, R.string.msg_invalid_item_position, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void requestDeleteFile(MusicInfo musicInfo, final ActivityCallbacks.DeleteCallback callback) {
        final File file = new File(musicInfo.path);
        if (!file.exists()) {
            Toast.makeText(this, R.string.msg_file_not_exist, Toast.LENGTH_LONG).show();
            return;
        }
        final String filePath = file.getAbsolutePath();
        String message = String.format(getString(R.string.msg_deletefile), filePath);

        SpannableString lines = Util.highlightMatch(message, filePath);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(lines);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final WeakReference<MainActivity> activityRef = new WeakReference<>(MainActivity.this);
                final Context appContext = MainActivity.this.getApplicationContext();
                MainActivity host = MainActivity.this;
                MainActivity.setTreeRequest(host, new FileTask(host, 16, file, null, FileTask.OperationType.DELETE, false, new FileTask.OperationCallback() {
                    @Override
                    public void onBegin() {
                        MainActivity.this.showMessageDialog(R.string.title_progressdialog_deletefile, R.string.msg_progressdialog_wait);
                    }

                    @Override
                    public void onEnd(FileTask task) {
                        callback.onDeleted(appContext, task);

                        MainActivity activity = activityRef.get();
                        if (activity != null) {
                            activity.dismissMessageDialog();
                        }
                    }
                }));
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
    }

    public static void refreshBookmarkMenuFor(MainActivity activity) {
        activity.refreshBookmarkMenu();
    }

    public static void setBatchButtonVisibleFor(MainActivity activity, boolean shown) {
        activity.toggleSpeedDial(shown);
    }

    /**
     * One dialog instance is created lazily and reused for every load.
     */
    public static void showProgressDialogFor(MainActivity activity) {
        if (activity.progressDialog == null) {
            activity.progressDialog = new FullScreenProgressDialog(activity);
        }
        activity.progressDialog.show();
    }

    public static void dismissProgressDialogFor(MainActivity activity) {
        activity.dismissProgressDialog();
    }

    public static void clearMusicTagsFor(MainActivity activity) {
        activity.clearMusicTags();
    }

    public static ItemKind currentTabTypeFor(MainActivity activity) {
        return activity.currentTabType();
    }

    /**
     * Without an adapter, the page index is used directly as an ItemKind ordinal. Otherwise the
     * folder page maps to FOLDER and other pages are matched by identity against tabViewCache; an
     * unmatched view gives null.
     */
    public final ItemKind currentTabType() {
        TabPagerAdapter pagerAdapter = (TabPagerAdapter) viewPager.getAdapter();
        if (pagerAdapter == null) {
            return ItemKind.values()[viewPager.getCurrentItem()];
        }

        View currentView = pagerAdapter.tabViews.get(this.viewPager.getCurrentItem());
        if (currentView == this.folderContainer) {
            return ItemKind.FOLDER;
        }
        for (Map.Entry<String, View> entry : tabViewCache.entrySet()) {
            if (entry.getValue() == currentView) {
                return ItemKind.valueOf(entry.getKey());
            }
        }

        return null;
    }

    public static SpeedDialView speedDialOfActivity(MainActivity activity) {
        return activity.speedDial;
    }

    public static SpeedDialView speedDialOf(MainActivity activity) {
        return activity.speedDial;
    }

    /**
     * The toolbar creates its ActionMenuView internally, so it is found among the children once
     * and cached.
     */
    public static void setActionMenuVisible(MainActivity activity, boolean visible) {
        if (activity.actionMenuView == null) {
            for (int i = 0; i < activity.toolbar.getChildCount(); ++i) {
                View child = activity.toolbar.getChildAt(i);
                if (child instanceof ActionMenuView) {
                    activity.actionMenuView = (ActionMenuView) child;
                    break;
                }
            }
        }

        if (activity.actionMenuView != null) {
            activity.actionMenuView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Clears and refills the toolbar menu with either the action-mode or the main menu, then
     * applies the visibility rules.
     */
    public static void inflateActionMenu(MainActivity activity, boolean actionMode) {
        Menu menu = activity.toolbar.getMenu();
        menu.clear();
        activity.getMenuInflater().inflate(actionMode ? R.menu.actionmode : R.menu.main, menu);
        activity.updateMenuVisibility(menu);
    }

    public static boolean isSelectionModeFor(MainActivity activity) {
        return activity.isSelectionMode();
    }

    /**
     * In selection mode only the count text shows. Otherwise the folder tab shows the breadcrumb
     * bar and other tabs the plain title, and search comes back. The speed dial is updated at the
     * end to match.
     */
    public static void updateTitleForSelection(MainActivity activity, boolean selectionMode) {
        if (selectionMode) {
            activity.titleScroll.setVisibility(View.GONE);
            activity.titleText.setVisibility(View.GONE);
            activity.actionModeText.setVisibility(View.VISIBLE);
            if (activity.searchController != null) {
                activity.searchController.searchView.setVisibility(View.GONE);
            }
        } else {
            if (activity.currentTabType() == ItemKind.FOLDER) {
                activity.titleScroll.setVisibility(View.VISIBLE);
                activity.titleText.setVisibility(View.GONE);
            } else {
                activity.titleScroll.setVisibility(View.GONE);
                activity.titleText.setVisibility(View.VISIBLE);
            }
            activity.actionModeText.setVisibility(View.GONE);
            if (activity.searchController != null) {
                activity.searchController.searchView.setVisibility(View.VISIBLE);
            }
        }

        activity.updateSpeedDialState();
    }

    public final native void a(String value);

}
