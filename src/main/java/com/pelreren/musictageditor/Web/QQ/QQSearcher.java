/*
 * Searches a remote music catalogue over HTTP and turns its JSONP replies into tag-editor objects:
 * song candidates, album cover requests and lyrics. Every request goes through httpGet, which
 * sends fixed browser-like headers and inflates gzip bodies. Every reply is stripped of its
 * callback wrapper by unwrapJsonp before JSON parsing. searchSongs is the shared entry point;
 * searchSongInfos, searchAlbumCovers and searchLyrics each run it once and reshape its AlbumInfo
 * list. Lyrics are fetched per song mid and decoded from Base64 by parseLyric, which also merges a
 * translation into the original lines by timestamp. Most failures are caught and logged, so
 * callers get empty lists or null rather than exceptions.
 */
package com.pelreren.musictageditor.Web.QQ;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import app.download.PictureDownloadTask.PictureRequest;
import app.feedback.LogChunker;
import app.feedback.Lyric;
import tagedit.album.AlbumInfo;
import tagedit.album.Tag;
import tagedit.songtag.SongTagData;

import com.pelreren.musictageditor.Web.SearchSongInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QQSearcher {

    /**
     * Callback name that is both sent in each request and matched around each reply, so a reply
     * only parses when it is wrapped in exactly this name.
     */
    private static final String callback = "MusicJsonCallback34475857153687595";

    /**
     * Filled in by searchSongs with the start offset, the URL-encoded query and the callback name,
     * in that order.
     */
    public static final String searchUrlFormat = a();

    /**
     * Filled in with a song mid (AlbumInfo.title) and the callback name, both by fetchLyric and
     * for SearchSongInfo.lyrics.
     */
    public static final String lyricUrlFormat = b();

    /**
     * Filled in with an album mid (credit.sortName), so two songs on the same album give the same
     * cover URL.
     */
    public static final String albumCoverUrlFormat = c();

    static {
        System.loadLibrary("main");
    }

    public static native String a();

    public static native String b();

    public static native String c();

    /**
     * Returns the text between the parentheses of callback(...), after trimming; for example the
     * callback name followed by ({"code":0}) gives {"code":0}. matches() needs the whole string to
     * fit, and the dot does not cross line breaks, so trailing text or a newline in the body gives
     * an empty string, which callers treat as no data.
     */
    public static String unwrapJsonp(String jsonp) {
        Pattern p = Pattern.compile(String.format("%s\\((.+)\\)", callback));
        Matcher m = p.matcher(jsonp.trim());
        if (m.matches()) {
            return m.group(1);
        }
        return "";
    }

    /**
     * Asks for gzip, so httpGet must inflate the body; the other headers present the request as a
     * desktop browser arriving from the service's own page.
     */
    public static void setRequestHeaders(HttpURLConnection urlConnection) {
        urlConnection.setRequestProperty("host", "c.y.qq.com");
        urlConnection.setRequestProperty("accept", "*/*");
        urlConnection.setRequestProperty("accept-encoding", "gzip");
        urlConnection.setRequestProperty("accept-language", "zh-CN,zh;q=0.9,en;q=0.8");
        urlConnection.setRequestProperty("referer", "https://c.y.qq.com");
        urlConnection.setRequestProperty("user-agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.157 Safari/537.36");
    }

    /**
     * Returns the whole body as a string, or an empty string when the status is not 200 or any
     * step throws, so callers see only emptiness and never the cause. Each response is also
     * written to the chunked log.
     */
    public static String httpGet(String url) {
        StringBuilder result = new StringBuilder();
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            setRequestHeaders(urlConnection);
            // Connecting and each read may block for up to 20 seconds, so this has to run off the
            // Android main thread.
            urlConnection.setConnectTimeout(20 * 1000);
            urlConnection.setReadTimeout(20 * 1000);
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Gzip bodies are inflated into memory in 8 KB chunks and turned into text with
                // the platform default charset; plain bodies are read through a reader using the
                // same default.
                if (urlConnection.getContentEncoding() != null && urlConnection.getContentEncoding().equalsIgnoreCase("gzip")) {
                    GZIPInputStream gzipInputStream = new GZIPInputStream(urlConnection.getInputStream());
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream);
                    byte[] buffer = new byte[1024 * 8];
                    int n;
                    while ((n = gzipInputStream.read(buffer)) != -1) {
                        bufferedOutputStream.write(buffer, 0, n);
                    }
                    bufferedOutputStream.flush();
                    gzipInputStream.close();
                    bufferedOutputStream.close();
                    byteArrayOutputStream.close();
                    result.append(new String(byteArrayOutputStream.toByteArray()));
                } else {
                    InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    int n;
                    char[] buffer = new char[1024 * 8];
                    while ((n = bufferedReader.read(buffer, 0, 1024 * 8)) != -1) {
                        result.append(buffer, 0, n);
                    }
                    bufferedReader.close();
                }
            }
            urlConnection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogChunker.printChunked("QQSearcher", "qq get "+result.toString());
        return result.toString();
    }

    /**
     * Runs one search page and maps each song object onto AlbumInfo as the comment below
     * describes. Songs whose album has no positive id, a blank mid or a blank name are left out. A
     * JSON error ends parsing at that song, so the list holds only the songs read before it. An
     * empty or unmatched reply gives an empty list, and only a failed UTF-8 encode escapes as an
     * exception.
     */
    public static List<AlbumInfo> searchSongs(String query, int searchBegin) throws UnsupportedEncodingException {
        String url = String.format(searchUrlFormat, searchBegin, URLEncoder.encode(query, "UTF-8"), callback);
        String rsp = httpGet(url);
        ArrayList<AlbumInfo> songList = new ArrayList<>();
        try {
            String _rsp = unwrapJsonp(rsp);
            if (!TextUtils.isEmpty(_rsp)) {
                JSONArray list = new JSONObject(_rsp).getJSONObject("data").getJSONObject("song").getJSONArray("list");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject song = list.getJSONObject(i);
                    AlbumInfo songInfo = new AlbumInfo();
                    // The fields of AlbumInfo carry other meanings here. title holds the song mid,
                    // artist the song name, year index_album, trackNumber index_cd, albumName the
                    // publish date and composer the title; credit's sortName, type and country
                    // hold the album's mid, title and subtitle. searchSongInfos, fetchLyric and
                    // parseLyricFor all rely on this mapping.
                    songInfo.id = song.getLong("id");
                    songInfo.title = song.getString("mid");
                    songInfo.artist = StringEscapeUtils.unescapeXml(song.getString("name"));
                    songInfo.genreId = song.optInt("genre");
                    songInfo.year = song.optInt("index_album");
                    songInfo.trackNumber = song.optInt("index_cd");
                    long durationSecs = song.optLong("interval");
                    songInfo.albumName = song.optString("time_public");
                    songInfo.composer = StringEscapeUtils.unescapeXml(song.optString("title"));
                    songInfo.lyricist = StringEscapeUtils.unescapeXml(song.optString("subtitle"));
                    songInfo.copyright = song.optString("lyric");
                    // Performers go into comments as one Tag per singer, in reply order;
                    // joinComments is what later reads them.
                    JSONArray singerArray = song.getJSONArray("singer");
                    for (int k = 0; k < singerArray.length(); k++) {
                        JSONObject singer = singerArray.getJSONObject(k);
                        Tag artist = new Tag();
                        singer.getLong("id");
                        singer.getString("mid");
                        artist.name = singer.getString("name");
                        singer.optString("title");
                        songInfo.comments.add(artist);
                    }
                    JSONObject album = song.getJSONObject("album");
                    songInfo.credit.id = album.getLong("id");
                    songInfo.credit.sortName = album.getString("mid");
                    songInfo.credit.name = StringEscapeUtils.unescapeXml(album.getString("name"));
                    songInfo.credit.type = album.optString("title");
                    songInfo.credit.country = album.optString("subtitle");

                    if (songInfo.credit.id > 0 &&
                            !songInfo.credit.sortName.trim().isEmpty() &&
                            StringUtils.isNotBlank(songInfo.credit.name)) {
                        songList.add(songInfo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return songList;
    }

    /**
     * Turns one search page into SearchSongInfo rows, skipping songs the caller already has.
     * existing and extraExisting (which may be null) are consulted only for entries of the same
     * source, keyed by album, which here holds the song id as text. Any failure returns an empty
     * list.
     */
    public static List<SearchSongInfo> searchSongInfos(String text, int searchBegin, List<SearchSongInfo> existing,
                                                       List<SearchSongInfo> extraExisting, int page) {
        try {
            List<AlbumInfo> songs = searchSongs(text, searchBegin);
            HashMap<String, SearchSongInfo> knownSongs = new HashMap<>();
            for (SearchSongInfo info : existing) {
                if (info.source == SearchSongInfo.MusicSource.QQ) {
                    knownSongs.put(info.album, info);
                }
            }
            if (extraExisting != null) {
                for (SearchSongInfo info : extraExisting) {
                    if (info.source == SearchSongInfo.MusicSource.QQ) {
                        knownSongs.put(info.album, info);
                    }
                }
            }
            // Keyed by song id: an id repeated within one page keeps its first position but takes
            // the later values.
            LinkedHashMap<String, SearchSongInfo> newSongs = new LinkedHashMap<>();
            for (AlbumInfo song : songs) {
                SearchSongInfo info = new SearchSongInfo();
                info.source = SearchSongInfo.MusicSource.QQ;
                info.album = String.valueOf(song.id);
                info.title = song.composer;
                info.originalTitle = song.artist;
                info.artist = song.joinComments();
                info.albumName = song.credit.name;
                info.albumArtist = info.artist;
                info.lyricist = song.lyricist;
                info.remark = song.title;
                // The year comes from the publish date, e.g. 2015-06-01 gives 2015; a date that
                // does not parse is logged and the year stays unset.
                if (StringUtils.isNotBlank(song.albumName)) {
                    try {
                        Date date = new SimpleDateFormat("yyyy-MM-dd").parse(song.albumName);
                        info.year = new SimpleDateFormat("yyyy").format(date);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Example: index_album 3 and index_cd 2 give trackNo 3, disc 2 and subtitle Track
                // 3 of 2. With index_cd 1 or missing, only Track 3 is set and disc stays unset;
                // with index_album missing, none of these are set.
                if (song.year != null && song.year > 0) {
                    info.trackNo = song.year;
                    info.subtitle = "Track " + song.year;
                    if (song.trackNumber != null && song.trackNumber > 1) {
                        info.disc = song.trackNumber;
                        info.subtitle = info.subtitle + " of " + song.trackNumber;
                    }
                }
                info.coverInfo = new PictureRequest();
                info.coverInfo.title = String.format(albumCoverUrlFormat, song.credit.sortName);
                info.lyrics = new SongTagData();
                // Only the lyric URL is stored; the lyric itself is not fetched during the search.
                info.lyrics.title = String.format(lyricUrlFormat, song.title, callback);
                info.lyrics.source = SongTagData.MusicSource.QQ;
                if (!knownSongs.containsKey(info.album)) {
                    newSongs.put(info.album, info);
                }
            }
            // Positions count from 0 among the rows kept after known songs are skipped, and every
            // row gets the caller's page number.
            ArrayList<SearchSongInfo> result = new ArrayList<>(newSongs.values());
            int position = 0;
            for (SearchSongInfo info : result) {
                info.sourceIndex = position;
                info.userIndex = page;
                position++;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Returns one cover request per distinct cover URL, in the order the songs came back, so songs
     * sharing an album give one request. An empty list means the search failed or found nothing.
     */
    public static List<PictureRequest> searchAlbumCovers(String text, int searchBegin) {
        List<PictureRequest> result = new ArrayList<>();
        HashSet<String> urls = new HashSet<>();
        List<AlbumInfo> songs = null;
        try {
            songs = searchSongs(text, searchBegin);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (songs == null) return result;
        for (AlbumInfo song : songs) {
            String url = String.format(albumCoverUrlFormat, song.credit.sortName);
            if (urls.contains(url)) continue;
            PictureRequest task = new PictureRequest();
            task.title = url;
            task.source = PictureRequest.Source.QQ;
            result.add(task);
            urls.add(url);
        }
        return result;
    }

    /**
     * Uses a single counter starting at Integer.MAX_VALUE, so the count is bounded only by the
     * page size.
     */
    public static ArrayList<SongTagData> searchLyrics(String text, int searchBegin, SearchSongInfo.Cancelable cancelable) {
        return searchLyrics(text, searchBegin, new AtomicInteger[]{new AtomicInteger(Integer.MAX_VALUE)}, cancelable);
    }

    /**
     * Fetches lyrics for the songs of one search page, one HTTP request per song, until cancelled
     * or until any counter reaches zero. Each lyric found decrements every counter by one; for
     * example, counters of 5 and 3 stop after three lyrics. Counters passed to several calls are
     * drawn down by all of them, and a counter already at zero or below stops the call before the
     * search runs.
     */
    public static ArrayList<SongTagData> searchLyrics(String text, int searchBegin, AtomicInteger[] counters, SearchSongInfo.Cancelable cancelable) {
        ArrayList<SongTagData> tags = new ArrayList<>();
        for (AtomicInteger counter : counters) {
            if (counter.get() <= 0) return tags;
        }
        List<AlbumInfo> songs = null;
        try {
            songs = searchSongs(text, searchBegin);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (songs == null) return tags;
        try {
            for (AlbumInfo song : songs) {
                // Cancellation is checked between songs, so a request already in flight finishes
                // first.
                if (cancelable.isCancelled()) break;
                boolean done = false;
                for (AtomicInteger counter : counters) {
                    if (counter.get() <= 0) {
                        done = true;
                        break;
                    }
                }
                if (done) break;
                // A song with no lyric returns null and uses up no counter.
                SongTagData tag = fetchLyric(song);
                if (tag != null) {
                    tags.add(tag);
                    for (AtomicInteger counter : counters) {
                        counter.getAndDecrement();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tags;
    }

    /**
     * Requests the lyric by the song mid held in title and attaches the song's metadata; returns
     * null when the reply has no usable lyric.
     */
    public static SongTagData fetchLyric(AlbumInfo song) {
        String url = String.format(lyricUrlFormat, song.title, callback);
        String rsp = httpGet(url);
        SongTagData tagData = parseLyricFor(song, rsp);
        return tagData;
    }

    /**
     * Rebuilds an AlbumInfo from a row made by searchSongInfos by reversing that method's field
     * mapping, so the overload above and parseLyricFor find the mid, title, album name and song
     * name where they expect them. The singers come back as one Tag holding the already joined
     * artist string.
     */
    public static SongTagData fetchLyric(SearchSongInfo searchSongInfo) {
        AlbumInfo songInfo = new AlbumInfo();
        songInfo.title = searchSongInfo.remark;
        songInfo.composer = searchSongInfo.title;
        songInfo.comments.add(new Tag() {{
            name = searchSongInfo.artist;
        }});
        songInfo.credit.name = searchSongInfo.albumName;
        songInfo.artist= searchSongInfo.originalTitle;

        return fetchLyric(songInfo);
    }


    /**
     * Takes a full lyric URL, such as the one stored in SearchSongInfo.lyrics.title, and returns
     * the lyric as formatted by SongTagData, or null when none is found. No song metadata is
     * attached, because parseLyricFor gets null.
     */
    public static String getLyricText(Context context, String url) {
        String rsp = httpGet(url);
        SongTagData tagData = parseLyricFor(null, rsp);
        String text = null;
        if (tagData != null) {
            text = tagData.formatTitle(context);
        }
        return text;
    }

    /**
     * Parses the reply and, when songInfo is given, copies its fields across under the same
     * shifted meanings. tagData.artist gets the title from composer, genre the joined singers,
     * year the album name and album the song name. Parse errors are swallowed and give null, and a
     * parsed result is marked with this source.
     */
    public static SongTagData parseLyricFor(AlbumInfo songInfo, String rsp) {
        SongTagData tagData = null;
        try {
            tagData = parseLyric(rsp);
        } catch (Exception e) {
            String err = e.toString();
        }
        if (tagData == null) return tagData;
        try {
            if (songInfo != null) {
                tagData.artist = songInfo.composer;
                tagData.genre = songInfo.joinComments();
                tagData.year = songInfo.credit.name;
                tagData.album = songInfo.artist;
            }
            tagData.source = SongTagData.MusicSource.QQ;
        } catch (Exception e) {
            String err = e.toString();
        }
        return tagData;
    }

    /**
     * Returns null when the reply does not unwrap or the lyric is missing, fails to decode, or
     * equals one fixed encoded value that is treated as no lyric. Lyric and translation both
     * arrive Base64-encoded; they are decoded with the platform default charset and then
     * XML-unescaped. A translation that is missing or fails to decode is simply left out.
     */
    public static SongTagData parseLyric(String response) throws JSONException {
        String jsonData = unwrapJsonp(response);
        String base64EncodedLrc = null, base64EncodedTrans = null;
        if (!TextUtils.isEmpty(jsonData)) {
            JSONObject jsonObject = new JSONObject(jsonData);
            base64EncodedLrc = SearchSongInfo.getNonNullString(jsonObject, "lyric");
            base64EncodedTrans = SearchSongInfo.optStringOrEmpty(jsonObject, "trans");
            if (!TextUtils.isEmpty(base64EncodedLrc) &&
                    !base64EncodedLrc.equals("WzAwOjAwOjAwXeatpOatjOabsuS4uuayoeacieWhq+ivjeeahOe6r+mfs+S5kO+8jOivt+aCqOaso+i1jw==")) {
                try {
                    base64EncodedLrc = new String(Base64.decode(base64EncodedLrc, android.util.Base64.DEFAULT));
                } catch (Exception e) {
                    e.printStackTrace();
                    base64EncodedLrc = null;
                }
            } else {
                base64EncodedLrc = null;
            }
            if (!TextUtils.isEmpty(base64EncodedTrans)) {
                try {
                    base64EncodedTrans = new String(Base64.decode(base64EncodedTrans, android.util.Base64.DEFAULT));
                } catch (Exception e) {
                    e.printStackTrace();
                    base64EncodedTrans = null;
                }
            } else {
                base64EncodedTrans = null;
            }
        }
        Pair<String, String> lyrics = new Pair<>(base64EncodedLrc, base64EncodedTrans);
        SongTagData tags = null;
        if (!TextUtils.isEmpty(lyrics.first)) {
            tags = new SongTagData();
            tags.originalTitle = StringEscapeUtils.unescapeXml(lyrics.first);
            if (!TextUtils.isEmpty(lyrics.second)) {
                tags.translatedTitle = StringEscapeUtils.unescapeXml(lyrics.second);
            }

            // Merging runs only when both texts are non-blank; otherwise the decoded texts are
            // returned unchanged.
            if (StringUtils.isNotBlank(tags.originalTitle) && StringUtils.isNotBlank(tags.translatedTitle)) {
                Lyric lyricText = new Lyric(tags.originalTitle, false);
                Lyric translateText = new Lyric(tags.translatedTitle, false);
                Map<Long, Lyric.LyricLine> rawTextMap = lyricText.lines;
                // 合并翻译到原文中
                for (Map.Entry<Long, Lyric.LyricLine> lyric : translateText.lines.entrySet()) {
                    long time = lyric.getKey();
                    Lyric.LyricLine translation = lyric.getValue();
                    Lyric.LyricLine line = rawTextMap.get(time);
                    // A translation line's own text and its own translation are joined with a
                    // space, e.g. text hola with translation hi becomes hola hi. Blank results are
                    // skipped, so they never replace an existing translation.
                    String newTranslation = (translation.text
                            + (translation.translation != null ? (" " + translation.translation) : "")).trim();
                    if (StringUtils.isBlank(newTranslation)) continue;
                    // A timestamp that only the translation has gets an empty original line, which
                    // sanitizeLines then tries to attach to a neighbour.
                    if (line == null) {
                        line = new Lyric.LyricLine("");
                        rawTextMap.put(time, line);
                    }
                    // If the original line already carried a translation, that text is folded into
                    // the original, e.g. A with B becomes A B, so the incoming translation can
                    // take its place.
                    if (line.translation != null) {
                        line.text += " " + line.translation;
                    }
                    line.translation = newTranslation;
                }
                // 重新整理排版
                sanitizeLines(rawTextMap);
                // 分离原文和翻译文本
                StringBuilder newRawText = new StringBuilder();
                StringBuilder newTransText = new StringBuilder();
                // Each output starts with the header tags of its own parsed text, then one timed
                // line per map entry in the map's key order; the translation lists only the
                // entries that have one.
                lyricText.writeTags(newRawText);
                translateText.writeTags(newTransText);
                for (Map.Entry<Long, Lyric.LyricLine> lyric : rawTextMap.entrySet()) {
                    long time = lyric.getKey();
                    Lyric.LyricLine line = lyric.getValue();
                    newRawText.append(Lyric.formatTime(time, false));
                    newRawText.append(line.text + "\n");
                    if (line.translation != null) {
                        newTransText.append(Lyric.formatTime(time, false));
                        newTransText.append(line.translation + "\n");
                    }
                }
                // Both rebuilt texts are trimmed and replace the decoded ones on tags.
                lyrics = new Pair<>(newRawText.toString().trim(), newTransText.toString().trim());
                tags.originalTitle = lyrics.first;
                tags.translatedTitle = lyrics.second;
            }
        }
        return tags;
    }

    /**
     * Walks a snapshot of the keys, treating their order as time order; the loop examines only
     * interior entries, and the block after it handles the last. A line is translation-only when
     * its text is empty and it has a translation. A neighbour qualifies for a merge when it has
     * text, no translation and lies less than 1000 away.
     */
    private static void sanitizeLines(Map<Long, Lyric.LyricLine> lines) {
        // 将只有翻译的行与时间相近的原文行合并
        Long[] times = lines.keySet().toArray(new Long[0]);
        int i;
        for (i = 1; i < times.length - 1; i++) {
            long time = times[i];
            Lyric.LyricLine line = lines.get(time);
            if (!line.text.isEmpty() || line.translation == null) continue;
            long prevTime = times[i - 1];
            long nextTime = times[i + 1];
            Lyric.LyricLine prevLine = lines.get(prevTime);
            Lyric.LyricLine nextLine = lines.get(nextTime);
            long prevDiff = Math.abs(prevTime - time);
            long nextDiff = Math.abs(nextTime - time);
            boolean prevEmpty = !prevLine.text.isEmpty() && prevLine.translation == null
                    && prevDiff < 1000L;
            boolean nextEmpty = !nextLine.text.isEmpty() && nextLine.translation == null
                    && nextDiff < 1000L;
            // When both neighbours qualify, the nearer one wins and a tie goes to the previous
            // one. Example: 1000 A, 1500 with translation a, and 1800 B give gaps of 500 and 300,
            // so the next line is nearer and a moves onto B.
            boolean shouldMerge = (prevEmpty && nextEmpty) ? prevDiff <= nextDiff : prevEmpty;
            if (shouldMerge) {
                // The merged line takes the previous text but keeps the later of the two
                // timestamps.
                line.text = prevLine.text;
                lines.remove(prevTime);
            } else {
                // Every case without a merge into the previous line moves the translation onto the
                // next line, replacing any translation it had, and drops this entry. i is bumped
                // so that next line is not examined as the current one.
                nextLine.translation = line.translation;
                lines.remove(time);
                i++;
            }
        }
        // 最后一行未被上面的循环合并时单独处理
        if (i > 0 && i == times.length - 1) {
            long time = times[i];
            long prevTime = times[i - 1];
            Lyric.LyricLine line = lines.get(time);
            Lyric.LyricLine prevLine = lines.get(prevTime);
            if (line.text.isEmpty() && line.translation != null && !prevLine.text.isEmpty()
                    && prevLine.translation == null && Math.abs(time - prevTime) < 1000L) {
                line.text = prevLine.text;
                lines.remove(prevTime);
            }
        }
    }
}
