/*
 * Lists the device's media-store albums in a RecyclerView and lets the user sort them,
 * multi-select them or open one in AlbumActivity. onCreateView restores the selection, sort
 * settings and scroll offset from the arguments, the saved bundle or shared preferences.
 * setupAdapter then builds an AlbumAdapter, whose constructor starts an AlbumLoadTask. That task
 * queries and sorts the albums off the main thread, swaps them into the fragment's musicList, and
 * runs a chain of OnLoadedListener callbacks that records querySelection and restores the scroll.
 * Selection state lives in the adapter, and changes are reported to the host handler as messages
 * 512 and 513.
 */
package com.pelreren.musictageditor.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import me.zhanghai.android.fastscroll.FastScrollerBuilder;
import me.zhanghai.android.fastscroll.PopupTextProvider;

import app.callback.AlbumItemCallback;
import app.callback.AlbumRefreshTask;
import app.callback.BaseMusicFragment;
import app.download.ArtworkLoader;
import app.download.ItemKind;
import app.batch.dialog.BatchBaseActivity;
import app.feedback.ItemClickSupport;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Object.ListViewScrollPositionWithOffset;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;
import com.pelreren.musictageditor.activity.AlbumActivity;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A fragment listing the albums found in the media store.
 */
public class AlbumFragment extends BaseMusicFragment {

    /**
     * The load in flight, if any. loadAlbums cancels it before replacing it, and onDestroy cancels
     * it.
     */
    public AlbumLoadTask loadTask;

    public AlbumAdapter adapter;

    public RecyclerView listView;

    public LinearLayoutManager layoutManager;

    /**
     * Selection of the last load whose results were published. It is set only in the load's
     * completion callback, so reloadAlbums reuses it and a cancelled load leaves it unchanged.
     */
    public String querySelection = "";
    /**
     * When non-null, sortComparator sorts by title and ignores sortOrder. It comes from the
     * "query_sort_order" argument or the saved bundle, never from preferences.
     */
    public String sortQuery;
    public SortOrder sortOrder = SortOrder.ALBUM;
    /**
     * Swaps the two compared items in sortComparator. It is persisted both in the bundle and in
     * preferences.
     */
    public boolean reserveOrder;

    public AlbumFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Scrolling is deferred to the load callback because the target position only exists once the
     * task has filled musicList. Building the adapter starts the load immediately.
     */
    public final void setupAdapter(String selection,final ListViewScrollPositionWithOffset scrollPosition){

        adapter=new AlbumAdapter(selection, new OnLoadedListener() {
            @Override
            public void onLoaded() {
                if(scrollPosition!=null){
                    layoutManager.scrollToPositionWithOffset(scrollPosition.position,scrollPosition.offset);
                }
            }
        });
        // Change animations are off and moves take zero time, so the frequent rebinds after art
        // loads and selection toggles redraw in place without cross-fading.
        RecyclerView.ItemAnimator itemAnimator = listView.getItemAnimator();
        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        itemAnimator.setMoveDuration(0L);
        ItemClickSupport.bindItemClick(listView,adapter);
        ItemClickSupport.bindItemLongClick(listView,adapter);
        listView.setAdapter(adapter);
        // The adapter's getPopupText supplies the letter shown in the fast-scroll bubble.
        new FastScrollerBuilder(listView).setPopupTextProvider(adapter).build();
    }

    /**
     * Sources are tried in a fixed priority: fragment arguments, then the saved instance state,
     * then preferences. With arguments, the scroll starts at the top and sortOrder and
     * reserveOrder keep their field defaults.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_main, container, false);

        String select = null;
        ListViewScrollPositionWithOffset listPosition;
        if(getArguments() !=null){
            listPosition=new ListViewScrollPositionWithOffset(0,0);
            select = getArguments().getString("query_selection",null);
            sortQuery= getArguments().getString("query_sort_order",null);
        }else if(savedInstanceState!=null){
            // May be null if the bundle lacks the key; setupAdapter's callback then skips
            // scrolling.
            listPosition=savedInstanceState.getParcelable("SavedListViewScrollPositionWithOffset");
            select = savedInstanceState.getString("SavedQuerySelection",null);
            sortQuery = savedInstanceState.getString("SavedQuerySortBy",null);
            String order=savedInstanceState.getString("SavedListOrderBy",sortOrder.toString());
            SortOrder s= SortOrder.ALBUM;
            // valueOf throws on a name that is not a current constant (or on null), and the catch
            // leaves ALBUM in place.
            try{
                s=SortOrder.valueOf(order);
            }catch (Exception e){}
            sortOrder =s;
            reserveOrder =savedInstanceState.getBoolean("SavedIsOrderbyReserve",reserveOrder);
        }else{
            // Reads the keys written by saveListState.
            SharedPreferences saved = Util.getPrefs(requireContext());
            listPosition=new ListViewScrollPositionWithOffset(saved.getInt("AlbumFragListViewScrollPosition", 0),
                    saved.getInt("AlbumFragListViewScrollOffset", 0));
            String order=saved.getString("AlbumFragListOrderBy",sortOrder.toString());
            SortOrder s= SortOrder.ALBUM;
            try{
                s=SortOrder.valueOf(order);
            }catch (Exception e){}
            sortOrder =s;
            reserveOrder =saved.getBoolean("AlbumFragIsOrderbyReserve",reserveOrder);
        }

        listView = (RecyclerView)view.findViewById(R.id.list);

        layoutManager = new LinearLayoutManager(requireContext());
        listView.setLayoutManager(layoutManager);

        // With a host activity, its handler receives the selection messages. Adapter setup is
        // posted 50 ms later on the decor view rather than run inside onCreateView.
        BatchBaseActivity hostActivity=((BatchBaseActivity)(getActivity()));
        if(hostActivity!=null){
            handler= hostActivity.getHandler();
            final String query=select;
            final ListViewScrollPositionWithOffset scrollPosition=listPosition;
            hostActivity.getWindow().getDecorView().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            restoreListState(AlbumFragment.this,query,scrollPosition);
                        }
                    }
            ,50);
        }else{
            // Without a host, a plain Handler on the current thread receives the messages and the
            // adapter is built at once.
            handler = new Handler();
            setupAdapter(select,listPosition);
        }
        return view;
    }
    /**
     * Static forwarder used by the delayed runnable in onCreateView.
     */
    public static void restoreListState(AlbumFragment fragment,String query,ListViewScrollPositionWithOffset scrollPosition){
        fragment.setupAdapter(query,scrollPosition);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops a running query so it does not keep working for a destroyed fragment. The task
        // holds only weak references anyway.
        if(loadTask !=null)loadTask.cancel2();
        super.onDestroy();
    }

    @Override
    public void refresh() {
        // Reloads with the current selection and keeps the scroll position.
        if(adapter!=null)adapter.reloadAlbums(true);
    }

    /**
     * Stores the first visible row and the pixel offset of its top. For example, row 12 scrolled
     * 40 px above the edge gives (12, -40), and scrollToPositionWithOffset(12, -40) puts it back.
     * On an empty list there is no visible view, so top falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        int index = layoutManager.findFirstVisibleItemPosition();
        // Get the top of the first visible view
        View v = layoutManager.findViewByPosition(index);
        int top = (v == null) ? 0 : v.getTop();
        outState.putParcelable("SavedListViewScrollPositionWithOffset", new ListViewScrollPositionWithOffset(index,top));
        outState.putString("SavedQuerySelection",querySelection);
        outState.putString("SavedQuerySortBy",sortQuery);
        outState.putString("SavedListOrderBy",sortOrder.toString());
        outState.putBoolean("SavedIsOrderbyReserve",reserveOrder);
    }

    /**
     * Same capture as onSaveInstanceState, but written to preferences for the third branch of
     * onCreateView. The selection and sortQuery are not persisted here. apply() writes
     * asynchronously.
     */
    @Override
    public void saveListState() {
        int index = layoutManager.findFirstVisibleItemPosition();
        // Get the top of the first visible view
        View v = layoutManager.findViewByPosition(index);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences.Editor editor =Util.getPrefs(requireContext()).edit();
        editor.putInt("AlbumFragListViewScrollPosition",index );
        editor.putInt("AlbumFragListViewScrollOffset",top );
        editor.putString("AlbumFragListOrderBy",sortOrder.toString());
        editor.putBoolean("AlbumFragIsOrderbyReserve",reserveOrder);
        editor.apply();
    }
    @Override
    public boolean isSelectionMode(){
        // False until setupAdapter has created the adapter.
        return adapter!=null&&adapter.inSelectMode;
    }
    @Override
    public ItemKind getItemKind(){
        return ItemKind.ALBUM;

    }
    @Override
    public void refreshSong(long songId, long newSongId){
        // Both ids are ignored; every row is rebound.
        if(adapter!=null)adapter.notifyDataSetChanged();
    }
    @Override
    public void selectAll(){
        if(adapter!=null){
            // Mode is set first because adapter.selectAll only acts while inSelectMode is true.
            adapter.setSelectMode(true);//进入选择模式
            adapter.selectAll(true);//全选
            adapter.notifySelectionChanged();
        }
    }
    @Override
    public boolean exitSelectionMode(){
        // True only when selection mode was actually on and has been turned off.
        return adapter!=null&&adapter.setSelectMode(false);
    }
    /**
     * Handles request 512, which returns an edited MusicInfo under "result_data". The row is found
     * by stable id, which works because the adapter uses setHasStableIds(true) and album ids as
     * item ids. If that row has no view holder, nothing is updated.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 512:
                    final MusicInfo result= data.getParcelableExtra("result_data");
                    if(result != null){
                        RecyclerView.ViewHolder holder = listView.findViewHolderForItemId(result.id);
                        if(holder!=null){
                            final int pos = holder.getAdapterPosition();
                            boolean isDelete=data.getBooleanExtra("is_deletefile",false);
                            if (isDelete) {
                                // Deletion removes the row, its animation range and any pending
                                // refresh entry for its id.
                                musicList.remove(pos);
                                AlbumAdapter adapter =(AlbumAdapter)listView.getAdapter();
                                adapter.notifyItemRangeRemoved(pos,1);
                                adapter.recentIds.remove(result.id);
                            }else {
                                MusicInfo info = musicList.get(pos);
                                // Otherwise the list entry takes the returned fields and its
                                // artwork is reloaded.
                                info.copyFrom(result);
                                // Weak so the pending art callback does not keep the list alive
                                // after the view is gone.
                                final WeakReference<RecyclerView> listRef = new WeakReference<>(listView);
                                info.loadAlbumArtDefault(activity.getApplicationContext(), null, getResources().getDimension(R.dimen.albumart_width), getResources().getDimension(R.dimen.albumart_height), true, true, true, 0, Constant.lowPriorityExecutor,
                                        new ArtworkLoader.LoadCallback() {
                                            @Override
                                            public void onStart() {
                                            }

                                            @Override
                                            public void onLoaded(ArtworkLoader.LoadResult loadResult) {
                                                RecyclerView recyclerView= listRef.get();
                                                if (recyclerView != null) {
                                                    // The holder is looked up again by id because the
                                                    // row may have moved or been recycled while the art
                                                    // loaded.
                                                    RecyclerView.ViewHolder h = recyclerView.findViewHolderForItemId(result.id);
                                                    if (h != null) {
                                                        recyclerView.getAdapter().notifyItemChanged(h.getAdapterPosition());
                                                    }
                                                }
                                            }
                                        }
                                );
                            }
                        }
                    }
                    return;
                default:
                    break;
            }
        }
    }
    @Override
    public void clearAllAlbumArt(){



        // Clears the cached artwork of every list entry; the next bind reloads it.
        for (int i = 0; i < musicList.size(); i++) {
            musicList.get(i).clearAlbumArt();
        }
    }

    /**
     * Selection actions break out to the trailing notifySelectionChanged so the host sees the new
     * count. The other actions return before it.
     */
    @Override
    public boolean onMenuItemClick2(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_fullselect:{
                // Both select-all and clear-select are no-ops unless selection mode is on.
                adapter.selectAll(true);
                break;
            }
            case R.id.action_clearselect: {
                adapter.selectAll(false);
                break;
            }
            // Fills the gap between the first and last selected rows. With rows 2 and 7 selected,
            // start is 2, end ends at 7 and rows 3 to 6 become selected. A single selection leaves
            // end null, and adjacent rows (end - start == 1) leave nothing to fill.
            case R.id.action_intervalselect: {
                if (adapter.inSelectMode) {
                    Integer start = null;
                    Integer end = null;
                    for (int i = 0; i < musicList.size(); i++) {
                        if (musicList.get(i).selected) {
                            if (start == null) {
                                start = i;
                            } else {
                                end = i;
                            }
                        }
                    }
                    if (start != null && end != null && end - start > 1) {
                        for (int i = start + 1; i < end; i++) {
                            musicList.get(i).selected = true;
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case R.id.action_refresh: {
                // The tag cache and per-item art are dropped before reloading, so artwork is
                // fetched again.
                MusicTag.trimCache();
                clearAllAlbumArt();
                if(adapter!=null)adapter.reloadAlbums(true);
                return true;
            }
            // The dialog's views are looked up only after builder.show() because the layout given
            // to setView is inflated when the dialog is shown.
            case R.id.action_sorting: {
                if(adapter!=null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.title_sorting);
                    builder.setView(R.layout.dialog_sorting_media);

                    // Set buttons and listener
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Dialog d = ((Dialog) dialog);
                            RadioButton v = (RadioButton) d.findViewById(R.id.rbArtist);
                            RadioButton rbDate = (RadioButton) d.findViewById(R.id.rbDate);
                            CheckBox cbReserve = (CheckBox) d.findViewById(R.id.cbReserve);
                            // Date wins over artist, and if neither is checked the order falls
                            // back to ALBUM.
                            if (rbDate.isChecked()) {
                                sortOrder = SortOrder.DATE;
                            } else if (v.isChecked()) {
                                sortOrder = SortOrder.ARTIST;
                            } else {
                                sortOrder = SortOrder.ALBUM;
                            }
                            reserveOrder = cbReserve.isChecked();
                            // false scrolls to the top, since the old position is meaningless in
                            // the new order.
                            adapter.reloadAlbums(false);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    // Get the alert dialog and show it
                    AppCompatDialog dlg = builder.show();

                    RadioButton rbAlbum = (RadioButton) dlg.findViewById(R.id.rbAlbum);
                    RadioButton rbArtist = (RadioButton) dlg.findViewById(R.id.rbArtist);
                    RadioButton rbDate = (RadioButton) dlg.findViewById(R.id.rbDate);
                    CheckBox cbReserve = (CheckBox) dlg.findViewById(R.id.cbReserve);
                    // The radio buttons are made visible explicitly because this layout may be
                    // shared with other sort dialogs.
                    rbAlbum.setVisibility(View.VISIBLE);
                    rbArtist.setVisibility(View.VISIBLE);
                    rbDate.setVisibility(View.VISIBLE);
                    // default sits before ALBUM and falls through to it, so any other value checks
                    // the album button.
                    switch (sortOrder) {
                        case DATE:
                            rbDate.setChecked(true);
                            break;
                        case ARTIST:
                            rbArtist.setChecked(true);
                            break;
                        default:
                        case ALBUM:
                            rbAlbum.setChecked(true);
                            break;
                    }
                    cbReserve.setChecked(reserveOrder);
                }
                return true;
            }
            case R.id.action_exit: {
                activity.finish();
                return true;
            }
            default:
                return true;
        }
        adapter.notifySelectionChanged();
        return true;
    }

    /**
     * Run on the main thread from onProgressUpdate, after musicList has been replaced and the
     * adapter notified.
     */
    public interface OnLoadedListener{
        public void onLoaded();
    }
    /**
     * Names are persisted through toString and restored with valueOf, so renaming a constant makes
     * restore fall back to ALBUM.
     */
    public enum  SortOrder{
        ALBUM,ARTIST,DATE,
    }
    /**
     * Reads sortOrder, reserveOrder and sortQuery at compare time, so new settings take effect on
     * the next load.
     */
    public Comparator<MusicInfo> sortComparator = new Comparator<MusicInfo>() {

        @Override
        public int compare(MusicInfo lhs, MusicInfo rhs) {
            Collator comparator = null;
            MusicInfo a = lhs;
            MusicInfo b = rhs;
            // Swapping the operands flips the sign of each comparison, reversing the order.
            if (reserveOrder) {
                //逆序
                a = rhs;
                b = lhs;
            }
            // A non-null sortQuery overrides sortOrder and reserveOrder: rows are then always
            // ascending by title. Reversal does not apply here because this path uses
            // lhs/rhs.
            if (sortQuery == null) {
                switch (sortOrder) {
                    case DATE:
                        // date holds the album's media-store id, because the load task copies _ID
                        // into it.
                        return Util.compareLongs(a.date, b.date);
                    case ALBUM:
                    default:
                        return Collator.getInstance(Locale.getDefault()).compare(a.title, b.title);
                    case ARTIST: {
                        // artist is never null here because the load task stores it through
                        // StringUtils.defaultString.
                        comparator = Collator.getInstance(Locale.getDefault());
                        // Albums of the same artist keep ascending album order
                        if (lhs.textTags.artist.equals(rhs.textTags.artist))
                            return comparator.compare(lhs.title, rhs.title);
                        else
                            return comparator.compare(a.textTags.artist, b.textTags.artist);
                    }
                }
            }
            // Reached only when sortQuery is non-null.
            comparator = Collator.getInstance(Locale.getDefault());
            return comparator.compare(lhs.title, rhs.title);
        }

    };
    /**
     * Loads albums on Constant.tagIoExecutor as soon as it is constructed. It holds only weak
     * references to the activity, fragment and list. Rows go into albums first and are swapped
     * into musicList on the main thread, so the adapter never sees a half-filled list.
     */
    public static class AlbumLoadTask {

        public WeakReference<Activity> activityRef;
        public WeakReference<AlbumFragment> fragmentRef;
        public WeakReference<RecyclerView> listViewRef;
        public AsyncTask<Void, Boolean, String> task;
        public ArrayList<MusicInfo> albums=new ArrayList<MusicInfo>();
        public OnLoadedListener loadedListener;

        public AlbumLoadTask(Activity activity, AlbumFragment fragment, RecyclerView listView,final String selection, OnLoadedListener listener) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
            listViewRef = new WeakReference<>(listView);
            loadedListener=listener;
            task = new AsyncTask<Void, Boolean, String>() {

                @Override
                public String doInBackground(Void... params) {
                    final Activity activity = activityRef.get();
                    final AlbumFragment fragment = fragmentRef.get();
                    String msg = null;
                    if (activity == null || fragment == null)
                        return msg;
                    Cursor cursor = null;
                    try {
                        cursor = activity.getApplicationContext().getContentResolver()
                                    .query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, selection, null, null);
                        while (cursor != null && cursor.moveToNext() && !isCancelled()) {
                            MusicInfo item = new MusicInfo(
                                    StringUtils.defaultString( cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM))),
                                    String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID))) + " " + StringUtils.defaultString(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM))),
                                    false);
                            item.id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
                            // The art loader finds the album's art through albumId.
                            item.albumId = item.id;
                            item.date =item.id;
                            item.textTags.title = StringUtils.defaultString(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM)));
                            item.textTags.artist = StringUtils.defaultString( cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST)));
                            // The album field holds the track count formatted with label_songs,
                            // not an album name.
                            item.textTags.album = String.format(activity.getString(R.string.label_songs), cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.NUMBER_OF_SONGS)));
                            item.kind = MusicInfo.MediaKind.ALBUM;
                            albums.add(item);
                        }
                        // A cancelled load returns before publishing, so the list keeps its
                        // previous contents.
                        if (isCancelled()) return msg;
                        Collections.sort(albums, fragment.sortComparator);
                    } catch (Exception e) {
                        msg = "AlbumFragment error:" + e.toString();
                        e.printStackTrace();
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                    publishProgress(true);
                    return msg;
                }

                @Override
                public void onProgressUpdate(Boolean... progress) {
                    AlbumFragment fragment = fragmentRef.get();
                    RecyclerView lv = listViewRef.get();
                    if(fragment!=null&&lv!=null){
                        if(progress[0]){
                            fragment.musicList.clear();
                            fragment.musicList.addAll(albums);
                            lv.getAdapter().notifyDataSetChanged();
                            fragment.dismissDialog();
                            if(loadedListener!=null)loadedListener.onLoaded();
                        }else
                            lv.getAdapter().notifyDataSetChanged();
                    }else{
                        // Cancel task
                        cancel2();
                    }
                }

                @Override
                public void onPostExecute(String errorMsg) {
                    AlbumFragment fragment = fragmentRef.get();
                    RecyclerView lv = listViewRef.get();
                    if(fragment == null || lv == null)
                        return;

                    if (errorMsg != null) {
                        Toast.makeText(fragment.requireContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }

                    fragment.dismissDialog();
                }

                @Override
                public void onCancelled(String value) {
                    AlbumFragment fragment = fragmentRef.get();
                    if (fragment != null)
                        fragment.dismissDialog();
                }

                @Override
                public void onPreExecute() {
                    Activity activity = activityRef.get();
                    AlbumFragment fragment = fragmentRef.get();
                    if (activity == null || fragment == null || !Util.isActivityAlive(activity)) {
                        cancel(true);
                        return;
                    }
                    fragment.showDialog();
                }
            }.executeOnExecutor(Constant.tagIoExecutor);
        }

        /**
         * cancel(true) also interrupts the worker; the cursor loop checks isCancelled and stops
         * early.
         */
        public void cancel2() {
            AsyncTask<Void, Boolean, String> t = task;
            if (t != null)
                t.cancel(true);
        }
    }

    /**
     * {@link RecyclerView.Adapter} that can display a MusicInfo {@link MusicInfo}.
     */
    public class AlbumAdapter extends RecyclerView.Adapter
            implements PopupTextProvider, ItemClickSupport.OnItemClickListener, ItemClickSupport.OnItemLongClickListener, View.OnClickListener{

        public LayoutInflater inflater;

        public AlbumFragment fragment = AlbumFragment.this;

        /**
         * When true, clicks toggle selection instead of opening the album.
         */
        public boolean inSelectMode;

        /**
         * Holds at most 10 ids in insertion order: adding an 11th drops the eldest. It is cleared
         * on each load, and an entry is removed once its row reattaches and is refreshed.
         */
        public Map<Long,Boolean> recentIds=new LinkedHashMap<Long, Boolean>(){
            @Override
            public boolean removeEldestEntry(Map.Entry eldest) {
                return size()>10;
            }
        };

        /**
         * A no-op outside selection mode; otherwise it sets every item and rebinds.
         */
        public void selectAll(boolean select) {
            if ( inSelectMode) {
                for(MusicInfo item:musicList)
                    item.selected=select;
                notifyDataSetChanged();
            }
        }

        /**
         * The scroll is captured before the load starts, then restored or reset to the top once
         * the new list is published. The last published selection is reused.
         */
        public void reloadAlbums(final boolean keepPosition) {
            final int index = layoutManager.findFirstVisibleItemPosition();
            // Get the top of the first visible view
            final View v = layoutManager.findViewByPosition(index);
            final int top = (v == null) ? 0 : v.getTop();
            loadAlbums(querySelection, new OnLoadedListener() {
                @Override
                public void onLoaded() {
                    if(keepPosition)layoutManager.scrollToPositionWithOffset(index,top);
                    else layoutManager.scrollToPositionWithOffset(0,0);
                }
            });
        }

        /**
         * Toggles the checked state of the item at the specified position
         * while selection mode is on.
         */
        public final void toggleItem(int position) {
            // Do nothing if selection mode is turned off.
            if (inSelectMode) {
                // Bounds check because a click may report a position outside the list. The rebind
                // below happens even when selection mode is off.
                if (position >= 0 && position < musicList.size())
                    musicList.get(position).selected ^= true;
            }
            notifyDataSetChanged();
        }

        public final int countSelected() {
            int count = 0;
            for(MusicInfo item:musicList){
                if(item.selected)count++;
            }
            return count;
        }

        /**
         * Toggles selection mode.
         * Also notifies the handler of the selection mode change.
         */
        public boolean setSelectMode(boolean mode) {
            // When leaving, selection is cleared before inSelectMode becomes false, since
            // selectAll only acts while it is true. The host receives what=512 with arg1 set to 1
            // on entering and 0 on leaving.
            if (inSelectMode != mode) {
                Message msg;
                if ( !mode) {
                    selectAll(false);
                    msg=Message.obtain(handler, 512, 0, 0);
                } else{
                    msg=Message.obtain(handler, 512, 1, 0);
                }
                msg.sendToTarget();
                inSelectMode = mode;
                return true;
            }
            return false;
        }

        /**
         * Stable ids let RecyclerView and findViewHolderForItemId match rows by album id.
         */
        public AlbumAdapter(String query, OnLoadedListener listener) {
            inflater = LayoutInflater.from(AlbumFragment.this.requireContext());
            this.setHasStableIds(true);
            loadAlbums(query,listener);
        }

        public void loadAlbums(final String query,final OnLoadedListener listener) {
            // The previous task is cancelled so its late results cannot overwrite the new ones.
            if(loadTask !=null)loadTask.cancel2();
            recentIds.clear();
            loadTask = new AlbumLoadTask(activity,AlbumFragment.this,listView,query,new OnLoadedListener() {
                @Override
                public void onLoaded() {
                    querySelection=query;
                    if (listener != null)
                        listener.onLoaded();
                }
            });
        }

        @Override
        public String getPopupText(int position) {
            MusicInfo item = musicList.get(position);
            // An empty title gives no bubble text. Otherwise the first character goes through
            // Util.toPinyin and the first letter of the result is shown.
            if(TextUtils.isEmpty(item.title)||item.title.length()<=0)
                return "";
            String s = Util.toPinyin(item.title.charAt(0));
            if (TextUtils.isEmpty(s)||s.length()<=0)
                return "";
            return s.substring(0,1);
        }

        @Override
        public int getItemViewType(int position) {
            // The first row is type 1 and the last is type 2. In a one-row list, position 0 is
            // also the last row, so it is type 2.
            if(position==musicList.size()-1)return 2;
            return (position==0)?1:0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.list_item1, parent, false);
            // The first row gets top padding equal to its left padding, and the last row gets the
            // same at the bottom, adding space at both ends of the list.
            v.setPadding(v.getPaddingLeft(),
                    (viewType==1)?v.getPaddingLeft():v.getPaddingTop(),
                    v.getPaddingRight(),
                    (viewType==2)?v.getPaddingLeft():v.getPaddingBottom());
            return new AlbumViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
            AlbumViewHolder holder=(AlbumViewHolder) viewHolder;
            MusicInfo item=musicList.get(position);
            holder.background.setBackgroundColor( (item.selected)?ContextCompat.getColor(AlbumFragment.this.getActivity(),R.color.colorItemChecked):Color.TRANSPARENT);
            holder.titleView.setText(item.title);
            holder.artistView.setText(!TextUtils.isEmpty(item.textTags.artist) ? item.textTags.artist : AlbumFragment.this.getString(R.string.unknown_artist));
            holder.albumView.setText(!TextUtils.isEmpty(item.textTags.album)?item.textTags.album:AlbumFragment.this.getString(R.string.unknown_album));
            // The art view's tag holds the item it last showed. When a recycled holder is bound to
            // a different item, the old item's pending load is cancelled.
            MusicInfo currInfo=(MusicInfo)holder.albumArt.getTag();
            if(currInfo!=null&&currInfo!=item)currInfo.cancelLoad();
            final WeakReference<RecyclerView> listRef = new WeakReference<>( listView);
            Bitmap bitmap = item.loadAlbumArtDefault(AlbumFragment.this.requireContext(), null, AlbumFragment.this.getResources().getDimension(R.dimen.albumart_width), AlbumFragment.this.getResources().getDimension(R.dimen.albumart_height), true, true, false, 0, Constant.lowPriorityExecutor,
                    new AlbumItemCallback(this, listRef, position, item)
            );
            holder.albumArt.setTag(item);
            // With no cached bitmap, a centred placeholder icon is shown; AlbumItemCallback
            // receives the loaded art later.
            if (bitmap != null) {
                holder.albumArt.setImageBitmap(bitmap);
                holder.albumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                holder.albumArt.setImageResource(R.drawable.ic_album_black_36dp);
                holder.albumArt.setScaleType(ImageView.ScaleType.CENTER);
            }

            // The overflow button is hidden, so the content's right padding is set to the
            // horizontal margin.
            holder.overflowButton.setVisibility(View.GONE);
            holder.content.setPadding( holder.content.getPaddingLeft(), holder.content.getPaddingTop(),
                    (int) AlbumFragment.this.getResources().getDimension(R.dimen.activity_horizontal_margin), holder.content.getPaddingBottom());
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            AlbumViewHolder h=(AlbumViewHolder)holder;
            // A row whose id is still in recentIds gets an AlbumRefreshTask posted when it
            // attaches, and the entry is removed so this happens once.
            if(recentIds.containsKey(h.getItemId())){
                listView.post(new AlbumRefreshTask(AlbumAdapter.this,h));
                recentIds.remove(h.getItemId());
            }
        }
        /**
         * Sends what=513 to the host handler with the selected count and the total, for example
         * arg1=3 and arg2=40.
         */
        public void notifySelectionChanged() {
            int count = countSelected();
            int size = musicList.size();
            Message msg =Message.obtain(handler, 513, count, size);
            msg.sendToTarget();
        }

        @Override
        public int getItemCount() {
            return musicList.size();
        }

        @Override
        public long getItemId(int position) {
            // The media-store album _ID, which the load task also stores in albumId and date.
            return musicList.get(position).id;
        }

        @Override
        public void onClick(View v) {
        }

        @Override
        public void onItemClick(RecyclerView parent, int position, View view){
            // In selection mode, a tap toggles the row and reports the new count.
            if (inSelectMode) {
                toggleItem(position);
                adapter.notifySelectionChanged();
            } else {
                // Outside selection mode, a tap opens AlbumActivity with the album's id, title and
                // artist.
                MusicInfo displayObj = musicList.get(position);

                // 跳转另一活动页面
                Intent intent = new Intent(AlbumFragment.this.requireContext(), AlbumActivity.class);
                intent.putExtra("album_id",displayObj.id);
                intent.putExtra("album",displayObj.title);
                intent.putExtra("artist",displayObj.textTags.artist);
                AlbumFragment.this.startActivity(intent);
            }
        }

        @Override
        public boolean onItemLongClick(RecyclerView parent, int position, View view){
            // Enters selection mode (no change if already on), then toggles. So a long-press on a
            // row that is already selected deselects it.
            setSelectMode(true);
            toggleItem(position);
            adapter.notifySelectionChanged();
            return true;
        }

        public class AlbumViewHolder extends RecyclerView.ViewHolder {

            public View background;
            public View content;
            public ImageView albumArt;
            public TextView titleView;
            public TextView artistView;
            public TextView albumView;
            public ImageButton overflowButton;

            public AlbumViewHolder(View view) {
                super(view);
                background = view.findViewById(R.id.background);
                content = view.findViewById(R.id.listitem);
                albumArt = (ImageView)view.findViewById(R.id.ivAlbumArt);
                titleView = (TextView) view.findViewById(R.id.tvDisplayName);
                artistView =(TextView) view.findViewById(R.id.tvArtist);
                albumView = (TextView) view.findViewById(R.id.tvAlbum);
                overflowButton = (ImageButton)view.findViewById(R.id.ibOverflow);
                // Overflow clicks go to the adapter's onClick, which has an empty body; the button
                // is also hidden in onBindViewHolder.
                overflowButton.setOnClickListener(AlbumAdapter.this);
            }
        }
    }

}
