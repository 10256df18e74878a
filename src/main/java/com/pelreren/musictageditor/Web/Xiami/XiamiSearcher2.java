/*
 * Searches an online music catalogue by keyword and turns the JSON results into song search
 * entries, lyric tag records and cover requests. fetchSongs is the shared path: it makes sure the
 * static cookie is set, builds a nested JSON request, has the native method a turn it into the
 * post body, sends it through postRequest and parses the reply with parseSongs. When parsing fails
 * it refreshes the cookie, either from the reply's Set-Cookie headers or from a separate cookie
 * request, and makes at most three attempts. mergeSongs, searchSongsLimited and searchCovers each
 * call fetchSongs and convert its songs for their own callers, all reading and rewriting the one
 * static cookie.
 */
package com.pelreren.musictageditor.Web.Xiami;

import android.text.TextUtils;
import android.util.Pair;

import b.w.AppHelper;

import app.tageditor.core.web.xiami.XiamiArtist;
import app.tageditor.core.web.xiami.XiamiSong;
import app.download.PictureDownloadTask;
import app.feedback.LogChunker;
import tagedit.songtag.SongTagData;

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

public class XiamiSearcher2 {

    public static final String apiUrl = c();
    public static final String appKey = b();
    public static final String defaultCookie = e();

    static {
        // Loads the native library that supplies the methods a through e used below.
        System.loadLibrary("main");
    }

    // Signs the request body with the current cookie; returns the data to post.
    public static native String a(String cookie, String url, String str);

    // Returns the body posted to obtain fresh cookies.
    public static native String b();

    // Returns the search API address.
    public static native String c();

    // Returns the referer sent with each request.
    public static native String d();

    // Returns the cookie used before the server has set one.
    public static native String e();

    /**
     * Stays null until the first fetchSongs call. updateCookie first sets it to defaultCookie,
     * then to the first two "_m_h5" cookie pairs joined with "; " when the server sends at least
     * two. applyHeaders sends it with every request.
     */
    public static String cookie = null;

    /**
     * Returns fetched songs whose ids are not already among the XIAMI entries of songs or songs2,
     * so that repeated searches add only new results. songs must not be null, and songs2 may be.
     * Any failure, including a null songs, is caught and yields an empty list.
     */
    public static List<SearchSongInfo> mergeSongs(String keyword, int limit, List<SearchSongInfo> songs, List<SearchSongInfo> songs2, int userIndex) {
        try {
            // Keyed by the album field, because XIAMI entries store the song id there (see where
            // songInfo.album is set below).
            Map<String, SearchSongInfo> xiami2Map = new HashMap<>();
            for (SearchSongInfo searchSongInfo : songs) {
                if (searchSongInfo.source == SearchSongInfo.MusicSource.XIAMI) {
                    xiami2Map.put(searchSongInfo.album, searchSongInfo);
                }
            }
            if (songs2 != null) {
                for (SearchSongInfo searchSongInfo : songs2) {
                    if (searchSongInfo.source == SearchSongInfo.MusicSource.XIAMI) {
                        xiami2Map.put(searchSongInfo.album, searchSongInfo);
                    }
                }
            }
            List<XiamiSong> xiamiSongs = fetchSongs(keyword, limit);
            if (xiamiSongs == null) {
                return new ArrayList<>();
            }
            // A LinkedHashMap keeps the fetch order and also collapses duplicate song ids within
            // one fetch. A repeated id keeps its first position but takes the later entry's
            // values.
            Map<String, SearchSongInfo> map2 = new LinkedHashMap<>();
            for (XiamiSong xiamiSong : xiamiSongs) {
                SearchSongInfo songInfo = new SearchSongInfo();
                songInfo.source = SearchSongInfo.MusicSource.XIAMI;
                songInfo.album = xiamiSong.songId;
                songInfo.title = xiamiSong.songName;
                songInfo.artist = xiamiSong.getArtistNames();
                songInfo.albumName = xiamiSong.albumName;
                songInfo.sourceId = xiamiSong.subName;
                // gmtCreate is read as milliseconds since the epoch and formatted in the default
                // time zone. parseSongs gives 0 when the field is absent, which skips the year.
                if (xiamiSong.gmtCreate != null && xiamiSong.gmtCreate > 0) {
                    songInfo.year = new SimpleDateFormat("yyyy").format(new Date(xiamiSong.gmtCreate));
                }
                // parseSongs stores 0 for a missing track, so no subtitle is built then. It always
                // sets cdSerial, so track 3 with serial 2 gives "Track 3 of 2", and a missing
                // serial reads as 0.
                if (xiamiSong.track != null && xiamiSong.track > 0) {
                    songInfo.trackNo = xiamiSong.track;
                    songInfo.subtitle = "Track " + xiamiSong.track;
                    if (xiamiSong.cdSerial != null) {
                        songInfo.disc = xiamiSong.cdSerial;
                        songInfo.subtitle += " of " + xiamiSong.cdSerial;
                    }
                }
                if (!TextUtils.isEmpty(xiamiSong.albumLogo)) {
                    // The cover request's title carries the album image address for the later
                    // download.
                    songInfo.coverInfo = new PictureDownloadTask.PictureRequest();
                    songInfo.coverInfo.title = xiamiSong.albumLogo;
                }
                if (!TextUtils.isEmpty(xiamiSong.lyricFile)) {
                    // The lyric record carries the lyric file address in title and the numeric
                    // lyric type in sourceIndex.
                    SongTagData lyricInfo = new SongTagData();
                    songInfo.lyrics = lyricInfo;
                    lyricInfo.title = xiamiSong.lyricFile;
                    lyricInfo.sourceIndex = xiamiSong.lyricType;
                    lyricInfo.source = SongTagData.MusicSource.XIAMI;
                }
                if (!xiami2Map.containsKey(songInfo.album)) {
                    map2.put(songInfo.album, songInfo);
                }
            }
            ArrayList<SearchSongInfo> uniqueSongList = new ArrayList<>(map2.values());
            int num = 0;
            // Numbers the surviving entries 0, 1, 2… in result order, and tags each with the
            // caller's userIndex.
            for (SearchSongInfo s : uniqueSongList) {
                s.sourceIndex = num++;
                s.userIndex = userIndex;
            }
            return uniqueSongList;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Returns null when no cookie can be obtained, when all attempts fail or when an exception
     * escapes. Attempt 0 fails: Set-Cookie headers in the reply become the cookie and attempt 1
     * follows. Without them a fresh cookie is requested and the double increment jumps to attempt
     * 2. Attempt 1 fails: a fresh cookie is requested. Attempt 2 fails: the loop ends with null.
     */
    public static List<XiamiSong> fetchSongs(String keyword, int limit) {
        try {
            if (cookie == null) {
                updateCookie(null);
            }
            if (cookie == null) {
                return null;
            }
            int retryCount = 0;
            while (retryCount < 3) {
                // The double-brace anonymous JSONObjects build the payload. requestStr holds the
                // inner object serialised to a string, so the request is JSON nested inside a JSON
                // string. Page is fixed at 1 and pageSize is limit.
                String secret = new JSONObject() {
                    {
                        put("requestStr", new JSONObject() {
                            {
                                put("header", new JSONObject() {
                                    {
                                        put("platformId", "mac");
                                    }
                                });
                                put("model", new JSONObject() {
                                    {
                                        put("key", keyword);
                                        put("pagingVO", new JSONObject() {
                                            {
                                                put("page", 1);
                                                put("pageSize", limit);
                                            }
                                        });
                                    }
                                });
                            }
                        }.toString());
                    }
                }.toString();
                // The native method receives the current cookie, the raw request JSON and its
                // URL-encoded form. Its result is posted unchanged as the request body.
                String postUrl = a(cookie, secret, URLEncoder.encode(secret, "UTF-8"));
                // postRequest never throws. On an error or a non-200 reply, first is empty and
                // second is null, so parseSongs throws and the retry branch runs.
                Pair<String, Map<String, List<String>>> response = postRequest(apiUrl, postUrl);
                try {
                    return parseSongs(response.first);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (retryCount == 0) {
                    List<String> cookies = null;
                    // second is null whenever the status was not 200, and then no cookies are
                    // taken from the reply.
                    if (response.second != null) {
                        cookies = response.second.get("Set-Cookie");
                    }
                    updateCookie(cookies);
                    if (cookies == null) {
                        retryCount++;
                    }
                } else if (retryCount == 1) {
                    updateCookie(null);
                }
                retryCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Posts postData and returns the body text with the response headers. The headers are only
     * captured on HTTP 200. Any other status leaves the body empty and the headers null.
     * Exceptions are printed and swallowed, returning whatever was read so far.
     */
    public static Pair<String, Map<String, List<String>>> postRequest(String urlString, String postData) {
        StringBuilder builder = new StringBuilder();
        Map<String, List<String>> headers = null;
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // Request properties have to be set before getOutputStream opens the connection, so
            // the headers are applied first.
            applyHeaders(connection);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.write(postData);
            out.flush();
            out.close();
            connection.connect();
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                headers = connection.getHeaderFields();
                // Logs only whether a Set-Cookie header arrived, never its value.
                LogChunker.printChunked("XiamiSearcher", "xiami2 post code:" + connection.getResponseCode() + ",cookie:" + (headers != null && headers.get("Set-Cookie") != null ? "<hidden>" : null));
                String contentEncoding = connection.getContentEncoding();
                // applyHeaders asks for gzip, so the body may come compressed. The decompressed
                // bytes are decoded with the platform default charset.
                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    GZIPInputStream unzippedResponse = new GZIPInputStream(connection.getInputStream());
                    ByteArrayOutputStream allData = new ByteArrayOutputStream();
                    BufferedOutputStream buff = new BufferedOutputStream(allData);
                    byte[]	data = new byte[8192];
                    int read;
                    while ((read = unzippedResponse.read(data)) != -1)
                        buff.write(data, 0, read);
                    buff.flush();
                    unzippedResponse.close();
                    buff.close();
                    allData.close();
                    builder.append(new String(allData.toByteArray()));
                } else {
                    // Uncompressed bodies are read in 8192-char chunks, also with the default
                    // charset.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    int chars_read;
                    char[] buffer = new char[8192];
                    while ((chars_read = reader.read(buffer, 0, buffer.length)) != -1) {
                        builder.append(buffer, 0, chars_read);
                    }
                    reader.close();
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logs the whole body in chunks, including the empty string after a failure.
        LogChunker.printChunked("XiamiSearcher", "xiami2 post " + builder.toString());
        return new Pair<>(builder.toString(), headers);
    }

    /**
     * Sets the cookie, gzip encoding, a language preference, the referer from the native d() and a
     * desktop-client user agent on each request.
     */
    public static void applyHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("accept-encoding", "gzip");
        connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8,zh-TW;q=0.7");
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Referer", d());
        connection.setRequestProperty("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_1) AppleWebKit/537.36 (KHTML, like Gecko) XIAMI-MUSIC/3.0.9 Chrome/56.0.2924.87 Electron/1.6.11 Safari/537.36");
    }

    /**
     * With null, it resets the cookie to defaultCookie and posts appKey to the API to get fresh
     * Set-Cookie headers. If that reply is not 200, second is null and a NullPointerException
     * reaches the caller. fetchSongs catches it and returns null.
     */
    public static void updateCookie(List<String> setCookies) {
        if (setCookies == null) {
            cookie = defaultCookie;
            Pair<String, Map<String, List<String>>> response = postRequest(apiUrl, appKey);
            setCookies = response.second.get("Set-Cookie");
        }
        if (setCookies != null) {
            // Each match runs from "_m_h5" up to the next semicolon. Headers "_m_h5a=1; Path=/"
            // and "_m_h5b=2; Path=/" give the cookie "_m_h5a=1; _m_h5b=2".
            Pattern pattern = Pattern.compile("_m_h5[^;]+");
            String msg = ("xiami2 get set-cookie:" + setCookies);
            List<String> cookies = new ArrayList<>();
            for (String setCookie : setCookies) {
                Matcher matcher = pattern.matcher(setCookie);
                while (matcher.find()) {
                    cookies.add(matcher.group());
                }
            }
            // With fewer than two matches the cookie keeps its previous value, which is
            // defaultCookie after the null path.
            if (cookies.size() >= 2) {
                cookie = cookies.get(0) + "; " + cookies.get(1);
            }
        }
    }

    /**
     * Uses a single counter at Integer.MAX_VALUE, so only maxCount and cancellation limit the
     * result.
     */
    public static ArrayList<SongTagData> searchSongs(String songName, int maxCount, SearchSongInfo.Cancelable cancelable) {
        return searchSongsLimited(songName, maxCount, new AtomicInteger[] {new AtomicInteger(Integer.MAX_VALUE)}, cancelable);
    }

    /**
     * Each counter in remainings is a quota, possibly shared with other searches. Work stops as
     * soon as any counter is at or below zero. Each song that converts to lyric data decrements
     * every counter by one, and songs that do not convert use no quota. A null fetch result throws
     * inside the try and returns an empty list.
     */
    public static ArrayList<SongTagData> searchSongsLimited(String songName, int maxCount, AtomicInteger[] remainings, SearchSongInfo.Cancelable cancelable) {
        ArrayList<SongTagData> songDataList = new ArrayList<>();
        for (AtomicInteger atomicInteger : remainings) {
            if (atomicInteger.get() <= 0) {
                return songDataList;
            }
        }
        try {
            List<XiamiSong> list = fetchSongs(songName, maxCount);
            for (XiamiSong song : list) {
                // Cancellation is checked before each song, so songs already added are still
                // returned.
                if (cancelable.isCancelled()) {
                    break;
                }
                boolean continueFlag = true;
                for (AtomicInteger atomicInteger : remainings) {
                    if (atomicInteger.get() <= 0) {
                        continueFlag = false;
                        break;
                    }
                }
                if (!continueFlag) {
                    break;
                }
                // Only songs that AppHelper turns into lyric data are added; a null result means
                // the song is skipped.
                SongTagData songData = AppHelper.xiamiLyricOf(song);
                if (songData != null) {
                    songDataList.add(songData);
                    for (AtomicInteger atomicInteger : remainings) {
                        atomicInteger.getAndDecrement();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int size = songDataList.size();
        return songDataList;
    }

    /**
     * Returns one XIAMI cover request per distinct album image address, in the order the songs
     * came. A failed fetch gives an empty list. num is passed to fetchSongs as the page size.
     */
    public static List<PictureDownloadTask.PictureRequest> searchCovers(String songName, int num) {
        List<PictureDownloadTask.PictureRequest> coverList = new ArrayList<>();
        Set<String> titleSet = new HashSet<>();
        List<XiamiSong> songs = null;
        try {
            songs = fetchSongs(songName, num);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (songs == null) {
            return coverList;
        }
        for (XiamiSong song : songs) {
            if (!TextUtils.isEmpty(song.albumLogo)) {
                String title = song.albumLogo;
                if (titleSet.contains(title)) {
                    continue;
                }
                PictureDownloadTask.PictureRequest request = new PictureDownloadTask.PictureRequest();
                request.title = title;
                request.source = PictureDownloadTask.PictureRequest.Source.XIAMI;
                coverList.add(request);
                titleSet.add(title);
            }
        }
        return coverList;
    }

    /**
     * Reads the song array at data.data.songs. songId, songName, singers and albumName are read
     * with getString, so a missing one throws JSONException for the whole reply, and fetchSongs
     * treats that as a failed attempt. The opt reads fall back to "" for strings and 0 for
     * numbers.
     */
    public static List<XiamiSong> parseSongs(String json) throws JSONException {
        List<XiamiSong> xiamiSongs = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(json);
        JSONObject data = jsonObject.getJSONObject("data");
        JSONObject data2 = data.getJSONObject("data");
        JSONArray songsJson = data2.getJSONArray("songs");
        for (int i = 0; i < songsJson.length(); i++) {
            JSONObject songJson = songsJson.getJSONObject(i);
            XiamiSong song = new XiamiSong();
            song.songId = songJson.getString("songId").trim();
            song.songName = songJson.getString("songName");
            song.subName = songJson.optString("subName");
            songJson.optString("newSubName");
            song.albumId = songJson.optString("albumId");
            song.artistId = songJson.optString("artistId");
            song.singers = songJson.getString("singers");
            song.cdSerial = songJson.optInt("cdSerial");
            song.track = songJson.optInt("track");
            songJson.optString("songwriters");
            songJson.optString("composer");
            songJson.optString("arrangement");
            song.gmtCreate = songJson.optLong("gmtCreate");
            song.albumName = songJson.getString("albumName");

            JSONArray singerInfo = songJson.optJSONArray("singerVOs");
            // singerVOs may be absent, and entries that are not objects are skipped.
            for (int j = 0; singerInfo != null && j < singerInfo.length(); j++) {
                JSONObject jsonArtist = singerInfo.optJSONObject(j);
                if (jsonArtist == null) {
                    continue;
                }
                XiamiArtist artist = new XiamiArtist();
                artist.artistId = jsonArtist.optLong("artistId");
                artist.artistName = jsonArtist.optString("artistName");
                jsonArtist.optString("alias");
                jsonArtist.optString("pinyin");
                // Keeps an artist only when it has a positive id and a non-blank name, so a
                // missing artistId (read as 0) drops the entry.
                if (artist.artistId > 0 && StringUtils.isNotBlank(artist.artistName)) {
                    song.artists.add(artist);
                }
            }
            JSONObject jsonLyricInfo = songJson.optJSONObject("lyricInfo");
            if (jsonLyricInfo != null) {
                song.lyricFile = SearchSongInfo.optStringOrEmpty(jsonLyricInfo, "lyricFile");
                song.lyricType = jsonLyricInfo.optInt("lyricType");
            }

            song.albumLogo = SearchSongInfo.optStringOrEmpty(songJson, "albumLogo");
            // withHttpsScheme is applied only to non-empty values, so absent logos and lyrics stay
            // empty strings.
            if (!TextUtils.isEmpty(song.albumLogo)) {
                song.albumLogo = AppHelper.withHttpsScheme(song.albumLogo);
            }
            if (!TextUtils.isEmpty(song.lyricFile)) {
                song.lyricFile = AppHelper.withHttpsScheme(song.lyricFile);
            }
            xiamiSongs.add(song);
        }
        return xiamiSongs;
    }
}
