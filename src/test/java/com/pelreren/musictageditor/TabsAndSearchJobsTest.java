/*
 * Drives MainActivity's tabs, sorting dialog and search boxes end to end under Robolectric. Each
 * test starts from a fresh sample folder and loaded volumes, launches through AppHost and makes
 * the window visible. Robolectric only records the intents an activity starts, so each test reads
 * them with getNextStartedActivity and builds the target itself with start(). AppHost.idle follows
 * every UI step so that queued work has run before the next assertion reads lists or cursors.
 */
package com.pelreren.musictageditor;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.BaseMusicFragment;
import app.download.ItemKind;
import app.download.StorageVolume;

import com.pelreren.musictageditor.Fragment.AlbumFragment;
import com.pelreren.musictageditor.Fragment.ArtistFragment;
import com.pelreren.musictageditor.Fragment.SongFragment;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.activity.AlbumActivity;
import com.pelreren.musictageditor.activity.ArtistActivity;
import com.pelreren.musictageditor.activity.SearchActivity;
import com.pelreren.musictageditor.activity.SearchMediaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import media.MediaScannerStandIn;
import search.SearchManagerStandIn;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both search shadow classes are installed next to the media one for every test, and the size
 * qualifier gives each run the same screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaScannerStandIn.class, SearchManagerStandIn.class, SearchManagerStandIn.PlatformFilter.class},
        qualifiers = "w411dp-h891dp")
public class TabsAndSearchJobsTest {
    // Recreated before each test; file paths and MainActivity's current directory are compared
    // against it.
    private File music;

    @Before
    public void setUp() throws Exception {
        music = AppHost.setUp(AppHost.SAMPLES);
        // Loaded before any test launches MainActivity, so every screen starts with the volumes
        // already known.
        StorageVolume.loadVolumes(RuntimeEnvironment.getApplication(), true);
    }

    /** Starts the app by its launcher intent, in the music folder or (null) at the volume list. */
    @SuppressWarnings("unchecked")
    private ActivityController<MainActivity> launch(File folder) throws Exception {
        // AppHost.launch gives back a controller without the MainActivity type, hence the
        // unchecked cast and the warning suppression above.
        ActivityController<MainActivity> controller = (ActivityController<MainActivity>) AppHost.launch(folder.getPath());
        // Every launch goes through shown(), so the search tests that read suggestion cursors
        // depend on this call.
        shown(controller.get());
        return controller;
    }

    /**
     * Robolectric's window session leaves a started activity's window marked not visible; a
     * SearchView asks for suggestions only while its window is visible, so the window is shown
     * as the system shows it.
     */
    private static void shown(Activity activity) {
        // dispatchAppVisibility is called by name through reflection, with the parameter type
        // given as the primitive boolean so the right method is found.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Lets the visibility change be handled before the caller goes on to type in a search box.
        AppHost.idle();
    }

    // Tabs are picked by ItemKind's ordinal, and the assertion then checks that the shown tab has
    // that kind, so a tab order that differs from ItemKind fails here rather than in a later list
    // check.
    private static BaseMusicFragment tab(MainActivity main, ItemKind kind) {
        main.tabLayout.getTabAt(kind.ordinal()).select();
        AppHost.idle();
        assertEquals(kind, main.currentTabType());
        // Callers cast the result further to the fragment class of that tab.
        return (BaseMusicFragment) main.getCurrentFragment();
    }

    // Checks that the captured intent names the expected screen before building it, then runs the
    // full lifecycle with setup().
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        AppHost.idle();
        return activity;
    }

    /** The screen opened again by the intent of the one given, then recreated as on a turn of the device. */
    private static <T extends Activity> T turned(Class<T> cls, T shown) {
        // A new controller is built from the shown activity's intent and then recreated; the
        // activity passed in stays as it was, so only the returned copy reflects the restore.
        ActivityController<T> controller = Robolectric.buildActivity(cls, shown.getIntent()).setup();
        AppHost.idle();
        controller.recreate();
        AppHost.idle();
        return controller.get();
    }

    private static void click(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
        // position must be on screen or this throws.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    // Keeps list order, so assertions compare ordering too; in file search lists a folder row's
    // title is its path, e.g. [music path, "evening_tone.flac"].
    private static List<String> titles(List<MusicInfo> items) {
        List<String> titles = new ArrayList<>();
        for (MusicInfo item : items) titles.add(item.title);
        return titles;
    }

    private static void type(SearchView searchView, String query, boolean submit) {
        // An iconified SearchView is opened through its search button first, as a user would tap
        // it.
        if (searchView.isIconified()) {
            searchView.findViewById(androidx.appcompat.R.id.search_button).performClick();
            AppHost.idle();
        }
        // With submit true the query is sent as a search, which on the main screen starts
        // SearchActivity; with false only suggestions or filtering follow.
        searchView.setQuery(query, submit);
        AppHost.idle();
    }

    /** The sorting dialog of the current tab, from the toolbar menu: checks one choice and the reverse box, OK. */
    private static void sort(MainActivity main, int choice, boolean reverse) {
        shadowOf(main).clickMenuItem(R.id.action_sorting);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(choice)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.cbReserve)).setChecked(reverse);
        // Only the positive button applies the checked choice and reverse box; the idle lets the
        // list be sorted again before assertions.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** The Album, Artist and Song tabs list MediaStore's rows; a song opens in the editor. */
    @Test
    public void tabsListAlbumsArtistsAndSongs() throws Exception {
        MainActivity main = launch(music).get();
        // Albums come alphabetically by title without any sorting chosen.
        assertEquals(asList("Early Light", "Lossless Samples", "Quiet Hours", "Test Tones"), titles(tab(main, ItemKind.ALBUM).musicList));
        // Index 3 is Test Tones, whose artist row value must be Ann Example.
        assertEquals("Ann Example", tab(main, ItemKind.ALBUM).musicList.get(3).textTags.artist);
        assertEquals(asList("Ann Example", "Bob Sample", "Cid Demo", "Dee Test"), titles(tab(main, ItemKind.ARTIST).musicList));
        SongFragment songs = (SongFragment) tab(main, ItemKind.SONG);
        assertEquals(asList("Dawn Tone", "Evening Tone", "Morning Tone", "Night Tone"), titles(songs.musicList));
        // Position 2 of the title-ordered songs is Morning Tone, so the editor must get
        // morning_tone.mp3.
        click(songs.recyclerView, 2);
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(SongDetailActivity.class.getName(), editor.getComponent().getClassName());
        // The song travels to the editor as the parcelable extra "song", checked by its path.
        assertEquals(new File(music, "morning_tone.mp3").getPath(), ((MusicInfo) editor.getParcelableExtra("song")).path);
    }

    /** Each tab's sorting dialog reorders its list, reversed on demand, and shows the order in force. */
    @Test
    public void sortingDialogReordersEachTab() throws Exception {
        MainActivity main = launch(music).get();
        AlbumFragment albums = (AlbumFragment) tab(main, ItemKind.ALBUM);
        // Reversed artist order puts Dee Test's Early Light first and Ann Example's Test Tones
        // last.
        sort(main, R.id.rbArtist, true);
        assertEquals(asList("Early Light", "Quiet Hours", "Lossless Samples", "Test Tones"), titles(albums.musicList));
        sort(main, R.id.rbDate, true);
        // Reversed date order is checked through strictly falling ids rather than through names.
        for (int i = 1; i < albums.musicList.size(); i++) assertTrue(albums.musicList.get(i - 1).id > albums.musicList.get(i).id);
        // Reopening the dialog must show the last choice and reverse box, so the dialog reads the
        // order in force.
        shadowOf(main).clickMenuItem(R.id.action_sorting);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.rbDate)).isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.cbReserve)).isChecked());
        // Dismissed without OK, so the order is not applied again.
        dialog.dismiss();

        ArtistFragment artists = (ArtistFragment) tab(main, ItemKind.ARTIST);
        sort(main, R.id.rbArtist, true);
        assertEquals(asList("Dee Test", "Cid Demo", "Bob Sample", "Ann Example"), titles(artists.musicList));

        SongFragment songs = (SongFragment) tab(main, ItemKind.SONG);
        // Ascending artist order follows Ann, Bob, Cid, Dee, giving Morning, Evening, Night, Dawn.
        sort(main, R.id.rbArtist, false);
        assertEquals(asList("Morning Tone", "Evening Tone", "Night Tone", "Dawn Tone"), titles(songs.musicList));
        // Reversed album order puts Test Tones' Morning Tone first and Early Light's Dawn Tone
        // last.
        sort(main, R.id.rbAlbum, true);
        assertEquals(asList("Morning Tone", "Night Tone", "Evening Tone", "Dawn Tone"), titles(songs.musicList));
    }

    /** An album opens the Album screen with its songs; an artist opens the Artist screen with its albums and songs. */
    @Test
    public void albumAndArtistScreensShowTheirSongs() throws Exception {
        MainActivity main = launch(music).get();
        AlbumFragment albums = (AlbumFragment) tab(main, ItemKind.ALBUM);
        // Position 3 in the default album order is Test Tones.
        click(albums.listView, 3);
        AlbumActivity album = start(AlbumActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Test Tones", album.collapsingToolbar.getTitle().toString());
        assertEquals(asList("Morning Tone"), titles(album.songFragment.musicList));
        // Turned, each screen shows the lists that it restores, once.
        AlbumActivity turnedAlbum = turned(AlbumActivity.class, album);
        // Exactly one fragment in the container after recreation means the restored song list is
        // not added a second time.
        assertEquals(1, turnedAlbum.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.container).count());

        ArtistFragment artists = (ArtistFragment) tab(main, ItemKind.ARTIST);
        // Position 1 in the artist order is Bob Sample.
        click(artists.recyclerView, 1);
        ArtistActivity artist = start(ArtistActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Bob Sample", artist.getSupportActionBar().getTitle().toString());
        assertEquals(asList("Lossless Samples"), titles(artist.pagerAdapter.albumFragment.musicList));
        // Page 1 holds the artist's songs; the idle lets the pager create that page before its
        // list is read.
        artist.viewPager.setCurrentItem(1);
        AppHost.idle();
        assertEquals(asList("Evening Tone"), titles(artist.pagerAdapter.songFragment.musicList));
        ArtistActivity turnedArtist = turned(ArtistActivity.class, artist);
        // After recreation the song list is read from the adapter's fragment array, so it must be
        // restored into slot 1 with its songs.
        assertEquals(asList("Evening Tone"), titles(((SongFragment) turnedArtist.pagerAdapter.fragments[1]).musicList));
    }

    /**
     * Typing in the toolbar's search box (capitals and all) suggests the matching song; picking it
     * goes through SearchActivity back to the main screen, which opens the song's folder and editor.
     */
    @Test
    public void searchBoxSuggestsAndOpensTheHit() throws Exception {
        ActivityController<MainActivity> controller = launch(music);
        MainActivity main = controller.get();
        SearchView searchView = main.searchController.searchView;
        // The query is in capitals and not submitted, so only suggestions are built; every row
        // must be the dawn file with "artist - album" as its second line.
        type(searchView, "DAWN", false);
        Cursor suggestions = main.searchController.suggestionsAdapter.getCursor();
        assertTrue(suggestions.getCount() > 0);
        while (suggestions.moveToNext()) {
            assertEquals("dawn_tone.m4a", suggestions.getString(suggestions.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            assertEquals("Dee Test - Early Light", suggestions.getString(suggestions.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        }

        AutoCompleteTextView box = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        // The popup is never shown, so the box's item listener is called directly for row 0.
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        SearchActivity search = start(SearchActivity.class, shadowOf(main).getNextStartedActivity());
        // SearchActivity finishes at once, handing the hit on.
        assertTrue(search.isFinishing());
        // The handed-on intent goes to the running MainActivity as a new intent instead of
        // starting another one.
        controller.newIntent(shadowOf(search).getNextStartedActivity());
        AppHost.idle();
        // The hit's folder is opened first, and the editor is started for the song itself.
        assertEquals(music, main.currentDirectory);
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(SongDetailActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(new File(music, "dawn_tone.m4a").getPath(), ((MusicInfo) editor.getParcelableExtra("song")).path);
    }

    /** A submitted search is kept: an empty box lists it with a row that clears the history. */
    @Test
    public void searchHistoryIsSuggestedAndCleared() throws Exception {
        MainActivity main = launch(music).get();
        SearchView searchView = main.searchController.searchView;
        // A submitted query is the only kind that this test expects to be kept in the history.
        type(searchView, "Night", true);
        // SearchActivity is built from the submit intent so the query goes through its full
        // handling.
        start(SearchActivity.class, shadowOf(main).getNextStartedActivity());
        // Typing a character and then clearing it gives a real change to an empty query, which
        // asks for the history rows.
        type(searchView, "x", false);
        type(searchView, "", false);
        Cursor history = main.searchController.suggestionsAdapter.getCursor();
        List<String> rows = new ArrayList<>();
        while (history.moveToNext()) rows.add(history.getString(history.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // The kept query is listed first, followed by one row that clears the history.
        assertEquals(asList("Night", main.getString(R.string.clear_search_history)), rows);

        AutoCompleteTextView box = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        // Row 1 is the clearing row; picking it must start no screen.
        box.getOnItemClickListener().onItemClick(null, null, 1, 0);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        type(searchView, "x", false);
        type(searchView, "", false);
        // With the history cleared, an empty box gives no rows at all, not even the clearing row.
        assertEquals(0, main.searchController.suggestionsAdapter.getCursor().getCount());
    }

    /**
     * File search: a submitted query lists the matching files under their folder and opens a hit
     * in the editor; "find all music" lists a folder's songs, its box filters them (capitals and
     * all), and a folder hit opens in the main screen.
     */
    @Test
    public void fileSearchFindsFilesAndFolders() throws Exception {
        MainActivity main = launch(music).get();
        type(main.searchController.searchView, "EVENING", true);
        SearchActivity search = start(SearchActivity.class, shadowOf(main).getNextStartedActivity());
        // The result list starts with a folder row titled by its path, followed by that folder's
        // matching files.
        assertEquals(asList(music.getPath(), "evening_tone.flac"), titles(search.displayList));
        // Row 1 is the file under the folder row.
        click(search.listView, 1);
        Intent editor = shadowOf(search).getNextStartedActivity();
        assertEquals(new File(music, "evening_tone.flac").getPath(), ((MusicInfo) editor.getParcelableExtra("song")).path);
        // A new search in the open screen replaces the list.
        search.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "NIGHT"));
        AppHost.idle();
        assertEquals(asList(music.getPath(), "night_tone.ogg"), titles(search.displayList));

        // The find-all entry lists every sample song under its folder without any query.
        shadowOf(main).clickMenuItem(R.id.action_findallmusic);
        SearchActivity all = start(SearchActivity.class, shadowOf(main).getNextStartedActivity());
        // Four files in name order follow the folder row.
        assertEquals(asList(music.getPath(), "dawn_tone.m4a", "evening_tone.flac", "morning_tone.mp3", "night_tone.ogg"), titles(all.displayList));
        // "Cid" matches no file name, so night_tone.ogg is found by its artist Cid Demo.
        type(all.searchBar.searchView, "Cid", false);
        assertEquals(asList(music.getPath(), "night_tone.ogg"), titles(all.displayList));
        type(all.searchBar.searchView, "", false);
        // Clearing the box brings back the folder row and all four files.
        assertEquals(5, all.displayList.size());

        type(main.searchController.searchView, "Music", true);
        SearchActivity folders = start(SearchActivity.class, shadowOf(main).getNextStartedActivity());
        // The row titled "Music" is a folder hit, found by title since its position depends on the
        // results.
        click(folders.listView, titles(folders.displayList).indexOf("Music"));
        assertTrue(folders.isFinishing());
        // Started by the system's search, SearchActivity hands the hit to a new main screen.
        MainActivity opened = start(MainActivity.class, shadowOf(folders).getNextStartedActivity());
        // The new main screen opens in the directory that holds the music folder.
        assertEquals(music.getParentFile(), opened.currentDirectory);
    }

    /**
     * The search box on a media tab opens the MediaStore search, which lists matching artists,
     * albums and songs under their headers and opens each in its screen.
     */
    @Test
    public void mediaSearchListsArtistsAlbumsAndSongs() throws Exception {
        MainActivity main = launch(music).get();
        // On a media tab the search button starts SearchMediaActivity instead of opening the box
        // in place.
        tab(main, ItemKind.ALBUM);
        main.searchController.searchView.findViewById(androidx.appcompat.R.id.search_button).performClick();
        SearchMediaActivity media = start(SearchMediaActivity.class, shadowOf(main).getNextStartedActivity());
        type(media.searchBarHelper.searchView, "SAMPLE", false);
        // Header rows are items too, so positions 1, 3 and 5 are the first hit under Artists,
        // Albums and Songs.
        assertEquals(asList("Artists", "Bob Sample", "Albums", "Lossless Samples", "Songs", "Evening Tone"), titles(media.items));

        click(media.recyclerView, 1);
        Intent artist = shadowOf(media).getNextStartedActivity();
        assertEquals(ArtistActivity.class.getName(), artist.getComponent().getClassName());
        // The artist screen gets the row's artistId as "artist_id"; -1 as the default makes a
        // missing extra fail.
        assertEquals(media.items.get(1).artistId, artist.getLongExtra("artist_id", -1));
        click(media.recyclerView, 3);
        Intent album = shadowOf(media).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(media.items.get(3).albumId, album.getLongExtra("album_id", -1));
        click(media.recyclerView, 5);
        Intent editor = shadowOf(media).getNextStartedActivity();
        // A song hit opens the editor with the matching file's path.
        assertEquals(new File(music, "evening_tone.flac").getPath(), ((MusicInfo) editor.getParcelableExtra("song")).path);
    }
}
