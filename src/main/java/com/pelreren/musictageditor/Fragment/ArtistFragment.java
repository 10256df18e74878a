/*
 * Shows the device's artists from the MediaStore in a RecyclerView and lets the user open an
 * artist, select several, sort and refresh the list. Building an ArtistAdapter starts an
 * ArtistLoadTask. That task queries the artists off the main thread, sorts them with
 * artistComparator, then swaps them into the inherited musicList on the main thread and runs a
 * chain of OnListLoadedListener callbacks. Sort mode, reverse flag, query selection and scroll
 * position are read in onCreateView from arguments, saved instance state or preferences.
 * onSaveInstanceState and saveListState write them back. Changes to selection mode and the
 * selected count go to the host as handler messages 512 and 513.
 */
package com.pelreren.musictageditor.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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

import app.batch.dialog.BatchBaseActivity;
import app.callback.ArtistRefreshTask;
import app.callback.BaseMusicFragment;
import app.download.ArtworkLoader;
import app.download.ItemKind;
import app.feedback.ItemClickSupport;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Object.ListViewScrollPositionWithOffset;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;
import com.pelreren.musictageditor.activity.ArtistActivity;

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
 * Uses the inherited musicList as the rows shown by the adapter, handler as the target of
 * selection messages, and activity as the host passed to loads and dialogs.
 */
public class ArtistFragment extends BaseMusicFragment {

    // query string from parent activity
    public String querySelection = "";
    /**
     * When non-null, the comparator ignores orderBy and isOrderReversed and sorts by name
     * ascending. querySelection above holds the MediaStore selection of the list now shown, and is
     * assigned only after a load with that selection finishes.
     */
    public String querySortOrder;

    /**
     * 艺术家列表的排序方式.
     */
    public enum SortMode {
        ARTIST,
        DATE
    }

    /**
     * Both fields drive artistComparator and are stored under the ArtistFragListOrderBy and
     * ArtistFragIsOrderbyReserve preference keys and the matching Saved bundle keys. DATE actually
     * orders by the artist's MediaStore _ID, because the load task copies _ID into date.
     */
    public SortMode orderBy = SortMode.ARTIST;
    public boolean isOrderReversed;

    // list view
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public ArtistAdapter adapter;

    /**
     * The load in flight or the last one run; startLoading cancels it before replacing it, and
     * onDestroy cancels it.
     */
    public ArtistLoadTask loadTask;

    /**
     * 艺术家排序: 有查询排序时按名称升序; 否则按名称或日期排序, 可反序.
     */
    public Comparator<MusicInfo> artistComparator = new Comparator<MusicInfo>() {
        @Override
        public int compare(MusicInfo lhs, MusicInfo rhs) {
            // Example: querySortOrder null, orderBy ARTIST and not reversed take this first
            // branch, ascending by locale collation. DATE reversed compares rhs.date to lhs.date,
            // so higher ids come first. ARTIST reversed falls to the last branch and sorts names
            // descending.
            if (querySortOrder != null || (orderBy != SortMode.DATE && !isOrderReversed)) {
                return Collator.getInstance(Locale.getDefault()).compare(lhs.title, rhs.title);
            } else if (orderBy == SortMode.DATE) {
                return !isOrderReversed ? Util.compareLongs(lhs.date, rhs.date) : Util.compareLongs(rhs.date, lhs.date);
            } else {
                return Collator.getInstance(Locale.getDefault()).compare(rhs.title, lhs.title);
            }
        }
    };

    /**
     * Runs on the main thread after a finished load has replaced musicList; startLoading, reload
     * and setupAdapter chain these so each layer adds its own step.
     */
    public interface OnListLoadedListener {
        void onListLoaded();
    }

    /**
     * Holds the activity, fragment and list only through weak references, so a running query does
     * not keep them alive. The AsyncTask starts from the constructor, so creating this object
     * begins loading, and onPreExecute runs at once on the calling thread.
     */
    public static class ArtistLoadTask {
        public WeakReference<Activity> activityRef;
        public WeakReference<ArtistFragment> fragmentRef;
        public WeakReference<RecyclerView> viewRef;
        /**
         * Filled by the background thread and copied into the fragment's musicList in
         * onProgressUpdate; each load builds a new task and so a fresh list.
         */
        public ArrayList<MusicInfo> artistInfos = new ArrayList<>();
        public OnListLoadedListener callback;
        public AsyncTask<Void, Boolean, String> task;

        public ArtistLoadTask(Activity activity, ArtistFragment fragment, RecyclerView view, final String selection, OnListLoadedListener
                callback) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
            viewRef = new WeakReference<>(view);
            this.callback = callback;
            task = new AsyncTask<Void, Boolean, String>() {
                @Override
                protected void onPreExecute() {
                    Activity activity = activityRef.get();
                    ArtistFragment fragment = fragmentRef.get();
                    // A dead or collected host cancels before the query, so showDialog is skipped
                    // and onCancelled dismisses the dialog instead of onPostExecute running.
                    if (activity == null || fragment == null || !Util.isActivityAlive(activity)) {
                        cancel(true);
                    } else
                        fragment.showDialog();
                }

                @Override
                protected String doInBackground(Void... params) {
                    Activity activity = activityRef.get();
                    ArtistFragment fragment = fragmentRef.get();
                    if (activity != null && fragment != null) {
                        String errorMessage = null;
                        Cursor cursor = null;
                        try {
                            // Queries every column of the external artists table with the given
                            // selection and no sort order; ordering is done in memory after the
                            // loop.
                            cursor = activity.getApplicationContext().getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null, selection, null,
                                    null);
                            // A null cursor yields an empty list, and a cancel stops the loop
                            // between rows.
                            while (cursor != null && cursor.moveToNext() && !isCancelled()) {
                                // The title is the artist name, with a null name turned into an
                                // empty string; the second argument joins the _ID and that name,
                                // so _ID 42 and name Foo give "42 Foo".
                                MusicInfo artistInfo = new MusicInfo(StringUtils.defaultString(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST))),
                                        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID)) +
                                                " " + StringUtils.defaultString(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST))),
                                        false);
                                // _ID serves both as the stable adapter id and as the date used by
                                // the DATE sort.
                                artistInfo.id = artistInfo.date = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID));
                                artistInfo.textTags.title = "";
                                // The two text tags are reused for counts: textTags.artist holds
                                // the formatted album count and textTags.album the track count,
                                // which onBindViewHolder shows in the artist and album views.
                                artistInfo.textTags.artist = String.format(activity.getString(R.string.label_albums1), cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists
                                        .NUMBER_OF_ALBUMS)));
                                artistInfo.textTags.album = String.format(activity.getString(R.string.label_songs), cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists
                                        .NUMBER_OF_TRACKS)));
                                artistInfo.kind = MusicInfo.MediaKind.ARTIST;
                                artistInfos.add(artistInfo);
                            }
                            // A cancelled load returns before publishing, so the fragment keeps
                            // its previous list.
                            if (isCancelled())
                                return errorMessage;
                            // sort by title
                            Collections.sort(artistInfos, fragment.artistComparator);
                        } catch (Exception e) {
                            // After an exception the rows collected so far stay in artistInfos and
                            // are still published below, unsorted if the failure came before the
                            // sort; onPostExecute shows this message as a long toast.
                            errorMessage = "ArtistFragment error: " + e.toString();
                            e.printStackTrace();
                        } finally {
                            if (cursor != null)
                                cursor.close();
                        }
                        // doInBackground publishes only true, so the list swap happens in
                        // onProgressUpdate on the main thread, before onPostExecute.
                        publishProgress(true);
                        // return a message describing the error that happened while loading, if any
                        return errorMessage;
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(Boolean... values) {
                    final boolean finished = values[0];
                    ArtistFragment fragment = fragmentRef.get();
                    RecyclerView view = viewRef.get();
                    // If the fragment or list was collected, the task cancels itself instead of
                    // touching the UI.
                    if (fragment == null || view == null) {
                        cancelTask(); // cancel the task...
                        return;
                    }
                    // The false branch only redraws; with the single true value published above,
                    // the else branch is the one that runs.
                    if (!finished)
                        view.getAdapter().notifyDataSetChanged();
                    else {
                        // Clears and refills the list object the adapter already reads, then
                        // redraws and closes the dialog before the callback chain runs, so
                        // listeners that scroll see the new rows.
                        fragment.musicList.clear();
                        fragment.musicList.addAll(artistInfos);
                        view.getAdapter().notifyDataSetChanged();
                        fragment.dismissDialog();
                        OnListLoadedListener listener = callback;
                        if (listener != null)
                            listener.onListLoaded();
                    }
                }

                @Override
                protected void onPostExecute(String errorMessage) {
                    ArtistFragment fragment = fragmentRef.get();
                    RecyclerView view = viewRef.get();
                    if (fragment == null || view == null)
                        return;
                    if (errorMessage != null)
                        Toast.makeText(fragment.requireContext(), errorMessage, Toast.LENGTH_LONG).show();
                    fragment.dismissDialog();
                }

                @Override
                protected void onCancelled(String errorMessage) {
                    ArtistFragment fragment = fragmentRef.get();
                    if (fragment != null)
                        fragment.dismissDialog(); // 取消任务后要关闭进度条
                }
            }.executeOnExecutor(Constant.tagIoExecutor);
        }

        /**
         * Cancels with interruption; the loop checks isCancelled between rows, and onCancelled
         * then runs in place of onPostExecute.
         */
        public void cancelTask() {
            if (task != null)
                task.cancel(true);
        }
    }

    /**
     * Renders musicList rows, handles clicks and long clicks bound through ItemClickSupport,
     * tracks selection mode and supplies fast-scroll popup letters. It reads and changes the
     * fragment's musicList directly, and takes stable ids from each MusicInfo.id.
     */
    public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ArtistViewHolder> implements ItemClickSupport.OnItemClickListener,
            View.OnClickListener, ItemClickSupport.OnItemLongClickListener, PopupTextProvider {
        public boolean selectionMode;
        public LayoutInflater inflater;
        /**
         * An insertion-ordered set of at most 10 ids; adding an 11th drops the oldest. A holder
         * attached with a listed id gets an ArtistRefreshTask posted and its id removed; each new
         * load clears the set, and deleted rows are removed from it.
         */
        public Map<Long, Boolean> recentIds = new LinkedHashMap<Long, Boolean>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > 10;
            }
        };

        /**
         * Stable ids are enabled before the adapter is attached so findViewHolderForItemId works
         * in onActivityResult; the constructor also starts the first load.
         */
        public ArtistAdapter(String selection, OnListLoadedListener callback) {
            inflater = LayoutInflater.from(ArtistFragment.this.requireContext());
            setHasStableIds(true);
            startLoading(selection, callback);
        }

        /**
         * Cancels any running load and clears recentIds before starting the new one. The wrapping
         * listener sets querySelection only when that load finishes, so during loading it still
         * names the list on screen.
         */
        public void startLoading(final String selection, final OnListLoadedListener listener) {
            if (loadTask != null)
                loadTask.cancelTask();
            recentIds.clear();
            loadTask = new ArtistLoadTask(activity, ArtistFragment.this, recyclerView, selection,
                    new OnListLoadedListener() {
                        @Override
                        public void onListLoaded() {
                            querySelection = selection;
                            OnListLoadedListener listener1 = listener;
                            if (listener1 != null)
                                listener1.onListLoaded();
                        }
                    });
        }

        /**
         * Captures the first visible row and its top offset before loading, then restores them
         * after the swap. Example: row 5 scrolled 30px up gives position 5 and top -30, and
         * scrollToPositionWithOffset(5, -30) puts it back. With keepPosition false the list
         * returns to the top instead.
         */
        public void reload(final boolean keepPosition) {
            final int position = layoutManager.findFirstVisibleItemPosition();
            View view = layoutManager.findViewByPosition(position);
            final int top;
            // With nothing laid out there is no view for the position, so the offset falls back to
            // 0.
            if (view != null)
                top = view.getTop();
            else
                top = 0;
            startLoading(querySelection, new OnListLoadedListener() {
                @Override
                public void onListLoaded() {
                    if (keepPosition)
                        layoutManager.scrollToPositionWithOffset(position, top);
                    else
                        layoutManager.scrollToPositionWithOffset(0, 0);
                }
            });
        }

        /**
         * Returns true only when the mode changes. Leaving clears every selection first, and this
         * must happen while selectionMode is still true, because selectAll ignores calls outside
         * selection mode. The handler gets message 512 with arg1 1 on entering and 0 on leaving.
         */
        public boolean setSelectionMode(boolean inSelectionMode) {
            if (this.selectionMode != inSelectionMode) {
                Message msg;
                if (!inSelectionMode) {
                    selectAll(false);
                    msg = Message.obtain(handler, 512, 0, 0);
                } else
                    msg = Message.obtain(handler, 512, 1, 0);
                msg.sendToTarget();
                selectionMode = inSelectionMode;
                return true;
            }
            return false;
        }

        /**
         * Does nothing outside selection mode, so callers that want everything selected enter the
         * mode first.
         */
        public void selectAll(boolean selection) {
            if (selectionMode) {
                for (MusicInfo info : musicList) info.selected = selection;
                notifyDataSetChanged();
            }
        }

        /**
         * Sends message 513 with arg1 the selected count and arg2 the list size; 3 selected of 20
         * rows gives arg1 3 and arg2 20.
         */
        public void sendSelectedCount() {
            int selectedCount = 0;
            for (MusicInfo info : musicList) {
                if (info.selected)
                    selectedCount++;
            }
            Message.obtain(handler, 513, selectedCount,
                    musicList.size()).sendToTarget();
        }

        /**
         * Out-of-range positions and calls outside selection mode leave the flags alone, but the
         * list is redrawn either way.
         */
        public final void toggleSelection(int position) {
            if (selectionMode && position >= 0 && position < musicList.size())
                musicList.get(position).selected ^= true;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return musicList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The last row is checked first, so in a one-row list that row gets type 2 and not
            // type 1.
            if (position == getItemCount() - 1)
                return 2;
            if (position == 0)
                return 1;
            return 0;
        }

        @Override
        public ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.list_item1, parent, false);
            // For type 1 the top padding becomes the left padding, and for type 2 the bottom
            // padding does, which sets the outer spacing of the first and last rows.
            view.setPadding(view.getPaddingLeft(), viewType == 1 ? view.getPaddingLeft() : view.getPaddingTop(), view.getPaddingRight(),
                    viewType == 2 ? view.getPaddingLeft() : view.getPaddingBottom());
            return new ArtistViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ArtistViewHolder holder, int position) {
            MusicInfo musicInfo = musicList.get(position);
            // update list item background color
            holder.background.setBackgroundColor(musicInfo.selected ? ContextCompat.getColor(ArtistFragment.this.getActivity(), R.color.colorItemChecked) :
                    0);
            // The two other views show the album and track counts set by the load task, or the
            // unknown-artist and unknown-album strings when those are empty.
            holder.displayName.setText(musicInfo.title);
            holder.artistName.setText(!TextUtils.isEmpty(musicInfo.textTags.artist) ? musicInfo.textTags.artist : ArtistFragment.this.getString(R.string.unknown_artist));
            holder.albumName.setText(!TextUtils.isEmpty(musicInfo.textTags.album) ? musicInfo.textTags.album : ArtistFragment.this.getString(R.string.unknown_album));
            // Every bind hides the art and overflow button, and resets the right padding to
            // activity_horizontal_margin.
            holder.albumArt.setVisibility(View.GONE);
            holder.overflowButton.setVisibility(View.GONE);
            holder.listItem.setPadding(holder.listItem.getPaddingLeft(),
                    holder.listItem.getPaddingTop(),
                    (int) ArtistFragment.this.getResources().getDimension(R.dimen.activity_horizontal_margin),
                    holder.listItem.getPaddingBottom());
        }

        /**
         * Receives clicks from each holder's overflow button, which onBindViewHolder hides, and
         * takes no action.
         */
        @Override
        public void onClick(View v) {
        }

        @Override
        public void onViewAttachedToWindow(ArtistViewHolder holder) {
            // Only listed ids get a refresh, posted to run later on the main thread; the id is
            // then removed, so the refresh fires once for each listing.
            if (recentIds.containsKey(holder.getItemId())) {
                recyclerView.post(new ArtistRefreshTask(this, holder));
                recentIds.remove(holder.getItemId());
            }
        }

        @Override
        public long getItemId(int position) {
            // The MediaStore _ID set by the load task, so ids stay the same across reloads.
            return musicList.get(position).id;
        }

        @Override
        public String getPopupText(int position) {
            MusicInfo musicInfo = musicList.get(position);
            // An empty title gives an empty popup. Otherwise the first character goes through
            // Util.toPinyin, and the first character of that result is shown, or an empty string
            // if the result is empty.
            if (!TextUtils.isEmpty(musicInfo.title) && musicInfo.title.length() > 0) {
                String pinyin = Util.toPinyin(musicInfo.title.charAt(0));
                if (!TextUtils.isEmpty(pinyin) && pinyin.length() > 0)
                    return pinyin.substring(0, 1);
            }
            return "";
        }

        @Override
        public void onItemClick(RecyclerView recyclerView, int position, View view) {
            if (selectionMode) {
                // in selection mode, we click a list item to select it.
                toggleSelection(position);
                sendSelectedCount();
            } else {
                // Opens ArtistActivity with the artist's _ID under "artist_id" and its name under
                // the MediaStore ARTIST column key.
                MusicInfo musicInfo = musicList.get(position);
                Intent i = new Intent(ArtistFragment.this.requireContext(), ArtistActivity.class);
                i.putExtra("artist_id", musicInfo.id);
                i.putExtra(MediaStore.Audio.Artists.ARTIST, musicInfo.title);
                ArtistFragment.this.startActivity(i);
            }
        }

        @Override
        public boolean onItemLongClick(RecyclerView recyclerView, int position, View view) {
            // long press: enter selection mode
            setSelectionMode(true);
            // setSelectionMode does nothing when already selecting, so a long press in selection
            // mode toggles the row just like a click; returning true consumes the press.
            toggleSelection(position);
            sendSelectedCount();
            return true;
        }

        /**
         * 艺术家列表的ViewHolder.
         */
        public class ArtistViewHolder extends RecyclerView.ViewHolder {
            public View background, listItem;
            public ImageView albumArt;
            public TextView displayName;
            public TextView artistName;
            public TextView albumName;
            public ImageButton overflowButton;

            public ArtistViewHolder(View itemView) {
                super(itemView);
                background = itemView.findViewById(R.id.background);
                listItem = itemView.findViewById(R.id.listitem);
                albumArt = (ImageView) itemView.findViewById(R.id.ivAlbumArt);
                displayName = (TextView) itemView.findViewById(R.id.tvDisplayName);
                artistName = (TextView) itemView.findViewById(R.id.tvArtist);
                albumName = (TextView) itemView.findViewById(R.id.tvAlbum);
                overflowButton = (ImageButton) itemView.findViewById(R.id.ibOverflow);
                // Routes the overflow button to the adapter's onClick.
                overflowButton.setOnClickListener(ArtistAdapter.this);
            }
        }
    }

    /**
     * Creating the adapter starts the load at once. The list swap arrives through a callback
     * posted to the main thread, so it runs after setAdapter below. A given position is applied
     * when that first load finishes.
     */
    public final void setupAdapter(final String selection, final ListViewScrollPositionWithOffset positionWithOffset) {
        adapter = new ArtistAdapter(selection, new OnListLoadedListener() {
            @Override
            public void onListLoaded() {
                // restore listview's scroll position
                if (positionWithOffset != null) {
                    // Scroll to (position,offset).
                    layoutManager.scrollToPositionWithOffset(positionWithOffset.position, positionWithOffset.offset);
                }
            }
        });
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Change animations are off and move duration is zero, so notifyItemChanged after an album
        // art load and row moves redraw without animation.
        recyclerView.getItemAnimator().setMoveDuration(0);
        ItemClickSupport.bindItemClick(recyclerView, adapter);
        ItemClickSupport.bindItemLongClick(recyclerView, adapter);
        recyclerView.setAdapter(adapter);
        // The fast scroller takes its popup letters from getPopupText.
        new FastScrollerBuilder(recyclerView).setPopupTextProvider(adapter).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_main, container, false);
        // get the state we saved previously
        ListViewScrollPositionWithOffset positionWithOffset = null;
        String selection = null;
        // State comes from exactly one source, checked in this order: arguments, then saved
        // instance state, then preferences. Arguments reset the scroll to the top and keep the
        // default sort. The other two restore position, sort mode and reverse flag, and saved
        // state also restores selection and sort order.
        if (getArguments() != null) {
            positionWithOffset = new ListViewScrollPositionWithOffset(0, 0);
            selection = getArguments().getString("query_selection", null);
            querySortOrder = getArguments().getString("query_sort_order", null);
        } else if (savedInstanceState != null) {
            positionWithOffset = savedInstanceState.getParcelable("SavedListViewScrollPositionWithOffset");
            selection = savedInstanceState.getString("SavedQuerySelection", null);
            querySortOrder = savedInstanceState.getString("SavedQuerySortBy", null);
            try {
                // A stored name that is not a SortMode constant throws, and the sort falls back to
                // ARTIST.
                orderBy = SortMode.valueOf(savedInstanceState.getString("SavedListOrderBy", orderBy.toString()));
            } catch (Exception ignored) {
                orderBy = SortMode.ARTIST;
            }
            isOrderReversed = savedInstanceState.getBoolean("SavedIsOrderbyReserve", isOrderReversed);
        } else {
            SharedPreferences settings = Util.getPrefs(requireContext());
            positionWithOffset =
                    new ListViewScrollPositionWithOffset(
                            settings.getInt("ArtistFragListViewScrollPosition",
                                    0),
                            settings.getInt("ArtistFragListViewScrollOffset",
                                    0));

            try {
                orderBy = SortMode.valueOf(settings.getString("ArtistFragListOrderBy", orderBy.toString()));
            } catch (Exception ignored) {
                orderBy = SortMode.ARTIST;
            }
            isOrderReversed = settings.getBoolean("ArtistFragIsOrderbyReserve", isOrderReversed);
        }
        // use a linear layout manager
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(layoutManager);
        // The cast throws if the host is not a BatchBaseActivity. With a host, its handler
        // receives the selection messages and setup is posted 50 ms later on the decor view; with
        // none, a new Handler is made and setup runs now.
        final BatchBaseActivity activity2 = (BatchBaseActivity) getActivity();
        String logMessage = "onCreate getActivity:" + activity2;
        if (activity2 != null) {
            handler = activity2.getHandler();
            final String finalSelection = selection;
            final ListViewScrollPositionWithOffset finalPositionWithOffset = positionWithOffset;
            getActivity().getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupAdapter(finalSelection, finalPositionWithOffset);
                }
            }, 50);
        } else {
            handler = new Handler();
            setupAdapter(selection, positionWithOffset);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancelling keeps a pending query from publishing into a destroyed fragment.
        if (loadTask != null)
            loadTask.cancelTask();
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public boolean onMenuItemClick2(MenuItem menuItem) {
        // Cases that break end by reporting the selected count through message 513; cases that
        // return, and any unknown item, skip that report.
        switch (menuItem.getItemId()) {
            case R.id.action_fullselect:
                adapter.selectAll(true);
                break;
            case R.id.action_exit:
                activity.finish();
                return true;
            case R.id.action_refresh:
                // Calls MusicTag.trimCache, then reloads keeping the scroll position.
                MusicTag.trimCache();
                // clearAllAlbumArt resets every item before the reload replaces the list.
                clearAllAlbumArt();
                if (adapter != null)
                    adapter.reload(true);
                return true;
            case R.id.action_sorting:
                if (adapter != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // Set the dialog title
                    builder.setTitle(R.string.title_sorting);
                    // The layout supplies rbArtist, rbDate and cbReserve, which are looked up on
                    // the shown dialog below.
                    builder.setView(R.layout.dialog_sorting_media);
                    // Add the buttons
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Dialog dlg = (Dialog) dialog;
                            RadioButton rb = (RadioButton) dlg.findViewById(R.id.rbDate);
                            CheckBox cb = (CheckBox) dlg.findViewById(R.id.cbReserve);
                            // Any state other than rbDate checked means ARTIST. The new order
                            // applies through artistComparator on a reload that scrolls to the
                            // top, and while querySortOrder is set the comparator still sorts by
                            // name ascending.
                            orderBy = rb.isChecked() ? SortMode.DATE : SortMode.ARTIST;
                            isOrderReversed = cb.isChecked();
                            orderBy.toString();
                            adapter.reload(false);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    // Views are looked up on the dialog returned by builder.show(), so the custom
                    // layout must already be inflated there.
                    AppCompatDialog dialog = builder.show();
                    RadioButton rbArtist = (RadioButton) dialog.findViewById(R.id.rbArtist);
                    RadioButton rbAlbum = (RadioButton) dialog.findViewById(R.id.rbDate);
                    CheckBox cbReserve = (CheckBox) dialog.findViewById(R.id.cbReserve);
                    // Shows both radio buttons and presets them and the reverse box from the
                    // current orderBy and isOrderReversed.
                    rbArtist.setVisibility(View.VISIBLE);
                    rbAlbum.setVisibility(View.VISIBLE);
                    if (orderBy == SortMode.DATE)
                        rbAlbum.setChecked(true);
                    else
                        rbArtist.setChecked(true);
                    cbReserve.setChecked(isOrderReversed);
                }
                return true;
            case R.id.action_intervalselect:
                // Fills the gap between the first and last selected rows. Example: rows 2 and 6
                // selected give firstIdx 2 and lastIdx 6, so rows 3, 4 and 5 become selected. A
                // single selection leaves lastIdx null, and adjacent rows, a gap of 1, change
                // nothing.
                if (adapter.selectionMode) {
                    Integer firstIdx = null;
                    Integer lastIdx = null;
                    for (int i = 0; i < musicList.size(); i++) {
                        if (musicList.get(i).selected) {  // selected
                            if (firstIdx == null)
                                firstIdx = i;
                            else
                                lastIdx = i;
                        }
                    }
                    if (firstIdx != null
                            && lastIdx != null
                            && (lastIdx - firstIdx > 1)) {
                        // selection between firstIdx and lastIdx
                        for (int i = firstIdx + 1; i < lastIdx; i++) {
                            musicList.get(i).selected = true;
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.action_clearselect:
                adapter.selectAll(false);
                break;
            default:
                // Unknown items return without sending a selected count.
                return true;
        }
        adapter.sendSelectedCount();
        return true;
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        if (result != Activity.RESULT_OK)
            return;
        // Handles request code 512 only, with the edited MusicInfo under "result_data". The row is
        // found by stable id, so only a row with a bound holder is updated; other rows keep their
        // old data until the next load.
        if (request == 512) {
            MusicInfo musicInfo = data.getParcelableExtra("result_data");
            if (musicInfo != null) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForItemId(musicInfo.id);
                if (holder != null) {
                    final int idx = holder.getAdapterPosition();
                    // When is_deletefile is set, the row is removed and its id dropped from
                    // recentIds.
                    if (data.getBooleanExtra("is_deletefile", false)) {
                        musicList.remove(idx);
                        ((ArtistAdapter) recyclerView.getAdapter()).notifyItemRangeRemoved(idx, 1);
                        ((ArtistAdapter) recyclerView.getAdapter()).recentIds.remove(musicInfo.id);
                    } else {
                        MusicInfo listInfo = musicList.get(idx);
                        // Copies the returned fields into the list's own object, so the adapter
                        // keeps the same instance.
                        listInfo.copyFrom(musicInfo);
                        // reload the album art, then refresh the list item
                        final WeakReference<RecyclerView> viewRef = new WeakReference<>(recyclerView);
                        // Loads album art at the albumart_width and albumart_height dimensions on
                        // the low-priority executor. The callback holds the list only weakly and
                        // looks the holder up again by id, because its position may have changed
                        // by the time loading ends.
                        listInfo.loadAlbumArtDefault(activity.getApplicationContext(), null,
                                getResources().getDimension(R.dimen.albumart_width),
                                getResources().getDimension(R.dimen.albumart_height),
                                true, true, true, 0,
                                Constant.lowPriorityExecutor,
                                new ArtworkLoader.LoadCallback() {
                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onLoaded(ArtworkLoader.LoadResult result) {
                                        RecyclerView view = viewRef.get();
                                        if (view != null) {
                                            RecyclerView.ViewHolder vh22 = view.findViewHolderForItemId(musicInfo.id);
                                            // then update list item album art
                                            if (vh22 != null)
                                                view.getAdapter().notifyItemChanged(vh22.getAdapterPosition());
                                        }
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * 当前Fragment是否处于选择模式.
     *
     * @return 是否处于选择模式中
     */
    @Override
    public boolean isSelectionMode() {
        return adapter != null && adapter.selectionMode;
    }

    /**
     * Redraws the list; an artist row doesn't change with one song's id.
     */
    @Override
    public void refreshSong(long songId, long newSongId) {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void selectAll() {
        // Enters selection mode first, since adapter.selectAll ignores calls outside it, then
        // reports the count.
        if (adapter != null) {
            adapter.setSelectionMode(true);
            adapter.selectAll(true);
            adapter.sendSelectedCount();
        }
    }

    /**
     * 退出选择模式, 返回选择模式是否发生了改变.
     */
    @Override
    public boolean exitSelectionMode() {
        return adapter != null && adapter.setSelectionMode(false);
    }

    @Override
    public ItemKind getItemKind() {
        return ItemKind.ARTIST;
    }

    @Override
    public void saveListState() {
        // Writes the keys read by the preference branch of onCreateView: first visible row, its
        // top offset, sort mode and reverse flag. querySelection is not stored here.
        final int position = layoutManager.findFirstVisibleItemPosition();
        View view = layoutManager.findViewByPosition(position);
        final int top;
        if (view != null)
            top = view.getTop();
        else
            top = 0;
        SharedPreferences.Editor editor = Util.getPrefs(requireContext()).edit();
        editor.putInt("ArtistFragListViewScrollPosition", position);
        editor.putInt("ArtistFragListViewScrollOffset", top);
        editor.putString("ArtistFragListOrderBy", orderBy.toString());
        editor.putBoolean("ArtistFragIsOrderbyReserve", isOrderReversed);
        editor.apply();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Writes the keys read by the saved-state branch of onCreateView, including querySelection
        // and querySortOrder, so a filtered list comes back filtered.
        final int position = layoutManager.findFirstVisibleItemPosition();
        View view = layoutManager.findViewByPosition(position);
        final int top;
        if (view != null)
            top = view.getTop();
        else
            top = 0;
        outState.putParcelable("SavedListViewScrollPositionWithOffset",
                new ListViewScrollPositionWithOffset(position, top));
        outState.putString("SavedQuerySelection", querySelection);
        outState.putString("SavedQuerySortBy", querySortOrder);
        outState.putString("SavedListOrderBy", orderBy.toString());
        outState.putBoolean("SavedIsOrderbyReserve", isOrderReversed);
    }

    @Override
    public void refresh() {
        // Reloads with the current querySelection and keeps the scroll position.
        if (adapter != null)
            adapter.reload(true);
    }

    /**
     * 调用<b>每个</b>音频元素的clearAlbumArt()方法; the text tags hold the MediaStore data, so they stay.
     */
    @Override
    public void clearAllAlbumArt() {
        for (MusicInfo musicInfo : musicList) {
            musicInfo.clearAlbumArt();
        }
    }
}
