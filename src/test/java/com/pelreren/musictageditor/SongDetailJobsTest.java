package com.pelreren.musictageditor;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.download.StorageVolume;

import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.Util.TagsDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import media.MediaScannerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class)
public class SongDetailJobsTest {
    private File music;

    @Before
    public void setUp() throws Exception {
        music = AppHost.setUp(AppHost.SAMPLES);
        // Each test has its own external storage; the volume list is cached across tests.
        StorageVolume.loadVolumes(RuntimeEnvironment.getApplication(), true);
    }

    /** Starts the editor the way the folder list does: the row's MusicInfo as the "song" extra. */
    private SongDetailActivity open(String name) {
        File file = new File(music, name);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongDetailActivity.class);
        intent.putExtra("song", new MusicInfo(file.getName(), file.getPath(), false));
        return start(intent);
    }

    private SongDetailActivity start(Intent intent) {
        SongDetailActivity activity = Robolectric.buildActivity(SongDetailActivity.class, intent).setup().get();
        AppHost.idle();
        return activity;
    }

    /** The tags on disk, read back through libmain. */
    private static MusicTag.TextTag readTags(File file) {
        MusicTag tag = new MusicTag();
        assertTrue(tag.openFile(file.getPath()));
        MusicTag.TextTag text = new MusicTag.TextTag();
        text.loadFrom(tag, 1);
        tag.close();
        return text;
    }

    @Test
    public void opensAndShowsMp3AndFlac() {
        SongDetailActivity mp3 = open("morning_tone.mp3");
        MusicTag.TextTag disk = readTags(new File(music, "morning_tone.mp3"));
        System.out.println("MP3: " + AppHost.visibleTexts(mp3.getWindow().getDecorView()));
        assertEquals(disk.title, mp3.titleEdit.getText().toString());
        assertEquals(disk.artist, mp3.artistEdit.getText().toString());
        assertEquals(disk.lyrics, mp3.lyricEdit.getText().toString());
        assertFalse(mp3.isFinishing());

        SongDetailActivity flac = open("evening_tone.flac");
        System.out.println("FLAC: " + AppHost.visibleTexts(flac.getWindow().getDecorView()));
        assertEquals(readTags(new File(music, "evening_tone.flac")).title, flac.titleEdit.getText().toString());
    }

    @Test
    public void editAndSaveWritesFileAndKeepsOldTagsInHistory() {
        File file = new File(music, "morning_tone.mp3");
        MusicTag.TextTag before = readTags(file);
        SongDetailActivity activity = open("morning_tone.mp3");
        activity.titleEdit.setText("New Title");
        activity.trackEdit.setText("7/9");
        activity.lyricEdit.setText("[00:02.00]new words");
        activity.saveButton.performClick();
        AppHost.idle();
        MusicTag.TextTag after = readTags(file);
        assertEquals("New Title", after.title);
        assertEquals("7/9", after.trackStr);
        assertEquals(before.artist, after.artist);
        assertEquals("[00:02.00]new words", after.lyrics);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<TagsDbHelper.TextTagEx> history = TagsDbHelper.HistoryDbSession.loadHistory(activity.getApplicationContext(), activity.musicInfo.path, true);
        assertEquals(1, history.size());
        assertEquals(before.title, history.get(0).title);
    }

    @Test
    public void badTrackOrDiscIsRefused() {
        File file = new File(music, "morning_tone.mp3");
        long modified = file.lastModified();
        SongDetailActivity activity = open("morning_tone.mp3");
        activity.titleEdit.setText("Never Saved");
        activity.trackEdit.setText("x3");
        activity.saveButton.performClick();
        AppHost.idle();
        assertEquals(activity.getString(R.string.msg_invalid_track_format), ShadowToast.getTextOfLatestToast());
        activity.trackEdit.setText("3");
        activity.discEdit.setText("0");
        activity.saveButton.performClick();
        AppHost.idle();
        assertEquals(activity.getString(R.string.msg_invalid_disc_format), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("Morning Tone", readTags(file).title);
        assertEquals(modified, file.lastModified());
    }

    @Test
    public void clearThenResetRestoresTheFileTags() {
        SongDetailActivity activity = open("morning_tone.mp3");
        shadowOf(activity).clickMenuItem(R.id.action_clearalltags);
        assertEquals("", activity.titleEdit.getText().toString());
        assertEquals("", activity.lyricEdit.getText().toString());
        assertTrue(activity.albumArtRemoved);
        assertTrue(activity.hasUnsavedChanges());
        shadowOf(activity).clickMenuItem(R.id.action_resettags);
        AppHost.idle();
        assertEquals("Morning Tone", activity.titleEdit.getText().toString());
        assertEquals("1/3", activity.trackEdit.getText().toString());
        assertFalse(activity.hasUnsavedChanges());
    }

    @Test
    public void showsCoverAndAudioProperties() {
        SongDetailActivity mp3 = open("morning_tone.mp3");
        assertTrue(mp3.albumArtView.getDrawable() instanceof BitmapDrawable);
        assertTrue(mp3.albumArtBytes.length > 0);
        shadowOf(mp3).clickMenuItem(R.id.action_fileproperty);
        String shown = AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        System.out.println(shown);
        assertTrue(shown, shown.contains("Hz"));

        SongDetailActivity flac = open("evening_tone.flac");
        shadowOf(flac).clickMenuItem(R.id.action_fileproperty);
        shown = AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        System.out.println(shown);
        assertTrue(shown, shown.contains("Hz"));
    }

    @Test
    public void opensFromSendWithMediaStoreUri() {
        File file = new File(music, "evening_tone.flac");
        long id = SongDetailActivity.findSongIdByPath(RuntimeEnvironment.getApplication(), file.getPath());
        Intent send = new Intent(Intent.ACTION_SEND).setType("audio/flac")
                .putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        SongDetailActivity activity = start(send);
        assertEquals(file.getPath(), activity.musicInfo.path);
        assertEquals("Evening Tone", activity.titleEdit.getText().toString());
        activity.albumEdit.setText("Sent Album");
        activity.saveButton.performClick();
        AppHost.idle();
        assertEquals("Sent Album", readTags(file).album);
    }

    @Test
    public void opensFromViewOfAnUnreadablePathThroughACopyAndWritesItBack() {
        File file = new File(music, "morning_tone.mp3");
        SongDetailActivity activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/mpeg"));
        assertTrue(activity.tempFile.getName(), activity.tempFile.getName().matches("tempIntentFile\\d+\\.mp3"));
        assertEquals("Morning Tone", activity.titleEdit.getText().toString());
        activity.titleEdit.setText("Viewed");
        activity.saveButton.performClick();
        AppHost.idle();
        assertEquals("Viewed", readTags(file).title);
        assertTrue(activity.isFinishing());
    }

    private static String lyricAfter(SongDetailActivity activity, String lyric, int menuItem) {
        activity.lyricEdit.setText(lyric);
        shadowOf(activity).clickMenuItem(menuItem);
        return activity.lyricEdit.getText().toString();
    }

    @Test
    public void lyricTools() throws Exception {
        SongDetailActivity activity = open("morning_tone.mp3");
        String lrc = "[ti:Morning]\n[00:03.00]two\n[00:02.00]\n[00:01.50]one";
        assertEquals("[ti:Morning]\n[00:01.50]one\n[00:02.00]\n[00:03.00]two",
                lyricAfter(activity, lrc, R.id.action_reformatlyrictimetag));
        assertEquals("[ti:Morning]\n[00:01.50]one\n[00:03.00]two",
                lyricAfter(activity, lrc, R.id.action_deletelyricblanktextlines));
        assertEquals("[00:01.50]one\n[00:02.00]\n[00:03.00]two",
                lyricAfter(activity, lrc, R.id.action_deletelyricheadtags));
        assertEquals("one\ntwo", lyricAfter(activity, lrc, R.id.action_removelyrictimetag));

        // adjust: +100 twice with the plus button, then -1700 typed: [00:01.50] -> 0, [00:03.00] -> [00:01.30]
        activity.lyricEdit.setText("[00:01.50]one\n[00:03.00]two");
        shadowOf(activity).clickMenuItem(R.id.action_adjustlyrictimetag);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ibPlus).performClick();
        assertEquals("100", ((EditText) dialog.findViewById(R.id.etTime)).getText().toString());
        ((EditText) dialog.findViewById(R.id.etTime)).setText("-1700");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("[00:00.00]one\n[00:01.30]two", activity.lyricEdit.getText().toString());

        // save as .lrc beside the file, named after it; then import it back
        shadowOf(activity).clickMenuItem(R.id.action_lyric_save_as);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        File lrcFile = new File(music, "morning_tone.lrc");
        assertEquals("[00:00.00]one\n[00:01.30]two", new String(Files.readAllBytes(lrcFile.toPath()), "UTF-8"));
        activity.lyricEdit.setText("");
        shadowOf(activity).clickMenuItem(R.id.action_lyric_import);
        AppHost.idle();
        assertEquals("[00:00.00]one\n[00:01.30]two", activity.lyricEdit.getText().toString());

        lrcFile.delete();
        shadowOf(activity).clickMenuItem(R.id.action_lyric_import);
        assertEquals(activity.getString(R.string.msg_lyric_file_not_found), ShadowToast.getTextOfLatestToast());
    }
}
