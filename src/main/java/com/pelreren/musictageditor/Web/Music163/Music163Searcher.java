/*
 * Queries a remote music service for songs, album details, cover URLs and lyrics, and turns its
 * JSON replies into RecordingInfo, SearchSongInfo, SongTagData and PictureRequest objects. Each
 * request body starts as a JSON object, which the native f() turns into JSON with "a" and "b"
 * fields. Those two fields are URL-encoded into PARAMS_FORMAT, and postForm sends the result with
 * the headers from addCommonHeaders. Keyword search (buildSearchParams) and id lookup
 * (fetchSongsById) both end in parseSongs, whose list feeds mergeSearchResults,
 * searchSongTagsWithLimits and searchPictureRequests. Lyrics go through buildLyricParams and
 * parseLyricsJson, and album years are held in the shared albumCache.
 */
package com.pelreren.musictageditor.Web.Music163;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import app.feedback.LogChunker;
import app.download.PictureDownloadTask.PictureRequest;
import tagedit.recording.RecordingInfo;
import tagedit.recording.TitleInfo;
import tagedit.songtag.SongTagData;

import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Web.SearchSongInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Music163Searcher {
    static {
        // The library has to load here, before the static fields below are initialised, because
        // each of those initialisers calls a native method and would fail without it.
        System.loadLibrary("main");
    }

    /**
     * The endpoint strings are read once, when the class loads, and never change afterwards.
     */
    public static final String SEARCH_URL = a();
    /**
     * Filled by String.format with the two URL-encoded "a" and "b" strings from f(). Every request
     * builder in this class fills it the same way.
     */
    public static final String PARAMS_FORMAT = b();
    /**
     * Besides being posted to, this value is stored in each SongTagData that mergeSearchResults
     * builds.
     */
    public static final String LYRIC_URL = c();
    public static final String SONG_DETAIL_URL = h();
    /**
     * Used as a format string with the album id in getPublishYear.
     */
    public static final String ALBUM_URL = i();

    /**
     * Album details keyed by album id, shared by every caller of getPublishYear. synchronizedMap
     * serialises each single get and put.
     */
    public static final Map<Long, TitleInfo> albumCache =
            Collections.synchronizedMap(new LinkedHashMap<Long, TitleInfo>() {
                @Override
                public boolean removeEldestEntry(Map.Entry<Long, TitleInfo> eldest) {
                    // The LinkedHashMap keeps insertion order, so the 101st put drops the
                    // earliest-inserted album and the map never holds more than 100.
                    return size() > 100;
                }
            });

    /**
     * Builds display rows for one album (albumId > 0) or one keyword search, leaving out songs
     * already shown as MUSIC163 entries in either existing list. The result is empty when nothing
     * is found or any step throws. existingResults0 must not be null; existingResults1 may be.
     */
    public static List<SearchSongInfo> mergeSearchResults(
            String keyword, int type, int overallMaxSize, long albumId, int offset,
            List<SearchSongInfo> existingResults0, List<SearchSongInfo> existingResults1, int userIndex
    ) {
        List<RecordingInfo> recordings;
        try {
            if (albumId > 0)
                recordings = fetchSongsById(albumId);
            else
                recordings = buildSearchParams(keyword, type, overallMaxSize, offset);
            if (recordings.isEmpty())
                return new ArrayList<>();
            // Keys are the album field, which in these rows holds the song id. Only MUSIC163 rows
            // are added, so ids from other sources cannot hide a song.
            HashMap<String, SearchSongInfo> existingResultsMap = new HashMap<>();
            for (SearchSongInfo info : existingResults0) {
                if (info.source == SearchSongInfo.MusicSource.MUSIC163)
                    existingResultsMap.put(info.album, info);
            }
            if (existingResults1 != null) {
                for (SearchSongInfo info : existingResults1) {
                    if (info.source == SearchSongInfo.MusicSource.MUSIC163)
                        existingResultsMap.put(info.album, info);
                }
            }
            // The LinkedHashMap keeps the service's order. A song id that repeats replaces the
            // earlier row's value but keeps that row's position.
            Map<String, SearchSongInfo> resultMap = new LinkedHashMap<>();
            for (RecordingInfo item : recordings) {
                SearchSongInfo search = new SearchSongInfo();
                search.source = SearchSongInfo.MusicSource.MUSIC163;
                search.album = String.valueOf(item.id);
                search.title = item.title;
                search.artist = item.joinTitles();
                search.albumName = item.detail.title;
                StringBuilder lyrics = new StringBuilder();
                // With the flag set, the comment is the "music:" payload that parseSongs built.
                // Without it, the alias strings are joined by newlines, so aliases A and B give
                // "A\nB".
                if (Constant.allowWrite163Key) {
                    search.comment = item.lyrics;
                } else{
                    for (String artist : item.artists) {
                        if (lyrics.length() > 0)
                            lyrics.append("\n");
                        lyrics.append(artist);
                    }
                    search.comment = lyrics.toString();
                }
                // sourceId gets the album id, while album above holds the song id.
                search.sourceId = String.valueOf(item.detail.recordingId);
                if (item.detail.length != null && item.detail.length > 0) { // publish time
                    search.year = new SimpleDateFormat("yyyy").format(new Date(item.detail.length));
                }
                // trackNumber comes from optInt, so a song without "no" gets 0 and no subtitle.
                // artistName holds the song's "cd" string. With no=3 and cd "2" the row gets
                // trackNo 3, disc 2 and "Track 3 of 2", while cd "1" or a non-numeric cd leaves
                // "Track 3".
                if (item.trackNumber != null && item.trackNumber > 0) {
                    search.trackNo = item.trackNumber;
                    search.subtitle = "Track " + item.trackNumber;
                    if (!TextUtils.isEmpty(item.artistName)) {
                        try {
                            int total = Integer.parseInt(item.artistName);
                            if (total > 1) {
                                search.disc = total;
                                search.subtitle += " of " + item.artistName;
                            }
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (!TextUtils.isEmpty(item.detail.disambiguation)) { // cover url
                    search.coverInfo = new PictureRequest();
                    search.coverInfo.title = item.detail.disambiguation;
                }
                // Only the lyric endpoint and the song id are stored here. The lyric text itself
                // is not fetched.
                SongTagData songTag = new SongTagData();
                search.lyrics = songTag;
                songTag.title = LYRIC_URL;
                songTag.source = SongTagData.MusicSource.MUSIC163;
                songTag.comment = String.valueOf(item.id);
                // Rows already in the existing lists are dropped. Any albumId other than 0 also
                // drops songs without a cover URL, so a negative albumId searches by keyword but
                // keeps that cover rule.
                if (!existingResultsMap.containsKey(search.album) && (albumId == 0 || search.coverInfo != null)) {
                    resultMap.put(search.album, search);
                }
            }
            List<SearchSongInfo> results = new ArrayList<>(resultMap.values());
            // sourceIndex counts only the kept rows from 0, so it has no gaps. q() runs once per
            // row after duplicates are removed, and only on non-blank comments.
            int k = 0;
            for (SearchSongInfo info : results) {
                if (Constant.allowWrite163Key && StringUtils.isNotBlank(info.comment))
                    info.comment = q(info.comment);
                info.sourceIndex = k++;
                info.userIndex = userIndex;
            }
            return results;
        } catch (Exception which) {
            which.printStackTrace();
        }
        return new ArrayList<>();
    }

    // Values and transforms supplied by the native library
    public static native String a();

    public static native String b();

    public static native String c();

    public static native String h();

    public static native String i();

    /**
     * Gives the name of the extra header set in addCommonHeaders; d() gives its value.
     */
    public static native String e();

    public static native String d();

    /**
     * Applied by mergeSearchResults to the "music:" comment text when Constant.allowWrite163Key is
     * set.
     */
    public static native String q(String traditional);

    /**
     * Gives back the "music:{...}" text of a tag comment: the comments here hold it as plain text,
     * so the comment is returned as it is, and the callers match the payload.
     */
    public static String decodeComment(String comment) {
        return comment;
    }

    /**
     * Returns null when the reply has no lyric text or cannot be parsed. recordingInfo may be
     * null, as fetchLyricText passes it; then only the lyric fields and source are set. Otherwise
     * the song title goes into artist, the joined artist names into genre and the album name into
     * year.
     */
    public static SongTagData buildSongTagData(RecordingInfo recordingInfo,
                                            String json) {
        SongTagData results = null;
        try {
            Pair<String, String> lyricsPair = parseLyricsJson(json);
            // A translation without original lyrics still gives null, because only the first value
            // decides whether a tag is made.
            if (!TextUtils.isEmpty(lyricsPair.first)) {
                results = new SongTagData();
                results.originalTitle = lyricsPair.first;
                if (!TextUtils.isEmpty(lyricsPair.second))
                    results.translatedTitle = lyricsPair.second;
                if (recordingInfo != null) {
                    results.artist = recordingInfo.title;
                    results.genre = recordingInfo.joinTitles();
                    results.year = recordingInfo.detail.title;
                }
                results.source = SongTagData.MusicSource.MUSIC163;
            }
        } catch(Exception ex) {
            // The exception is dropped and results stays null, for example when the reply lacks an
            // "lrc" object or is the empty string postForm returns on failure.
            ex.toString();
        }
        return results;
    }

    /**
     * Throws JSONException when there is no "album" object or it has no "id". The other fields
     * fall back to "" or 0 through optString and optLong. length takes publishTime in
     * milliseconds, which getPublishYear formats.
     */
    public static TitleInfo parseAlbumJson(String json) throws JSONException {
        LogChunker.printChunked("Music163Searcher", "parseAlbumJson:"+json);
        JSONObject obj = new JSONObject(json).getJSONObject("album");
        TitleInfo album = new TitleInfo();
        album.recordingId = obj.getLong("id");
        album.title = obj.optString("name");
        String type = obj.optString("type");
        album.length = obj.optLong("publishTime");
        album.disambiguation = obj.optString("picUrl");
        return album;
    }

    /**
     * postForm never returns null, so a failed request reaches buildSongTagData as an empty string
     * and ends as a null result there.
     */
    public static SongTagData fetchSongTag(RecordingInfo item) {
        try {
            String json = postRequest(LYRIC_URL, buildLyricParams(item.id));
            return buildSongTagData(item, json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the album's publish year as four digits, or null. A cache miss posts with 5-second
     * timeouts instead of the usual 20. Failed fetches are not cached, so the next call for that
     * album tries again. An album with publishTime 0 is cached but still gives null.
     */
    public static String getPublishYear(long albumId) {
        try {
            TitleInfo album = albumCache.get(albumId);
            if (album == null) {
                try {
                    String json = postForm(String.format(ALBUM_URL, albumId), buildAlbumParams(albumId), 5000, 5000);
                    album = parseAlbumJson(json);
                } catch(Exception ex) {
                    ex.printStackTrace();
                    album = null;
                }
                if (album != null)
                    albumCache.put(albumId, album);
            }
            if (album != null && album.length != null && album.length > 0) {
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy");
                String date = fmt.format(new Date(album.length));
                return date;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Rebuilds a RecordingInfo from a display row. info.album holds the song id, so Long.parseLong
     * throws NumberFormatException for a non-numeric value, and nothing here catches it. The whole
     * artist string becomes a single title.
     */
    public static SongTagData fetchTrackInfoForSong(SearchSongInfo info) {
        RecordingInfo item = new RecordingInfo();
        item.id = Long.parseLong(info.album);
        item.title = info.title;
        item.titles.add(info.artist);
        item.detail.title = info.albumName;
        return fetchSongTag(item);
    }

    /**
     * Fetches lyrics by song id without any song details and returns them formatted by
     * SongTagData.formatTitle. It returns null when there are no lyrics or a request fails.
     */
    public static String fetchLyricText(Context context, long sourceId) {
        try {
            String json = postRequest(LYRIC_URL, buildLyricParams(sourceId));
            SongTagData results = buildSongTagData(null, json);
            if (results != null)
                return results.formatTitle(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * A single counter starting at Integer.MAX_VALUE sets no real limit, so the count is bounded
     * only by the song list and cancellation.
     */
    public static ArrayList<SongTagData> searchSongTags(String keyword,
                                                        int type,
                                                        int overallMaxSize,
                                                        long albumId,
                                                        int offset,
                                                        SearchSongInfo.Cancelable ctrl) {
        return searchSongTagsWithLimits(keyword, type, overallMaxSize, albumId, offset,
                new AtomicInteger[]{new AtomicInteger(Integer.MAX_VALUE)}, ctrl);
    }

    /**
     * Each AtomicInteger is a remaining budget that the caller can share across searches. The loop
     * stops once any budget reaches zero, and each found tag decrements every budget. With
     * counters [2, 5], at most two tags are added and the counters end at [0, 3]. An empty array
     * sets no limit.
     */
    public static ArrayList<SongTagData> searchSongTagsWithLimits(String keyword,
                                                                  int type,
                                                                  int overallMaxSize,
                                                                  long albumId,
                                                                  int offset,
                                                                  AtomicInteger[] foundLyricsCountList,
                                                                  SearchSongInfo.Cancelable ctrl) {
        ArrayList<SongTagData> results = new ArrayList<>();
        for (AtomicInteger foundLyricsCount : foundLyricsCountList) {
            // Returns before any network call when a budget is already used up.
            if (foundLyricsCount.get() <= 0)
                return results;
        }
        try {
            List<RecordingInfo> recordings;
            if (albumId > 0)
                recordings = fetchSongsById(albumId);
            else
                recordings = buildSearchParams(keyword, type, overallMaxSize, offset);
            for (RecordingInfo item : recordings) {
                // Cancellation is checked only between songs, so a lyric request already in
                // progress finishes first.
                if (ctrl.isCancelled())
                    break;
                boolean breakFor = false;
                for (AtomicInteger foundLyricsCount : foundLyricsCountList) {
                    if (foundLyricsCount.get() <= 0) {
                        breakFor = true;
                        break;
                    }
                }
                if (breakFor)
                    break;
                // Each song costs one blocking lyric request. Songs without lyrics return null and
                // use no budget.
                SongTagData songTag = fetchSongTag(item);
                if (songTag != null) {
                    results.add(songTag);
                    for (AtomicInteger foundLyricsCount : foundLyricsCountList)
                        foundLyricsCount.getAndDecrement();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return results;
    }

    /**
     * Returns one request per distinct, non-empty cover URL, in search order, so songs from the
     * same album give a single request. Search failures are caught inside buildSearchParams and
     * give an empty list.
     */
    public static List<PictureRequest> searchPictureRequests(String keyword, int type, int overallMaxSize, int offset) {
        List<PictureRequest> results = new ArrayList<>();
        Set<String> urls = new HashSet<>();
        List<RecordingInfo> recordings = buildSearchParams(keyword, type, overallMaxSize, offset);
        for (RecordingInfo item : recordings) {
            String url = item.detail.disambiguation;
            if (!TextUtils.isEmpty(url) && !urls.contains(url)) {
                PictureRequest request = new PictureRequest();
                request.title = url;
                request.source = PictureRequest.Source.MUSIC163;
                results.add(request);
                urls.add(url);
            }
        }
        return results;
    }

    /**
     * Takes JSON text and returns JSON text whose "a" and "b" string fields become the request
     * body.
     */
    public static native String f(String input);

    public static native String g(String payload);

    /**
     * Builds the form body for an album lookup, or returns null if a step throws. Every value
     * except id is sent as a string.
     */
    public static String buildAlbumParams(long albumId) {
        try {
            JSONObject root = new JSONObject();
            root.put("total", "true");
            root.put("offset", "0");
            root.put("id", albumId);
            root.put("limit", "1000");
            root.put("ext", "true");
            root.put("private_cloud", "true");
            JSONObject params = new JSONObject(f(root.toString()));
            return String.format(PARAMS_FORMAT,
                    URLEncoder.encode(params.getString("a"), "UTF-8"),
                    URLEncoder.encode(params.getString("b"), "UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Runs the search as well as building its body, and returns parsed recordings. limit and
     * offset page through the results, and any failure gives an empty list.
     */
    public static List<RecordingInfo> buildSearchParams(String keyword,
                                                         int type,
                                                         int overallMaxSize,
                                                         int offset) {
        try {
            JSONObject root = new JSONObject();
            root.put("s", keyword);
            root.put("type", type);
            root.put("limit", overallMaxSize);
            root.put("offset", offset);
            root.put("total", "true");
            JSONObject params = new JSONObject(f(root.toString()));
            String json = postRequest(SEARCH_URL, String.format(PARAMS_FORMAT,
                    URLEncoder.encode(params.getString("a"), "UTF-8"),
                    URLEncoder.encode(params.getString("b"), "UTF-8")));
            return parseSongs(json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Builds the form body for a lyric request by song id, or returns null if a step throws.
     */
    public static String buildLyricParams(long sourceId) {
        try {
            JSONObject root = new JSONObject();
            root.put("id", sourceId);
            root.put("os", "pc");
            root.put("lv", -1);
            root.put("kv", -1);
            root.put("tv", -1);
            JSONObject params = new JSONObject(f(root.toString()));
            return String.format(PARAMS_FORMAT,
                    URLEncoder.encode(params.getString("a"), "UTF-8"),
                    URLEncoder.encode(params.getString("b"), "UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Accepts a search reply, with "songs" inside "result", or a detail reply with "songs" at the
     * top level. One try wraps the loop, so a malformed song ends parsing but keeps the recordings
     * already added.
     */
    public static List<RecordingInfo> parseSongs(String json) {
        ArrayList<RecordingInfo> recordings = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(json);
            JSONObject searchResult = root.optJSONObject("result");
            // A reply whose "result" object has no "songs" array throws here and gives an empty
            // list.
            JSONArray songs = searchResult != null ? searchResult.getJSONArray("songs")
                    : root.getJSONArray("songs");
            for (int index = 0; index < songs.length(); ++index) {
                RecordingInfo item = new RecordingInfo();
                JSONObject song = songs.getJSONObject(index);
                item.id = song.getLong("id");
                item.title = song.optString("name");
                // artistName stores the "cd" string and trackNumber stores "no". Both fall back to
                // "" or 0 when absent.
                item.artistName = song.optString("cd");
                item.trackNumber = song.optInt("no");
                item.duration = song.optLong("mvId"); // mvId
                item.detail.length = song.optLong("publishTime");
                // Without an "al" object, the album name and cover are set to empty strings and
                // recordingId is left unset. An "al" without "id" throws and stops the parse.
                JSONObject album = song.optJSONObject("al");
                if (album != null) {
                    item.detail.recordingId = album.getLong("id"); // album id
                    item.detail.title = album.optString("name");
                    item.detail.disambiguation = SearchSongInfo.optStringOrEmpty(album, "picUrl"); // cover url
                    item.detail.year = album.optLong("pic"); // picDocId
                } else {
                    item.detail.title = "";
                    item.detail.disambiguation = "";
                }
                // Every named artist adds to titles. Those that also have an id above 0 add a
                // [name, id] pair to tagArray, so {"id":12,"name":"X"} gives ["X",12].
                JSONArray artists = song.optJSONArray("ar");
                if (artists != null)
                    for (int k = 0; k < artists.length(); ++k) {
                        JSONObject artist = artists.getJSONObject(k);
                        long artistId = artist.optLong("id");
                        String artistName = artist.optString("name");
                        if (!TextUtils.isEmpty(artistName)) {
                            item.titles.add(artistName);
                        }
                        if (artistId > 0 && !TextUtils.isEmpty(artistName)) {
                            JSONArray tag = new JSONArray();
                            tag.put(artistName);
                            tag.put(artistId);
                            item.tagArray.put(tag);
                        }
                    }
                // The alias strings fill both item.artists, used for search.comment in
                // mergeSearchResults, and relationArray, written to musicObj as "alias".
                JSONArray alia = song.optJSONArray("alia");
                if (alia != null)
                    for (int k = 0; k < alia.length(); ++k) {
                        String artist = alia.optString(k);
                        if (!TextUtils.isEmpty(artist)) {
                            item.artists.add(artist);
                            item.relationArray.put(artist);
                        }
                    }
                // The privilege flag is stored in position and written to the payload as "flag",
                // defaulting to 0.
                JSONObject privilege = song.optJSONObject("privilege");
                if (privilege != null) {
                    item.position = privilege.optLong("flag");
                }
                // optLong gives 0 when "dt" is absent. The bitrate comes from the first of the
                // "h", "m" and "l" objects that is present.
                Long dt = song.optLong("dt");
                JSONObject h = song.optJSONObject("h");
                if (h == null)
                    h = song.optJSONObject("m");
                if (h == null)
                    h = song.optJSONObject("l");
                // br is null only when none of the three objects exists. An object without "br"
                // gives 0, which is still written.
                Long br = h != null ? h.optLong("br") : null;
                JSONObject musicObj = new JSONObject();
                musicObj.put("format", "mp3");
                musicObj.put("musicId", item.id);
                musicObj.put("musicName", item.title);
                musicObj.put("artist", item.tagArray);
                musicObj.put("album", item.detail.title);
                musicObj.put("albumId", item.detail.recordingId);
                musicObj.put("albumPic", item.detail.disambiguation);
                // Each null value from a missing field is written as 0, so every key is present in
                // the payload.
                musicObj.put("albumPicDocId", item.detail.year != null ? item.detail.year : 0L);
                musicObj.put("mvId", item.duration != null ? item.duration: 0L);
                musicObj.put("flag", item.position != null ? item.position: 0L);
                musicObj.put("alias", item.relationArray);
                musicObj.put("transNames", new JSONArray());
                // Bitrate and duration are written together, only when a quality object exists and
                // dt is positive.
                if (br != null && dt > 0) {
                    musicObj.put("bitrate", br);
                    musicObj.put("duration", dt);
                }
                // When no picture doc id came from "pic", the digits of the cover file name are
                // used instead. A URL ending "/123456.jpg" gives 123456, while a name that is not
                // all digits before the extension gives nothing.
                if (musicObj.getLong("albumPicDocId") == 0 && StringUtils.isNotBlank(item.detail.disambiguation)) {
                    try {
                        Matcher matcher = Pattern.compile("/(\\d+)\\.\\w+$").matcher(item.detail.disambiguation.trim());
                        if (matcher.find()) {
                            long albumPicDocId = Long.parseLong(matcher.group(1));
                            if (albumPicDocId > 0)
                                musicObj.put("albumPicDocId", albumPicDocId);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Each recording carries a "music:" prefix followed by a JSON object with the
                // song, artist, album and cover fields; mergeSearchResults copies this into
                // search.comment when Constant.allowWrite163Key is set and then passes it through
                // q().
                item.lyrics = "music:" + musicObj.toString();
                recordings.add(item);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return recordings;
    }

    /**
     * Posts one id to SONG_DETAIL_URL and parses the reply with parseSongs. Any failure gives an
     * empty list.
     */
    public static List<RecordingInfo> fetchSongsById(long sourceId) {
        try {
            JSONObject root = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("id", sourceId);
            item.put("v", 0);
            array.put(item);
            // "c" holds the array as JSON text, not as a nested array, so the id goes out encoded
            // twice.
            root.put("c", array.toString());
            JSONObject params = new JSONObject(f(root.toString()));
            String json = postRequest(SONG_DETAIL_URL, String.format(PARAMS_FORMAT,
                    URLEncoder.encode(params.getString("a"), "UTF-8"),
                    URLEncoder.encode(params.getString("b"), "UTF-8")));
            return parseSongs(json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Uses 20-second connect and read timeouts.
     */
    public static String postRequest(String urlString, String param) {
        return postForm(urlString, param, 20000, 20000);
    }

    /**
     * Returns the response body for status 200. Any other status or exception gives an empty
     * string, never null. The request form and status code are always logged.
     */
    public static String postForm(String urlString, String param,
                                   int connectTimeout, int readTimeout) {
        StringBuilder result = new StringBuilder();
        BufferedReader in;//获取响应体
        int responseCode = 0;
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            addCommonHeaders(conn);
            conn.setRequestProperty("accept-encoding", "gzip");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            // getOutputStream already opens the connection, so the body is sent before connect(),
            // which then has nothing left to do.
            PrintWriter out = new PrintWriter(conn.getOutputStream());
            out.write(param);
            out.flush();
            out.close();
            conn.connect();
            responseCode = conn.getResponseCode();
            // A status other than 200 leaves the body unread and the result empty.
            if (responseCode == 200) {
                // Only gzip, the one encoding the request asks for, is decompressed. A body
                // without it is read as plain text.
                if (conn.getContentEncoding() != null && conn.getContentEncoding().equalsIgnoreCase("gzip")) {
                    GZIPInputStream gzip = new GZIPInputStream(conn.getInputStream());
                    ByteArrayOutputStream out0 = new ByteArrayOutputStream();
                    BufferedOutputStream out1 = new BufferedOutputStream(out0);
                    byte[] bytes = new byte[8192];
                    int n;
                    while ((n = gzip.read(bytes)) != -1)
                        out1.write(bytes, 0, n);
                    out1.flush();
                    gzip.close();
                    out1.close();
                    out0.close();
                    // The decompressed bytes are decoded with the platform's default charset.
                    result.append(new String(out0.toByteArray()));
                } else {
                    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    int charsRead = 0;
                    char[] chars = new char[8192];
                    while ((charsRead = in.read(chars, 0, chars.length)) != -1)
                        result.append(chars, 0, charsRead);
                    in.close();
                }
            }
            conn.disconnect();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        // Logs the full reply and form, even on failure, so large replies go through LogChunker in
        // pieces.
        LogChunker.printChunked("Music163Searcher", "music163 p "+result.toString()+",params:"+param+",code:"+responseCode);
        return result.toString();
    }

    /**
     * Sets a fixed cookie, host, referer and user-agent, plus one header whose name and value come
     * from the native e() and d(). Each POST in this class goes through postForm, which calls this
     * first.
     */
    public static void addCommonHeaders(HttpURLConnection conn) {
        conn.setRequestProperty("Cookie", "appver=1.5.9;");
        conn.setRequestProperty("Host", "music.163.com");
        conn.setRequestProperty("Referer", "http://music.163.com");
        conn.setRequestProperty("user-agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.157 Safari/537.36");
        String key = e();
        String value = d();
        conn.setRequestProperty(key, value);
    }

    /**
     * The first value is the "lyric" string of "lrc", and a reply without "lrc" throws. The second
     * value is null only when there is no "tlyric" object.
     */
    public static Pair<String,String> parseLyricsJson(String json) throws JSONException {
        LogChunker.printChunked("Music163Searcher", "parseLyricsJson1:"+json);
        JSONObject root = new JSONObject(json);
        String lyrics = SearchSongInfo.getNonNullString(root.getJSONObject("lrc"), "lyric");
        JSONObject tlyric = root.optJSONObject("tlyric");
        String translated = tlyric != null ? SearchSongInfo.optStringOrEmpty(tlyric, "lyric") : null;
        return new Pair<>(lyrics, translated);
    }
}
