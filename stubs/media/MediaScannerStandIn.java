/*
 * Stand-in for Android's media scanner (a Robolectric shadow of MediaScannerConnection): it reads
 * each scanned file's tags with jaudiotagger, puts the row into the MediaStore stand-in
 * (MediaStoreStandIn) or removes it when the file is gone, and calls back with the row's uri, on
 * its own thread as the real scanner does. Both the static scanFile and a connection's
 * connect/scanFile are served. Use it with @Config(shadows = MediaScannerStandIn.class).
 */
package media;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {
    private static final ExecutorService SCANNER = Executors.newSingleThreadExecutor();
    static {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    private Context context;
    private MediaScannerConnection.MediaScannerConnectionClient client;
    private boolean connected;

    /**
     * mimeTypes is ignored in this stub, and the type is always taken from the file extension;
     * Android uses a given MIME type and infers one only when it is null.
     */
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        SCANNER.execute(() -> {
            for (String path : paths) {
                Uri uri = scan(context, path);
                if (callback != null) callback.onScanCompleted(path, uri);
            }
        });
    }

    @Implementation
    protected void __constructor__(Context context, MediaScannerConnection.MediaScannerConnectionClient client) {
        this.context = context;
        this.client = client;
    }

    @Implementation
    protected void connect() {
        connected = true;
        SCANNER.execute(() -> client.onMediaScannerConnected());
    }

    @Implementation
    protected void disconnect() {
        connected = false;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    /**
     * mimeType is ignored here too. This scan also runs whether or not connect was called.
     */
    @Implementation
    protected void scanFile(String path, String mimeType) {
        SCANNER.execute(() -> client.onScanCompleted(path, scan(context, path)));
    }

    /** Scans one file: its row's uri, or null when the file is gone or holds no audio. */
    public static Uri scan(Context context, String path) {
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        File file = new File(path);
        ContentValues v = new ContentValues();
        byte[] artwork;
        try {
            AudioFile audio = AudioFileIO.read(file);
            Tag tag = audio.getTagOrCreateDefault();
            String title = tag.getFirst(FieldKey.TITLE);
            String name = file.getName();
            v.put("title", title.isEmpty() ? name.substring(0, Math.max(0, name.lastIndexOf('.'))) : title);
            v.put("artist", tag.getFirst(FieldKey.ARTIST));
            v.put("album", tag.getFirst(FieldKey.ALBUM));
            v.put("album_artist", tag.getFirst(FieldKey.ALBUM_ARTIST));
            v.put("composer", tag.getFirst(FieldKey.COMPOSER));
            v.put("genre", tag.getFirst(FieldKey.GENRE));
            v.put("year", number(tag.getFirst(FieldKey.YEAR)));
            v.put("track", number(tag.getFirst(FieldKey.TRACK)) + 1000 * number(tag.getFirst(FieldKey.DISC_NO)));
            // jaudiotagger gives the track length in whole seconds, so the duration here is always
            // a multiple of 1000 ms, unlike the real scanner's millisecond durations.
            v.put("duration", audio.getAudioHeader().getTrackLength() * 1000L);
            v.put("mime_type", "audio/" + audio.getExt());
            artwork = tag.getFirstArtwork() == null ? null : tag.getFirstArtwork().getBinaryData();
        } catch (Exception e) {
            context.getContentResolver().delete(media, "_data = ?", new String[]{path});
            return null;
        }
        v.put("_data", path);
        v.put("_display_name", file.getName());
        v.put("_size", file.length());
        v.put("date_added", file.lastModified() / 1000);
        v.put("date_modified", file.lastModified() / 1000);
        Uri uri = context.getContentResolver().insert(media, v);
        saveAlbumArt(context, uri, artwork);
        return uri;
    }

    /** Like the real scanner, keeps the first embedded picture of an album as its album art. */
    private static void saveAlbumArt(Context context, Uri song, byte[] artwork) {
        if (artwork == null) return;
        try (Cursor c = context.getContentResolver().query(song, new String[]{"album_id"}, null, null, null)) {
            if (!c.moveToFirst()) return;
            Uri art = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), c.getLong(0));
            try (Cursor a = context.getContentResolver().query(art, null, null, null, null)) {
                if (a.moveToFirst()) return;
            }
            try (OutputStream out = context.getContentResolver().openOutputStream(art)) {
                out.write(artwork);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static int number(String s) {
        String digits = s.replaceAll("^\\D*(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits.substring(0, Math.min(digits.length(), 6)));
    }
}
