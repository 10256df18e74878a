/*
 * Load-finished hook that finds a song in the freshly loaded list, scrolls to it and, when asked,
 * opens the song editor for it. The first entry that sameTrackAs matches wins; with no match,
 * nothing happens.
 */
package app.songdetail.callbacks;

import android.content.Intent;

import com.pelreren.musictageditor.MainActivity;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.SongDetailActivity;

public class SongLocateCallback implements MainActivity.OnLoadFinishedListener {
    public final MainActivity mainActivity;
    public final boolean openEditor;
    public final MusicInfo musicInfo;

    public SongLocateCallback(MainActivity mainActivity, boolean z, MusicInfo musicInfo) {
        this.mainActivity = mainActivity;
        this.openEditor = z;
        this.musicInfo = musicInfo;
    }

    @Override
    public void onLoadFinished() {
        for (int i = 0; i < mainActivity.musicItems.size(); i++) {
            if (mainActivity.musicItems.get(i).sameTrackAs(this.musicInfo)) {
                mainActivity.layoutManager.scrollToPosition(i);
                if (this.openEditor) {
                    Intent intent = new Intent(mainActivity, SongDetailActivity.class);
                    // The editor receives the searched song object under "song", not the list
                    // entry that matched.
                    intent.putExtra("song", this.musicInfo);
                    // Request code 256 tags the editor's result when it returns to the activity.
                    mainActivity.startActivityForResult(intent, 256);
                }
                return;
            }
        }
    }
}
