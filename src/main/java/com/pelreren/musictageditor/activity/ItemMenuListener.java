/*
 * Handles the overflow-menu actions for one song row in the search results. Each instance is built
 * for a single row and keeps its file, its position when the menu opened and its MusicInfo; the
 * content Uri is computed once in the constructor and reused by share and play. Deleting a file
 * that still exists goes through a confirmation dialog and DeleteConfirmListener. A file already
 * gone from disk is removed from the media store directly, or else by scanning its path and
 * finishing in ScanCompletedListener and ScanDoneRunnable.
 */
package com.pelreren.musictageditor.activity;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Util;

import java.io.File;
import java.lang.ref.WeakReference;

public class ItemMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final View itemView;
    public final SearchMediaActivity.ResultAdapter adapter;
    public final File file;
    /**
     * Position when the menu was opened; removeItem falls back to an identity search if the list
     * has changed since.
     */
    public final int position;
    public final View parent;
    public final MusicInfo info;
    public final Uri uri;

    public ItemMenuListener(SearchMediaActivity.ResultAdapter adapter, final View itemView, final File file, final int position, final View parent, final MusicInfo info) {
        this.adapter = adapter;
        this.itemView = itemView;
        this.file = file;
        this.position = position;
        this.parent = parent;
        this.info = info;
        this.uri = Util.fileUri(itemView.getContext(), file, true);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                Util.shareAudio(adapter.activity, uri);
                break;
            case R.id.action_playmusic:
                Util.openAudio(adapter.activity, uri);
                break;
            case R.id.action_edittags:
                // Reuses the activity's row-click handling, so this action does the same as
                // tapping the row.
                adapter.activity.onItemClick(adapter.activity.recyclerView, position, parent);
                break;
            case R.id.action_fileproperty:
                Util.showFileProperties(adapter.activity, info);
                break;
            case R.id.action_mediastoreproperty:
                Util.showMediaStoreProperties(adapter.activity, info.path);
                break;
            case R.id.action_renamefile:
                adapter.activity.showRenameFileDialog(info, true, false, true);
                break;
            case R.id.action_deletefile:
                // Checked again here because the file can disappear between opening the menu and
                // choosing delete.
                if (file.exists()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
                    String msg = String.format(adapter.activity.getString(R.string.msg_deletefile), info.path);
                    builder.setMessage(msg);
                    builder.setPositiveButton(android.R.string.yes, new DeleteConfirmListener(this));
                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else {
                    // A positive count lets the row be dropped at once without a media scan.
                    if (Util.deleteMediaByPath(adapter.activity.getApplicationContext(), info.path) > 0) {
                        MusicInfo m = info;
                        String path = m.path;
                        SearchMediaActivity.removeItem(adapter.activity, position, m);
                        Toast.makeText(adapter.activity.getApplicationContext(), R.string.msg_deletefile_ok, Toast.LENGTH_LONG).show();
                    } else { //文件已不存在，扫描该路径以更新媒体库
                        // The scan callback holds the activity weakly, so the row removal in
                        // ScanDoneRunnable is skipped if the activity has been collected.
                        WeakReference mainRef = new WeakReference(adapter.activity);
                        Util.scanFile(adapter.activity.getApplicationContext(), info.path, new ScanCompletedListener(this, mainRef));
                    }
                }
                break;
            default:
                break;
        }
        // Every item, including ids not matched above, is reported as handled.
        return true;
    }
}
