/*
 * Runnable that wires up the main file list. It builds the file adapter for the given path ("/"
 * when none), hooks up item click and long-click handling, and tracks the scroll state. Finally it
 * opens a song passed in by the launching intent. Restoring a saved scroll position waits for the
 * adapter's load-finished hook, so it applies to the loaded items.
 */
package app.songdetail.callbacks;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import app.feedback.ItemClickSupport;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.pelreren.musictageditor.MainActivity;
import com.pelreren.musictageditor.Object.ListViewScrollPositionWithOffset;
import com.pelreren.musictageditor.Object.MusicInfo;

public class MainActivityInitRunnable implements Runnable {
    public final MainActivity mainActivity;
    public final String path;
    public final ListViewScrollPositionWithOffset scrollPosition;
    public final Intent intent;

    public MainActivityInitRunnable(MainActivity mainActivity, String str, ListViewScrollPositionWithOffset listViewScrollPositionWithOffset, Intent intent) {
        this.mainActivity = mainActivity;
        this.path = str;
        this.scrollPosition = listViewScrollPositionWithOffset;
        this.intent = intent;
    }

    @Override
    public void run() {
        mainActivity.fileAdapter = mainActivity.new FileListAdapter(this.path == null ? "/" : this.path, new MainActivity.OnLoadFinishedListener() {
            @Override
            public void onLoadFinished() {
                if (scrollPosition != null) {
                    mainActivity.layoutManager.scrollToPositionWithOffset(scrollPosition.position, scrollPosition.offset);
                }
            }
        });
        // Change animations are switched off and the move duration is set to 0, so item updates
        // and moves redraw in place without cross-fade or slide.
        RecyclerView.ItemAnimator itemAnimator = mainActivity.recyclerView.getItemAnimator();
        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        itemAnimator.setMoveDuration(0);
        ItemClickSupport.bindItemClick(mainActivity.recyclerView, mainActivity.fileAdapter);
        ItemClickSupport.bindItemLongClick(mainActivity.recyclerView, mainActivity.fileAdapter);
        mainActivity.recyclerView.setAdapter(mainActivity.fileAdapter);
        mainActivity.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int i) {
                // The raw scroll state is stored (0 idle, 1 dragging, 2 settling), so a nonzero
                // loadPaused means the list is moving.
                mainActivity.loadPaused = i;
            }
        });
        // A song passed as search_musicinfo is opened at its location, together with the
        // search_is_edit_tags flag (default false).
        MusicInfo musicInfo = (MusicInfo) intent.getParcelableExtra("search_musicinfo");
        if (musicInfo != null) {
            boolean booleanExtra = intent.getBooleanExtra("search_is_edit_tags", false);
            mainActivity.openFileLocation(musicInfo, booleanExtra);
        }
    }
}
