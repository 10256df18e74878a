/*
 * Load-finished hook that restores the most recently saved scroll position, popping it from the
 * activity's list of positions; when none is saved, the list goes to the top.
 */
package app.songdetail.callbacks;

import com.pelreren.musictageditor.MainActivity;
import com.pelreren.musictageditor.Object.ListViewScrollPositionWithOffset;

public class ScrollBackCallback implements MainActivity.OnLoadFinishedListener {
    public final MainActivity mainActivity;

    public ScrollBackCallback(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onLoadFinished() {
        ListViewScrollPositionWithOffset listViewScrollPositionWithOffset;
        if (mainActivity.scrollPositions.size() > 0) {
            listViewScrollPositionWithOffset = mainActivity.scrollPositions.getLast();
            // Removing the last entry means the next call restores the position saved before it.
            mainActivity.scrollPositions.removeLast();
            mainActivity.layoutManager.scrollToPositionWithOffset(listViewScrollPositionWithOffset.position, listViewScrollPositionWithOffset.offset);
            return;
        }
        mainActivity.layoutManager.scrollToPosition(0);
    }
}
