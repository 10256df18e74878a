/*
 * Lists the ignored media folders so the user can edit them. The list starts as a copy of
 * Constant.ignoreDirPaths, and each add or removal immediately writes the whole list back to
 * Constant and to the preferences through save(). The result Intent is set once in onCreate and
 * updated on every change.
 */
package com.pelreren.musictageditor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.download.DirChooserDialog;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Edits the folders whose media are ignored (pref ignore_dirpaths): the add button picks a folder,
 * tapping a folder removes it. The result tells the caller whether the set changed.
 */
public class IgnoreDirSetupActivity extends AppCompatActivity {
    /**
     * The adapter's items are the working list, and save() reads it back in display order.
     */
    public ArrayAdapter<String> adapter;
    /**
     * The same Intent is reused, so once the changed flag is set it stays set for this screen.
     */
    public Intent resultIntent = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignore_dir_setup);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // A copy is used so adapter edits do not touch the shared set until save() replaces it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>(Constant.ignoreDirPaths));
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.remove(adapter.getItem(position));
                save();
            }
        });
        findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DirChooserDialog(IgnoreDirSetupActivity.this, Environment.getExternalStorageDirectory().getAbsolutePath(), new DirChooserDialog.Callback() {
                    @Override
                    public void onChosen(File file) {
                        // A null choice is ignored. A folder already listed is not added twice,
                        // because getPosition finds the equal path.
                        if (file != null && adapter.getPosition(file.getAbsolutePath()) < 0) {
                            adapter.add(file.getAbsolutePath());
                            save();
                        }
                    }
                });
            }
        });
        // Set up front, so a user who leaves without changes still returns RESULT_OK, just without
        // the changed flag.
        setResult(RESULT_OK, resultIntent);
    }

    public void save() {
        // The LinkedHashSet keeps the list order and drops duplicates.
        LinkedHashSet<String> dirs = new LinkedHashSet<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            dirs.add(adapter.getItem(i));
        }
        // A new set replaces the old one, and the same object is also the one stored in the
        // preferences.
        Constant.ignoreDirPaths = dirs;
        // commit writes synchronously, so the preference is on disk before the caller reads it.
        Util.getPrefs(this).edit().putStringSet("ignore_dirpaths", dirs).commit();
        resultIntent.putExtra("ignore_dirpaths_changed", true);
        setResult(RESULT_OK, resultIntent);
    }
}
