/*
 * Drives the settings screen end to end under Robolectric. Each test launches MainActivity on a
 * fresh copy of the sample songs and opens SettingsActivity through the drawer. It then changes
 * preferences the way their dialogs would and either returns to the main screen or reloads the
 * stored preferences. The checks cover the song list, the tabs, written files, the MediaStore or
 * static Constant fields. The helpers at the end press dialog buttons, pick list values and rows,
 * and read back the shown song names, tab titles and MediaStore paths. Many settings live in
 * static fields that outlive a test, so resetSettings clears them and the stored preferences after
 * every test and loads the defaults again.
 */
package com.pelreren.musictageditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.TagsDbHelper;
import com.pelreren.musictageditor.Util.Util;
import com.pelreren.musictageditor.activity.DonateActivity;
import com.pelreren.musictageditor.activity.IgnoreDirSetupActivity;
import com.pelreren.musictageditor.activity.SettingsActivity;
import com.pelreren.musictageditor.service.BatchService;
import com.pelreren.musictageditor.service.RefreshMediaStoreService;

import app.feedback.CrashReporter;
import app.feedback.Lyric;
import app.scan.BaseBatchService;
import app.tageditor.core.web.xiami.XiamiArtist;
import app.tageditor.core.web.xiami.XiamiSong;
import b.w.AppHelper;

import tagedit.fields.SortKey;

import media.MediaScannerStandIn;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings jobs, driven from the settings screen opened from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class)
public class SettingsJobsTest {
    /**
     * The main screen's song names before any setting changes, in the order the list shows them;
     * shownNames is compared against this list.
     */
    static final List<String> SONGS = Arrays.asList("dawn_tone.m4a", "evening_tone.flac", "morning_tone.mp3", "night_tone.ogg");
    /**
     * A copy of the sample folder, made fresh for each test by AppHost.setUp; the tests delete,
     * add and ignore files inside it.
     */
    File music;
    MainActivity main;
    /**
     * The controller of the settings activity opened last; backToMain and the theme test reach the
     * activity through it.
     */
    ActivityController<SettingsActivity> settings;

    @Before
    public void setUp() throws Exception {
        music = AppHost.setUp(AppHost.SAMPLES);
        // The main activity lists the copied folder, so its song list and tabs are in place before
        // any setting changes.
        main = (MainActivity) AppHost.launch(music.getPath()).get();
    }

    /** Clicks the drawer's Settings item and starts the activity it asked for (request 259). */
    SettingsActivity openSettings() {
        NavigationView nav = main.findViewById(R.id.nav_view2);
        // The drawer item only asks for the activity; Robolectric records the request instead of
        // starting it, so the next lines build the activity from the recorded intent.
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The request code must match what backToMain hands back, or MainActivity would not treat
        // the result as coming from settings.
        assertEquals(259, started.requestCode);
        // setup() runs create, start and resume, so the preference fragment is attached before
        // pref looks anything up.
        settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup();
        AppHost.idle();
        return settings.get();
    }

    static Preference pref(SettingsActivity activity, String key) {
        // The lookup goes through the fragment currently in fragContainer, so after a nested
        // screen opens, its keys are the ones found; findPreference returns null for an unknown
        // key and callers then fail with a NullPointerException.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragContainer);
        return fragment.findPreference(key);
    }

    @Test
    public void opensFromDrawerAndShowsPreferences() {
        SettingsActivity activity = openSettings();
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        // visibleTexts joins the texts in screen order with newlines, so this pins the first
        // category and the order of its first rows.
        assertTrue(AppHost.visibleTexts(activity.findViewById(R.id.fragContainer)).startsWith(
                "Display\nTabs\nShow the pictures in the files\nShow the MediaStore album art\nShow the folders' pictures\nDark theme\nFollow the system\n"));
        // Pairs of key and summary expected on a first start; the key doubles as the assertion
        // message, so a failure names the preference.
        String[][] summaries = {{"duration_of_ignore_medias", "Off"}, {"id3v2_mode", "ID3v2.4"},
                {"picture_in_file_tags_size_limit", "1024KB"}, {"lrcfiles_save_directory_mode", "Same folder as the song"},
                {"lrcfiles_encoding", "UTF-8"}, {"web_search_items_limit_count", "50 items"}, {"connectors_artists", "/"}};
        for (String[] summary : summaries) assertEquals(summary[0], summary[1], String.valueOf(pref(activity, summary[0]).getSummary()));
        pref(activity, "email").performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // Action and data are compared as one string so that a mismatch shows both.
        assertEquals(Intent.ACTION_SENDTO + " mailto:support@example.com", mail.getAction() + " " + mail.getData());
        pref(activity, "manual").performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void refreshMediaStore() throws Exception {
        // the MediaStore is stale: one song's file is gone, a new song was never scanned
        assertTrue(new File(music, "evening_tone.flac").delete());
        // The copy is never scanned, so only the refresh can add late_tone.mp3 to the MediaStore.
        Files.copy(new File(music, "morning_tone.mp3").toPath(), new File(music, "late_tone.mp3").toPath());
        SettingsActivity activity = openSettings();
        SystemClock.sleep(2000);   // progress is reported at most once a second: the first scanned file reports
        // The click starts RefreshMediaStoreService; Robolectric only records the start, so the
        // service is built and started by hand with flags 0 and start id 1.
        pref(activity, "refresh_mediastore").performClick();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(RefreshMediaStoreService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(RefreshMediaStoreService.class, intent).create().startCommand(0, 1);
        // Idles until no batch job runs, capped at 100 rounds so that a stuck job fails the checks
        // below instead of hanging the test.
        for (int i = 0; i < 100 && BaseBatchService.isAnyRunning(); i++) AppHost.idle();
        // A further idle lets anything the job posted as it ended run before the checks.
        AppHost.idle();

        // mediaStorePaths sorts by path, so late_tone sits between dawn and morning; the deleted
        // FLAC's entry has been dropped.
        assertEquals(Arrays.asList(new File(music, "dawn_tone.m4a").getPath(), new File(music, "late_tone.mp3").getPath(),
                new File(music, "morning_tone.mp3").getPath(), new File(music, "night_tone.ogg").getPath()), mediaStorePaths());
        // The progress text is throttled and may have stopped at any count up to 5; the total of 5
        // is the four files on disk plus the stale FLAC entry.
        assertTrue(String.valueOf(activity.progressDialog.messageView.getText()).matches("Scanning files \\([1-5]/5\\)"));
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        // The closing dialog holds only the summary and its OK button.
        assertEquals("Scan done (5/5)\nOK\n", AppHost.visibleTexts(done.getWindow().getDecorView()));
    }

    @Test
    public void refreshMediaStoreBusyAndCancelled() {
        assertTrue(new File(music, "evening_tone.flac").delete());
        SettingsActivity activity = openSettings();
        Preference refresh = pref(activity, "refresh_mediastore");
        refresh.performClick();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        refresh.performClick();   // one batch job at a time
        // The second click is refused with a toast, and the null from getNextStartedService shows
        // that no second service was started.
        assertEquals("Run error", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        // Cancelling happens before the service has run at all.
        activity.progressDialog.cancel();
        AppHost.idle();
        // The progress dialog stays up after cancel and switches its text to the cancelling
        // message.
        assertTrue(AppHost.visibleTexts(activity.progressDialog.getWindow().getDecorView()).startsWith("Cancelling\n"));
        // The recorded service still runs, sees the cancel, scans nothing and reports 0/0.
        Robolectric.buildService(RefreshMediaStoreService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 100 && BaseBatchService.isAnyRunning(); i++) AppHost.idle();
        AppHost.idle();
        assertEquals("Scan done (0/0)\nOK\n", AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertTrue(mediaStorePaths().contains(new File(music, "evening_tone.flac").getPath()));   // nothing was scanned
    }

    @Test
    public void ignoredFolders() {
        assertEquals(SONGS, shownNames());
        SettingsActivity activity = openSettings();
        // Opens IgnoreDirSetupActivity, which again is only recorded and has to be built from the
        // intent.
        pref(activity, "dirpath_of_ignore_medias").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        ActivityController<IgnoreDirSetupActivity> ignore = Robolectric.buildActivity(IgnoreDirSetupActivity.class, started).setup();
        // Add opens a folder chooser; the two row clicks walk down by name to the copied folder
        // and the positive button adds it.
        ignore.get().findViewById(R.id.btnAdd).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        clickRow(chooser, "Music");
        clickRow(chooser, "music");
        press(chooser, DialogInterface.BUTTON_POSITIVE);
        AppHost.idle();
        // The list shows exactly one row, the copied folder's path.
        assertEquals(music.getPath() + "\n", AppHost.visibleTexts(ignore.get().findViewById(R.id.listView)));
        ignore.get().finish();
        // Robolectric does not deliver results between hand-built activities, so the ignore
        // screen's result is fed to settings explicitly.
        shadowOf(activity).receiveResult(started, shadowOf(ignore.get()).getResultCode(), shadowOf(ignore.get()).getResultIntent());
        backToMain();
        // Every sample lives in the ignored folder, so the main list comes back empty.
        assertEquals(Arrays.asList(), shownNames());

        activity = openSettings();   // a tap on the folder takes it off the list
        pref(activity, "dirpath_of_ignore_medias").performClick();
        started = shadowOf(activity).getNextStartedActivity();
        ignore = Robolectric.buildActivity(IgnoreDirSetupActivity.class, started).setup();
        AppHost.idle();
        // Tapping the folder's row on the ignore screen's own list removes it before the result is
        // sent back.
        clickRow(ignore.get().findViewById(R.id.listView), music.getPath());
        ignore.get().finish();
        shadowOf(activity).receiveResult(started, shadowOf(ignore.get()).getResultCode(), shadowOf(ignore.get()).getResultIntent());
        backToMain();
        // With the folder off the list, all four songs return.
        assertEquals(SONGS, shownNames());
    }

    @Test
    public void clearAllTagHistory() {
        String[] songs = {new File(music, "morning_tone.mp3").getPath(), new File(music, "night_tone.ogg").getPath()};
        // Two history entries are seeded straight into the database, one per song, without opening
        // the editor.
        for (String song : songs) {
            MusicTag.TextTag tag = new MusicTag.TextTag();
            tag.title = "Old title";
            TagsDbHelper.HistoryDbSession.addHistoryEntry(main, song, tag);
        }
        SettingsActivity activity = openSettings();
        Preference clear = pref(activity, "clear_all_tagshistory");
        clear.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.visibleTexts(confirm.getWindow().getDecorView()).contains("Clear the tag history of all files?"));
        // The negative button keeps the history, so the first song still has its one entry.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, TagsDbHelper.HistoryDbSession.loadHistory(main, songs[0], false).size());

        clear.performClick();
        // The second click builds a new confirmation dialog; its positive button clears the
        // entries of both songs.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Cleared", ShadowToast.getTextOfLatestToast());
        for (String song : songs) assertEquals(0, TagsDbHelper.HistoryDbSession.loadHistory(main, song, false).size());
    }

    @Test
    public void errorReport() throws Exception {
        // A crash log is written first so that the report has a .log entry to check.
        CrashReporter.INSTANCE.writeCrashLog(new IllegalStateException("boom"));
        SettingsActivity activity = openSettings();
        pref(activity, "error_report").performClick();
        // The positive button of the confirmation builds the zip and starts a chooser.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent itself travels inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        assertEquals(Arrays.asList("support@example.com"), Arrays.asList(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        List<String> entries = new ArrayList<>();
        String log = null;
        // The zip is read back through the content resolver from the stream URI; only the content
        // of a .log entry is kept, and with several logs the last one wins.
        try (ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(stream))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.add(e.getName());
                if (e.getName().endsWith(".log")) log = new String(readAll(zip), "UTF-8");
            }
        }
        String version = String.valueOf(Util.getVersionCode(main));
        // The log's name is taken from the log directory on disk, so the directory must hold only
        // the log written above, since list() gives no order.
        String logName = new File(Util.getLogFilePath(main, Util.getVersionCode(main), "java")).list()[0];
        // Entries are expected under a folder named by the version code, with a java subfolder
        // holding the log.
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList(version + "/", version + "/java/", version + "/java/" + logName)));
        assertTrue(log, log.contains("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void donate() {
        SettingsActivity activity = openSettings();
        pref(activity, "donate").performClick();
        Dialog reminder = ShadowDialog.getLatestDialog();
        // The donate button inside the reminder dialog closes it and starts DonateActivity, which
        // is built by hand from the recorded intent.
        reminder.findViewById(R.id.btnDonate).performClick();
        assertFalse(reminder.isShowing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        ActivityController<DonateActivity> donate = Robolectric.buildActivity(DonateActivity.class, started).setup();
        Dialog options = ShadowDialog.getLatestDialog();
        // In the test environment the payment app is missing, so this option shows the install
        // toast and finishes DonateActivity.
        options.findViewById(R.id.btnAlipay).performClick();
        AppHost.idle();
        assertEquals("Please install Alipay first", ShadowToast.getTextOfLatestToast());
        assertTrue(donate.get().isFinishing());
    }

    @Test
    public void tabsAndShortMedia() {
        assertEquals(Arrays.asList("Folder", "Album", "Artist", "Song"), tabTitles());
        assertEquals(SONGS, shownNames());
        SettingsActivity activity = openSettings();
        pref(activity, "tab_items").performClick();
        Dialog tabs = ShadowDialog.getLatestDialog();
        ((CheckBox) tabs.findViewById(R.id.cbArtist)).setChecked(false);
        // Unchecking the artist box and confirming drops that tab from the main screen.
        press(tabs, DialogInterface.BUTTON_POSITIVE);
        ListPreference duration = (ListPreference) pref(activity, "duration_of_ignore_medias");
        // The value is in milliseconds: 10000 is shown as 10 seconds.
        choose(duration, "10000");
        assertEquals("Shorter than 10 seconds", duration.getSummary().toString());
        backToMain();
        assertEquals(Arrays.asList("Folder", "Album", "Song"), tabTitles());
        // Every sample is shorter than 10 seconds, so the whole list is hidden.
        assertEquals(Arrays.asList(), shownNames());
    }

    @Test
    public void themeAndColours() {
        SettingsActivity activity = openSettings();
        choose((ListPreference) pref(activity, "dark_theme"), "On");
        // The dark theme value On sets the process-wide default night mode, and the activity's
        // configuration then reports night.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES, settings.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        SwitchPreferenceCompat black = (SwitchPreferenceCompat) pref(settings.get(), "allow_black_theme");
        // Mirrors the switch's own click: the value is stored only when the change listener
        // accepts it.
        if (black.callChangeListener(true)) black.setChecked(true);
        AppHost.idle();
        // With the black theme on, the window background resolves to pure black.
        assertEquals(Color.BLACK, color(settings.get(), android.R.attr.colorBackground));
        // isLightTheme is a boolean attribute, and 0 in its data means false.
        assertEquals(0, color(settings.get(), R.attr.isLightTheme));
        ((ColorPreferenceCompat) pref(settings.get(), "primary_color")).saveValue(0xFFF44336);
        // Each saveValue stores the colour as the picker would; idling after each one lets the
        // theme apply before the next change.
        AppHost.idle();
        ((ColorPreferenceCompat) pref(settings.get(), "accent_color")).saveValue(0xFF009688);
        AppHost.idle();
        // Both theme attributes resolve to the saved colours.
        assertEquals(0xFFF44336, color(settings.get(), R.attr.colorPrimary));
        assertEquals(0xFF009688, color(settings.get(), R.attr.colorAccent));
    }

    @Test
    public void lyricFilesAndConnectors() throws Exception {
        // The Lyrics folder sits beside the music folder, so lyric files land apart from the
        // songs.
        File lyrics = new File(music.getParentFile(), "Lyrics");
        assertTrue(lyrics.mkdirs());
        SettingsActivity activity = openSettings();
        ListPreference dirMode = (ListPreference) pref(activity, "lrcfiles_save_directory_mode");
        // Mode "2" does not just store a value; it opens a dialog asking for a folder path.
        choose(dirMode, "2");
        Dialog input = ShadowDialog.getLatestDialog();
        EditText path = input.findViewById(R.id.etInput);
        path.setText(new File(lyrics, "missing").getPath());
        press(input, DialogInterface.BUTTON_POSITIVE);
        // A path that does not exist is refused with a toast, and the dialog stays open for
        // another try.
        assertEquals("The folder does not exist", ShadowToast.getTextOfLatestToast());
        assertTrue(input.isShowing());
        path.setText(lyrics.getPath());
        press(input, DialogInterface.BUTTON_POSITIVE);
        // Once a valid folder is accepted, the summary shows that path.
        assertEquals(lyrics.getPath(), dirMode.getSummary().toString());
        // Filename format "1" gives "artist - title" names, as the buildLyricFile check shows.
        choose((ListPreference) pref(activity, "lrcfiles_filename_format_mode"), "1");
        choose((ListPreference) pref(activity, "lrcfiles_encoding"), "GB18030");
        // Custom opens an input for the connector; the spaces in " + " are kept, which gives "Ann
        // + Bob" below.
        choose((ListPreference) pref(activity, "connectors_artists"), "Custom");
        Dialog custom = ShadowDialog.getLatestDialog();
        ((EditText) custom.findViewById(R.id.etInput)).setText(" + ");
        press(custom, DialogInterface.BUTTON_POSITIVE);
        // Opens the nested translations screen; pref then finds that screen's keys through the
        // fragment now shown.
        pref(activity, "perf_download_lyric_translations_screen").performClick();
        AppHost.idle();
        assertEquals("Translations", activity.getSupportActionBar().getTitle());
        choose((ListPreference) pref(activity, "download_lyric_translations_after_format"), "0");
        // With these two values, a translation line follows its original on the same line inside
        // square brackets.
        choose((ListPreference) pref(activity, "connectors_lyric_and_tlyric"), "[]");
        backToMain();

        MusicTag.TextTag tag = new MusicTag.TextTag();
        tag.title = "Morning";
        tag.artist = "Ann Example";
        // buildLyricFile applies both the chosen folder and the name format: Lyrics/"Ann Example -
        // Morning.lrc".
        File lrc = Util.buildLyricFile(new File(music, "morning_tone.mp3"), tag);
        assertEquals(new File(lyrics, "Ann Example - Morning.lrc"), lrc);
        assertTrue(BatchService.writeTextToFile(lrc, "[00:01.00]你好"));
        // writeTextToFile used the chosen encoding, so decoding the bytes as GB18030 gives the
        // text back.
        assertEquals("[00:01.00]你好", new String(Files.readAllBytes(lrc.toPath()), "GB18030"));
        // Two lines with the same time tag are merged: the second goes in brackets after the
        // first.
        assertEquals("[00:01.00]Hello[你好]", Lyric.convert("[00:01.00]Hello\n[00:01.00]你好", false, false).trim());
        XiamiSong song = new XiamiSong();
        for (String name : new String[]{"Ann", "Bob"}) {
            XiamiArtist artist = new XiamiArtist();
            artist.artistName = name;
            song.artists.add(artist);
        }
        // getArtistNames joins the names with the custom connector exactly as typed.
        assertEquals("Ann + Bob", song.getArtistNames());
    }

    @Test
    public void tagSourcesOrderAndOnOff() {
        SettingsActivity activity = openSettings();
        pref(activity, "tags_sources_combination").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.listView);
        // Idling lays out the RecyclerView rows, so switchAt finds a view holder at each position.
        AppHost.idle();
        assertTrue(AppHost.visibleTexts(list).startsWith("Music163\nQQ Music\nXiami\niTunes\nKuwo\n"));
        // All five sources are switched off, which the positive button refuses.
        for (int i = 0; i < 5; i++) switchAt(list, i).setChecked(false);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Select at least one item", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // Rows 1 and 4 are turned on. The move below then shifts every row down by one and puts
        // Kuwo first, so the row order becomes Kuwo, Music163, QQ, Xiami, iTunes.
        switchAt(list, 1).setChecked(true);
        switchAt(list, 4).setChecked(true);
        ((SettingsActivity.TagsSourcesAdapter) list.getAdapter()).move(4, 0);   // Kuwo dragged to the top
        AppHost.idle();
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ibMore).performClick();   // QQ's result limit
        Dialog limit = ShadowDialog.getLatestDialog();
        ((SeekBar) limit.findViewById(R.id.sbCount)).setProgress(20);
        // The count shown is the bar's progress plus 10, so 20 gives 30 items, the same step as
        // the web search limit below.
        assertEquals("30 items", ((TextView) limit.findViewById(R.id.tvCount)).getText().toString());
        press(limit, DialogInterface.BUTTON_POSITIVE);
        list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.ibMore).performClick();   // iTunes: its menu
        // The row at position 4 opens a popup menu instead of a dialog; its first item opens the
        // store country list.
        PopupWindow menu = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView items = AppHost.find(menu.getContentView(), ListView.class);
        items.performItemClick(null, 0, 0);   // Store country
        AppHost.idle();
        clickRow(ShadowDialog.getLatestDialog(), "JP - Japan");
        // With two sources on, the positive button is accepted and the dialog closes.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());

        Constant.tagsSourceLabels = null;   // a new start reads the sources from the preferences
        Util.loadPreferences(main);
        List<String> order = new ArrayList<>();
        for (Constant.TagsSource source : Util.getCombinationSources()) order.add(source.tagsSource);
        // The saved order puts Kuwo first; "Other" is last, after the rows the dialog showed.
        assertEquals(Arrays.asList("Kuwo", "Music163", "QQ", "Xiami", "iTunes", "Other"), order);
        // filterUsedSources keeps only the switched-on sources, in the saved order: Kuwo, then QQ.
        List<Constant.TagsSource> used = Util.filterUsedSources(main, Util.getCombinationSources());
        assertEquals(2, used.size());
        assertEquals("Kuwo", used.get(0).tagsSource);
        assertEquals("QQ", used.get(1).tagsSource);
        // QQ's limit reads back as the 30 set in its dialog.
        assertEquals(30, used.get(1).formatSearchLimit(main));
        // The chosen country reaches the search URL built afterwards.
        assertTrue(AppHelper.iTunesUrl("dawn", "song", 10).endsWith("&country=JP"));
    }

    @Test
    public void webSearchPictureAndId3Version() throws Exception {
        MusicInfo song = new MusicInfo("Morning", new File(music, "morning_tone.mp3").getPath(), false);
        // Before any setting changes, one write shows the default tag version is ID3v2.4.
        assertTrue(song.loadTagsDefault(0));
        assertTrue(song.writeTags(false, true, null, null, 0, 0));
        assertTrue(AudioFileIO.read(new File(song.path)).getTag() instanceof ID3v24Tag);   // ID3v2.4 by default
        SettingsActivity activity = openSettings();
        pref(activity, "web_search_criteria").performClick();
        Dialog criteria = ShadowDialog.getLatestDialog();
        ((Spinner) criteria.findViewById(R.id.spTitleOpt)).setSelection(1);   // file name
        ((CheckBox) criteria.findViewById(R.id.cbAlbum)).setChecked(false);
        // The spinner now takes the title from the file name, and the album is taken out of the
        // criteria.
        press(criteria, DialogInterface.BUTTON_POSITIVE);
        Preference limitPref = pref(activity, "web_search_items_limit_count");
        limitPref.performClick();
        Dialog limit = ShadowDialog.getLatestDialog();
        ((SeekBar) limit.findViewById(R.id.sbCount)).setProgress(5);
        press(limit, DialogInterface.BUTTON_POSITIVE);
        // Progress 5 is shown as 15 items.
        assertEquals("15 items", limitPref.getSummary().toString());
        Preference sizePref = pref(activity, "picture_in_file_tags_size_limit");
        sizePref.performClick();
        Dialog size = ShadowDialog.getLatestDialog();
        ((SeekBar) size.findViewById(R.id.sbCount)).setProgress(11);   // 100 KB steps to 1000 KB, then 500 KB steps
        press(size, DialogInterface.BUTTON_POSITIVE);
        // Progress 11 reaches 2000KB: the 1000 KB mark falls at step 9, then 1500 and 2000 follow.
        assertEquals("2000KB", sizePref.getSummary().toString());
        // The value "1" selects ID3v2.3.
        choose((ListPreference) pref(activity, "id3v2_mode"), "1");
        assertEquals("ID3v2.3", pref(activity, "id3v2_mode").getSummary().toString());
        backToMain();
        Constant.webSearchCriteria = null;
        Util.loadPreferences(main);   // read again as a new start does

        song.textTags.title = "Morning";
        song.textTags.artist = "Ann";
        song.textTags.album = "Tones";
        // readTextTags builds the query from the reloaded criteria: the title is the file name
        // without its extension, the artist is kept and the album is left empty.
        MusicTag.TextTag query = Robolectric.buildService(BatchService.class).get().readTextTags(song);
        assertEquals("morning_tone|Ann|", query.title + "|" + query.artist + "|" + query.album);
        assertEquals(15, Util.getWebSearchLimit(main));
        // The budget is the limit in KB times 1024: 2000 * 1024 = 2,048,000 bytes.
        assertEquals(2000 * 1024, SongDetailActivity.getPictureByteBudget(main, 0));

        song.textTags.title = "Morning v2.3";
        // The rewrite now writes an ID3v2.3 tag, and the title read back shows the write went
        // through.
        assertTrue(song.writeTags(false, true, null, null, 0, 0));
        AudioFile mp3 = AudioFileIO.read(new File(song.path));
        assertTrue(mp3.getTag().getClass().getName(), mp3.getTag() instanceof ID3v23Tag);
        assertEquals("Morning v2.3", mp3.getTag().getFirst(FieldKey.TITLE));
    }

    @Test
    public void storedPreferencesAtStart() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
        // The values are written straight into the preferences, as an earlier run would have left
        // them, before loadPreferences reads them.
        sp.edit().putStringSet("web_search_criteria", new HashSet<>(Arrays.asList("ALBUM")))
                .putString("lrcfiles_encoding", "GBK18030")
                .putBoolean("video_of_ignore_medias", true)
                .putBoolean("allow_edit_dff_file_tags", true).commit();
        Util.loadPreferences(main);
        assertEquals(EnumSet.of(SortKey.TITLE_OR_FILENAME, SortKey.ALBUM), Constant.webSearchCriteria);   // a title key is always searched
        assertEquals("GB18030", sp.getString("lrcfiles_encoding", null));   // the old name is saved mended
        // The file need not exist; isIgnoredVideo only needs the isVideo flag and the loaded
        // setting.
        MusicInfo video = new MusicInfo("clip", new File(music, "clip.mp4").getPath(), false);
        video.numTags.isVideo = true;
        assertTrue(video.isIgnoredVideo());
        // DFF counts as audio only while allow_edit_dff_file_tags is on.
        assertTrue(Util.isAudioFile("song.dff"));

        sp.edit().putStringSet("web_search_criteria", new HashSet<>(Arrays.asList("GENRE")))
                .putBoolean("video_of_ignore_medias", false)
                .putBoolean("allow_edit_dff_file_tags", false).commit();
        Util.loadPreferences(main);
        // Stored with only "GENRE", the loaded set is title, artist and album, and GENRE is not
        // among them.
        assertEquals(EnumSet.of(SortKey.TITLE_OR_FILENAME, SortKey.ARTIST, SortKey.ALBUM), Constant.webSearchCriteria);
        assertFalse(video.isIgnoredVideo());
        assertFalse(Util.isAudioFile("song.dff"));
    }

    /** Puts the settings back as a first start finds them: statics other tests read are rebuilt. */
    @After
    public void resetSettings() {
        // The night mode is a process-wide static of AppCompatDelegate and would otherwise carry
        // into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // The theme fields are nulled so that none keeps a value this test set.
        Constant.darkTheme = null;
        Constant.allowBlackTheme = null;
        Constant.primaryColor = null;
        Constant.accentColor = null;
        // commit writes the removal at once, before the reload below reads the preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Constant.tagsSourceLabels = null;
        // tagsSourceLabels is nulled first, so this reload rebuilds the sources, like the other
        // statics, from the now empty preferences.
        Util.loadPreferences(RuntimeEnvironment.getApplication());
    }

    /** Leaves the settings screen by its home button; MainActivity gets its result (request 259). */
    void backToMain() {
        settings.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The home button must finish the activity; otherwise the result checked below would never
        // be set.
        assertTrue(settings.get().isFinishing());
        // The intent carries the settings component so that Robolectric matches it to the earlier
        // for-result request and calls MainActivity's onActivityResult with that request code.
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class).setComponent(settings.get().getComponentName()),
                shadowOf(settings.get()).getResultCode(), shadowOf(settings.get()).getResultIntent());
        // Idling lets MainActivity apply the changed settings to its list and tabs before the test
        // reads them.
        AppHost.idle();
    }

    /** Presses a dialog button; the dialog's handler runs the listener. */
    static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // The click posts the dialog's listener to the handler, so idling runs it before the
        // caller checks anything.
        AppHost.idle();
    }

    /** Picks a value of a list preference as its dialog does. */
    static void choose(ListPreference preference, String value) {
        // Mirrors the list dialog: if the change listener vetoes the value, it is not stored.
        if (preference.callChangeListener(value)) preference.setValue(value);
        AppHost.idle();
    }

    /** Clicks the row of the dialog's list that shows the text. */
    static void clickRow(Dialog dialog, String text) {
        // The rows are searched under the dialog's decor view.
        clickRow(dialog.getWindow().getDecorView(), text);
    }

    static void clickRow(View view, String text) {
        // Uses the first ListView AppHost.find returns under the view.
        ListView list = AppHost.find(view, ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares the string form of each adapter item with the text, so the items must print
            // as the row shows them.
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // The row is clicked with its position also passed as its id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Throws when no row matches, so a missing entry fails the test by its text.
        throw new AssertionError(text + " not in the list");
    }

    static SwitchCompat switchAt(RecyclerView list, int position) {
        // Returns null, and callers then fail, if the position has no laid-out view holder.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.swSource);
    }

    List<String> shownNames() {
        AppHost.idle();
        List<String> names = new ArrayList<>();
        // The names come from main.musicItems after idling, so a reload triggered by a settings
        // change has finished.
        for (MusicInfo info : main.musicItems) names.add(new File(info.path).getName());
        return names;
    }

    List<String> tabTitles() {
        TabLayout tabs = main.findViewById(R.id.tablayout);
        List<String> titles = new ArrayList<>();
        // getText may be null, which String.valueOf turns into "null", so an untitled tab still
        // shows up in the list.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    List<String> mediaStorePaths() {
        List<String> paths = new ArrayList<>();
        // Only the _data column is read, sorted by it, so the list comes in path order;
        // try-with-resources closes the cursor.
        try (Cursor c = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, null, null, "_data")) {
            while (c.moveToNext()) paths.add(c.getString(0));
        }
        return paths;
    }

    static int color(Activity activity, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value, so data holds the
        // colour or the boolean.
        activity.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns -1 at the end of the stream; each chunk is copied only for its
        // n filled bytes.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
