/*
 * Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks.
 * It keeps audio rows in SQLite and answers the queries, inserts, updates and deletes the app sends:
 * audio media (and files), albums, artists, genres of a song, and album art (rows and files).
 * Rows come from MediaScannerStandIn, which reads the scanned files' tags. Register it with
 * MediaStoreStandIn.register() in tests and in the start.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaStoreStandIn extends ContentProvider {
    private static final int MEDIA = 1, MEDIA_ID = 2, MEDIA_GENRES = 3, ALBUMS = 4, ALBUMS_ID = 5,
            ARTISTS = 6, ARTISTS_ID = 7, GENRES = 8, ALBUMART = 9, ALBUMART_ID = 10;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("media", "*/audio/media", MEDIA);
        MATCHER.addURI("media", "*/audio/media/#", MEDIA_ID);
        MATCHER.addURI("media", "*/audio/media/#/genres", MEDIA_GENRES);
        MATCHER.addURI("media", "*/file", MEDIA);
        MATCHER.addURI("media", "*/file/#", MEDIA_ID);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/albums/#", ALBUMS_ID);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/artists/#", ARTISTS_ID);
        MATCHER.addURI("media", "*/audio/genres", GENRES);
        MATCHER.addURI("media", "*/audio/albumart", ALBUMART);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUMART_ID);
    }

    private SQLiteOpenHelper helper;

    public static MediaStoreStandIn register() {
        return Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get();
    }

    @Override
    public boolean onCreate() {
        // A null database name makes SQLiteOpenHelper keep the database in memory, so every row is
        // lost with the provider, unlike the real MediaStore, which keeps its rows on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                        + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, title_key TEXT,"
                        + " artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER,"
                        + " album_key TEXT, album_artist TEXT, composer TEXT, genre TEXT, year INTEGER,"
                        + " track INTEGER, duration INTEGER, date_added INTEGER, date_modified INTEGER,"
                        + " is_music INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE album_names (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE artist_names (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE genre_names (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist,"
                        + " artist_id, COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear,"
                        + " (SELECT _data FROM album_art WHERE album_art.album_id = audio.album_id) AS album_art"
                        + " FROM audio GROUP BY album_id");
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                        + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                        + " FROM audio GROUP BY artist_id");
                // Only audio rows appear under file uris here, each with media_type 2 (audio); the
                // real files table also lists images, video and other files.
                db.execSQL("CREATE VIEW files AS SELECT *, 2 AS media_type FROM audio");
                db.execSQL("CREATE VIEW genres AS SELECT genre_names._id AS _id, name,"
                        + " audio._id AS audio_id FROM genre_names JOIN audio ON audio.genre = genre_names.name");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(int match) {
        switch (match) {
            case MEDIA: case MEDIA_ID: return "audio";
            case ALBUMS: case ALBUMS_ID: return "albums";
            case ARTISTS: case ARTISTS_ID: return "artists";
            case GENRES: case MEDIA_GENRES: return "genres";
            case ALBUMART: case ALBUMART_ID: return "album_art";
            default: throw new IllegalArgumentException("Unknown URI");
        }
    }

    /** The selection narrowed to the row or song that the uri names. */
    private static String where(Uri uri, int match, String selection) {
        String id;
        switch (match) {
            case MEDIA_ID: case ALBUMS_ID: case ARTISTS_ID: id = "_id = " + ContentUris.parseId(uri); break;
            case ALBUMART_ID: id = "album_id = " + ContentUris.parseId(uri); break;
            case MEDIA_GENRES: id = "audio_id = " + Long.parseLong(uri.getPathSegments().get(3)); break;
            default: return selection;
        }
        return selection == null || selection.trim().isEmpty() ? id : "(" + selection + ") AND " + id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        Cursor c = helper.getReadableDatabase().query(table(match), projection, where(uri, match, selection),
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // getType always gives null in this stub, unlike the real media provider, which reports a
        // MIME type for its uris.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (match == ALBUMART) {
            db.insertWithOnConflict("album_art", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            notifyChange(uri);
            return ContentUris.withAppendedId(uri, values.getAsLong("album_id"));
        }
        if (match != MEDIA) throw new IllegalArgumentException("Unknown URI");
        values = withKeys(db, values);
        String path = values.getAsString("_data");
        long id = -1;
        try (Cursor c = db.query("audio", new String[]{"_id"}, "_data = ?", new String[]{path}, null, null, null)) {
            if (c.moveToFirst()) id = c.getLong(0);
        }
        if (id < 0) {
            id = db.insert("audio", null, values);
        } else {
            db.update("audio", values, "_id = " + id, null);
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Fills in the album, artist and genre ids and the sort keys the MediaStore derives from the names. */
    private static ContentValues withKeys(SQLiteDatabase db, ContentValues values) {
        if (values.containsKey("album")) values.put("album_id", nameId(db, "album_names", values.getAsString("album")));
        if (values.containsKey("artist")) values.put("artist_id", nameId(db, "artist_names", values.getAsString("artist")));
        if (values.containsKey("genre")) nameId(db, "genre_names", values.getAsString("genre"));
        for (String k : new String[]{"title", "artist", "album"}) {
            // The sort keys here are just the lowercased names, unlike MediaStore.Audio.keyFor,
            // which also drops leading articles and punctuation before building a collation key.
            if (values.containsKey(k)) values.put(k + "_key", String.valueOf(values.getAsString(k)).toLowerCase());
        }
        return values;
    }

    private static long nameId(SQLiteDatabase db, String table, String name) {
        ContentValues v = new ContentValues();
        v.put("name", name == null ? "" : name);
        db.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_IGNORE);
        try (Cursor c = db.query(table, new String[]{"_id"}, "name = ?", new String[]{v.getAsString("name")}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        int n = helper.getWritableDatabase().delete(table(match), where(uri, match, selection), selectionArgs);
        notifyChange(uri);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int n = db.update(table(match), match == MEDIA || match == MEDIA_ID ? withKeys(db, values) : values,
                where(uri, match, selection), selectionArgs);
        notifyChange(uri);
        return n;
    }

    /** Album art: opens the file that the album's art row names; writing makes the file and the row. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != ALBUMART_ID) throw new FileNotFoundException(uri.toString());
        long albumId = ContentUris.parseId(uri);
        String path = null;
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (c.moveToFirst()) path = c.getString(0);
        }
        if (path == null) {
            if (!mode.contains("w")) throw new FileNotFoundException(uri.toString());
            File dir = new File(getContext().getExternalFilesDir(null), "albumthumbs");
            dir.mkdirs();
            path = new File(dir, albumId + ".jpg").getPath();
            ContentValues v = new ContentValues();
            v.put("album_id", albumId);
            v.put("_data", path);
            insert(uri.buildUpon().path(uri.getPath().substring(0, uri.getPath().lastIndexOf('/'))).build(), v);
        }
        File file = new File(path);
        try {
            if (mode.contains("w")) file.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
