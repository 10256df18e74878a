/*
 * Folder picker made of an AlertDialog wrapping a ListView. show refills the adapter and the title
 * for one folder, and item taps call show again. The OK and dismiss listeners turn the final
 * current folder into the callback's answer, and the chosen flag keeps both from reporting.
 */
package app.download;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the folders under a path; a tap on one opens it, ".." goes up, OK picks the folder shown.
 * The callback gets the chosen folder, or null when the dialog is cancelled.
 */
public class DirChooserDialog {
    public interface Callback {
        void onChosen(File file);
    }

    public File current;
    public final ArrayAdapter<String> adapter;
    public final AlertDialog dialog;
    /**
     * Set by OK so that the dismiss listener, which runs after every close, does not also report
     * null.
     */
    public boolean chosen;

    public DirChooserDialog(Context context, String path, final Callback callback) {
        current = new File(path);
        // A growable ArrayList backs the adapter so that clear and addAll can replace its rows.
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = adapter.getItem(position);
                // The list holds plain names, so ".." is resolved against current and any other
                // name is taken as a child of it.
                File next = "..".equals(name) ? current.getParentFile() : new File(current, name);
                if (next != null) {
                    show(next);
                }
            }
        });
        dialog = new AlertDialog.Builder(context)
                .setTitle(current.getAbsolutePath())
                .setView(listView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        chosen = true;
                        d.dismiss();
                        callback.onChosen(current);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        if (!chosen) callback.onChosen(null);
                    }
                })
                .create();
        // Fills the list before the dialog appears.
        show(current);
        dialog.show();
    }

    public final void show(File folder) {
        current = folder;
        dialog.setTitle(folder.getAbsolutePath());
        List<String> names = new ArrayList<>();
        // A root folder has no parent, so it gets no ".." row.
        if (folder.getParentFile() != null) {
            names.add("..");
        }
        File[] dirs = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && !file.isHidden();
            }
        });
        // listFiles returns null for an unreadable folder, and the list then holds at most "..".
        if (dirs != null) {
            // Sorting File objects compares their path strings, so on Android "Music" sorts before
            // "alarms".
            Arrays.sort(dirs);
            for (File dir : dirs) {
                names.add(dir.getName());
            }
        }
        adapter.clear();
        adapter.addAll(names);
    }
}
