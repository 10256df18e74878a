/*
 * Static helpers shared across the app; the only state they hold is the open donate dialog. The
 * web searches all follow one path: build an address with web(), fetch it with get(), parse the
 * JSON body, and turn it into SearchSongInfo, ReleaseInfo, ArtistInfo or PictureRequest objects.
 * Any fetch or parse failure is printed, and the method returns what it has gathered so far, often
 * an empty list. Song searches skip ids already held by the existing result lists, dedupe by key
 * in insertion order, and then number the results with numbered().
 */
package b.w;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import app.download.PictureDownloadTask.PictureRequest;
import app.feedback.ActionCallback;
import app.feedback.CallbackClickListener;
import app.feedback.ContextCancelListener;
import app.feedback.ContextDismissListener;
import app.feedback.DonateClickListener;
import app.tageditor.core.web.xiami.XiamiSong;
import tagedit.artist.ArtistInfo;
import tagedit.release.ReleaseInfo;
import tagedit.songtag.SongTagData;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;
import com.pelreren.musictageditor.Web.SearchSongInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's own helpers: the accent colour, the donate dialog, the charset of a text file, Xiami
 * lyrics, and the web searches of iTunes, MusicBrainz (covers from the Cover Art Archive), VGMdb and
 * Last.fm. Every address starts with the base in the system property "musictageditor.web" (the
 * local web stand-in by default), followed by the service's name and its public API path.
 */
public class AppHelper {

    /**
     * Name of the system property that web() reads on every call, so changing it redirects later
     * requests.
     */
    public static final String WEB_BASE_PROPERTY = "musictageditor.web";

    /** The open donate dialog, or null; e() clears it when the dialog goes away. */
    public static Dialog donateDialog;

    /**
     * Appends path to the base without adding a slash, so every path passed in starts with one;
     * the property is read on each call.
     */
    public static String web(String path) {
        return System.getProperty(WEB_BASE_PROPERTY, "http://127.0.0.1:8080") + path;
    }

    /**
     * The theme's accent colour.
     */
    public static int accentColor(Context context) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so value ends up holding either the final colour or a
        // resource id.
        if (context.getTheme().resolveAttribute(R.attr.colorAccent, value, true)) {
            // A plain colour literal is returned as is.
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return value.data;
            }
            // Otherwise a referenced colour resource, such as a colour state list, is read through
            // ContextCompat.
            if (value.resourceId != 0) {
                return ContextCompat.getColor(context, value.resourceId);
            }
        }
        // Also used when the theme lacks the attribute.
        return ContextCompat.getColor(context, R.color.accent_color_defaultvalue);
    }

    /**
     * Shows the donate dialog; its button then runs the callback. With a callback and the donate
     * reminder turned off, the callback runs at once.
     */
    public static void showDonateDialog(Context context, ActionCallback callback) {
        // With the reminder off and a callback given, no dialog is built; without a callback the
        // dialog shows anyway.
        if (callback != null && !Constant.showDonateDialog) {
            callback.onAction();
            return;
        }
        // Only one dialog shows at a time; the field is set before show, so a second call while it
        // is open returns here.
        if (donateDialog != null && donateDialog.isShowing()) {
            return;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_donate_reminder, null);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(callback != null ? callback.value : R.string.title_donate)
                .setMessage(R.string.msg_donate_reminder)
                .setView(view)
                .setPositiveButton(callback != null ? R.string.label_continue : R.string.label_close,
                        new CallbackClickListener(callback))
                .setOnCancelListener(new ContextCancelListener(context))
                .setOnDismissListener(new ContextDismissListener(context))
                .create();
        // Set after create because the listener takes the finished dialog.
        view.findViewById(R.id.btnDonate).setOnClickListener(new DonateClickListener(dialog, context));
        donateDialog = dialog;
        dialog.show();
    }

    /**
     * Called when the donate dialog is cancelled or dismissed.
     */
    public static void onDonateDialogClosed(Context context) {
        // Clears the static reference so the next call to showDonateDialog can build a new dialog.
        donateDialog = null;
    }

    /**
     * Xiami hands out addresses without a scheme ("//host/path"); they get "https:".
     */
    public static String withHttpsScheme(String url) {
        // A value starting with two slashes gets https: in front; null, and values that already
        // have a scheme, come back unchanged.
        if (url != null && url.startsWith("//")) {
            return "https:" + url;
        }
        return url;
    }

    /**
     * The charset name of a text file, detected from its first 64 KiB; "UTF-8" when none is found.
     */
    public static String detectCharset(File file) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int length = 0, n;
            // read may return fewer bytes than asked, so this loops until the 65536-byte buffer is
            // full or the stream ends.
            while (length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) != -1) {
                length += n;
            }
            CharsetDetector detector = new CharsetDetector();
            // Trimmed to the bytes read, so the detector never sees the unused zero tail of a
            // short file.
            detector.setText(Arrays.copyOf(buffer, length));
            CharsetMatch match = detector.detect();
            // A detected name that Java cannot use falls back to UTF-8; a malformed name throws
            // and lands in the catch.
            if (match != null && java.nio.charset.Charset.isSupported(match.getName())) {
                return match.getName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "UTF-8";
    }

    /**
     * GETs a URL and returns its body as UTF-8 text; "" on any status other than 200 or on failure.
     */
    public static String get(String url) {
        StringBuilder result = new StringBuilder();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            // Asks for JSON and gives up after 20 seconds to connect or 20 seconds to read.
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "MusicTagEditor/1.0");
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(20 * 1000);
            // Any other status leaves the result empty, the same as a failure, so callers cannot
            // tell the two apart.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                char[] buffer = new char[8192];
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    result.append(buffer, 0, n);
                }
                reader.close();
            }
            conn.disconnect();
        } catch (Exception e) {
            // An exception mid-read returns whatever text arrived before it.
            e.printStackTrace();
        }
        return result.toString();
    }

    public static String encode(String text) {
        try {
            // Form encoding: spaces become +, and other reserved characters become percent
            // escapes.
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            // On failure, including a null text, the input is returned unencoded.
            return text;
        }
    }

    // ---- Xiami lyrics ----

    /**
     * The lyric text of a Xiami lyric file, formatted like the other sources' lyrics; null when the
     * file gives no lyric.
     */
    public static String xiamiLyricText(Context context, int type, String url) {
        // Null whenever xiamiLyric finds no lyric, including after a failed download.
        SongTagData data = xiamiLyric(type, url);
        return data != null ? data.formatTitle(context) : null;
    }

    /**
     * The lyric of a Xiami song, with its song fields in SongTagData's lyric layout (artist = song
     * title, genre = artist, year = album, album = sub title, comment = song id); null without one.
     */
    public static SongTagData xiamiLyricOf(XiamiSong song) {
        // An empty lyric address returns null without any request.
        if (song == null || TextUtils.isEmpty(song.lyricFile)) {
            return null;
        }
        // The song's own lyricType is passed on and stored as the lyric's sourceIndex.
        SongTagData data = xiamiLyric(song.lyricType, song.lyricFile);
        if (data != null) {
            data.artist = song.songName;
            data.genre = song.getArtistNames();
            data.year = song.albumName;
            data.album = song.subName;
            data.comment = song.songId;
        }
        return data;
    }

    /**
     * The lyric of a Xiami search result, from the lyric file its lyrics entry names.
     */
    public static SongTagData xiamiLyricOf(SearchSongInfo info) {
        // Here lyrics.title holds the file address and lyrics.sourceIndex the lyric type.
        if (info == null || info.lyrics == null || TextUtils.isEmpty(info.lyrics.title)) {
            return null;
        }
        SongTagData data = xiamiLyric(info.lyrics.sourceIndex, info.lyrics.title);
        if (data != null) {
            data.artist = info.title;
            data.genre = info.artist;
            data.year = info.albumName;
            // This layout differs from the XiamiSong one: album takes sourceId, comment takes
            // album, and the search result itself is kept.
            data.album = info.sourceId;
            data.comment = info.album;
            data.searchInfo = info;
        }
        return data;
    }

    /**
     * Downloads a Xiami lyric file. Word timings ("<123>") are dropped; a line whose time tag was
     * already seen is the translation of the earlier one.
     */
    public static SongTagData xiamiLyric(int type, String url) {
        // get gives an empty string on failure, so a failed download returns null here.
        String text = get(url);
        if (StringUtils.isBlank(text)) {
            return null;
        }
        // Group 1 is the time tag, [mm:ss] with an optional .xx or :xx fraction; group 2 is the
        // text after it.
        Pattern timed = Pattern.compile("^(\\[\\d+:\\d+(?:[.:]\\d+)?\\])(.*)$");
        StringBuilder original = new StringBuilder();
        StringBuilder translation = new StringBuilder();
        Set<String> seen = new HashSet<>();
        // Word timings are stripped from the whole text before it is split into lines on LF or
        // CRLF.
        for (String line : text.replaceAll("<\\d+>", "").split("\\r?\\n")) {
            Matcher matcher = timed.matcher(line.trim());
            // seen.add is false for a repeated tag. Example: [00:12.30]Hello followed by
            // [00:12.30]Hola sends Hello to original and Hola to translation. Untimed lines, such
            // as [ti:...] headers, always go to original.
            if (matcher.matches() && !seen.add(matcher.group(1))) {
                translation.append(line.trim()).append("\n");
            } else {
                // Original lines keep their spacing, while translated lines are trimmed.
                original.append(line).append("\n");
            }
        }
        // A file of blank lines only gives null.
        if (StringUtils.isBlank(original)) {
            return null;
        }
        SongTagData data = new SongTagData();
        // Trimmed, so leading and trailing blank lines from the file are dropped.
        data.originalTitle = original.toString().trim();
        if (translation.length() > 0) {
            // translatedTitle stays unset when no tag repeats.
            data.translatedTitle = translation.toString().trim();
        }
        // The lyric address is kept in title and the lyric type in sourceIndex.
        data.title = url;
        data.sourceIndex = type;
        data.source = SongTagData.MusicSource.XIAMI;
        return data;
    }

    // ---- iTunes ----

    public static String iTunesUrl(String term, String entity, int limit) {
        // term and country are encoded, while entity and limit are inserted as given. Example: the
        // term a b gives term=a+b.
        String url = web("/itunes/search?term=" + encode(term) + "&media=music&entity=" + entity + "&limit=" + limit);
        // The country is added only when configured, and is trimmed first.
        if (StringUtils.isNotBlank(Constant.itunesCountry)) {
            url += "&country=" + encode(Constant.itunesCountry.trim());
        }
        return url;
    }

    public static String bigArtwork(String url) {
        // Asks for the 600x600 rendition by rewriting the size in the 100x100 artwork address;
        // other addresses come back unchanged.
        return url.replace("100x100bb", "600x600bb");
    }

    /**
     * iTunes song search. Songs already held by an ITUNES entry of either list are left out; the
     * others are numbered from 0 and get userIndex.
     */
    public static List<SearchSongInfo> searchITunesSongs(String query, int limit, List<SearchSongInfo> existing,
                                         List<SearchSongInfo> existing2, int userIndex) {
        // The ids are trackIds as text, matching info.album below.
        Set<String> known = knownIds(SearchSongInfo.MusicSource.ITUNES, existing, existing2);
        Map<String, SearchSongInfo> songs = new LinkedHashMap<>();
        try {
            // An empty or non-JSON body throws here, which gives an empty list.
            JSONArray results = new JSONObject(get(iTunesUrl(query, "song", limit))).getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject song = results.getJSONObject(i);
                SearchSongInfo info = new SearchSongInfo();
                info.source = SearchSongInfo.MusicSource.ITUNES;
                // trackId and trackName are required: a result missing either throws and ends the
                // loop, keeping the songs read before it.
                info.album = String.valueOf(song.getLong("trackId"));
                info.title = song.getString("trackName");
                // optString gives an empty string for a missing artist or album name, while
                // collectionArtistName and genre stay null.
                info.artist = song.optString("artistName");
                info.albumName = song.optString("collectionName");
                info.albumArtist = song.optString("collectionArtistName", null);
                // A missing collectionId gives 0.
                info.sourceId = String.valueOf(song.optLong("collectionId"));
                info.genre = song.optString("primaryGenreName", null);
                String date = song.optString("releaseDate");
                // The first four characters of releaseDate become the year; shorter values leave
                // it unset.
                if (date.length() >= 4) {
                    info.year = date.substring(0, 4);
                }
                // Missing track and disc numbers give 0, which skips the subtitle below.
                info.trackNo = song.optInt("trackNumber");
                info.disc = song.optInt("discNumber");
                if (info.trackNo > 0) {
                    // Example: trackNumber 3 and trackCount 12 give Track 3 of 12; without a count
                    // the subtitle is just Track 3.
                    info.subtitle = "Track " + info.trackNo;
                    if (song.optInt("trackCount") > 0) {
                        info.subtitle += " of " + song.optInt("trackCount");
                    }
                }
                String artwork = song.optString("artworkUrl100");
                if (!TextUtils.isEmpty(artwork)) {
                    // Only songs with artwork get a cover request.
                    info.coverInfo = new PictureRequest();
                    info.coverInfo.title = bigArtwork(artwork);
                }
                // A repeated trackId replaces the earlier entry's value but keeps its place in the
                // map.
                if (!known.contains(info.album)) {
                    songs.put(info.album, info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return numbered(songs.values(), userIndex);
    }

    /**
     * iTunes album covers, one per distinct artwork.
     */
    public static List<PictureRequest> searchITunesAlbumCovers(String query, int limit) {
        List<PictureRequest> pictures = new ArrayList<>();
        try {
            // Entity album returns collections, each with one artwork address.
            JSONArray results = new JSONObject(get(iTunesUrl(query, "album", limit))).getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                String artwork = results.getJSONObject(i).optString("artworkUrl100");
                if (!TextUtils.isEmpty(artwork)) {
                    // addPicture drops repeated artwork addresses, so albums sharing a cover give
                    // one picture.
                    addPicture(pictures, null, bigArtwork(artwork), PictureRequest.Source.Itunes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pictures;
    }

    // ---- MusicBrainz ----

    /**
     * A Lucene query of the non-blank fields, e.g. recording:"a" AND artist:"b".
     */
    public static String mbQuery(String... fieldsAndValues) {
        StringBuilder query = new StringBuilder();
        // Reads name-value pairs; a trailing unpaired name is ignored and blank values are
        // skipped.
        for (int i = 0; i + 1 < fieldsAndValues.length; i += 2) {
            String value = fieldsAndValues[i + 1];
            if (StringUtils.isBlank(value)) {
                continue;
            }
            if (query.length() > 0) {
                query.append(" AND ");
            }
            // Example: the title say "hi" gives recording:"say \"hi\"". Backslashes are doubled
            // first, so the escapes added for quotes are not escaped again.
            query.append(fieldsAndValues[i]).append(":\"")
                    .append(value.trim().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return query.toString();
    }

    public static String artistCredit(JSONObject obj) {
        // Joins each credit's name and joinphrase in order: A with joinphrase & followed by B
        // gives A & B, and no credits give an empty string.
        JSONArray credits = obj.optJSONArray("artist-credit");
        StringBuilder names = new StringBuilder();
        for (int i = 0; credits != null && i < credits.length(); i++) {
            JSONObject credit = credits.optJSONObject(i);
            if (credit != null) {
                names.append(credit.optString("name")).append(credit.optString("joinphrase"));
            }
        }
        return names.toString();
    }

    /**
     * Each (recording, release) pair of a MusicBrainz recording search, at most limit of them.
     */
    public static List<ReleaseInfo> searchRecordings(String title, String artist, String album, int limit) {
        List<ReleaseInfo> releases = new ArrayList<>();
        // Title, artist and album map to the recording, artist and release fields; blank ones are
        // left out.
        String query = mbQuery("recording", title, "artist", artist, "release", album);
        // All fields blank means no request at all.
        if (query.isEmpty()) {
            return releases;
        }
        try {
            JSONArray recordings = new JSONObject(get(web("/musicbrainz/ws/2/recording?query=" + encode(query)
                    + "&fmt=json&limit=" + limit))).getJSONArray("recordings");
            // limit caps the pairs, not the recordings, so one recording with many releases can
            // fill it alone.
            for (int i = 0; i < recordings.length() && releases.size() < limit; i++) {
                JSONObject recording = recordings.getJSONObject(i);
                JSONArray recordingReleases = recording.optJSONArray("releases");
                for (int j = 0; recordingReleases != null && j < recordingReleases.length() && releases.size() < limit; j++) {
                    JSONObject release = recordingReleases.getJSONObject(j);
                    ReleaseInfo info = new ReleaseInfo();
                    // Every pair shares the recording's id and fields; only the release part
                    // differs.
                    info.id = recording.getString("id");
                    info.title = recording.optString("title");
                    info.artist = artistCredit(recording);
                    info.disambiguation = recording.optString("disambiguation", null);
                    // duration stays null when the recording has no length.
                    info.duration = recording.has("length") ? recording.optInt("length") : null;
                    info.releaseId = release.getString("id");
                    info.album = release.optString("title");
                    info.date = release.optString("date", null);
                    info.country = release.optString("country", null);
                    JSONObject group = release.optJSONObject("release-group");
                    if (group != null) {
                        info.type = group.optString("primary-type", null);
                    }
                    JSONArray media = release.optJSONArray("media");
                    // Only the first medium and its first track are read.
                    JSONObject medium = media != null ? media.optJSONObject(0) : null;
                    if (medium != null) {
                        info.format = medium.optString("format", null);
                        // position and track-count give 0 when missing.
                        info.discNumber = medium.optInt("position");
                        info.trackCount = medium.optInt("track-count");
                        JSONArray tracks = medium.optJSONArray("track");
                        JSONObject track = tracks != null ? tracks.optJSONObject(0) : null;
                        if (track != null) {
                            // Non-digits are removed, so A3 gives 3; a number with no digits gives
                            // null.
                            String number = track.optString("number").replaceAll("\\D", "");
                            info.trackNumber = number.isEmpty() ? null : Integer.valueOf(number);
                        }
                    }
                    releases.add(info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return releases;
    }

    /**
     * MusicBrainz song search ("other" source). The cover of each result is its release's front
     * image in the Cover Art Archive.
     */
    public static List<SearchSongInfo> searchMusicBrainzSongs(String title, String artist, String album, int limit,
                                         List<SearchSongInfo> existing, List<SearchSongInfo> existing2,
                                         SearchSongInfo.Cancelable cancelable) {
        Set<String> known = knownIds(SearchSongInfo.MusicSource.MUSIC_BRAINZ, existing, existing2);
        Map<String, SearchSongInfo> songs = new LinkedHashMap<>();
        // Cancellation is checked once, before the search starts.
        if (cancelable != null && cancelable.isCancelled()) {
            return new ArrayList<>();
        }
        // Each recording-release pair becomes one song, so one recording can appear several times.
        for (ReleaseInfo release : searchRecordings(title, artist, album, limit)) {
            SearchSongInfo info = new SearchSongInfo();
            info.source = SearchSongInfo.MusicSource.MUSIC_BRAINZ;
            // The key is recordingId/releaseId, so the same recording on two releases gives two
            // songs.
            info.album = release.id + "/" + release.releaseId;
            info.title = release.title;
            info.artist = release.artist;
            info.albumName = release.album;
            info.sourceId = release.releaseId;
            // The year is the first four characters of the release date when it has at least four.
            if (release.date != null && release.date.length() >= 4) {
                info.year = release.date.substring(0, 4);
            }
            if (release.trackNumber != null) {
                info.trackNo = release.trackNumber;
                info.subtitle = "Track " + release.trackNumber
                        + (release.trackCount != null && release.trackCount > 0 ? " of " + release.trackCount : "");
            }
            if (release.discNumber != null) {
                info.disc = release.discNumber;
            }
            info.coverInfo = new PictureRequest();
            // The front-500 address is built without checking that the release has a cover.
            info.coverInfo.title = web("/caa/release/" + release.releaseId + "/front-500");
            if (!known.contains(info.album)) {
                songs.put(info.album, info);
            }
        }
        // Numbered in insertion order, with a userIndex that reflects how the query was filled.
        return numbered(songs.values(), queryIndex(title, artist));
    }

    /**
     * MusicBrainz release search by artist and album. id is the release group, releaseId the release.
     */
    public static List<ReleaseInfo> searchMusicBrainzReleases(String artist, String album, int limit) {
        List<ReleaseInfo> releases = new ArrayList<>();
        String query = mbQuery("release", album, "artist", artist);
        if (query.isEmpty()) {
            return releases;
        }
        try {
            JSONArray results = new JSONObject(get(web("/musicbrainz/ws/2/release?query=" + encode(query)
                    + "&fmt=json&limit=" + limit))).getJSONArray("releases");
            for (int i = 0; i < results.length(); i++) {
                JSONObject release = results.getJSONObject(i);
                ReleaseInfo info = new ReleaseInfo();
                // A release without an id throws here, ending the loop with the releases read so
                // far.
                info.releaseId = release.getString("id");
                info.title = release.optString("title");
                info.album = info.title;
                info.artist = artistCredit(release);
                info.date = release.optString("date", null);
                info.country = release.optString("country", null);
                info.asin = release.optString("asin", null);
                info.disambiguation = release.optString("disambiguation", null);
                // A missing track-count gives 0.
                info.trackCount = release.optInt("track-count");
                JSONObject group = release.optJSONObject("release-group");
                if (group != null) {
                    // Without a release group, id and type stay null.
                    info.id = group.optString("id", null);
                    info.type = group.optString("primary-type", null);
                }
                JSONArray media = release.optJSONArray("media");
                // Only the first medium's format is recorded.
                if (media != null && media.optJSONObject(0) != null) {
                    info.format = media.optJSONObject(0).optString("format", null);
                }
                releases.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return releases;
    }

    /**
     * The Cover Art Archive front images of the first releases, at most limit of them.
     */
    public static List<PictureRequest> coverArtArchiveFronts(List<ReleaseInfo> releases, int limit) {
        List<PictureRequest> pictures = new ArrayList<>();
        Set<String> done = new HashSet<>();
        for (ReleaseInfo release : releases) {
            // limit counts pictures kept, not releases tried.
            if (pictures.size() >= limit) {
                break;
            }
            // Releases without an id, and repeated ids, are skipped without a request.
            if (release.releaseId == null || !done.add(release.releaseId)) {
                continue;
            }
            try {
                // Each distinct release costs a separate request for its image listing.
                JSONArray images = new JSONObject(get(web("/caa/release/" + release.releaseId))).getJSONArray("images");
                for (int i = 0; i < images.length(); i++) {
                    JSONObject image = images.getJSONObject(i);
                    // Only the first image marked front is taken per release.
                    if (image.optBoolean("front")) {
                        // A front entry without an image field throws and is caught for this
                        // release alone, so later releases still run.
                        addPicture(pictures, null, image.getString("image"), PictureRequest.Source.MUSIC_BRAINZ);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pictures;
    }

    /**
     * The Last.fm album images of the first releases' artist and album, at most limit of them.
     */
    public static List<PictureRequest> lastFmAlbumCovers(List<ReleaseInfo> releases, int limit) {
        List<PictureRequest> pictures = new ArrayList<>();
        Set<String> done = new HashSet<>();
        for (ReleaseInfo release : releases) {
            if (pictures.size() >= limit) {
                break;
            }
            // Deduplicated by artist and album, joined with a newline so the two parts cannot run
            // together.
            if (StringUtils.isBlank(release.album) || !done.add(release.artist + "\n" + release.album)) {
                continue;
            }
            try {
                // A null artist is sent as an empty string; album is never blank here because of
                // the check above.
                JSONObject album = new JSONObject(get(web("/lastfm/2.0/?method=album.getinfo&artist="
                        + encode(StringUtils.defaultString(release.artist)) + "&album=" + encode(release.album)
                        + "&format=json"))).getJSONObject("album");
                // A result without images gives a null address, which addPicture ignores.
                addPicture(pictures, null, largestImage(album), PictureRequest.Source.Lastfm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pictures;
    }

    /**
     * Covers of the releases that hold the song, from the Cover Art Archive. Addresses already in
     * shown are left out.
     */
    public static List<PictureRequest> musicBrainzRecordingCovers(String title, String artist, String album, int limit,
                                         ArrayList<PictureRequest> shown) {
        List<PictureRequest> pictures = new ArrayList<>();
        for (ReleaseInfo release : searchRecordings(title, artist, album, limit)) {
            // Several pairs on the same release build the same address, which addPicture keeps
            // only once.
            addPicture(pictures, shown, web("/caa/release/" + release.releaseId + "/front-500"),
                    PictureRequest.Source.MUSIC_BRAINZ);
        }
        return pictures;
    }

    /**
     * Album covers from VGMdb. Addresses already in shown are left out.
     */
    public static List<PictureRequest> vgmdbAlbumCovers(String artist, String album, int limit, ArrayList<PictureRequest> shown) {
        List<PictureRequest> pictures = new ArrayList<>();
        // limit is passed to searchVgmdb as its album count; there can be fewer pictures when
        // albums lack a cover or repeat one.
        for (ArtistInfo info : searchVgmdb(album + " " + artist, limit)) {
            if (!TextUtils.isEmpty(info.pictureFull)) {
                addPicture(pictures, shown, info.pictureFull, PictureRequest.Source.VGMDB);
            }
        }
        return pictures;
    }

    /**
     * Artist pictures from Last.fm. Addresses already in shown are left out.
     */
    public static List<PictureRequest> lastFmArtistPictures(String artist, int limit, ArrayList<PictureRequest> shown) {
        List<PictureRequest> pictures = new ArrayList<>();
        try {
            // The array sits under results, then artistmatches, then artist; any missing level
            // throws and gives no pictures.
            JSONArray artists = new JSONObject(get(web("/lastfm/2.0/?method=artist.search&artist=" + encode(artist)
                    + "&limit=" + limit + "&format=json"))).getJSONObject("results")
                    .getJSONObject("artistmatches").getJSONArray("artist");
            // A failure part way through keeps the pictures already added.
            for (int i = 0; i < artists.length(); i++) {
                addPicture(pictures, shown, largestImage(artists.getJSONObject(i)), PictureRequest.Source.Lastfm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pictures;
    }

    public static String largestImage(JSONObject obj) {
        JSONArray images = obj.optJSONArray("image");
        String url = null;
        // Keeps the last entry with non-blank #text, so the array's order decides which size wins;
        // null when none has one.
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.optJSONObject(i);
            if (image != null && StringUtils.isNotBlank(image.optString("#text"))) {
                url = image.optString("#text");
            }
        }
        return url;
    }

    // ---- VGMdb ----

    /**
     * The albums of a VGMdb search, each read from its album page: names, catalog, date, category,
     * classification, cover, performers, and each disc's track names (performers holds the discs).
     */
    public static List<ArtistInfo> searchVgmdb(String query, int limit) {
        List<ArtistInfo> albums = new ArrayList<>();
        if (StringUtils.isBlank(query)) {
            return albums;
        }
        try {
            // One search request is made, then one more per album read, up to limit albums.
            JSONArray results = new JSONObject(get(web("/vgmdb/search/albums?q=" + encode(query.trim())
                    + "&format=json"))).getJSONObject("results").getJSONArray("albums");
            for (int i = 0; i < results.length() && albums.size() < limit; i++) {
                JSONObject result = results.getJSONObject(i);
                // A result without a link throws and ends the loop, keeping the albums already
                // read.
                String link = result.getString("link");
                // The album page is fetched by the link from the search result.
                JSONObject album = new JSONObject(get(web("/vgmdb/" + link + "?format=json")));
                ArtistInfo info = new ArtistInfo();
                info.link = link;
                // Catalog and release date fall back to the search result's values when the album
                // page lacks them.
                info.catalog = album.optString("catalog", result.optString("catalog"));
                info.releaseDate = album.optString("release_date", result.optString("release_date"));
                info.category = album.optString("category", null);
                info.classification = album.optString("classification", null);
                // picture_full may be null, which the cover searches treat as no picture.
                info.pictureFull = album.optString("picture_full", null);
                info.titleMap = toMap(album.optJSONObject("names"));
                // titleList gets the search result's titles, which searchVgmdbSongs uses when
                // names is empty.
                info.titleList.add(toMap(result.optJSONObject("titles")));
                JSONArray performers = album.optJSONArray("performers");
                for (int j = 0; performers != null && j < performers.length(); j++) {
                    // Each performer's name map is added in page order.
                    info.performerList.add(toMap(performers.getJSONObject(j).optJSONObject("names")));
                }
                JSONArray discs = album.optJSONArray("discs");
                for (int j = 0; discs != null && j < discs.length(); j++) {
                    ArtistInfo.Localized disc = new ArtistInfo.Localized();
                    JSONArray tracks = discs.getJSONObject(j).optJSONArray("tracks");
                    for (int k = 0; tracks != null && k < tracks.length(); k++) {
                        // A track without names gives an empty map, which pickName turns into an
                        // empty string.
                        disc.values.add(toMap(tracks.getJSONObject(k).optJSONObject("names")));
                    }
                    // Each disc goes into performers as one Localized holding a name map per
                    // track.
                    info.performers.add(disc);
                }
                albums.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return albums;
    }

    public static Map<String, String> toMap(JSONObject obj) {
        Map<String, String> map = new LinkedHashMap<>();
        if (obj != null) {
            // Keeps the JSON key order as iterated; each value is read with optString, so numbers
            // become text.
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, obj.optString(key));
            }
        }
        return map;
    }

    /**
     * The English name, else Japanese, else romaji, else the first one; "" for none.
     */
    public static String pickName(Map<String, String> names) {
        // Keys are checked in this order and blank values are passed over. Example: {ja: X, en:
        // blank} gives X.
        for (String key : new String[]{"en", "English", "ja", "Japanese", "ja-latn", "Romaji"}) {
            if (StringUtils.isNotBlank(names.get(key))) {
                return names.get(key);
            }
        }
        // With no preferred key present, the first entry in map order is used.
        return names.isEmpty() ? "" : names.values().iterator().next();
    }

    /**
     * VGMdb song search ("other" source): the tracks of the found albums whose name holds the title
     * (every track when the title is blank), at most limit of them.
     */
    public static List<SearchSongInfo> searchVgmdbSongs(String title, String artist, String album, int limit,
                                         List<SearchSongInfo> existing, List<SearchSongInfo> existing2,
                                         SearchSongInfo.Cancelable cancelable) {
        Set<String> known = knownIds(SearchSongInfo.MusicSource.VGMDB, existing, existing2);
        Map<String, SearchSongInfo> songs = new LinkedHashMap<>();
        // With a blank title the album words are searched instead; wanted then stays empty, so
        // every track passes.
        String words = StringUtils.isNotBlank(title) ? title : album;
        String wanted = StringUtils.defaultString(title).trim().toLowerCase();
        // All album pages are fetched inside searchVgmdb before this loop, so cancelling only
        // stops songs from being built.
        for (ArtistInfo info : searchVgmdb(StringUtils.defaultString(words) + " " + StringUtils.defaultString(artist), limit)) {
            // The limit here counts songs, not albums.
            if (cancelable != null && cancelable.isCancelled() || songs.size() >= limit) {
                break;
            }
            StringBuilder performers = new StringBuilder();
            for (Map<String, String> names : info.performerList) {
                if (performers.length() > 0) {
                    // Performer names are joined with the app's artist connector, each one chosen
                    // by pickName.
                    performers.append(Util.getArtistsConnector());
                }
                performers.append(pickName(names));
            }
            // The album page's names win; the search result's titles are used only when those are
            // empty.
            String albumName = pickName(info.titleMap.isEmpty() && !info.titleList.isEmpty()
                    ? info.titleList.get(0) : info.titleMap);
            for (int d = 0; d < info.performers.size() && songs.size() < limit; d++) {
                List<Map<String, String>> tracks = info.performers.get(d).values;
                for (int t = 0; t < tracks.size() && songs.size() < limit; t++) {
                    String name = pickName(tracks.get(t));
                    // Compares the lowercased track name against the lowercased, trimmed title.
                    if (!wanted.isEmpty() && !SearchSongInfo.containsEither(name.toLowerCase(), wanted)) {
                        continue;
                    }
                    SearchSongInfo song = new SearchSongInfo();
                    song.source = SearchSongInfo.MusicSource.VGMDB;
                    // The key is link/disc/track with both counted from 1, so the fifth track of
                    // disc 2 gives link/2/5.
                    song.album = info.link + "/" + (d + 1) + "/" + (t + 1);
                    song.title = name;
                    song.artist = performers.toString();
                    song.albumName = albumName;
                    song.sourceId = info.link;
                    // category and catalog are kept in genre and comment.
                    song.genre = info.category;
                    song.comment = info.catalog;
                    if (info.releaseDate != null && info.releaseDate.length() >= 4) {
                        song.year = info.releaseDate.substring(0, 4);
                    }
                    song.trackNo = t + 1;
                    song.disc = d + 1;
                    // Example: the third of twelve tracks gives Track 3 of 12.
                    song.subtitle = "Track " + (t + 1) + " of " + tracks.size();
                    if (!TextUtils.isEmpty(info.pictureFull)) {
                        song.coverInfo = new PictureRequest();
                        song.coverInfo.title = info.pictureFull;
                    }
                    // Known tracks are left out and do not count toward limit.
                    if (!known.contains(song.album)) {
                        songs.put(song.album, song);
                    }
                }
            }
        }
        // userIndex comes from queryIndex on the caller's title and artist.
        return numbered(songs.values(), queryIndex(title, artist));
    }

    // ---- shared ----

    /**
     * The userIndex of a search: 0 by title and artist, 1 by title alone, 2 by album.
     */
    public static int queryIndex(String title, String artist) {
        return StringUtils.isBlank(title) ? 2 : StringUtils.isBlank(artist) ? 1 : 0;
    }

    /**
     * Collects the keys, taken from the album field, of entries from the given source in either
     * list; null lists are skipped.
     */
    public static Set<String> knownIds(SearchSongInfo.MusicSource source, List<SearchSongInfo> existing,
                                       List<SearchSongInfo> existing2) {
        Set<String> ids = new HashSet<>();
        for (List<SearchSongInfo> list : Arrays.asList(existing, existing2)) {
            if (list == null) {
                continue;
            }
            for (SearchSongInfo info : list) {
                if (info.source == source) {
                    ids.add(info.album);
                }
            }
        }
        return ids;
    }

    public static List<SearchSongInfo> numbered(java.util.Collection<SearchSongInfo> songs, int userIndex) {
        // Copies into a new list but changes the shared objects: sourceIndex becomes 0, 1, 2 and
        // so on in iteration order, and every song gets the same userIndex.
        List<SearchSongInfo> result = new ArrayList<>(songs);
        int index = 0;
        for (SearchSongInfo info : result) {
            info.sourceIndex = index++;
            info.userIndex = userIndex;
        }
        return result;
    }

    /**
     * Adds a picture request unless its address is empty or already in pictures or shown.
     */
    public static void addPicture(List<PictureRequest> pictures, List<PictureRequest> shown, String url,
                                  PictureRequest.Source source) {
        // A null or empty address is dropped.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // A linear scan of both lists, so the cost grows with their sizes; shown may be null.
        for (List<PictureRequest> list : Arrays.asList(pictures, shown)) {
            if (list == null) {
                continue;
            }
            for (PictureRequest request : list) {
                if (url.equals(request.title)) {
                    return;
                }
            }
        }
        PictureRequest request = new PictureRequest();
        request.title = url;
        request.source = source;
        // Only pictures grows; shown is read but never changed.
        pictures.add(request);
    }
}
