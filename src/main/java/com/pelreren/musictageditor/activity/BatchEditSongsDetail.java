/*
 * Lets the user edit tags shared by the songs in MainApplication.musicInfos, then hands the edits
 * back to the caller through a file. onCreate merges the songs' text tags field by field and fills
 * the form. onClick reads every field into one TextTag, checks the picture path, and marshals the
 * tag into a cache file. Only the file path, the picture path and the remove-picture flag travel
 * back in the result Intent, so the tag itself never goes into the Intent.
 */
package com.pelreren.musictageditor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelreren.musictageditor.MainApplication;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.R;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Edits the tags that the songs of MainApplication.musicInfos get in common. A field shows the
 * songs' shared value, or "<keep>" where they differ; "<keep>" in a value stands for each song's
 * own one. The result is the text tags as a marshalled parcel in a file, for BatchService.
 */
public class BatchEditSongsDetail extends AppCompatActivity implements View.OnClickListener {
    /**
     * Marker text that means a song keeps its own value. It is used for merged fields, for the
     * track and disc numbers and for lyrics, and is matched with contains, so a mixed value such
     * as "<keep> (live)" also counts.
     */
    public static final String KEEP = "<keep>";
    public EditText etTitle, etArtist, etAlbum, etAlbumArtist, etGenre, etYear, etTrack, etDisc, etComposer, etLyricist, etComment, etPicturePath;
    public CheckBox cbRemovePicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_edit_songs);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        etTitle = findViewById(R.id.etTitle);
        etArtist = findViewById(R.id.etArtist);
        etAlbum = findViewById(R.id.etAlbum);
        etAlbumArtist = findViewById(R.id.etAlbumArtist);
        etGenre = findViewById(R.id.etGenre);
        etYear = findViewById(R.id.etYear);
        etTrack = findViewById(R.id.etTrack);
        etDisc = findViewById(R.id.etDisc);
        etComposer = findViewById(R.id.etComposer);
        etLyricist = findViewById(R.id.etLyricist);
        etComment = findViewById(R.id.etComment);
        etPicturePath = findViewById(R.id.etPicturePath);
        cbRemovePicture = findViewById(R.id.cbRemovePicture);
        findViewById(R.id.btnSave).setOnClickListener(this);
        // The form is filled only on a fresh start, so a recreated screen keeps what the user
        // typed instead of being reset to the merged values.
        if (savedInstanceState == null) {
            String[] values = null;
            for (MusicInfo info : MainApplication.musicInfos) {
                MusicTag.TextTag t = info.textTags;
                String[] v = {t.title, t.artist, t.album, t.albumArtist, t.genre, t.year, t.trackStr, t.discStr, t.composer, t.lyricist, t.comment};
                // The first song seeds the values and each later song is compared slot by slot.
                // For titles "A", "A", "B" the title slot stays "A" after the second song and
                // becomes KEEP at the third.
                if (values == null) {
                    values = v;
                } else {
                    for (int i = 0; i < v.length; i++) {
                        // StringUtils.equals counts two nulls as equal, but null and "" as
                        // different.
                        if (!StringUtils.equals(values[i], v[i])) values[i] = KEEP;
                    }
                }
            }
            EditText[] fields = {etTitle, etArtist, etAlbum, etAlbumArtist, etGenre, etYear, etTrack, etDisc, etComposer, etLyricist, etComment};
            for (int i = 0; i < fields.length; i++) {
                // With no songs, values stays null and every field shows KEEP. A null shared value
                // shows as an empty field.
                fields[i].setText(values == null ? KEEP : StringUtils.defaultString(values[i]));
            }
        }
    }

    @Override
    public void onClick(View v) {
        MusicTag.TextTag tags = new MusicTag.TextTag();
        tags.title = etTitle.getText().toString();
        tags.artist = etArtist.getText().toString();
        tags.album = etAlbum.getText().toString();
        tags.albumArtist = etAlbumArtist.getText().toString();
        tags.genre = etGenre.getText().toString();
        tags.year = etYear.getText().toString();
        tags.trackStr = etTrack.getText().toString();
        tags.discStr = etDisc.getText().toString();
        // Only the part before "/" is read, so "3/12" gives track 3. A value holding KEEP gives
        // -1, and "" or non-numeric text gives 0 through NumberUtils.toInt.
        tags.track = tags.trackStr.contains(KEEP) ? -1 : NumberUtils.toInt(tags.trackStr.split("/")[0].trim());
        tags.disc = tags.discStr.contains(KEEP) ? -1 : NumberUtils.toInt(tags.discStr.split("/")[0].trim());
        tags.composer = etComposer.getText().toString();
        tags.lyricist = etLyricist.getText().toString();
        tags.comment = etComment.getText().toString();
        // No field edits lyrics, so each song's own lyrics are always kept.
        tags.lyrics = KEEP;
        String picturePath = etPicturePath.getText().toString().trim();
        // An empty path means no new picture. A path that is not an existing file stops the save,
        // and the screen stays open with nothing written.
        if (!picturePath.isEmpty() && !new File(picturePath).isFile()) {
            Toast.makeText(this, R.string.msg_file_not_exist, Toast.LENGTH_SHORT).show();
            return;
        }
        // The file has a fixed name, so each save overwrites the previous one. The caller finds it
        // through the result_texttag_path extra.
        File file = new File(getCacheDir(), "batch_edit_texttag");
        // The pooled parcel is recycled in finally, whether the write succeeds or fails.
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = new FileOutputStream(file)) {
            tags.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException e) {
            // On a write failure no result is set and the screen stays open.
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            return;
        } finally {
            parcel.recycle();
        }
        Intent data = new Intent();
        data.putExtra("result_is_remove_picture", cbRemovePicture.isChecked());
        // An empty path is sent as null, so the receiver can test whether a picture was chosen.
        data.putExtra("result_picture_path", picturePath.isEmpty() ? null : picturePath);
        data.putExtra("result_texttag_path", file.getPath());
        setResult(RESULT_OK, data);
        finish();
    }
}
