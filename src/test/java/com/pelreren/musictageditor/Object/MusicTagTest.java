/*
 * Reads and writes tags on copies of the sample files through MusicInfo and MusicTag, then reads
 * the results back. copy places each sample in a fresh temporary folder, so writes never touch the
 * shared samples. The tests cover reading text, numeric and cover tags, writing and removing
 * covers for mp3 and flac, and the messages given for missing, empty and unsupported files.
 */
package com.pelreren.musictageditor.Object;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelreren.musictageditor.AppHost;
import com.pelreren.musictageditor.Util.Constant;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** MusicInfo and MusicTag reading and writing real files through libmain. */
@RunWith(RobolectricTestRunner.class)
public class MusicTagTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The Robolectric application, used as the Context for loading tags and building messages.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private MusicInfo copy(String name) throws Exception {
        File to = new File(tmp.getRoot(), name);
        // REPLACE_EXISTING lets one test copy the same sample more than once.
        Files.copy(new File(AppHost.SAMPLES, name).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new MusicInfo(name, to.getPath(), false);
    }

    @Test
    public void readsTagsLyricsCoverAndPropertiesOfMp3AndFlac() throws Exception {
        MusicInfo mp3 = copy("morning_tone.mp3");
        // A one-slot array that loadTagFromContext fills with the file's format name.
        String[] info = new String[1];
        // A null result means loading found no error.
        assertNull(mp3.loadTagFromContext(context, false, info));
        assertEquals("Morning Tone", mp3.textTags.title);
        assertEquals("Ann Example", mp3.textTags.artist);
        assertEquals("Test Tones", mp3.textTags.album);
        assertEquals(1, mp3.textTags.track);
        // track keeps the number, while trackStr keeps the text as stored, with its total.
        assertEquals("1/3", mp3.textTags.trackStr);
        assertEquals("Ambient", mp3.textTags.genre);
        assertTrue(mp3.textTags.lyrics.startsWith("["));
        assertEquals("mp3", info[0]);
        assertEquals(22050, (int) mp3.numTags.sampleRate);
        assertTrue(Math.abs(mp3.numTags.durationMs - 2000) < 200);
        assertTrue(AppHost.picture(new File(mp3.path)).length > 0);

        MusicInfo flac = copy("evening_tone.flac");
        assertNull(flac.loadTagFromContext(context, false, null));
        assertEquals("Evening Tone", flac.textTags.title);
        assertEquals("2019", flac.textTags.year);
        assertEquals(16, (int) flac.numTags.bitsPerSample);
    }

    @Test
    public void writesTagsAndCoverAndRemovesCover() throws Exception {
        byte[] jpeg = AppHost.picture(new File(AppHost.SAMPLES, "morning_tone.mp3"));
        // A static shared setting; the later check expects an ID3v2.3 tag on the mp3 after writing
        // with it.
        Constant.id3v2Mode = 1;
        for (String name : new String[]{"morning_tone.mp3", "evening_tone.flac"}) {
            MusicInfo song = copy(name);
            assertTrue(song.loadTags(2, true));
            song.textTags.title = "新的标题";
            song.textTags.trackStr = "2/5";
            song.textTags.lyrics = "[00:01.00]la";
            assertTrue(song.writeTags(false, true, jpeg, "image/jpeg", 64, 64));

            // A fresh MusicInfo reads the file again, so the values checked come from disk rather
            // than memory.
            MusicInfo again = new MusicInfo(name, song.path, false);
            assertTrue(again.loadTags(2, true));
            assertEquals("新的标题", again.textTags.title);
            assertEquals(2, again.textTags.track);
            assertEquals("[00:01.00]la", again.textTags.lyrics);
            assertArrayEquals(jpeg, AppHost.picture(new File(song.path)));

            // An empty picture and an empty MIME type remove the cover.
            assertTrue(again.writeTags(false, true, new byte[0], "", 0, 0));
            byte[] none = AppHost.picture(new File(song.path));
            assertTrue(none == null || none.length == 0);
        }
        MusicInfo mp3 = copy("morning_tone.mp3");
        assertTrue(mp3.loadTags(2, true));
        mp3.textTags.artist = "Someone Else";
        // With the cover flag false and no picture, the write keeps the existing cover, as the
        // check below confirms.
        assertTrue(mp3.writeTags(false, false, null, null, 0, 0));
        assertTrue(mp3.textTags.tagTypeNames.contains("ID3v2.3"));
        assertArrayEquals(jpeg, AppHost.picture(new File(mp3.path)));
    }

    @Test
    public void refusesMissingEmptyAndUnsupportedFiles() throws Exception {
        MusicTag tag = new MusicTag();
        // Messages name only the file, not its folder.
        assertEquals("File not found: gone.mp3", tag.getInvalidFileMessage(context, tmp.getRoot() + "/gone.mp3", false));
        File empty = tmp.newFile("empty.flac");
        assertEquals("The file is empty: empty.flac", tag.getInvalidFileMessage(context, empty.getPath(), false));
        File text = tmp.newFile("notes.txt");
        Files.writeString(text.toPath(), "not audio");
        assertTrue(tag.getInvalidFileMessage(context, text.getPath(), false).contains("txt"));
        MusicInfo missing = new MusicInfo("gone.mp3", tmp.getRoot() + "/gone.mp3", false);
        // Loading a missing file fails and leaves the title an empty string rather than null.
        assertTrue(!missing.loadTags(0, false));
        assertEquals("", missing.textTags.title);
    }
}
