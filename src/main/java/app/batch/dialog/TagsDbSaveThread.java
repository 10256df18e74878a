/*
 * One-shot worker that moves the tag-history entries recorded for oldPath to newPath through
 * TagsDbHelper.HistoryDbSession.renameHistoryPath, off the calling thread. saveTagsAsync starts a
 * new one for each rename.
 */
package app.batch.dialog;

import android.content.Context;

import com.pelreren.musictageditor.Util.TagsDbHelper;

public final class TagsDbSaveThread extends Thread {
    public final Context context;
    public final String oldPath;
    public final String newPath;

    public TagsDbSaveThread(Context context, String oldPath, String newPath) {
        super();
        this.context = context;
        this.oldPath = oldPath;
        this.newPath = newPath;
    }

    @Override
    public void run() {
        TagsDbHelper.HistoryDbSession.renameHistoryPath(
            this.context,
            this.oldPath,
            this.newPath);
    }
}
