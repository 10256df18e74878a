/*
 * Save-as flow. The constructor resolves the target folder, creates it and shows a name prompt. OK
 * runs save and then finish, which scans the file and shows a toast; Cancel or back only tells the
 * callback false. save tries a plain stream first and falls back to a document provider stream.
 */
package app.download;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import app.music.editor.SaveFileCallback;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;
import com.pelreren.musictageditor.service.BatchService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Asks for a file name, then saves content (a String, written in the lyric file charset, or an
 * InputStream) as name + extension into the folder path; without a name, path is a file whose
 * folder and base name are used.
 */
public class SaveFileDialog {
    public final Activity activity;
    public final File folder;
    public final Object content;
    public final String extension;
    public final SaveFileCallback callback;

    public SaveFileDialog(Activity activity, String path, String name, Object content, String extension, SaveFileCallback callback) {
        this.activity = activity;
        this.content = content;
        // A null extension becomes empty, so file names never end in "null".
        this.extension = extension == null ? "" : extension;
        this.callback = callback;
        File file = new File(path);
        if (name != null) {
            // When a name is given, path itself is the folder.
            folder = file;
        } else {
            folder = file.getParentFile();
            // Without a name, path names a file, and its base name prefills the prompt.
            name = Util.baseNameOf(file.getName());
        }
        // If the folder cannot be made, the write in save fails and the user sees the failure
        // toast.
        folder.mkdirs();

        final EditText nameEdit = new EditText(activity);
        nameEdit.setSingleLine(true);
        nameEdit.setText(name);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.title_save_file_dialog, folder.getAbsolutePath()))
                .setView(nameEdit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String fileName = nameEdit.getText().toString().trim();
                        // An empty or blank name short-circuits to saved being false, and nothing
                        // is written.
                        boolean saved = !TextUtils.isEmpty(fileName) && save(new File(folder, fileName + SaveFileDialog.this.extension));
                        dialog.dismiss();
                        // finish runs on every OK press, so a failed save still shows a toast and
                        // reports false.
                        finish(saved, new File(folder, fileName + SaveFileDialog.this.extension));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel, unlike dismiss, triggers the cancel listener below, which skips
                        // finish and its toast.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (SaveFileDialog.this.callback != null) SaveFileDialog.this.callback.onFinished(false);
                    }
                })
                .show();
    }

    public final void finish(boolean saved, File file) {
        if (saved) {
            // Only a file that was saved is passed to Util.scanFile.
            Util.scanFile(activity.getApplicationContext(), file.getAbsolutePath(), null);
            Toast.makeText(activity, activity.getString(R.string.msg_file_saved, file.getAbsolutePath()), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, R.string.msg_file_save_fail, Toast.LENGTH_LONG).show();
        }
        if (callback != null) callback.onFinished(saved);
    }

    /**
     * Writes a plain file first; on a removable volume with a tree grant, through the document
     * provider instead.
     */
    public final boolean save(File file) {
        OutputStream out = null;
        try {
            try {
                out = new FileOutputStream(file);
            } catch (Exception e) {
                // Without a write grant for the path, the first exception is rethrown, so the
                // catch below sees the original error.
                if (!BatchService.hasWritePermission(activity, file.getAbsolutePath())) throw e;
                DocumentFile document = FileTask.findOrCreateDocument(activity, file.getAbsolutePath(),
                        StorageVolume.findMountedByPath(file.getAbsolutePath()), false, "raw");
                // A missing document also rethrows the first exception, which ends in false.
                if (document == null) throw e;
                out = activity.getContentResolver().openOutputStream(document.getUri());
            }
            // The InputStream is copied in 8 KB chunks and left open; closing it is up to whoever
            // passed it in.
            if (content instanceof InputStream) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = ((InputStream) content).read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } else {
                // An unknown charset name throws UnsupportedEncodingException, which the catch
                // turns into false.
                String charset = TextUtils.isEmpty(Constant.lrcFilesEncoding) ? "UTF-8" : Constant.lrcFilesEncoding;
                out.write(String.valueOf(content).getBytes(charset));
            }
            out.flush();
            // The finally block still closes out after this return.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
