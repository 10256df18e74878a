/*
 * Drives each batch job end to end through MainActivity under Robolectric. speedDial selects all
 * songs and confirms a speed-dial action, and the test then fills in the job's dialog. ok or
 * runService then runs the started BatchService synchronously through PromptBatchService. Results
 * are checked by reading tags back through MusicInfo, by listing the folder, and from the summary
 * dialog and the service's broadcasts. setUp gives each test fresh copies of the samples and
 * points CurrentDirectory at them; main is created by the first speedDial unless a test launched
 * it, and result is set by runService.
 */
package com.pelreren.musictageditor;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.download.ItemKind;
import app.download.NotificationHelper;
import app.scan.BaseBatchService;

import com.leinardi.android.speeddial.FabWithLabelView;
import com.pelreren.musictageditor.Fragment.SongFragment;
import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.Util.Util;
import com.pelreren.musictageditor.activity.BatchEditSongsDetail;
import com.pelreren.musictageditor.service.BatchService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import media.MediaScannerStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The batch jobs as the app starts them: the speed dial on the songs selected in the folder list
 * (or the Song tab), the job's dialog, then BatchService run with the intent that the dialog starts; the files are
 * read back through MusicTag, and the service's broadcasts reach the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class)
public class BatchJobsTest {
    private Application app;
    private File music;
    /**
     * Null until the first speedDial or a test's own launch; speedDial reuses it, so later jobs
     * run in the same activity.
     */
    private MainActivity main;
    private Intent result; // the last job's final message (what 21)

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        music = AppHost.setUp(AppHost.SAMPLES);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CurrentDirectory", music.getPath()).commit();
        // Runs after the commit, so Util reads preferences that already hold CurrentDirectory.
        Util.loadPreferences(app);
    }

    @Test
    public void autoMatchWritesTagsLyricsAndCoversFromTheWeb() throws Exception {
        File morning = new File(music, "morning_tone.mp3");
        File evening = new File(music, "evening_tone.flac");
        MusicTag.TextTag own = tags(morning);
        byte[] cover = AppHost.picture(morning);
        String eveningYear = tags(evening).year;
        // Only the two retagged songs get new albums and lyrics; the other two are skipped, which
        // gives OK: 2 and skipped: 2 out of a total of 4.
        retag(morning, "Morning Light", "The Paper Boats");
        retag(evening, "Copper Wire", "Nadia Kell");
        Dialog d = speedDial(R.id.fabAutoMatch);
        // Lyrics and album have their overwrite switches on; year and picture do not, and the
        // asserts below expect existing years and morning's cover to stay.
        click(d, R.id.cbPicture, R.id.cbLyric, R.id.cbAlbum, R.id.cbYear, R.id.swOverwriteLyric, R.id.swOverwriteAlbum);
        select(d, R.id.spPictureOpt, 2); // to the tag and as a file
        ok(d);

        MusicTag.TextTag m = tags(morning);
        assertEquals("Harbour Songs", m.album);
        assertEquals(own.year, m.year);
        assertTrue(m.lyrics, m.lyrics.contains("Gulls above the quiet pier"));
        assertArrayEquals(cover, AppHost.picture(morning));
        MusicTag.TextTag e = tags(evening);
        assertEquals("Static Bloom", e.album);
        assertEquals(eveningYear, e.year);
        assertTrue(e.lyrics, e.lyrics.contains("Copper wire across the night"));
        assertTrue(AppHost.picture(evening).length > 0);
        // The cover file takes the song's base name, evening_tone.jpg, in the same folder.
        assertTrue(new File(music, "evening_tone.jpg").length() > 0);
        assertEquals("OK: 2, failed: 0, skipped: 2, total: 4\n\n" + main.getString(R.string.msg_tips_tags_history), message(summary()));
        // The skip log gives each skipped song's path on a line; for dawn_tone the next line holds
        // the title and artist, each followed by a tab.
        String skipped = new String(Files.readAllBytes(Paths.get(result.getStringExtra("log_ignore_file"))));
        assertTrue(skipped, skipped.contains(new File(music, "dawn_tone.m4a").getPath() + "\nDawn Tone\tDee Test\t"));
        assertTrue(skipped, skipped.contains(new File(music, "night_tone.ogg").getPath() + "\n"));
    }

    @Test
    public void renameFilesFromTagsWithNumberedClashAndFailureLog() throws Exception {
        File morning = new File(music, "morning_tone.mp3");
        // Puts a lyric file and a picture file beside morning_tone, so cbOCRenameLrcAndPicFile has
        // companion files to rename with it.
        Files.write(new File(music, "morning_tone.lrc").toPath(), "[00:01.00]la".getBytes());
        Files.write(new File(music, "morning_tone.jpg").toPath(), AppHost.picture(morning));
        // An empty artist makes night_tone the one failure under the pattern @2 - @1.
        retag(new File(music, "night_tone.ogg"), "Night Tone", "");
        Dialog d = speedDial(R.id.fabRelFilenames);
        click(d, R.id.rbP1, R.id.rbORenameFiles, R.id.cbOCRenameLrcAndPicFile); // "@2 - @1"
        // a file of the name the song is to get, outside the selection
        Files.copy(morning.toPath(), new File(music, "Ann Example - Morning Tone.mp3").toPath());
        ok(d);

        // The clash gives the suffix (1) to the song and to its .lrc and .jpg alike; the outside
        // file and night_tone.ogg keep their names.
        assertEquals(Arrays.asList("Ann Example - Morning Tone (1).jpg", "Ann Example - Morning Tone (1).lrc",
                "Ann Example - Morning Tone (1).mp3", "Ann Example - Morning Tone.mp3", "Bob Sample - Evening Tone.flac",
                "Dee Test - Dawn Tone.m4a", "night_tone.ogg"), names());
        // OK: 3 counts morning, evening and dawn; failed: 1 is night_tone.
        assertEquals("OK: 3, failed: 1, skipped: 0, total: 4", message(summary()));
        String log = new String(Files.readAllBytes(Paths.get(result.getStringExtra("log_err_file"))));
        // The error log holds the path and then the reason, each ending in a newline.
        assertEquals(new File(music, "night_tone.ogg").getPath() + "\ntitle or artist tags are empty\n", log);
        summary().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // open log
        AppHost.idle();
        ListView logs = ((AlertDialog) showing()).getListView();
        assertEquals(1, logs.getCount()); // nothing was skipped: the failure log alone
        assertEquals(main.getString(R.string.msg_fail_log), logs.getAdapter().getItem(0));
        logs.performItemClick(null, 0, 0);
        // Picking the failure log starts a text/plain view intent whose URI ends in the log's file
        // name.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals("text/plain", view.getType());
        assertEquals(new File(result.getStringExtra("log_err_file")).getName(), view.getData().getLastPathSegment());
    }

    @Test
    public void setTagsFromFileNames() throws Exception {
        // Trace for 0207 - Harbour Lights (live) under @4@5 - @1 (@0): 02 becomes the disc and 07
        // the track, Harbour Lights the title, and live is skipped by @0; the artist stays Ann
        // Example because the pattern has no @2.
        MusicTag.TextTag t = tagsFromFileName("0207 - Harbour Lights (live).mp3", "@4@5 - @1 (@0)");
        assertEquals("Harbour Lights", t.title);
        assertEquals("Ann Example", t.artist);
        assertEquals(7, t.track);
        assertEquals(2, t.disc);
        // Only the renamed song is counted as OK and the other three as skipped, so only the first
        // line of the message is compared.
        assertEquals("OK: 1, failed: 0, skipped: 3, total: 4", message(summary()).split("\n")[0]);
    }

    /** A bracket in the name stays whole, though it holds the pattern's separator. */
    @Test
    public void setTagsFromFileNamesKeepsBracketsWhole() throws Exception {
        // The only " - " outside brackets separates artist from title; the one inside (Live -
        // 2020) must not cut the title short.
        MusicTag.TextTag t = tagsFromFileName("Ann Other - Harbour Lights (Live - 2020).mp3", "@2 - @1");
        assertEquals("Ann Other", t.artist);
        assertEquals("Harbour Lights (Live - 2020)", t.title);
    }

    // Gives morning_tone.mp3 the name, sets the tags of the folder's songs from their names by the
    // pattern, and reads that song's tags back.
    private MusicTag.TextTag tagsFromFileName(String name, String pattern) throws Exception {
        File song = new File(music, name);
        // A move, not a copy, keeps four songs; scanning the new path makes it appear in the
        // folder list.
        Files.move(new File(music, "morning_tone.mp3").toPath(), song.toPath());
        MediaScannerStandIn.scan(app, song.getPath());
        Dialog d = speedDial(R.id.fabRelFilenames);
        // rbPCustom uses the pattern typed into etPCustom; rbOChangeTags makes the job set tags
        // from names instead of renaming.
        click(d, R.id.rbPCustom, R.id.rbOChangeTags);
        ((EditText) d.findViewById(R.id.etPCustom)).setText(pattern);
        ok(d);
        return tags(song);
    }

    @Test
    public void correctLyricPictureAndComment() throws Exception {
        File morning = new File(music, "morning_tone.mp3");
        edit(morning, t -> {
            t.lyrics = "[ti:Morning]\n[00:01.00]First line\n[00:02.00]Second line";
            t.comment = "old comment";
        });
        byte[] cover = AppHost.picture(morning);
        Dialog d = speedDial(R.id.fabCorrect);
        // Ticks lyric correction, saving the lyric as a file, saving the picture as a file and
        // clearing the comment; the .lrc gets the corrected lyric and the .jpg the exact tag
        // bytes.
        click(d, R.id.cbLyricOpt, R.id.cbLyricSaveImportOpt, R.id.cbPictureSaveAs, R.id.cbClearCommentTag);
        select(d, R.id.spLyricOpt, 1); // remove the time tags
        ok(d);

        MusicTag.TextTag t = tags(morning);
        assertEquals("First line\nSecond line", t.lyrics);
        assertEquals("", t.comment);
        assertEquals("First line\nSecond line", new String(Files.readAllBytes(new File(music, "morning_tone.lrc").toPath())));
        assertArrayEquals(cover, Files.readAllBytes(new File(music, "morning_tone.jpg").toPath()));
        assertEquals("OK: 2, failed: 0, skipped: 2, total: 4", message(summary()));
    }

    @Test
    public void correctEachLyricOption() throws Exception {
        File morning = new File(music, "morning_tone.mp3");
        // [0:1.50] is written with short fields and [00:02.00] has no text, so every option shows
        // an effect. Reformat pads the first tag to [00:01.50], and deleting blank lines drops the
        // empty timed line. Removing time tags drops that line and the head tag too.
        String lrc = "[ti:Morning]\n[0:1.50]First\n[00:02.00]\n[00:03.00]Third";
        String[] corrected = {
                "[ti:Morning]\n[00:01.50]First\n[00:02.00]\n[00:03.00]Third", // reformat
                "First\nThird", // remove the time tags
                "[ti:Morning]\n[00:01.50]First\n[00:03.00]Third", // delete blank lines
                "[00:01.50]First\n[00:02.00]\n[00:03.00]Third", // delete the head tags
                ""}; // remove
        // Each round writes the same lyric again first, because the previous option changed it.
        for (int option = 0; option < corrected.length; option++) {
            edit(morning, t -> t.lyrics = lrc);
            Dialog d = speedDial(R.id.fabCorrect);
            click(d, R.id.cbLyricOpt);
            select(d, R.id.spLyricOpt, option);
            ok(d);
            assertEquals(corrected[option], tags(morning).lyrics);
        }
        // Option 1 of the save/import spinner reads the .lrc beside the song into the tag,
        // replacing the lyric that the last round cleared.
        Files.write(new File(music, "morning_tone.lrc").toPath(), "[00:04.00]Imported".getBytes());
        Dialog d = speedDial(R.id.fabCorrect);
        click(d, R.id.cbLyricSaveImportOpt);
        select(d, R.id.spLyricSaveImportOpt, 1);
        ok(d);
        assertEquals("[00:04.00]Imported", tags(morning).lyrics);
    }

    @Test
    public void correctClearAllTagsAndChinese() throws Exception {
        File morning = new File(music, "morning_tone.mp3");
        File evening = new File(music, "evening_tone.flac");
        // Traditional characters go into evening's title and lyric, and a simplified file name
        // into night_tone, so both conversion options have work to do.
        edit(evening, t -> {
            t.title = "愛與夢";
            t.lyrics = "[00:01.00]歸來";
        });
        File paper = new File(music, "纸船.ogg");
        Files.move(new File(music, "night_tone.ogg").toPath(), paper.toPath());
        MediaScannerStandIn.scan(app, paper.getPath());
        Dialog d = speedDial(R.id.fabCorrect);
        click(d, R.id.cbTagsConvertChtChsOpt, R.id.cbFilenameConvertChtChsOpt);
        select(d, R.id.spFilenameConvertChtChsOpt, 1); // simplified to traditional
        ok(d);
        // The tags went to simplified with their spinner left at its default, while the file name
        // went the other way: 纸船 became 紙船.
        assertEquals("爱与梦", tags(evening).title);
        assertEquals("[00:01.00]归来", tags(evening).lyrics);
        assertEquals(Arrays.asList("dawn_tone.m4a", "evening_tone.flac", "morning_tone.mp3", "紙船.ogg"), names());

        d = speedDial(R.id.fabCorrect);
        click(d, R.id.cbClearAllTags);
        ok(d);
        MusicTag.TextTag t = tags(morning);
        // Six empty text tags joined with "|" give five separators and nothing else.
        assertEquals("|||||", String.join("|", t.title, t.artist, t.album, t.year, t.comment, t.lyrics));
        assertEquals(0, AppHost.picture(morning).length);
    }

    @Test
    public void batchEditTagsAcrossSongsKeepsWhatIsMarkedKeep() throws Exception {
        File morning = new File(music, "morning_tone.mp3");
        File evening = new File(music, "evening_tone.flac");
        byte[] cover = AppHost.picture(morning);
        // Launched here, not by speedDial, so the Song tab can be chosen first; speedDial then
        // reuses main.
        main = (MainActivity) AppHost.launch(music.getPath()).get();
        main.selectTabType(ItemKind.SONG); // here from the Song tab
        AppHost.idle();
        speedDial(R.id.fabEditTags);
        // The started service's frag_class extra names the tab that the job came from.
        assertEquals(SongFragment.class, shadowOf(app).peekNextStartedService().getSerializableExtra("frag_class"));
        runService(); // reads the songs' tags
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BatchEditSongsDetail.class.getName(), started.intent.getComponent().getClassName());
        BatchEditSongsDetail editor = Robolectric.buildActivity(BatchEditSongsDetail.class, started.intent).setup().get();
        assertEquals(BatchEditSongsDetail.KEEP, editor.etTitle.getText().toString()); // the titles differ
        // "<keep> (remix)" keeps each song's own title and appends to it, as the asserts below
        // show: Morning Tone becomes Morning Tone (remix).
        editor.etTitle.setText("<keep> (remix)");
        editor.etAlbum.setText("One Album");
        editor.findViewById(R.id.btnSave).performClick();
        // The editor's result is handed to main by hand, because Robolectric does not pass results
        // between separate activity controllers.
        shadowOf(main).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppHost.idle();
        runService(); // writes them

        MusicTag.TextTag m = tags(morning);
        assertEquals("Morning Tone (remix)|Ann Example|One Album", String.join("|", m.title, m.artist, m.album));
        MusicTag.TextTag e = tags(evening);
        assertEquals("Evening Tone (remix)|Bob Sample|One Album", String.join("|", e.title, e.artist, e.album));
        // Fields that were not changed, the artist and the cover, are written back as they were.
        assertArrayEquals(cover, AppHost.picture(morning));
        assertEquals("OK: 4, failed: 0, skipped: 0, total: 4", message(summary()).split("\n")[0]);
    }

    @Test
    public void invalidRenamePatternsAreRefused() throws Exception {
        Dialog d = speedDial(R.id.fabRelFilenames);
        click(d, R.id.rbPCustom, R.id.rbORenameFiles);
        Object[][] refused = {
                {"@1@2", R.string.msg_params_in_pattern_cannot_adjacent},
                {"@1 - @1", R.string.msg_params_in_pattern_cannot_duplicate},
                {"title", R.string.msg_params_in_pattern_not_found},
                {" / ", R.string.msg_pattern_cannot_empty},
                {"@0 - @1", R.string.msg_params_in_pattern_cannot_use_pattern0}}; // @0 only names a part to skip
        // Each bad pattern is typed into the same dialog and OK is pressed; the dialog must stay
        // open with the matching toast, and no service may have started after all five.
        for (Object[] pattern : refused) {
            ((EditText) d.findViewById(R.id.etPCustom)).setText((String) pattern[0]);
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle();
            assertEquals((String) pattern[0], main.getString((Integer) pattern[1]), ShadowToast.getTextOfLatestToast());
            assertTrue(d.isShowing());
        }
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelStopsTheJob() throws Exception {
        List<String> before = names();
        Dialog d = speedDial(R.id.fabRelFilenames);
        // A rename by pattern 1 that is cancelled before the service runs: cancelling the progress
        // dialog switches its title to the cancelling text.
        click(d, R.id.rbP1, R.id.rbORenameFiles);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        showing().cancel(); // the progress dialog
        AppHost.idle();
        assertEquals(main.getString(R.string.title_progressdialog_cancelling_task), shadowOf(showing()).getTitle().toString());
        // The service still runs its intent, so the checks show that it honours the cancel: names
        // are unchanged and the final message has is_force_exit.
        runService();

        assertEquals(before, names());
        assertTrue(result.getBooleanExtra("is_force_exit", false));
        assertTrue(BaseBatchService.runningServices.isEmpty()); // the next job may start
    }

    @Test
    public void progressIsSentAtMostOncePerSecondWhileTheScreenIsOn() throws Exception {
        Intent intent = new Intent(app, BatchService.class).setAction("com.pelreren.musictageditor.service.action.BATCH_CORRECT");
        // The fields are set by hand and the job is marked running, so updateProgress behaves as
        // it does during a job.
        BatchService service = Robolectric.buildService(BatchService.class, intent).create().get();
        service.serviceName = "job";
        service.action = intent.getAction();
        service.notifier = new NotificationHelper(service, MainActivity.class);
        BaseBatchService.markRunning("job");
        BatchService.ProgressReceiver progress = service.progressReceiver;
        try {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // a device has been up for long
            // At 1 s a.mp3 is sent, and b.mp3 at the same moment is held back. One second later
            // b.mp3 goes out; sending b.mp3 again a second after that sends nothing, because the
            // text is unchanged.
            progress.updateProgress("a.mp3", false);
            progress.updateProgress("b.mp3", false); // within the same second
            assertEquals(Arrays.asList("a.mp3"), progressMessages());
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            progress.updateProgress("b.mp3", false);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            progress.updateProgress("b.mp3", false); // nothing new
            assertEquals(Arrays.asList("a.mp3", "b.mp3"), progressMessages());
            // With the screen off, c.mp3 is held back although a second has passed; the
            // USER_PRESENT intent delivered to the receiver then sends it.
            shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            progress.updateProgress("c.mp3", false);
            assertEquals(Arrays.asList("a.mp3", "b.mp3"), progressMessages());
            shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
            progress.onReceive(app, new Intent(Intent.ACTION_USER_PRESENT)); // what was held back
            assertEquals(Arrays.asList("a.mp3", "b.mp3", "c.mp3"), progressMessages());
        } finally {
            // Always unmarked, so a failed assert cannot leave this job blocking later tests'
            // jobs.
            BaseBatchService.runningServices.remove("job");
        }
    }

    // Opens the music folder (unless a test opened the app already), selects all the songs of the
    // tab shown (menu "batch") and picks the action of the speed dial; returns the dialog that
    // follows the confirmation.
    private Dialog speedDial(int fabId) throws Exception {
        if (main == null) {
            main = (MainActivity) AppHost.launch(music.getPath()).get();
        }
        shadowOf(main).clickMenuItem(R.id.action_batch);
        AppHost.idle();
        ((FabWithLabelView) main.findViewById(fabId)).getFab().performClick();
        AppHost.idle();
        ((AlertDialog) showing()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Start batch processing?"
        AppHost.idle();
        // The confirmation is gone by now, so the showing dialog is the job's own options dialog.
        return showing();
    }

    private static void select(Dialog d, int spinner, int position) {
        ((Spinner) d.findViewById(spinner)).setSelection(position);
        // Idles so the spinner's selection callback is delivered before OK is pressed.
        AppHost.idle();
    }

    /**
     * performClick flips a check box, so listing an id that is already checked unticks it; a radio
     * button is simply selected.
     */
    private static void click(Dialog d, int... ids) {
        for (int id : ids) {
            ((CompoundButton) d.findViewById(id)).performClick();
        }
    }

    // Presses OK and runs the service with the intent it started.
    private Intent ok(Dialog d) throws InterruptedException {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        return runService();
    }

    /**
     * Takes the last started service intent and runs it synchronously on the test thread through
     * onHandleIntent, instead of letting Robolectric start it, then records the final message.
     */
    private Intent runService() throws InterruptedException {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        // Cleared so that only this job's broadcasts are searched for the final message.
        shadowOf(app).clearBroadcastIntents();
        // The scanner's thread is held until the job's messages have reached the screen: its
        // refresh of the lists is an ordered broadcast to the receiver of those messages, which
        // Robolectric mixes up with messages still queued for it (see PromptBatchService).
        CountDownLatch hold = new CountDownLatch(1);
        MediaScannerConnection.scanFile(app, new String[]{new File(music, ".hold").getPath()}, null, (path, uri) -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        Robolectric.buildService(PromptBatchService.class, intent).create().get().onHandleIntent(intent);
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // If several broadcasts carry handler_what 21, the last one wins.
            if (i.getIntExtra("handler_what", 0) == 21) {
                result = i;
            }
        }
        // The first idle delivers the job's messages to the screen while the scanner is still
        // held; only then is the scanner released, and the second idle lets the list refresh
        // finish.
        AppHost.idle();
        hold.countDown();
        AppHost.idle();
        return intent;
    }

    /**
     * BatchService whose ordered broadcast (the lists' refresh) comes after the messages it sent
     * before, as on a device. Robolectric gives an ordered broadcast's receiver its pending result
     * at once, so a message still queued for the same receiver would finish it first.
     */
    public static class PromptBatchService extends BatchService {
        @Override
        public void sendOrderedBroadcast(Intent intent, String receiverPermission) {
            // When called on the main thread, the messages already queued there are run first, so
            // they reach the receiver before the ordered broadcast does.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            super.sendOrderedBroadcast(intent, receiverPermission);
        }
    }

    // The summary dialog shown at the end of the job: its title, message and buttons, a line each.
    private AlertDialog summary() {
        Dialog d = showing();
        // Fails the test if the top dialog is not the batch-complete one.
        assertEquals(main.getString(R.string.title_batch_complete), ((TextView) d.findViewById(R.id.alertTitle)).getText().toString());
        return (AlertDialog) d;
    }

    // The dialog on top: the last one shown that is still showing (the lists' own busy dialogs
    // come and go after a job).
    private static Dialog showing() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searched from the newest dialog back, skipping dialogs already dismissed.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        throw new AssertionError("no dialog");
    }

    private static String message(Dialog d) {
        // android.R.id.message is the AlertDialog's message text view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private List<String> progressMessages() {
        List<String> messages = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Keeps the message extra of broadcasts whose handler_what is 20, in the order they
            // were sent.
            if (i.getIntExtra("handler_what", 0) == 20) {
                messages.add(i.getStringExtra("message"));
            }
        }
        return messages;
    }

    private List<String> names() {
        String[] names = music.list();
        // Sorted because File.list has no defined order, which lets tests compare against fixed
        // lists.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static MusicTag.TextTag tags(File f) {
        MusicInfo info = new MusicInfo(f.getName(), f.getPath(), false);
        // A new MusicInfo is read each time, so the result reflects the file on disk after the
        // job.
        assertTrue(info.loadTags(1, true));
        return info.textTags;
    }

    private static void retag(File f, String title, String artist) {
        edit(f, t -> {
            t.title = title;
            t.artist = artist;
        });
    }

    private static void edit(File f, Consumer<MusicTag.TextTag> change) {
        MusicInfo info = new MusicInfo(f.getName(), f.getPath(), false);
        // Loading first means the fields the consumer leaves alone are written back as they were
        // read.
        info.loadTags(1, true);
        change.accept(info.textTags);
        // A failed write fails the test at once.
        assertTrue(info.writeTags(false, false, null, null, 0, 0));
    }
}
