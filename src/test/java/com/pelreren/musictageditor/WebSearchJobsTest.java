/*
 * Robolectric tests that drive SongDetailActivity through each of its three web search screens.
 * editor() opens the editor on a sample file and types a title and artist. A button click records
 * a start-for-result request. startSearch builds the requested screen from that recorded intent
 * and idles until its list shows a row. pickFirst clicks that row and hands the screen's result
 * back to the editor by hand. The tests then check the editor's fields, and the tag test also
 * checks the tags and cover saved into the file.
 */
package com.pelreren.musictageditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.download.StorageVolume;

import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.Web.SearchSongInfo;
import com.pelreren.musictageditor.activity.SearchWebLyricActivity;
import com.pelreren.musictageditor.activity.SearchWebPictureActivity;
import com.pelreren.musictageditor.activity.SearchWebTagActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import graphics.BitmapFactoryStandIn;
import media.MediaScannerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web tag, lyric and cover search screens, started from the song editor against the web stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaScannerStandIn.class, BitmapFactoryStandIn.class})
public class WebSearchJobsTest {
    // The samples folder that AppHost.setUp returns, filled fresh before each test; each test
    // opens files inside it by name.
    private File music;

    @Before
    public void setUp() throws Exception {
        music = AppHost.setUp(AppHost.SAMPLES);
        StorageVolume.loadVolumes(RuntimeEnvironment.getApplication(), true);
    }

    /** The editor on morning_tone.mp3, its fields naming a song the web stand-in knows. */
    private SongDetailActivity editor() {
        File file = new File(music, "morning_tone.mp3");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongDetailActivity.class);
        intent.putExtra("song", new MusicInfo(file.getName(), file.getPath(), false));
        SongDetailActivity activity = Robolectric.buildActivity(SongDetailActivity.class, intent).setup().get();
        AppHost.idle();
        activity.titleEdit.setText("Morning Light");
        activity.artistEdit.setText("The Paper Boats");
        // The album is cleared so that the album the tag test later expects can only have come
        // from the chosen web result.
        activity.albumEdit.setText("");
        return activity;
    }

    // Idles at most 300 rounds and stops as soon as done holds, so a fast job costs little. The
    // final assert fails the test if the condition never came true within those rounds.
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            AppHost.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the search screen the editor asked for, and returns it with its first result shown. */
    private static <T extends Activity> T startSearch(Class<T> cls, ShadowActivity.IntentForResult request) {
        // Checks that the editor's request targets the expected screen class before that screen is
        // built from the same intent, extras included.
        assertEquals(cls.getName(), request.intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(cls, request.intent).setup().get();
        final RecyclerView list = screen.findViewById(R.id.listView);
        // Stops waiting once a row is shown or once the screen finishes, so a screen that closes
        // by itself does not spend all 300 rounds.
        waitFor(() -> list.getChildCount() > 0 || screen.isFinishing());
        return screen;
    }

    /** Clicks the first result and hands the screen's answer back to the editor. */
    private static void pickFirst(Activity screen, SongDetailActivity editor, ShadowActivity.IntentForResult request) {
        RecyclerView list = screen.findViewById(R.id.listView);
        list.getChildAt(0).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Robolectric does not pass results between separately built activities, so the screen's
        // result code and intent are delivered to the editor here. The request intent matches the
        // editor's pending request.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        AppHost.idle();
    }

    @Test
    public void webTagSearchFillsTheEditor() {
        SongDetailActivity editor = editor();
        editor.tagSearchButton.performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        // 262 is the request code the editor uses for the tag search; the lyric and cover tests
        // check 261 and 260 the same way.
        assertEquals(262, request.requestCode);
        SearchWebTagActivity screen = startSearch(SearchWebTagActivity.class, request);
        pickFirst(screen, editor, request);
        assertEquals("Morning Light", editor.titleEdit.getText().toString());
        assertEquals("Harbour Songs", editor.albumEdit.getText().toString());
        assertEquals("2015", editor.yearEdit.getText().toString());
        assertEquals("1", editor.trackEdit.getText().toString());
        assertTrue(editor.lyricEdit.getText().toString().contains("[00:12.30]Gulls above the quiet pier"));
        // Waits for the web cover to reach the editor before saving, since the check below expects
        // the saved cover to be 500 pixels wide.
        waitFor(() -> editor.albumArtFile != null);
        editor.saveButton.performClick();
        waitFor(editor::isFinishing);
        MusicTag tag = new MusicTag();
        assertTrue(tag.openFile(new File(music, "morning_tone.mp3").getPath()));
        assertEquals("Harbour Songs", tag.e("album"));
        byte[] cover = tag.g();
        tag.close();
        // The cover bytes are decoded through decodeByteArray, which BitmapFactoryStandIn routes
        // through the stream decoder.
        assertEquals(500, BitmapFactory.decodeByteArray(cover, 0, cover.length).getWidth());
    }

    @Test
    public void webLyricSearchFillsTheLyric() {
        SongDetailActivity editor = editor();
        editor.lyricSearchButton.performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(261, request.requestCode);
        SearchWebLyricActivity screen = startSearch(SearchWebLyricActivity.class, request);
        pickFirst(screen, editor, request);
        waitFor(() -> editor.lyricEdit.getText().toString().contains("Gulls above the quiet pier"));
    }

    @Test
    public void webCoverSearchReplacesTheCover() {
        SongDetailActivity editor = editor();
        // Gives the picture search an album name as well as the title and artist that editor()
        // typed.
        editor.albumEdit.setText("Harbour Songs");
        editor.albumArtView.performClick();
        // Tapping the cover opens a list dialog; the item at index 2 is the one that starts the
        // web picture search, as the request code 260 below confirms.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(260, request.requestCode);
        SearchWebPictureActivity screen = startSearch(SearchWebPictureActivity.class, request);
        // Waits until the first picture has a localPath before clicking it.
        waitFor(() -> SearchWebPictureActivity.pictures.get(0).localPath != null);
        pickFirst(screen, editor, request);
        waitFor(() -> editor.albumArtFile != null);
        // The new cover is only shown, not yet saved, so the editor must report unsaved changes.
        assertTrue(editor.hasUnsavedChanges());
    }

    @Test
    public void webTagWithoutAYearFetchesTheAlbumYear() {
        SongDetailActivity editor = editor();
        editor.yearEdit.setText("");
        editor.tagSearchButton.performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        SearchWebTagActivity screen = startSearch(SearchWebTagActivity.class, request);
        // The first cached result must come from MUSIC163; clearing its year then makes the editor
        // fetch the year another way, and 2015 is expected.
        assertEquals(SearchSongInfo.MusicSource.MUSIC163, SearchWebTagActivity.cachedResults.get(0).source);
        SearchWebTagActivity.cachedResults.get(0).year = null; // a result whose source gave no year
        pickFirst(screen, editor, request);
        waitFor(() -> editor.yearEdit.getText().toString().equals("2015"));
    }
}
