/*
 * Drives the song editor end to end under Robolectric and checks results against the audio files
 * on disk. Each test gets a sample folder from AppHost, starts SongDetailActivity with an intent,
 * edits its fields or clicks menu items and dialog buttons, then calls AppHost.idle before
 * asserting. Assertions read the file back through MusicTag, the history database through
 * TagsDbHelper, and the visible state through toasts and dialogs. Tests that save change the
 * sample files, so later steps inside the same test see the saved tags, such as the second open in
 * pickFromTagHistory.
 */
package com.pelreren.musictageditor;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;

import app.download.Charset;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import graphics.BitmapFactoryStandIn;
import media.MediaScannerStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The song editor's jobs, driven through SongDetailActivity; tags read back from disk through libmain. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaScannerStandIn.class, BitmapFactoryStandIn.class})
public class SongDetailJobsTest {
    // Folder holding the sample songs for the current test, set fresh in setUp; every path in the
    // tests is resolved against it.
    private File music;

    // Runs before each test, so the volume reload below always sees that test's storage rather
    // than the previous one's.
    @Before
    public void setUp() throws Exception {
        // AppHost.setUp returns the folder the samples were placed in, and open and the file
        // checks resolve names against it.
        music = AppHost.setUp(AppHost.SAMPLES);
        // Each test has its own external storage; the volume list is cached across tests.
        StorageVolume.loadVolumes(RuntimeEnvironment.getApplication(), true);
    }

    /** Starts the editor the way the folder list does: the row's MusicInfo as the "song" extra. */
    private SongDetailActivity open(String name) {
        // The name is joined to the test folder, so a name that is not there, such as "gone.mp3",
        // still yields an intent whose path does not exist; openErrors relies on this.
        File file = new File(music, name);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongDetailActivity.class);
        intent.putExtra("song", new MusicInfo(file.getName(), file.getPath(), false));
        return start(intent);
    }

    private SongDetailActivity start(Intent intent) {
        // setup() takes the activity through its whole startup, so the editor has already read the
        // file by the time get() returns it.
        SongDetailActivity activity = Robolectric.buildActivity(SongDetailActivity.class, intent).setup().get();
        // Drained once here so every caller of start and open can read the edit fields straight
        // away.
        AppHost.idle();
        return activity;
    }

    /** The tags on disk, read back through libmain. */
    private static MusicTag.TextTag readTags(File file) {
        MusicTag tag = new MusicTag();
        // Fails the test at once if the file cannot be opened, instead of returning empty tags
        // that would make later equality checks pass on blanks.
        assertTrue(tag.openFile(file.getPath()));
        MusicTag.TextTag text = new MusicTag.TextTag();
        text.loadFrom(tag, 1);
        // The tag is closed after its text is copied into the TextTag, so the returned object no
        // longer depends on the open file.
        tag.close();
        return text;
    }

    @Test
    public void opensAndShowsMp3AndFlac() {
        // Compares the fields with what is on disk rather than with fixed strings, so any sample
        // content passes as long as the editor shows it unchanged.
        SongDetailActivity mp3 = open("morning_tone.mp3");
        MusicTag.TextTag disk = readTags(new File(music, "morning_tone.mp3"));
        assertEquals(disk.title, mp3.titleEdit.getText().toString());
        assertEquals(disk.artist, mp3.artistEdit.getText().toString());
        assertEquals(disk.lyrics, mp3.lyricEdit.getText().toString());
        assertFalse(mp3.isFinishing());
        // A song opened by path keeps the related-filename action hidden in the toolbar menu.
        assertFalse(((Toolbar) mp3.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_relatedfilename).isVisible());

        SongDetailActivity flac = open("evening_tone.flac");
        assertEquals(readTags(new File(music, "evening_tone.flac")).title, flac.titleEdit.getText().toString());
    }

    @Test
    public void editAndSaveWritesFileAndKeepsOldTagsInHistory() {
        // Tags are read before opening so the unchanged artist and the history entry can be
        // compared against the original values.
        File file = new File(music, "morning_tone.mp3");
        MusicTag.TextTag before = readTags(file);
        SongDetailActivity activity = open("morning_tone.mp3");
        activity.titleEdit.setText("New Title");
        activity.trackEdit.setText("7/9");
        activity.lyricEdit.setText("[00:02.00]new words");
        // The save runs through the button's click handler, and the idle call after it lets the
        // write finish before the file is read again.
        activity.saveButton.performClick();
        AppHost.idle();
        MusicTag.TextTag after = readTags(file);
        assertEquals("New Title", after.title);
        assertEquals("7/9", after.trackStr);
        assertEquals(before.artist, after.artist);
        assertEquals("[00:02.00]new words", after.lyrics);
        // A successful save both finishes the editor and reports RESULT_OK to its caller.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The history gets exactly one entry for this save, and it holds the tags from before the
        // edit, not the new ones.
        List<TagsDbHelper.TextTagEx> history = TagsDbHelper.HistoryDbSession.loadHistory(activity.getApplicationContext(), activity.musicInfo.path, true);
        assertEquals(1, history.size());
        assertEquals(before.title, history.get(0).title);
    }

    @Test
    public void badTrackOrDiscIsRefused() {
        File file = new File(music, "morning_tone.mp3");
        // The timestamp is kept to prove at the end that neither refused save touched the file.
        long modified = file.lastModified();
        SongDetailActivity activity = open("morning_tone.mp3");
        activity.titleEdit.setText("Never Saved");
        // "x3" is not a valid track value, so the save stops at validation and shows the track
        // toast.
        activity.trackEdit.setText("x3");
        activity.saveButton.performClick();
        AppHost.idle();
        assertEquals(activity.getString(R.string.msg_invalid_track_format), ShadowToast.getTextOfLatestToast());
        activity.trackEdit.setText("3");
        // The track is now a plain "3", so this second attempt gets past the track check; a disc
        // of "0" is then refused with its own message.
        activity.discEdit.setText("0");
        activity.saveButton.performClick();
        AppHost.idle();
        assertEquals(activity.getString(R.string.msg_invalid_disc_format), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Both refusals left the title "Never Saved" only in the edit field; the file still has
        // its original title and modification time.
        assertEquals("Morning Tone", readTags(file).title);
        assertEquals(modified, file.lastModified());
    }

    @Test
    public void clearThenResetRestoresTheFileTags() {
        SongDetailActivity activity = open("morning_tone.mp3");
        // Clearing empties every field and marks the cover as removed, which counts as an unsaved
        // change.
        shadowOf(activity).clickMenuItem(R.id.action_clearalltags);
        assertEquals("", activity.titleEdit.getText().toString());
        assertEquals("", activity.lyricEdit.getText().toString());
        assertTrue(activity.albumArtRemoved);
        assertTrue(activity.hasUnsavedChanges());
        // Reset reloads from the file, so the fields return to the disk values and the dirty state
        // goes away.
        shadowOf(activity).clickMenuItem(R.id.action_resettags);
        AppHost.idle();
        assertEquals("Morning Tone", activity.titleEdit.getText().toString());
        assertEquals("1/3", activity.trackEdit.getText().toString());
        assertFalse(activity.hasUnsavedChanges());
    }

    @Test
    public void showsCoverAndAudioProperties() {
        SongDetailActivity mp3 = open("morning_tone.mp3");
        // The cover must be shown as a decoded bitmap, and the raw bytes the editor keeps must
        // match the picture embedded in the file.
        assertTrue(mp3.albumArtView.getDrawable() instanceof BitmapDrawable);
        assertArrayEquals(AppHost.picture(new File(music, "morning_tone.mp3")), mp3.albumArtBytes);
        for (String name : new String[]{"morning_tone.mp3", "evening_tone.flac"}) {
            SongDetailActivity activity = open(name);
            shadowOf(activity).clickMenuItem(R.id.action_fileproperty);
            String shown = AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            MusicTag tag = new MusicTag();
            assertTrue(tag.openFile(new File(music, name).getPath()));
            // The expected block is built from the tag's own accessors in the order the dialog
            // labels them; with "0:0" before the number and a dot after it, l() of 4000 gives
            // "0:04.", so it only matches a value from 1000 to 9999.
            int seconds = tag.l() / 1000;
            String audio = "Channels\n" + tag.j() + "\nSample rate\n" + tag.i() + "Hz\nBitrate\n" + tag.h() + "kbps\nDuration\n0:0" + seconds + ".";
            tag.close();
            assertTrue(shown, seconds > 0 && shown.contains(audio));
            assertTrue(shown, shown.contains(readTags(new File(music, name)).title));
        }
    }

    @Test
    public void opensFromSendWithMediaStoreUri() {
        File file = new File(music, "evening_tone.flac");
        // The MediaStore id is looked up from the path so the share intent can carry a content URI
        // instead of the file itself.
        long id = SongDetailActivity.findSongIdByPath(RuntimeEnvironment.getApplication(), file.getPath());
        Intent send = new Intent(Intent.ACTION_SEND).setType("audio/flac")
                .putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        SongDetailActivity activity = start(send);
        // The editor turns the content URI back into the real file path, so the save below writes
        // the original file.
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
        // A file URI that the editor cannot use directly is opened through a copy in a temporary
        // file.
        SongDetailActivity activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/mpeg"));
        // The copy is named "tempIntentFile", then digits, then the song's extension, for example
        // tempIntentFile12.mp3.
        assertTrue(activity.tempFile.getName(), activity.tempFile.getName().matches("tempIntentFile\\d+\\.mp3"));
        assertEquals("Morning Tone", activity.titleEdit.getText().toString());
        activity.titleEdit.setText("Viewed");
        activity.saveButton.performClick();
        AppHost.idle();
        // Saving the copy writes the new title back into the file the intent pointed at.
        assertEquals("Viewed", readTags(file).title);
        assertTrue(activity.isFinishing());
    }

    // Resets the lyric before each tool, so every call works on the same input and the results of
    // earlier tools do not pile up.
    private static String lyricAfter(SongDetailActivity activity, String lyric, int menuItem) {
        activity.lyricEdit.setText(lyric);
        shadowOf(activity).clickMenuItem(menuItem);
        return activity.lyricEdit.getText().toString();
    }

    @Test
    public void lyricTools() throws Exception {
        SongDetailActivity activity = open("morning_tone.mp3");
        // The sample mixes a head tag, lines out of time order and an empty timed line, so each
        // tool changes something different.
        String lrc = "[ti:Morning]\n[00:03.00]two\n[00:02.00]\n[00:01.50]one";
        assertEquals("[ti:Morning]\n[00:01.50]one\n[00:02.00]\n[00:03.00]two",
                lyricAfter(activity, lrc, R.id.action_reformatlyrictimetag));
        assertEquals("[ti:Morning]\n[00:01.50]one\n[00:03.00]two",
                lyricAfter(activity, lrc, R.id.action_deletelyricblanktextlines));
        assertEquals("[00:01.50]one\n[00:02.00]\n[00:03.00]two",
                lyricAfter(activity, lrc, R.id.action_deletelyricheadtags));
        // Removing time tags also drops the empty line and orders the text by time: "one" at 1.50
        // comes before "two" at 3.00, even though the input listed them the other way round.
        assertEquals("one\ntwo", lyricAfter(activity, lrc, R.id.action_removelyrictimetag));

        // adjust: +100 twice with the plus button, then -1700 typed: [00:01.50] -> 0, [00:03.00] -> [00:01.30]
        activity.lyricEdit.setText("[00:01.50]one\n[00:03.00]two");
        // The adjust dialog starts at zero, and one click on the plus button moves it to 100.
        shadowOf(activity).clickMenuItem(R.id.action_adjustlyrictimetag);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ibPlus).performClick();
        assertEquals("100", ((EditText) dialog.findViewById(R.id.etTime)).getText().toString());
        ((EditText) dialog.findViewById(R.id.etTime)).setText("-1700");
        // With -1700 typed: 1500 minus 1700 is -200, so [00:01.50] becomes [00:00.00] rather than
        // going negative, and 3000 minus 1700 gives [00:01.30].
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("[00:00.00]one\n[00:01.30]two", activity.lyricEdit.getText().toString());

        // save as .lrc beside the file, named after it; then import it back
        shadowOf(activity).clickMenuItem(R.id.action_lyric_save_as);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save-as dialog's positive button accepts the default name, which is the song's base
        // name with .lrc, written as UTF-8 next to the song.
        AppHost.idle();
        File lrcFile = new File(music, "morning_tone.lrc");
        assertEquals("[00:00.00]one\n[00:01.30]two", new String(Files.readAllBytes(lrcFile.toPath()), "UTF-8"));
        // The field is emptied first, so the import below has to refill it from the .lrc file
        // alone.
        activity.lyricEdit.setText("");
        shadowOf(activity).clickMenuItem(R.id.action_lyric_import);
        AppHost.idle();
        assertEquals("[00:00.00]one\n[00:01.30]two", activity.lyricEdit.getText().toString());

        // With the .lrc gone, import finds nothing and only shows a toast.
        lrcFile.delete();
        shadowOf(activity).clickMenuItem(R.id.action_lyric_import);
        assertEquals(activity.getString(R.string.msg_lyric_file_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickFromTagHistory() {
        // The first save puts the original tags into history and writes "Second Title" and track
        // 2/3 to the file.
        SongDetailActivity first = open("morning_tone.mp3");
        first.titleEdit.setText("Second Title");
        first.trackEdit.setText("2/3");
        first.saveButton.performClick();
        AppHost.idle();

        // A second editor on the same file shows the saved tags, while history still holds the
        // earlier set.
        SongDetailActivity activity = open("morning_tone.mp3");
        assertEquals("Second Title", activity.titleEdit.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_tagshistory);
        ListView list = AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(1, list.getCount());
        // Each history row shows title, artist, album and year on separate lines, then a line with
        // track and disc.
        assertEquals("Morning Tone\nAnn Example\nTest Tones\n2021\nTrack 1/3 of 1/1", list.getItemAtPosition(0));
        // Picking the row loads the stored tags back into the fields, undoing the earlier edit.
        shadowOf(list).performItemClick(0);
        assertEquals("Morning Tone", activity.titleEdit.getText().toString());
        assertEquals("1/3", activity.trackEdit.getText().toString());
    }

    /** An MP3 whose title and artist are GBK bytes stored as Latin1, as old taggers wrote them. */
    private File gbkTaggedMp3() throws Exception {
        // The sample MP3 is rebuilt with a new ID3 tag, and its audio data after the old tag is
        // kept unchanged.
        byte[] mp3 = Files.readAllBytes(new File(music, "morning_tone.mp3").toPath());
        // The old tag's length is its 10-byte header plus a size held in bytes 6 to 9, seven bits
        // each; for size bytes 0, 0, 2, 1 that is 2*128 + 1 = 257, so the audio starts at byte
        // 267.
        int tagSize = 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f));
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // Two frames are written with GBK bytes but declared as Latin-1, so an editor that trusts
        // the declared encoding shows the wrong characters.
        for (String[] f : new String[][]{{"TIT2", "\u4e2d\u6587\u6b4c"}, {"TPE1", "\u6b4c\u624b"}}) {
            byte[] text = f[1].getBytes("GBK");
            frames.write(f[0].getBytes("ISO-8859-1"));
            // In this tag version the frame size is a plain four-byte big-endian number, covering
            // the text plus the one encoding byte.
            frames.write(ByteBuffer.allocate(4).putInt(text.length + 1).array());
            // Two zero flag bytes, then encoding byte 0, which declares ISO-8859-1 text.
            frames.write(new byte[]{0, 0, 0});
            frames.write(text);
        }
        int n = frames.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The new header is ID3 version 3 with no flags; its size is split into four seven-bit
        // bytes, so a frame total of 300 is written as 0, 0, 2, 44.
        out.write(new byte[]{'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)});
        frames.writeTo(out);
        // Everything after the old tag is appended, so only the tag is replaced and the audio
        // stays as it was.
        out.write(mp3, tagSize, mp3.length - tagSize);
        File file = new File(music, "gbk_tone.mp3");
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    @Test
    public void charsetRedecodeOfWholeTagAndOneField() throws Exception {
        gbkTaggedMp3();
        // The charset lists in the dialog are in the same order as getCharsetNames, so this index
        // is also the row position in the lists used below.
        int gb18030 = Arrays.asList(Charset.getCharsetNames()).indexOf("GB18030");
        SongDetailActivity activity = open("gbk_tone.mp3");
        // As loaded, the title does not match the original text, which shows the declared Latin-1
        // was used.
        assertFalse(activity.titleEdit.getText().toString().equals("\u4e2d\u6587\u6b4c"));

        shadowOf(activity).clickMenuItem(R.id.action_characterset);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewPager pager = AppHost.find(dialog.getWindow().getDecorView(), ViewPager.class);
        // Page 0 previews the whole tag in each charset, joining title and artist with a
        // semicolon.
        ListView previews = (ListView) ((SongDetailActivity.CharsetPagerAdapter) pager.getAdapter()).pageViews.get(0);
        assertEquals("\u4e2d\u6587\u6b4c;\u6b4c\u624b", previews.getItemAtPosition(gb18030));
        // Choosing a row in the preview re-decodes every field at once, here both title and
        // artist.
        shadowOf(previews).performItemClick(gb18030);
        assertEquals("\u4e2d\u6587\u6b4c", activity.titleEdit.getText().toString());
        assertEquals("\u6b4c\u624b", activity.artistEdit.getText().toString());

        // Reset brings the wrongly decoded tags back, so the single-field step starts from the
        // same state.
        shadowOf(activity).clickMenuItem(R.id.action_resettags);
        activity.findViewById(R.id.ibArtist).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        pager = AppHost.find(dialog.getWindow().getDecorView(), ViewPager.class);
        // The artist button opens the dialog on page 1, where a choice re-decodes only that field.
        ListView charsets = (ListView) ((SongDetailActivity.CharsetPagerAdapter) pager.getAdapter()).pageViews.get(1);
        shadowOf(charsets).performItemClick(gb18030);
        assertEquals("\u6b4c\u624b", activity.artistEdit.getText().toString());
        // The title keeps its wrong decoding, which proves the single-field pick touched only the
        // artist.
        assertFalse(activity.titleEdit.getText().toString().equals("\u4e2d\u6587\u6b4c"));
    }

    @Test
    public void chineseSimplifiedTraditionalConversion() {
        SongDetailActivity activity = open("morning_tone.mp3");
        activity.titleEdit.setText("\u6c49\u5b57");       // simplified
        activity.lyricEdit.setText("[00:01.00]\u7231");
        // The conversion applies to the lyric as well as the title, and leaves the time tag as it
        // is.
        shadowOf(activity).clickMenuItem(R.id.action_convert_chs_to_cht);
        assertEquals("\u6f22\u5b57", activity.titleEdit.getText().toString());
        assertEquals("[00:01.00]\u611b", activity.lyricEdit.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_convert_cht_to_chs);
        assertEquals("\u6c49\u5b57", activity.titleEdit.getText().toString());
        // A plain ASCII field comes through both conversions unchanged.
        assertEquals("Ann Example", activity.artistEdit.getText().toString());
    }

    /** Clicks row `which` of the dialog that tapping the cover opens. */
    private static void coverAction(SongDetailActivity activity, int which) {
        activity.albumArtView.performClick();
        // The cover dialog is a plain list, so row positions choose the action: 0 picks a file, 3
        // removes, 4 saves as.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(which);
        AppHost.idle();
    }

    @Test
    public void coverSaveAsPickFromFileAndRemove() throws Exception {
        File file = new File(music, "morning_tone.mp3");
        byte[] original = AppHost.picture(file);
        SongDetailActivity activity = open("morning_tone.mp3");

        // The save-as confirmation writes the embedded bytes as they are, named after the song
        // with .jpg, so the file must equal the original picture byte for byte.
        coverAction(activity, 4); // save as a file beside the song
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertArrayEquals(original, Files.readAllBytes(new File(music, "morning_tone.jpg").toPath()));

        File png = new File(music, "red.png");
        // A 300 by 200 solid red PNG gives known size and colour to check after the cover is saved
        // and re-encoded.
        Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        coverAction(activity, 0); // pick from a file
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The result carries the PNG's file URI; receiving it makes the editor load the picture as
        // a new, unsaved cover.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        AppHost.idle();
        assertTrue(activity.hasUnsavedChanges());
        activity.saveButton.performClick();
        AppHost.idle();
        byte[] saved = AppHost.picture(file);
        Bitmap cover = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        assertEquals(300, cover.getWidth());
        int pixel = cover.getPixel(150, 100);
        // The centre pixel is checked with a margin instead of exactly, so small colour changes
        // from re-encoding still pass.
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);

        activity = open("morning_tone.mp3");
        // A second editor on the now-saved file removes the cover; that is a change that needs
        // saving.
        coverAction(activity, 3); // remove
        assertTrue(activity.hasUnsavedChanges());
        activity.saveButton.performClick();
        AppHost.idle();
        byte[] removed = AppHost.picture(file);
        // After the save the file has no picture, whether AppHost reports that as null or as an
        // empty array, and the text tags stay as they were.
        assertTrue(removed == null || removed.length == 0);
        assertEquals("Morning Tone", readTags(file).title);

        File flac = new File(music, "evening_tone.flac");
        activity = open("evening_tone.flac");
        coverAction(activity, 0);
        pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        AppHost.idle();
        // The FLAC file had no cover, so removing the newly picked picture puts the state back to
        // what is on disk, leaving nothing to save.
        coverAction(activity, 3); // removing a picked picture on a coverless file leaves nothing to save
        assertFalse(activity.hasUnsavedChanges());
        coverAction(activity, 0);
        pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        AppHost.idle();
        activity.saveButton.performClick();
        AppHost.idle();
        saved = AppHost.picture(flac);
        // A height of 200 shows the saved picture is the PNG's geometry and not something else.
        assertEquals(200, BitmapFactory.decodeByteArray(saved, 0, saved.length).getHeight());
        assertEquals("Evening Tone", readTags(flac).title);
    }

    @Test
    public void replaceMediaStoreAlbumArt() throws Exception {
        File file = new File(music, "morning_tone.mp3");
        SongDetailActivity activity = open("morning_tone.mp3");
        // Replacing the MediaStore album art uses the song's embedded cover, confirmed by the done
        // toast.
        shadowOf(activity).clickMenuItem(R.id.action_replacealbumart);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(activity.getString(R.string.msg_replace_done), ShadowToast.getTextOfLatestToast());
        // The album id is looked up from the song's path, so the stored art can be read back
        // through the album art content URI.
        long albumId = SongDetailActivity.findAlbumIdByPath(activity, file.getPath());
        try (InputStream in = activity.getContentResolver().openInputStream(
                ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId))) {
            Bitmap art = BitmapFactory.decodeStream(in);
            byte[] picture = AppHost.picture(file);
            Bitmap embedded = BitmapFactory.decodeByteArray(picture, 0, picture.length);
            // Widths are compared, not bytes, since the stored art and the embedded picture may be
            // encoded differently.
            assertEquals(embedded.getWidth(), art.getWidth());
        }
        // a coverless song shows the placeholder, which clears the art instead of being stored
        activity = open("evening_tone.flac");
        shadowOf(activity).clickMenuItem(R.id.action_replacealbumart);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        albumId = SongDetailActivity.findAlbumIdByPath(activity, new File(music, "evening_tone.flac").getPath());
        try (InputStream in = activity.getContentResolver().openInputStream(
                ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId))) {
            // Reached only if the stream opened, which means art was stored for a song with no
            // cover of its own.
            fail("the placeholder was stored as album art");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void lrcFileNamingAndSavingTheLrcWithTheTags() throws Exception {
        // Turns on writing an .lrc together with the tags, and picks file name mode "1", which
        // gives "Artist - Title".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("allow_save_lrc_file_while_save_file_tags", true)
                .putString("lrcfiles_filename_format_mode", "1").commit();
        SongDetailActivity activity = open("morning_tone.mp3");
        shadowOf(activity).clickMenuItem(R.id.action_lyric_save_as);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The suggested name is built from the fields' current artist and title.
        assertEquals("Ann Example - Morning Tone", AppHost.find(dialog.getWindow().getDecorView(), EditText.class).getText().toString());
        dialog.dismiss();
        activity.titleEdit.setText("A/B");
        shadowOf(activity).clickMenuItem(R.id.action_lyric_save_as);
        // A title containing "/" cannot become a file name, so save-as is refused with a toast
        // instead of opening the dialog.
        assertEquals(activity.getString(R.string.msg_invalid_lrc_file_name_contains_chars), ShadowToast.getTextOfLatestToast());

        activity.titleEdit.setText("Dawn");
        activity.lyricEdit.setText("[00:01.00]first light");
        // With the preference on, saving the tags also writes the lyric, named from the edited
        // title "Dawn" rather than the title on disk.
        activity.saveButton.performClick();
        AppHost.idle();
        assertTrue(activity.isFinishing());
        assertEquals("[00:01.00]first light", new String(Files.readAllBytes(new File(music, "Ann Example - Dawn.lrc").toPath()), "UTF-8"));
    }

    @Test
    public void openErrors() {
        // An intent with no song and no data gives the editor nothing to read, so it shows a toast
        // and finishes.
        SongDetailActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), SongDetailActivity.class));
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.msg_cannot_read_file), ShadowToast.getTextOfLatestToast());

        // A VIEW of a missing file fails while the file is being read, so it gets the same message
        // as a missing intent.
        activity = start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(music, "gone.mp3")), "audio/mpeg"));
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.msg_cannot_read_file), ShadowToast.getTextOfLatestToast());

        // The "song" extra names a path that does not exist, which is reported with its own
        // message.
        activity = open("gone.mp3");
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.msg_file_not_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensFromTheFolderList() throws Exception {
        // Opens the folder list on the test folder, so its rows are the sample songs.
        MainActivity main = (MainActivity) AppHost.launch(music.getPath()).get();
        MainScreenJobsTest.row(main, "morning_tone.mp3").performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The folder list opens the editor for a result with request code 256, and the test then
        // starts the editor from that same intent.
        assertEquals(256, request.requestCode);
        assertEquals(SongDetailActivity.class.getName(), request.intent.getComponent().getClassName());
        SongDetailActivity activity = start(request.intent);
        assertEquals("Morning Tone", activity.titleEdit.getText().toString());
        assertTrue(activity.saveButton.isShown());
    }

    @Test
    public void backWithChangesOffersSaveOrDiscard() {
        File file = new File(music, "morning_tone.mp3");
        SongDetailActivity activity = open("morning_tone.mp3");
        activity.titleEdit.setText("Discarded");
        TextInputLayout layout = (TextInputLayout) activity.titleEdit.getParent().getParent();
        // An edited field marks its layout hint with the "changed" label in parentheses at the
        // end.
        assertTrue(String.valueOf(layout.getHint()), String.valueOf(layout.getHint()).endsWith("(" + activity.getString(R.string.label_changed) + ")"));
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue(activity.isFinishing());
        assertEquals("Morning Tone", readTags(file).title);

        activity = open("morning_tone.mp3");
        activity.titleEdit.setText("Kept");
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(activity.isFinishing());
        assertEquals("Kept", readTags(file).title);
    }

    @Test
    public void historyKeepsOnlyTagChangesAndFiveEntriesPerFile() {
        SongDetailActivity activity = open("morning_tone.mp3");
        activity.lyricEdit.setText("[00:01.00]only the lyric changed");
        activity.saveButton.performClick();
        AppHost.idle();
        assertEquals("[00:01.00]only the lyric changed", readTags(new File(music, "morning_tone.mp3")).lyrics);
        String path = activity.musicInfo.path;
        // Changing only the lyric writes the file but adds no history entry, since history keeps
        // tag changes only.
        assertTrue(TagsDbHelper.HistoryDbSession.loadHistory(activity, path, true).isEmpty());

        // Six entries are added directly, one more than the per-file limit.
        for (int i = 1; i <= 6; i++) {
            MusicTag.TextTag tag = new MusicTag.TextTag();
            tag.title = "Take " + i;
            TagsDbHelper.HistoryDbSession.addHistoryEntry(activity, path, tag);
        }
        List<TagsDbHelper.TextTagEx> history = TagsDbHelper.HistoryDbSession.loadHistory(activity, path, false);
        // Only five are kept: "Take 1" is dropped, and with false the list starts at the oldest
        // remaining, "Take 2", and ends at "Take 6".
        assertEquals(5, history.size());
        assertEquals("Take 2", history.get(0).title);
        assertEquals("Take 6", history.get(4).title);
    }
}
