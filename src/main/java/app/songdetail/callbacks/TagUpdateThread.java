/*
 * Thread that adds a history entry for the editor's current song path with the given tag, keeping
 * the database write off the starting thread.
 */
package app.songdetail.callbacks;

import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.SongDetailActivity;
import com.pelreren.musictageditor.Util.TagsDbHelper;

public class TagUpdateThread extends Thread {
    public final SongDetailActivity activity;
    public final MusicTag.TextTag textTag;

    public TagUpdateThread(SongDetailActivity songDetailActivity, MusicTag.TextTag textTag) {
        this.activity = songDetailActivity;
        this.textTag = textTag;
    }

    @Override
    public void run() {
        TagsDbHelper.HistoryDbSession.addHistoryEntry(activity.getApplicationContext(), activity.musicInfo.path, this.textTag);
    }
}
