/*
 * Lists the device's audio files from MediaStore in a RecyclerView, with sorting, a multi-select
 * mode and per-item popup actions. A SongLoadTask runs on Constant.tagIoExecutor: it queries
 * MediaStore, filters and sorts rows, and publishes the full list to the inherited musicList. It
 * then reads tags from files whose duration MediaStore did not report, and removes short items in
 * batches on the UI thread. The adapter reads musicList by position. lastId records the highest
 * _ID seen, so the onResume restore task can append only newer rows. Selection changes go to the
 * activity handler as messages 512 (mode) and 513 (counts).
 */
package com.pelreren.musictageditor.Fragment;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.SimpleItemAnimator;

import me.zhanghai.android.fastscroll.FastScrollerBuilder;
import me.zhanghai.android.fastscroll.PopupTextProvider;

import app.batch.dialog.ActivityCallbacks;
import app.batch.dialog.BatchBaseActivity;
import app.callback.BaseMusicFragment;
import app.callback.DeleteFileCallback;
import app.callback.MediaScanCallback;
import app.callback.SongItemCallback;
import app.callback.SongRefreshTask;
import app.download.ItemKind;
import app.feedback.ItemClickSupport;
import app.scan.BaseBatchService;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Object.ListViewScrollPositionWithOffset;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.SongDetailActivity;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * State here drives both sorting and reloading: sortBy, reverseOrder and sortOrder feed
 * songComparator, and selection holds the query of the last published load. musicList, from the
 * base class, is the one list shared by the load task and the adapter.
 */
public class SongFragment extends BaseMusicFragment {

	/**
	 * One MediaStore load. In replace mode it builds the list from scratch. In append mode it
	 * starts from a copy of the current musicList and queries only rows above lastId. Results
	 * reach the fragment through onProgressUpdate: a true flag swaps in the whole list, and a
	 * false flag with a set removes short items found later.
	 */
	public static class SongLoadTask extends AsyncTask<Void, Object, String> {
		
		/**
		 * Each callback re-reads this reference and stops on null, so a running task does not keep
		 * a destroyed fragment reachable.
		 */
		public WeakReference<SongFragment> fragmentRef;
		/**
		 * Working list built on the background thread; it is copied into musicList only by the
		 * full-refresh progress update.
		 */
		public ArrayList<MusicInfo> songs = new ArrayList<>();
		/**
		 * Short-duration items found during the tag pass; only the background thread touches this
		 * set, and it is drained by takeRemovedSongs.
		 */
		public HashSet<MusicInfo> removedSongs = new HashSet<>();
		public String selection;
		public ScrollCallback callback;
		public boolean appendMode;
		/**
		 * Highest _ID seen in this run, counting rows that were filtered out. It is written to
		 * frag.lastId only in onPostExecute.
		 */
		public long maxId;

		public SongLoadTask(SongFragment frag, String query, ScrollCallback callback, boolean appendMode) {
			fragmentRef = new WeakReference<>(frag);
			// Append example: with query "is_music=1" and lastId 40, the selection becomes
			// "is_music=1 and _id >= 41"; a blank query gives just "_id >= 41".
			if (appendMode) {
				query= (StringUtils.isNotBlank(query) ? query + " and " : "")
						+ MediaStore.Audio.Media._ID + " >= " + (frag.lastId + 1);
				// Existing items are copied in so the later sort yields the merged, fully ordered
				// list.
				songs.addAll(frag.musicList);
				maxId = frag.lastId;
				this.appendMode = true;
			} else {
				// Replace mode resets the fragment's lastId right away, on the UI thread, before
				// any rows are read.
				maxId = 0;
				frag.lastId = 0;
			}

			selection = query;
			this.callback = callback;
		}

		@Override
		public void onPreExecute() {
			SongFragment frag = fragmentRef.get();
			// A task cancelled here stops at its first isCancelled check and ends through
			// onCancelled, which dismisses the dialog.
			if (frag == null || !Util.isActivityAlive(frag.activity)) {
				cancel(true);
			} else {
				// Only a full load shows the progress dialog; append loads run without one.
				if (!appendMode)
					frag.showDialog();
			}
		}

		@Override
		public String doInBackground(Void... params) {
			final SongFragment frag = fragmentRef.get();
			String result = null;
			if (frag != null) {
				Cursor cursor = null;
				boolean hasValid = false;
				try {
					// A null projection returns every column, and no sort order is requested;
					// ordering is done in memory by songComparator.
					cursor = frag.activity.getApplicationContext().getContentResolver().query(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							null, selection, null, null);
					while (cursor != null &&
							cursor.moveToNext() && !isCancelled()) {
						MusicInfo info = new MusicInfo(
								StringUtils.defaultString(
										cursor.getString(cursor.getColumnIndexOrThrow(MediaStore
												.Audio.AudioColumns.TITLE))),
								StringUtils.defaultString(
										cursor.getString(cursor.getColumnIndexOrThrow(MediaStore
												.Audio.AudioColumns.DATA))), false);
						info.id = cursor.getLong(cursor.getColumnIndexOrThrow(
								MediaStore.Audio.AudioColumns._ID));
						info.albumId = cursor.getLong(
								cursor.getColumnIndexOrThrow(
										MediaStore.Audio.AudioColumns.ALBUM_ID));
						info.artistId = cursor.getLong(
								cursor.getColumnIndexOrThrow(
										MediaStore.Audio.AudioColumns.ARTIST_ID));
						info.textTags.title =
								StringUtils.defaultString(
										cursor.getString(cursor.getColumnIndexOrThrow(
												MediaStore.Audio.AudioColumns.TITLE)));
						info.textTags.artist =
								StringUtils.defaultString(
										cursor.getString(cursor.getColumnIndexOrThrow(
												MediaStore.Audio.AudioColumns.ARTIST)));
						info.textTags.album =
								StringUtils.defaultString(
										cursor.getString(cursor.getColumnIndexOrThrow(
												MediaStore.Audio.AudioColumns.ALBUM)));
						info.textTags.composer =
								StringUtils.defaultString(
										cursor.getString(cursor.getColumnIndexOrThrow(
												MediaStore.Audio.AudioColumns.COMPOSER)));
						info.textTags.year =
								StringUtils.defaultString(
										cursor.getString(cursor.getColumnIndexOrThrow(
												MediaStore.Audio.AudioColumns.YEAR)));
						info.textTags.track =
								cursor.getInt(
										cursor.getColumnIndexOrThrow(
												MediaStore.Audio.AudioColumns.TRACK));
						info.textTags.trackStr =
								String.valueOf(
									info.textTags.track);
						info.date =
								cursor.getInt(
										cursor.getColumnIndexOrThrow(
												MediaStore.Audio.AudioColumns.DATE_ADDED));
						// ALBUM_ARTIST is read in its own try, so if getColumnIndexOrThrow throws
						// for that column the row is still kept with albumArtist unset.
						try {
							info.textTags.albumArtist =
								StringUtils.defaultString(
									cursor.getString(cursor.getColumnIndexOrThrow(
											MediaStore.Audio.AudioColumns.ALBUM_ARTIST)));
						} catch (Exception exception) {
							exception.printStackTrace();
						}
						int duration = cursor.getInt(
								cursor.getColumnIndexOrThrow(
										MediaStore.Audio.AudioColumns.DURATION));
						// A row is kept only when it is a supported, non-ignored file whose
						// duration is either unknown (zero) or at least Constant.durationOfIgnoreMedias; a zero
						// duration is left null so the tag pass below reads it from the file.
						if (Util.isAudioFile(info.path) && !info.isInIgnoredDir() &&
								(duration == 0 || duration >= Constant.durationOfIgnoreMedias)) {
							if (duration != 0) {
								info.numTags.durationMs = duration;
							}
							songs.add(info);
							hasValid = true;
						}
						// maxId also advances for rejected rows, so the next append query does not
						// read them again.
						maxId = Math.max(maxId, info.id);
					}
					// Returning null after a cancel means AsyncTask calls onCancelled instead of
					// onPostExecute.
					if (isCancelled()) {
						return null;
					}

					int n = songs.size();
					// In append mode this sorts old and new items together under the current
					// comparator.
					if (hasValid)
						Collections.sort(songs, frag.songComparator);
				} catch (Exception ex) {
					// The message becomes the result and is shown as a toast in onPostExecute.
					// hasValid may already be true, so the rows read before the error are still
					// published.
					ex.printStackTrace();
					result = "SongFragment error: " + ex.toString();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				if (hasValid) {
					// The whole list goes to the UI before the slow per-file tag pass, so the user
					// sees songs at once; later removals come as incremental updates.
					publishProgress(true);

					// A non-positive durationOfIgnoreMedias turns the duration filter off, so the tag pass is
					// skipped.
					if (Constant.durationOfIgnoreMedias <= 0) {
						return result;
					}
					long time = SystemClock.uptimeMillis();
					// Only items whose durationMs is still null open their file. If openFile fails
					// the item stays in the list with its duration unknown.
					for (int i = 0; i < songs.size(); i++) {
						if (isCancelled())
							return null;
						MusicInfo info = songs.get(i);
						if (info.numTags.durationMs == null) {
							MusicTag tag = new MusicTag();
							if (tag.openFile(info.path)) {
								info.numTags.loadFrom(tag);
								String itemLog = "songfrag item:" + info.title
										+ "," + info.path + ","
										+ info.numTags.durationMs;
								// Items that isShortDuration flags after their tags load are
								// queued for removal rather than removed here, since musicList
								// belongs to the UI thread.
								if (info.isShortDuration()) {
									String removeLog = "songfrag remove item:" + info.title
											+ "," + info.path + ","
											+ info.numTags.durationMs;
									// collected here, removed from the list on the UI thread
									removedSongs.add(info);
									long now = SystemClock.uptimeMillis();
									// Removals are batched to at most about one publish per 500
									// ms. Example: with the pass starting at t=0 and short items
									// found at 600 and 800 ms, the first goes out at 600 and the
									// second waits until 1100 ms or the final flush.
									if (now - time >= 500) {
										publishProgress(false, takeRemovedSongs());
										time = now;
									}
								}
								tag.close();
							}
						}
					}
					// Flushes any items that were still held back by the 500 ms throttle.
					if (!removedSongs.isEmpty()) {
						publishProgress(false, takeRemovedSongs());
					}
				}
			}
			return result;
		}

		/**
		 * Hands over a copy and clears the field, so the UI thread gets its own set while this
		 * task keeps adding. It returns null when nothing is pending, and onProgressUpdate accepts
		 * a null set.
		 */
		public final HashSet<MusicInfo> takeRemovedSongs() {
			HashSet<MusicInfo> items = null;
			if (!removedSongs.isEmpty()) {
				items = new HashSet<>(removedSongs);
				removedSongs.clear();
			}
			return items;
		}

		@Override
		public void onProgressUpdate(Object... values) {
			SongFragment frag = fragmentRef.get();
			if (frag == null)
				return;
			// values[0] is the full-refresh flag; values[1], when present, is the set of items to
			// drop.
			boolean fullRefresh = (boolean) values[0];
			HashSet<MusicInfo> outSet = null;
			if (values.length > 1) {
				outSet = (HashSet<MusicInfo>) values[1];
			}
			if (frag.recyclerView != null) {
				if (!fullRefresh) {
					// filter the removed item from adapter
					if (outSet != null) {
						int i = 0;
						// i is not advanced after a removal because the next item shifts into slot
						// i. Example: removing index 3 of [a,b,c,d,e] leaves e at index 3, which
						// is checked next. The loop stops early once the set is empty.
						while (i < frag.musicList.size() && !isCancelled() && !outSet.isEmpty()) {
							MusicInfo item = frag.musicList.get(i);
							if (outSet.contains(item)) {
								String removeLog = "songfrag remove item1:" + item.title
										+ "," + item.path + ","
										+ item.numTags.durationMs;
								frag.musicList.remove(i);
								frag.adapter.onItemRemoved(i, item.id);
								outSet.remove(item);
								continue;
							}
							i++;
						}
					}
					frag.recyclerView.getAdapter().notifyDataSetChanged();
				} else {
					// Full refresh: the list is replaced, the dialog closed and the callback run,
					// which is where scroll positions are restored.
					frag.musicList.clear();
					frag.musicList.addAll(songs);
					frag.recyclerView.getAdapter().notifyDataSetChanged();
					frag.dismissDialog();
					if (callback != null)
						callback.onReady();
				}
			} else
				cancel(true);
		}

		@Override
		public void onPostExecute(String result) {
			SongFragment frag = fragmentRef.get();
			if (frag != null && frag.recyclerView != null) {
				if (result != null) {
					Toast.makeText(frag.requireContext(), result, Toast.LENGTH_LONG).show();
				}
				// lastId is updated only on normal completion. A cancelled task leaves it as is,
				// which in replace mode is the 0 set by the constructor.
				frag.lastId = maxId;
				frag.recyclerView.getAdapter().notifyDataSetChanged();
				frag.dismissDialog();
			}
		}

		@Override
		public void onCancelled(String result) {
			SongFragment frag = fragmentRef.get();
			if (frag != null)
				frag.dismissDialog();
		}
	}

	/**
	 * Primary sort key. The constant name is saved to preferences and saved state and read back
	 * with valueOf, so renaming a constant invalidates stored values.
	 */
	public enum SortOrder {
		TITLE,
		ALBUM,
		ARTIST,
		YEAR,
		DATE
	}

	/**
	 * Runs once, after a full list has been published to musicList.
	 */
	public interface ScrollCallback {
		public void onReady();
	}

	/**
	 * Binds musicList rows, handles item clicks, long clicks, the overflow popup and the
	 * fast-scroll popup text. Stable ids come from MusicInfo.id, so ids must be unique within the
	 * list.
	 */
	public class SongAdapter extends RecyclerView.Adapter implements ItemClickSupport.OnItemClickListener,
			View.OnClickListener, ItemClickSupport.OnItemLongClickListener, PopupTextProvider  {

		public LayoutInflater inflater;
		/**
		 * Capped at 10 entries: removeEldestEntry drops the oldest insertion when an 11th is
		 * added. When a view whose id is here reattaches, a SongRefreshTask is posted for it and
		 * the id is dropped.
		 */
		public Map<Long, Boolean> recentIds;
		/**
		 * Change this only through setSelectionMode, so the activity handler is told about each
		 * switch.
		 */
		public boolean selectionMode;

		public SongAdapter(String query, ScrollCallback scrollCallback) {
			inflater = LayoutInflater.from(SongFragment.this.requireContext());

			recentIds = new LinkedHashMap<Long, Boolean>() {
				@Override
				public boolean removeEldestEntry(Map.Entry eldest) {
					return size() > 10;
				}
			};

			setHasStableIds(true);
			// Creating the adapter starts the first load.
			loadSongs(query, scrollCallback);
		}

		public void loadSongs(final String query,
									 final ScrollCallback scrollCallback) {
			// Both tasks are cancelled so an older load cannot publish over the newer one.
			if (restoreTask != null)
				restoreTask.cancel(true);
			if (loadTask != null)
				loadTask.cancel(true);
			recentIds.clear();
			loadTask = new SongLoadTask(SongFragment.this, query, new ScrollCallback() {
				@Override
				public void onReady() {
					// selection changes only when a load actually publishes, so refresh, onResume
					// and saved state always use the query of the list on screen.
					selection = query;
					if (scrollCallback != null)
						scrollCallback.onReady();
				}
			}, false);
			loadTask.executeOnExecutor(Constant.tagIoExecutor);
		}

		@Override
		public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = inflater.inflate(R.layout.list_item1, parent, false);
			// Type 1 (first row) gets a top padding equal to its left padding, and type 2 (last
			// row) gets a bottom padding equal to it. With one item, position 0 is also the last,
			// so it gets type 2.
			itemView.setPadding(itemView.getPaddingLeft(),
					viewType == 1 ? itemView.getPaddingLeft() : itemView.getPaddingTop(),
					itemView.getPaddingRight(),
					viewType == 2 ? itemView.getPaddingLeft() : itemView.getPaddingBottom());
			return new SongViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			SongViewHolder holder = (SongViewHolder) viewHolder;
			MusicInfo song = musicList.get(position);
			holder.backgroundView.setBackgroundColor(
				song.selected ? ContextCompat.getColor(SongFragment.this.getActivity(), R.color.colorItemChecked) : 0);
			holder.titleView.setText(song.title);
			holder.artistView.setText(!TextUtils.isEmpty(song.textTags.artist) ?
					song.textTags.artist : SongFragment.this.getString(R.string.unknown_artist));
			holder.albumView.setText(!TextUtils.isEmpty(song.textTags.album) ?
					song.textTags.album : SongFragment.this.getString(R.string.unknown_album));
			// load album art
			MusicInfo oldItem = (MusicInfo) holder.albumArtView.getTag();
			// The tag holds the song last bound to this view. When the view is reused for another
			// song, that song's pending art load is cancelled.
			if (oldItem != null && oldItem != song)
				oldItem.cancelLoad();
			WeakReference<RecyclerView> listRef = new WeakReference<>(recyclerView);
			Bitmap bm = song.loadAlbumArtDefault(SongFragment.this.requireContext(), null,
					SongFragment.this.getResources().getDimension(R.dimen.albumart_width),
					SongFragment.this.getResources().getDimension(R.dimen.albumart_height),
					true, true, false,
					song.numTags.durationMs == null ? 1 : 0,
					Constant.lowPriorityExecutor,
					new SongItemCallback(
							SongAdapter.this, listRef, position, song));
			holder.albumArtView.setTag(song);
			// A bitmap returned at once is shown cropped. Otherwise the placeholder icon is shown
			// centred, and a later result goes through SongItemCallback, which gets the adapter, a
			// weak list reference and this position.
			if (bm != null) {
				holder.albumArtView.setImageBitmap(bm);
				holder.albumArtView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				holder.albumArtView.setImageResource(R.drawable.ic_audiotrack_black_36dp);
				holder.albumArtView.setScaleType(ImageView.ScaleType.CENTER);
			}
			holder.overflowButton.setVisibility(View.VISIBLE);
		}

		@Override
		public int getItemCount() {
			return musicList.size();
		}

		@Override
		public long getItemId(int position) {
			return musicList.get(position).id;
		}

		@Override
		public int getItemViewType(int position) {
			// The last position is checked first, so a one-item list gets type 2.
			if (position == musicList.size() - 1)
				return 2;
			if (position == 0)
				return 1;
			return 0;
		}

		@Override
		public String getPopupText(int position) {
			MusicInfo song = musicList.get(position);
			// Returns the first character of Util.toPinyin applied to the title's first character.
			// It returns an empty string when the title or that result is empty.
			if (TextUtils.isEmpty(song.title) ||
					song.title.length() <= 0)
				return "";
			String portuguese = Util.toPinyin(
					song.title.charAt(0));
			if (TextUtils.isEmpty(portuguese) ||
					portuguese.length() <= 0)
				return "";
			return portuguese.substring(0, 1);
		}

		@Override
		public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
			SongViewHolder songHolder = (SongViewHolder) holder;
			// Reattached rows in recentIds get a refresh posted to the list, which runs after the
			// current layout pass.
			if (recentIds.containsKey(songHolder.getItemId())) {
				recyclerView.post(
						new SongRefreshTask(this, songHolder));
				recentIds.remove(songHolder.getItemId());
			}
		}

		@Override
		public void onItemClick(RecyclerView parent,
								int pos, final android.view.View view) {
			if (selectionMode) {
				toggleSelection(pos);
				sendSelectionCount();
			} else {
				// Opens the detail screen with request code 512; onActivityResult handles the
				// return and removes the row if the file was deleted.
				MusicInfo musicInfo = musicList.get(pos);
				Intent intent = new Intent(SongFragment.this.requireContext(), SongDetailActivity.class);
				intent.putExtra("song", musicInfo);
				SongFragment.this.startActivityForResult(intent, 512);
			}
		}

		// interface for OnItemLongClickListener
		@Override
		public boolean onItemLongClick(RecyclerView parent, int pos, View v) {
			// A long click always enters selection mode, then flips the pressed item and reports
			// the new count.
			setSelectionMode(true);
			toggleSelection(pos);
			sendSelectionCount();
			return true;
		}

		@Override
		public void onClick(View v) {
			// The overflow button sits two levels below the row view, so its grandparent is the
			// child that RecyclerView maps back to a position.
			View listItem = (android.view.View) v.getParent().getParent();
			int pos = recyclerView.getChildAdapterPosition(listItem);
			final MusicInfo musicInfo = musicList.get(pos);
			final File file = new File(musicInfo.path);
			PopupMenu popup = new PopupMenu(v.getContext(), v);
			activity.getMenuInflater().inflate(R.menu.listitem_file_popup, popup.getMenu());
			Menu menu = popup.getMenu();
			// For an existing file, editing, renaming and deleting are disabled in selection mode.
			// For a missing file, only delete is left visible.
			if (file.exists()) {
				menu.findItem(R.id.action_edittags).setEnabled(!selectionMode);
				menu.findItem(R.id.action_renamefile).setEnabled(!selectionMode);
				menu.findItem(R.id.action_deletefile).setEnabled(!selectionMode);
			} else {
				for (int i = 0; i < menu.size(); i++) {
					MenuItem menuItem = menu.getItem(i);
					menuItem.setVisible(menuItem.getItemId() == R.id.action_deletefile);
				}
			}
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				// Computed once when the listener is created, so share and play use the same Uri
				// for this file.
				public final Uri uri = Util.fileUri(v.getContext(), file, true);
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
						case R.id.action_share: {
							Util.shareAudio(SongFragment.this.getActivity(), uri);
							break;
						}
						case R.id.action_playmusic: {
							Util.openAudio(SongFragment.this.getActivity(), uri);
							break;
						}
						case R.id.action_edittags: {
							// Reuses the row click, so in selection mode this flips the selection
							// instead of opening the editor.
							onItemClick(getOuterFragment().recyclerView, pos, listItem);
							break;
						}
						case R.id.action_renamefile: {
							Fragment frag = getOuterFragment();
							if (frag.getActivity() instanceof BatchBaseActivity)
								((BatchBaseActivity)frag.getActivity()).showRenameFileDialog(
										musicInfo, false, false, false);
							break;
						}
						case R.id.action_relatedfilename: {
							// Selects this item in selection mode before starting automatic
							// matching for filenames.
							SongFragment frag = getOuterFragment();
							if (frag.adapter != null) {
								frag.adapter.setSelectionMode(true);
								frag.adapter.toggleSelection(pos);
								frag.adapter.sendSelectionCount();
							}
							if (!((BaseBatchService) null).isAnyRunning()) {
								frag.autoMatch(R.id.fabRelFilenames, true);
							}
							break;
						}
						case R.id.action_deletefile: {
							deleteItem(getOuterFragment(), pos);
							break;
						}
						case R.id.action_mediastoreproperty: {
							Util.showMediaStoreProperties(SongFragment.this.requireContext(), musicInfo.path);
							break;
						}
						case R.id.action_fileproperty: {
							Util.showFileProperties(SongFragment.this.requireContext(), musicInfo);
							break;
						}
						default:
							break;
					}
					return true;
				}
			});
			popup.show();
		}

		// toggle the item selected status
		public final void toggleSelection(int pos) {
			// Out-of-range positions and calls outside selection mode change nothing, but the list
			// is still redrawn.
			if (selectionMode && pos >= 0 && pos < musicList.size()) {
				final MusicInfo item = musicList.get(pos);
				item.selected = !item.selected;
			}
			notifyDataSetChanged();
		}

		public void selectAll(boolean flag) {
			// Does nothing outside selection mode; callers that want everything selected switch
			// the mode on first.
			if (selectionMode) {
				for (MusicInfo item : musicList) {
					item.selected = flag;
				}
				notifyDataSetChanged();
			}
		}

		public boolean setSelectionMode(boolean selMode) {
			// Returns true only on an actual change. Leaving the mode clears every selection
			// first. The handler gets what=512 with arg1 set to 1 on entry and 0 on exit.
			if (selectionMode != selMode) {
				Message msg;
				if (!selMode) {
					selectAll(false);
					msg = Message.obtain(handler, 512, 0, 0);
				} else {
					msg = Message.obtain(handler, 512, 1, 0);
				}
				msg.sendToTarget();
				selectionMode = selMode;
				return true;
			} else
				return false;
		}

		public void sendSelectionCount() {
			// Sends what=513 with arg1 the selected count and arg2 the list size; for example, 3
			// of 20 selected gives arg1=3, arg2=20.
			int cnt = 0;
			for (MusicInfo item : musicList) {
				if (item.selected)
					cnt++;
			}
			Message.obtain(handler, 513, cnt,
					musicList.size()).sendToTarget();
		}

		public void refresh(final boolean restoreScroll) {
			// The first visible position and its top offset are taken before the reload. They are
			// applied to the new list, so they point to the same index, which is not always the
			// same song.
			final int position = layoutManager.findFirstVisibleItemPosition();
			View view = layoutManager.findViewByPosition(position);
			final int offset = (view == null) ? 0 : view.getTop();
			loadSongs(selection, new ScrollCallback() {
				@Override
				public void onReady() {
					if (restoreScroll) {
						layoutManager.scrollToPositionWithOffset(position, offset);
					} else {
						layoutManager.scrollToPositionWithOffset(0, 0);
					}
				}
			});
		}

		// notify the change in the item region of the song list
		public void onItemRemoved(int idx, long id) {
			// Removes one row and drops its id from recentIds; the caller must already have
			// removed the item from musicList.
			notifyItemRangeRemoved(idx, 1);
			recentIds.remove(id);
		}

		final SongFragment getOuterFragment() {
			return SongFragment.this;
		}

		public class SongViewHolder extends RecyclerView.ViewHolder {
			public View backgroundView;
			public ImageView albumArtView;
			public TextView titleView;
			public TextView artistView;
			public TextView albumView;
			public ImageButton overflowButton;

			public SongViewHolder(View itemView) {
				super(itemView);
				backgroundView = itemView.findViewById(R.id.background);
				itemView.findViewById(R.id.listitem);
				albumArtView = (ImageView) itemView.findViewById(R.id.ivAlbumArt);
				titleView = (TextView) itemView.findViewById(R.id.tvDisplayName);
				artistView = (TextView) itemView.findViewById(R.id.tvArtist);
				albumView = (TextView) itemView.findViewById(R.id.tvAlbum);
				overflowButton = (ImageButton) itemView.findViewById(R.id.ibOverflow);
				// Every row's overflow button is handled by the adapter's onClick.
				overflowButton.setOnClickListener(SongAdapter.this);
			}
		}

		public SongFragment fragment = SongFragment.this;
	}

	// comparator for sorting the list
	public Comparator<MusicInfo> songComparator = new Comparator<MusicInfo>() {
		@Override
		public int compare(MusicInfo song1, MusicInfo song2) {
			if (sortOrder == null) {
				switch (sortBy) {
					// Album sort: songs on the same album are ordered by title ascending, whatever
					// reverseOrder says.
					case ALBUM: {
						if (song1.textTags.album.equals(
								song2.textTags.album))
							return Collator.getInstance(
									Locale.getDefault()).compare(song1.title,
											song2.title);
						else {
							if (reverseOrder)
								return Collator.getInstance(
										Locale.getDefault()).compare(song2.textTags.album,
											song1.textTags.album);
							else
								return Collator.getInstance(
										Locale.getDefault()).compare(song1.textTags.album,
											song2.textTags.album);
						}
					}
					case ARTIST: {
						// Artist sort: the same artist falls back to album and then title, both
						// ascending.
						if (song1.textTags.artist.equals(
								song2.textTags.artist))
							if (!song1.textTags.album.equals(
									song2.textTags.album))
								return Collator.getInstance(
										Locale.getDefault()).compare(song1.textTags.album,
											song2.textTags.album);
							else
								return Collator.getInstance(
									Locale.getDefault()).compare(song1.title,
										song2.title);
						else {
							if (reverseOrder)
								return Collator.getInstance(
										Locale.getDefault()).compare(song2.textTags.artist,
											song1.textTags.artist);
							else
								return Collator.getInstance(
										Locale.getDefault()).compare(song1.textTags.artist,
											song2.textTags.artist);
						}
					}
					case YEAR: {
						// Year is compared as text, so "1999" sorts before "2001" and an empty
						// year before both.
						if (song1.textTags.year.equals(
								song2.textTags.year))
							return Collator.getInstance(
									Locale.getDefault()).compare(song1.title,
										song2.title);
						else {
							if (reverseOrder)
								return Collator.getInstance(
										Locale.getDefault()).compare(song2.textTags.year,
											song1.textTags.year);
							else
								return Collator.getInstance(
										Locale.getDefault()).compare(song1.textTags.year,
											song2.textTags.year);
						}
					}
					case DATE: {
						// Date difference example: dates 1000 and 900 give 100, so song1 sorts
						// after; reversed, -100. Equal dates fall back to the _ID difference, cast
						// to int.
						int diff = (int) (song1.date -
								song2.date);
						if (diff != 0)
							return reverseOrder ? -diff : diff;
						else {
							long cmp;
							if (reverseOrder)
								cmp = song2.id - song1.id;
							else
								cmp = song1.id - song2.id;
							return (int) cmp;
						}
					}
					default: {
						if (reverseOrder)
							return Collator.getInstance(
									Locale.getDefault()).compare(song2.title,
										song1.title);
						else
							return Collator.getInstance(
									Locale.getDefault()).compare(song1.title,
										song2.title);
					}
				}
			} else {
				// "album , track" orders by album and then by track number. Any other non-null
				// sortOrder orders by track number only.
				if (sortOrder.equals("album , track")) {
					if (!song1.textTags.album.equals(
							song2.textTags.album)) {
						return Collator.getInstance(
								Locale.getDefault()).compare(song1.textTags.album,
									song2.textTags.album);
					} else
						return song1.textTags.track -
								song2.textTags.track;
				} else
					return song1.textTags.track -
							song2.textTags.track;
			}
		}
	};

	/**
	 * Full reload task; restoreTask is the append task started from onResume. Each new load
	 * cancels both.
	 */
	public SongLoadTask loadTask;
	public RecyclerView recyclerView;
	public LinearLayoutManager layoutManager;
	public SongAdapter adapter;
	public SortOrder sortBy = SortOrder.TITLE;
	public boolean reverseOrder;
	public SongLoadTask restoreTask;
	public String sortOrder;
	/**
	 * Highest MediaStore _ID covered by the list; append loads query _ID >= lastId + 1.
	 */
	public long lastId;
	/**
	 * Query of the list on screen; null or empty means all audio rows.
	 */
	public String selection = "";

	@Override
	public void refresh() {
		if (adapter != null) {
			// Reloads with the same query and keeps the scroll position.
			adapter.refresh(true);
		}
	}

	@Override
	public void refreshSong(long oldId, long newId) {
		if (adapter == null)
			return;
		// update meta info of related song
		for (int i = 0; oldId >= 0 && i < musicList.size(); i++) {
			MusicInfo item = musicList.get(i);
			if (item.id == oldId) {
				item.id = newId;
				// Keeps lastId at or above the new id, so the next append load does not add this
				// song a second time.
				lastId = Math.max(lastId, newId);
				Cursor cursor = null;
				try {
					cursor = activity.getApplicationContext().getContentResolver().query(
							ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
									item.id), null, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						item.albumId = cursor.getLong(cursor.getColumnIndexOrThrow(
								MediaStore.Audio.AudioColumns.ALBUM_ID));
						item.artistId = cursor.getLong(cursor.getColumnIndexOrThrow(
								MediaStore.Audio.AudioColumns.ARTIST_ID));
						item.title = item.textTags.title =
								StringUtils.defaultString(
										cursor.getString(cursor.getColumnIndexOrThrow(
												MediaStore.Audio.Media.TITLE)));
						item.textTags.artist =
								StringUtils.defaultString(
										cursor.getString(cursor.getColumnIndexOrThrow(
												MediaStore.Audio.Media.ARTIST)));
						item.textTags.album =
								StringUtils.defaultString(
										cursor.getString(cursor.getColumnIndexOrThrow(
												MediaStore.Audio.Media.ALBUM)));
						item.textTags.composer =
								StringUtils.defaultString(
										cursor.getString(cursor.getColumnIndexOrThrow(
												MediaStore.Audio.Media.COMPOSER)));
						item.textTags.year =
								StringUtils.defaultString(
										cursor.getString(cursor.getColumnIndexOrThrow(
												MediaStore.Audio.Media.YEAR)));
						item.textTags.track =
								cursor.getInt(cursor.getColumnIndexOrThrow(
										MediaStore.Audio.Media.TRACK));
						item.textTags.trackStr =
								String.valueOf(item.textTags.track);
						try {
							item.textTags.albumArtist = StringUtils.defaultString(
								cursor.getString(cursor.getColumnIndexOrThrow(
												MediaStore.Audio.AudioColumns.ALBUM_ARTIST)));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (cursor != null)
						cursor.close();
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public ItemKind getItemKind() {
		return ItemKind.SONG;
	}

	@Override
	public boolean isSelectionMode() {
		return adapter != null && adapter.selectionMode;
	}

	@Override
	public void clearAllAlbumArt() {
		for (MusicInfo item : musicList) {
			item.clearAlbumArt();
		}
	}

	@Override
	public void selectAll() {
		if (adapter != null) {
			// Selection mode is switched on first because adapter.selectAll does nothing outside
			// it.
			adapter.setSelectionMode(true);
			adapter.selectAll(true);
			adapter.sendSelectionCount();
		}
	}

	@Override
	public boolean exitSelectionMode() {
		// Returns false when there is no adapter or the list was not in selection mode.
		return adapter != null && adapter.setSelectionMode(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.content_main, container, false);
		ListViewScrollPositionWithOffset offset = null;
		String selection = null;
		Bundle bundle = getArguments();
		if (bundle != null) {
			offset = new ListViewScrollPositionWithOffset(0, 0);
			selection = bundle.getString("query_selection", null);
			sortOrder = bundle.getString("query_sort_order", null);
		} else if (savedInstanceState != null) {
			offset = savedInstanceState.getParcelable("SavedListViewScrollPositionWithOffset");
			selection = savedInstanceState.getString("SavedQuerySelection", null);
			sortOrder = savedInstanceState.getString("SavedQuerySortOrder", null);
			String order = savedInstanceState.getString("SavedListOrderBy", sortBy.toString());
			SortOrder sort;
			try {
				// An unknown stored name falls back to TITLE instead of failing.
				sort = SortOrder.valueOf(order);
			} catch (Exception ex) {
				sort = SortOrder.TITLE;
			}
			sortBy = sort;
			reverseOrder = savedInstanceState.getBoolean("SavedIsOrderbyReserve", reverseOrder);
		} else {
			SharedPreferences prefs = Util.getPrefs(requireContext());
			offset = new ListViewScrollPositionWithOffset(
					prefs.getInt("SongFragListViewScrollPosition", 0),
					prefs.getInt("SongFragListViewScrollOffset", 0));
			sortOrder = null;
			String order = prefs.getString("SongFragListOrderBy", sortBy.toString());
			SortOrder sort;
			try {
				sort = SortOrder.valueOf(order);
			} catch (Exception ex) {
				sort = SortOrder.TITLE;
			}
			sortBy = sort;
			reverseOrder = prefs.getBoolean("SongFragIsOrderbyReserve", reverseOrder);
		}
		recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
		layoutManager = new LinearLayoutManager(requireContext());
		recyclerView.setLayoutManager(layoutManager);
		// Final copies are needed for the delayed runnable.
		final ListViewScrollPositionWithOffset pendingOffset = offset;
		final String pendingSelection = selection;
		BatchBaseActivity activity = (BatchBaseActivity)getActivity();
		String message = "onCreate getActivity:" + activity;
		if (activity != null) {
			// Messages 512 and 513 from the adapter go to the activity's handler.
			handler = activity.getHandler();
			activity.getWindow().getDecorView().postDelayed(new Runnable() {
				@Override
				public void run() {
					setupAdapter(pendingSelection, pendingOffset);
				}
			}, 50);
		} else {
			handler = new Handler();
			setupAdapter(pendingSelection, pendingOffset);
		}
		return rootView;
	}

	public final void setupAdapter(final String selection, final ListViewScrollPositionWithOffset offset) {
		// The callback applies the pending scroll offset only after the first full publish, when
		// the rows exist.
		adapter = new SongAdapter(
				selection, new ScrollCallback() {
			@Override
			public void onReady() {
				if (offset != null) {
					layoutManager.scrollToPositionWithOffset(offset.position, offset.offset);
				}
			}
		});
		// disable change animations
		SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
		// Item change animations are turned off and moves are made instant.
		itemAnimator.setSupportsChangeAnimations(false);
		itemAnimator.setMoveDuration(0);
		ItemClickSupport.bindItemClick(recyclerView, adapter);
		ItemClickSupport.bindItemLongClick(recyclerView, adapter);
		recyclerView.setAdapter(adapter);
		// The fast-scroll popup shows the adapter's getPopupText for the position being dragged
		// to.
		new FastScrollerBuilder(recyclerView).setPopupTextProvider(adapter).build();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys here must match those read in onCreateView's saved-state branch.
		int firstPosition = layoutManager.findFirstVisibleItemPosition();
		View view = layoutManager.findViewByPosition(firstPosition);
		int top = (view == null) ? 0 : view.getTop();
		ListViewScrollPositionWithOffset offset
				= new ListViewScrollPositionWithOffset(firstPosition, top);
		outState.putParcelable("SavedListViewScrollPositionWithOffset", offset);
		outState.putString("SavedQuerySelection", selection);
		outState.putString("SavedQuerySortOrder", sortOrder);
		outState.putString("SavedListOrderBy", sortBy.toString());
		outState.putBoolean("SavedIsOrderbyReserve", reverseOrder);
	}

	@Override
	public void saveListState() {
		// Writes the preference keys that onCreateView reads when it has neither arguments nor
		// saved state; query and sortOrder are not saved.
		int firstPosition = layoutManager.findFirstVisibleItemPosition();
		View view = layoutManager.findViewByPosition(firstPosition);
		int top = (view == null) ? 0 : view.getTop();
		SharedPreferences prefs = Util.getPrefs(requireContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("SongFragListViewScrollPosition", firstPosition);
		editor.putInt("SongFragListViewScrollOffset", top);
		editor.putString("SongFragListOrderBy", sortBy.toString());
		editor.putBoolean("SongFragIsOrderbyReserve", reverseOrder);
		editor.apply();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// After 50 ms, an append load picks up rows added since lastId. It starts only if the
		// activity is not busy, the full load finished without being cancelled, and no restore
		// task is running. The scroll position is kept.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final BatchBaseActivity activity = (BatchBaseActivity)getActivity();
				if (activity != null && !activity.busy && loadTask != null &&
						!loadTask.isCancelled() && loadTask.getStatus() ==
						AsyncTask.Status.FINISHED &&
						(restoreTask == null || restoreTask.getStatus() == AsyncTask.Status.FINISHED)) {
					final int firstPosition = layoutManager.findFirstVisibleItemPosition();
					View view = layoutManager.findViewByPosition(firstPosition);
					final int top = (view == null) ? 0 : view.getTop();
					restoreTask = new SongLoadTask(
							SongFragment.this, selection, new ScrollCallback() {
						@Override
						public void onReady() {
							layoutManager.scrollToPositionWithOffset(firstPosition, top);
						}
					}, true);
					restoreTask.executeOnExecutor(Constant.tagIoExecutor);
				}
			}
		}, 50);
	}

	@Override
	public void onDestroy() {
		// Cancelling both tasks stops background work; their weak references stop callbacks from
		// touching the fragment.
		if (restoreTask != null)
			restoreTask.cancel(true);
		if (loadTask != null)
			loadTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public boolean onMenuItemClick2(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_exit: {
				activity.finish();
				return true;
			}
			case R.id.action_sorting: {
				if (adapter != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.title_sorting);
					builder.setView(R.layout.dialog_sorting_media);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reads the chosen key and reverse flag, then reloads with
							// refresh(false), which scrolls to the top. While sortOrder is
							// non-null the comparator ignores these values.
							Dialog d = (Dialog) dialog;
							RadioButton rbDate = (RadioButton) d.findViewById(R.id.rbDate);
							RadioButton rbArtist = (RadioButton) d.findViewById(R.id.rbArtist);
							RadioButton rbAlbum = (RadioButton) d.findViewById(R.id.rbAlbum);
							RadioButton rbYear = (RadioButton) d.findViewById(R.id.rbYear);
							CheckBox cbReverse = (CheckBox) d.findViewById(R.id.cbReserve);
							SortOrder sort;
							if (rbDate.isChecked()) sort = SortOrder.DATE;
							else if (rbArtist.isChecked()) sort = SortOrder.ARTIST;
							else if (rbAlbum.isChecked()) sort = SortOrder.ALBUM;
							else if (rbYear.isChecked()) sort = SortOrder.YEAR;
							else sort = SortOrder.TITLE;
							sortBy = sort;
							reverseOrder = cbReverse.isChecked();
							sortBy.toString();
							adapter.refresh(false);
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					// The dialog is shown before its views are looked up, because the layout
					// passed to setView is inflated only when the dialog is shown.
					AppCompatDialog dialog = builder.show();
					RadioButton rbTitle = (RadioButton) dialog.findViewById(R.id.rbTitle);
					RadioButton rbAlbum = (RadioButton) dialog.findViewById(R.id.rbAlbum);
					RadioButton rbArtist = (RadioButton) dialog.findViewById(R.id.rbArtist);
					RadioButton rbYear = (RadioButton) dialog.findViewById(R.id.rbYear);
					RadioButton rbDate = (RadioButton) dialog.findViewById(R.id.rbDate);
					CheckBox cbReverse = (CheckBox) dialog.findViewById(R.id.cbReserve);

					rbTitle.setVisibility(View.VISIBLE);
					rbAlbum.setVisibility(View.VISIBLE);
					rbArtist.setVisibility(View.VISIBLE);
					rbYear.setVisibility(View.VISIBLE);
					rbDate.setVisibility(View.VISIBLE);
					switch (sortBy) {
						default:
						case TITLE:
							rbTitle.setChecked(true);
							break;
						case ALBUM:
							rbAlbum.setChecked(true);
							break;
						case ARTIST:
							rbArtist.setChecked(true);
							break;
						case YEAR:
							rbYear.setChecked(true);
							break;
						case DATE:
							rbDate.setChecked(true);
							break;
					}
					cbReverse.setChecked(reverseOrder);
				}
				return true;
			}
			case R.id.action_fullselect: {
				// Has an effect only in selection mode, since selectAll checks the mode.
				adapter.selectAll(true);
				break;
			}
			case R.id.action_intervalselect: {
				if (adapter.selectionMode) {
					// idx1 ends at the first selected index and idx2 at the last. Example:
					// selections at 2, 5 and 9 give idx1=2, idx2=9, and indexes 3 to 8 become
					// selected.
					Integer idx1 = null, idx2 = null;
					for (int i = 0; i < adapter.getOuterFragment().musicList.size(); i++) {
						if (adapter.getOuterFragment().musicList.get(i).selected) {
							if (idx1 == null) {
								idx1 = i;
							} else {
								idx2 = i;
							}
						}
					}
					if (idx1 != null && idx2 != null && (idx2 - idx1) > 1) {
						for (int i = idx1 + 1; i < idx2; i++) {
							adapter.getOuterFragment().musicList.get(i).selected = true;
						}
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case R.id.action_clearselect: {
				adapter.selectAll(false);
				break;
			}
			case R.id.action_refresh: {
				// The tag cache and every item's album art are cleared before reloading, so rows
				// redraw with fresh data.
				MusicTag.trimCache();
				clearAllAlbumArt();
				if (adapter != null) {
					adapter.refresh(true);
				}
				return true;
			}
			default:
				return true;
		}
		adapter.sendSelectionCount();
		return true;
	}

	/**
	 * If the file exists, deletion goes to the activity's requestDeleteFile with a
	 * DeleteFileCallback. If the file is gone, its MediaStore row is deleted by path: when a row
	 * is removed the item goes and an OK toast shows; when none is, a media scan of the path runs
	 * with a MediaScanCallback. Out-of-range positions only show an invalid-position toast.
	 */
	public static void deleteItem(SongFragment frag,
			final int pos) {
		int msgRes;
		if (pos >= 0 && pos < frag.musicList.size()) {
			MusicInfo musicInfo = frag.musicList.get(pos);
			File file = new File(musicInfo.path);
			boolean expired = !file.exists();
			if (!expired) {
				if (frag.activity instanceof ActivityCallbacks) {
					WeakReference<SongFragment> fragRef =
							new WeakReference<>(frag);
					((ActivityCallbacks) frag.activity).requestDeleteFile(
							musicInfo, new DeleteFileCallback(frag, fragRef, musicInfo, pos));
					return;
				} else {
					Toast.makeText(frag.requireContext(), "no support delete", Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				int result = Util.deleteMediaByPath(frag.requireContext(), musicInfo.path);
				if (result > 0) {
					frag.removeSong(pos, musicInfo);
					msgRes = R.string.msg_deletefile_ok;
				} else {
					WeakReference<SongFragment> fragRef
							= new WeakReference<>(frag);
					Util.scanFile(frag.requireContext(),
							musicInfo.path,
							new MediaScanCallback(frag, fragRef, pos, musicInfo));
					return;
				}
			}
		} else
			msgRes = R.string.msg_invalid_item_position;
		Toast.makeText(frag.requireContext(), msgRes, Toast.LENGTH_LONG).show();
	}

	public static void setupAdapterLater(SongFragment frag,
			String pendingSelection, ListViewScrollPositionWithOffset pendingOffset) {
		frag.setupAdapter(pendingSelection, pendingOffset);
	}

	public static void removeSongFor(SongFragment frag, int pos, MusicInfo info) {
		frag.removeSong(pos, info);
	}

	public final void removeSong(int pos, MusicInfo info) {
		// Fast path when the item is still at pos. Otherwise the item is found by identity and the
		// first match is removed; nothing happens if it is absent.
		if (pos < musicList.size() && musicList.get(pos) == info) {
			musicList.remove(pos);
			adapter.onItemRemoved(pos, info.id);
		} else {
			for (int i = 0; i < musicList.size(); i++) {
				if (musicList.get(i) == info) {
					musicList.remove(i);
					adapter.onItemRemoved(i, info.id);
					break;
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 512:
				if (resultCode == -1) {
					BatchBaseActivity ctx = (BatchBaseActivity) getActivity();
					ctx.startDebounce();
					try {
						MusicInfo refInfo = data.getParcelableExtra("result_data");
						if (refInfo != null) {
							RecyclerView.ViewHolder holder = recyclerView.findViewHolderForItemId(refInfo.id);
							if (holder != null) {
								int pos = holder.getAdapterPosition();
								if (pos >= 0 && pos < musicList.size() &&
										data.getBooleanExtra("is_deletefile", false)) {
									musicList.remove(pos);
									((SongAdapter) recyclerView.getAdapter()).onItemRemoved(pos, refInfo.id);
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;
			default:
				break;
		}
	}
}
