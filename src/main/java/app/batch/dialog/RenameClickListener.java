/*
 * Checks and performs a rename typed into the single-file dialog. The new path is the old parent
 * joined with the typed name. The checks run in order: same path, existing target, forbidden
 * characters; only after them is File.renameTo tried. On success it toasts, rescans both paths
 * through RenameScanCompletedListener, moves the tag history and dismisses. A failed renameTo
 * hands over to a FileTask whose RenameAccessCallback completes the move.
 */
package app.batch.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import app.download.FileTask;

import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.SongDetailActivity;

import java.io.File;

/**
 * OK handler of the single-file rename. A same path, an existing target, or
 * forbidden characters give an error toast and keep the dialog open. A failed plain rename retries
 * through the volume's document tree.
 */
public class RenameClickListener implements DialogInterface.OnClickListener {
    public final BatchBaseActivity activity;
    public final MusicInfo info;
    public final AppCompatEditText input;
    public final File file;
    public final boolean updatePath;
    public final boolean updateTitle;
    public final boolean reloadInfo;

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        RenameScanCompletedListener scanListener;

        // Taken from info.path while it still names the old file.
        long thumbId = SongDetailActivity.getThumbIdForAndroidQ(
            this.activity.getApplicationContext(),
            this.info.path
        );

        // One count for each of the two paths scanned later. The scan listeners share this array
        // and act when it reaches 0.
        int[] pendingScans = new int[]{2};
        String newName = this.input.getText().toString();
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(this.file.getParent());
        pathBuilder.append(File.separator);
        pathBuilder.append(newName);
        File newFile = new File(pathBuilder.toString());
        Context context = this.activity.getBaseContext();
        // Defaults to the already-exists message; the branches below either replace it or return
        // early.
        int errorMsgId = R.string.msg_file_already_exist;
        boolean containsForbiddenChar = false;

        // An empty name makes the new path the parent folder itself, which exists, so it ends in
        // the already-exists toast.
        if (newFile.getPath().equals(this.file.getPath())) {
            context = this.activity.getBaseContext();
            errorMsgId = R.string.msg_invalid_file_name_same_old_name;
        } else if (newFile.exists()) {
            context = this.activity.getBaseContext();
        } else {
            // Any of these nine characters anywhere in the name sets containsForbiddenChar and
            // ends the scan; e.g. a/b.mp3 stops at index 1.
            char[] forbiddenChars = new char[]{'/', '\\', '*', ':', '?', '<', '>', '|', '"'};
            if (!TextUtils.isEmpty(newName)) {
                int length = newName.length();
                int lastIndex = length - 1;

                for (int index = 0; index < length && !containsForbiddenChar; index++) {
                    char currentChar = newName.charAt(index);

                    for (int j = 0; j < 9; j++) {
                        if (forbiddenChars[j] == currentChar) {
                            if (Character.isHighSurrogate(currentChar) && j != 8) {
                                if (index >= lastIndex || forbiddenChars[j + 1] != newName.charAt(index + 1)) {
                                    continue;
                                }
                            }
                            containsForbiddenChar = true;
                            break;
                        }
                    }
                }
            }

            // renameTo runs only for a name that passed the character check. If it fails, the
            // tree-access FileTask takes over, and the dialog stays open until
            // RenameAccessCallback dismisses it.
            if (!containsForbiddenChar && !this.file.renameTo(newFile)) {
                // Plain rename failed: retry through the document tree of the volume
                this.activity.treeRequest = new FileTask(
                    this.activity,
                    16,
                    null,
                    this.file.getAbsolutePath(),
                    FileTask.OperationType.OPEN_DOCUMENT_TREE,
                    true,
                    new RenameAccessCallback(this, newFile, thumbId, pendingScans, dialogInterface)
                );
                return;
            }

            if (containsForbiddenChar) {
                context = this.activity.getBaseContext();
                errorMsgId = R.string.msg_invalid_file_name_contains_chars;
            } else {
                Toast.makeText(
                    this.activity.getBaseContext(),
                    R.string.msg_file_rename_ok,
                    Toast.LENGTH_LONG
                ).show();

                scanListener = new RenameScanCompletedListener(this, thumbId, pendingScans, newFile);
                MediaScannerConnection.scanFile(
                    this.activity,
                    new String[]{
                        this.file.getAbsolutePath(),
                        newFile.getAbsolutePath()
                    },
                    null,
                    scanListener
                );

                // The tag history moves on its own thread after the scan has been requested.
                BatchBaseActivity.saveTagsAsync(
                    this.activity.getApplicationContext(),
                    this.file.getAbsolutePath(),
                    newFile.getAbsolutePath()
                );

                dialogInterface.dismiss();
                return;
            }
        }

        // Reached for the same-path, existing-target and forbidden-character cases; the dialog is
        // not dismissed here.
        Toast.makeText(context, errorMsgId, Toast.LENGTH_LONG).show();
    }

    public RenameClickListener(
            BatchBaseActivity activity,
            MusicInfo info,
            AppCompatEditText input,
            File file,
            boolean updatePath,
            boolean updateTitle,
            boolean reloadInfo) {
        this.activity = activity;
        this.info = info;
        this.input = input;
        this.file = file;
        this.updatePath = updatePath;
        this.updateTitle = updateTitle;
        this.reloadInfo = reloadInfo;
    }
}
