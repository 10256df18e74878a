/*
 * Rebuilds the breadcrumb bar after a directory load and makes target the activity's current
 * directory. It walks from target up through its parents, inserting each crumb at the front so the
 * root ends up leftmost. At the path of target's external volume, that crumb shows the volume
 * description and the walk jumps straight to "/". Clicking a crumb loads its directory and scrolls
 * to the top; clicking the target crumb or long-pressing any non-root crumb opens a PathDialog.
 * The wrapped callback runs last.
 */
package com.pelreren.musictageditor;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.PathDialog;
import app.download.StorageVolume;

import com.pelreren.musictageditor.Util.Util;

import java.io.File;

public class BreadcrumbUpdater implements MainActivity.OnLoadFinishedListener
{
    public final MainActivity.FileListAdapter adapter;
    public final File target;
    public final LinearLayout layout;
    public final MainActivity.OnLoadFinishedListener callback;

    public BreadcrumbUpdater(MainActivity.FileListAdapter adapter, File target,
                             LinearLayout layout, MainActivity.OnLoadFinishedListener callback)
    {
        this.adapter = adapter;
        this.target = target;
        this.layout = layout;
        this.callback = callback;
    }

    @Override
    public void onLoadFinished()
    {
        adapter.activity.currentDirectory = target;
        adapter.activity.updateSpeedDialState();
        File file = target;
        boolean isRoot = false;
        layout.removeAllViews();
        StorageVolume volume = StorageVolume.findExternalByPath(target.getPath(), true);
        // The loop ends after "/" because its parent is null. For example, target /storage/X/Music
        // with volume path /storage/X adds Music, then the volume description, then the root,
        // which display as root, description, Music.
        while (file != null && file.getPath() != null)
        {
            boolean matched = volume != null && file.getPath().equals(volume.path);
            View breadcrumb = adapter.inflater.inflate(R.layout.toolbar_customview1,
                new LinearLayout(adapter.activity), false);
            ImageView iv = breadcrumb.findViewById(R.id.ivDir);
            TextView tv = breadcrumb.findViewById(R.id.tvDir);
            if (file.getPath().equals("/"))
            {
                iv.setVisibility(View.GONE);
                tv.setText(adapter.activity.getString(R.string.root_dir));
                isRoot = true;
            }
            else
            {
                tv.setText(matched? volume.description : Util.getFileNameSafe(file));
                isRoot = false;
            }
            final File f = file;
            final boolean root = isRoot;
            // A reference comparison suffices because the first pass uses target itself, while
            // later passes use new File objects.
            if (file == target) {
                tv.setTextColor(Util.getPrimaryTextColor(adapter.activity.toolbar.getContext()));
            }
            layout.addView(breadcrumb, 0);
            breadcrumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (f == target)
                    {
                        if (!root) new PathDialog(adapter.activity, f).show();
                        return;
                    }
                    // Saved scroll positions are cleared before moving to another directory so the
                    // new listing starts at position 0.
                    adapter.activity.scrollPositions.clear();
                    adapter.loadDirectory(f, new MainActivity.OnLoadFinishedListener() {
                        @Override
                        public void onLoadFinished() {
                            adapter.activity.layoutManager.scrollToPosition(0);
                        }
                    });
                }
            });
            breadcrumb.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v)
                {
                    if (!root) new PathDialog(adapter.activity, f).show();
                    return true;
                }
            });
            if (!matched) file = file.getParentFile();
            else file = new File("/");
        }
        if (callback != null) callback.onLoadFinished();
    }
}
