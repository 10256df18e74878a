/*
 * Builds an alert that shows a file's path, with buttons to copy it to the clipboard or to close,
 * and also records the path in DialogState.lastPath.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Util;

import java.io.File;

public class PathDialog extends AlertDialog.Builder {

    public String path;
    
    public PathDialog(Context context, File file) {
        super(context);

        // A null file yields an empty path, so the dialog shows a blank message.
        path = (file!=null) ? file.getPath() : "";
        DialogState.lastPath = path;
        setMessage(path);
        setNeutralButton(R.string.label_copytoclipboard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Reads the path field when clicked, so a later change to path is what gets
                // copied.
                Util.copyToClipboard(context, path);
                dialogInterface.dismiss();
            }
        });
        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
    }
}
