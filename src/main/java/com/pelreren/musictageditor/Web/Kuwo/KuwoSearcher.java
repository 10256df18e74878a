/*
 * Searches a Kuwo web API for songs and turns each hit into song records, lyric tag data or cover
 * picture requests. Both URL templates come from a native library loaded when the class
 * initialises. searchRawEntries runs the search and filters the hits, and loadLyrics fetches one
 * hit's lyric page, parses its timed lines and cover URL, and caches the results on the entry. The
 * static apiBlocked and blockCheckTime flags are shared by every call: once a non-JSON response is
 * seen, searches return nothing until a probe made at least five minutes later succeeds.
 */
package com.pelreren.musictageditor.Web.Kuwo;

import android.os.SystemClock;

import app.download.PictureDownloadTask;
import app.download.PictureDownloadTask.PictureRequest;
import app.feedback.Lyric;
import app.common.base.tagedit.fields.TextPair;
import tagedit.songtag.SongTagData;

import com.pelreren.musictageditor.Util.Util;
import com.pelreren.musictageditor.Web.SearchSongInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

// Searches songs, lyrics and cover pictures on Kuwo
public class KuwoSearcher {

    static {
        // The static block comes before the field initialisers, so the library is loaded before
        // a() and b() are called to fill the URL templates.
        System.loadLibrary("main");
    }

    /**
     * One parsed lyric line; text and translation are swapped and re-paired by loadLyrics before
     * being written out.
     */
    public static class LyricLine {

        /**
         * Timestamp in milliseconds, taken from the lyric page's seconds value times 1000.
         */
        public long time;
        public String text;
        /**
         * Null when no other line shared this line's timestamp.
         */
        public String translation;

        public LyricLine(long time, String text, String translation) {
            this.time = time;
            this.text = text;
            this.translation = translation;
        }
    }

    /**
     * All lyric lines that share one timestamp: the first one seen, then any later ones in arrival
     * order.
     */
    public static class LyricGroup {
        public String firstLine;
        /**
         * Lines after the first at the same time; loadLyrics joins them with spaces into the
         * translation.
         */
        public List<String> lines = new ArrayList<>();

        public LyricGroup(String line) {
            firstLine = line;
        }
    }

    /**
     * Filled once at class load from the native methods; the search template is formatted with the
     * URL-encoded query and the count, and the lyric template with a music id.
     */
    public static final String searchUrlTemplate = a();
    public static final String lyricUrlTemplate = b();

    /**
     * Null until the first probe; true after a non-empty response that does not start with "{",
     * false after a JSON or empty response.
     */
    public static Boolean apiBlocked = null;
    /**
     * elapsedRealtime() in milliseconds when the API was last seen blocking; a new probe is
     * allowed 300000 ms after it.
     */
    public static long blockCheckTime;

    /**
     * Returns the search hits as Kuwo SearchSongInfo records, minus those whose id appears in
     * either exclude list, and numbers them in result order. Any exception, including a null
     * excludeItems, is caught and gives an empty list.
     */
    public static List<SearchSongInfo> searchSongs(String search, int count, List<SearchSongInfo> excludeItems, List<SearchSongInfo> alwaysExclude, int requestIndex) {
        try {
            List<TextPair> entries = searchRawEntries(search, count);
            HashMap<String, SearchSongInfo> exclude = new HashMap<>();
            // Only Kuwo items are used, keyed by their album field, which for Kuwo records holds
            // the music id.
            for (SearchSongInfo item : excludeItems) {
                if (item.source == SearchSongInfo.MusicSource.KUWO)
                    exclude.put(item.album, item);
            }
            if (alwaysExclude != null) for (SearchSongInfo item : alwaysExclude) {
                if (item.source == SearchSongInfo.MusicSource.KUWO)
                    exclude.put(item.album, item);
            }
            // Keyed by music id so that duplicates collapse: a repeated id keeps its first
            // position but holds the record built from its last occurrence.
            LinkedHashMap<String, SearchSongInfo> infoMap = new LinkedHashMap<>();
            for (TextPair entry : entries) {
                SearchSongInfo info = new SearchSongInfo();
                info.source = SearchSongInfo.MusicSource.KUWO;
                info.album = String.valueOf(entry.musicId);
                info.title = entry.songName;
                info.remark = entry.name;
                info.artist = entry.artist;
                info.albumName = entry.album;
                info.coverInfo = new PictureDownloadTask.PictureRequest();
                // Both the cover request URL and the lyric title hold the lyric page URL for this
                // id, since loadLyrics reads the cover link from that same page.
                info.coverInfo.url = String.format(lyricUrlTemplate, entry.musicId);
                info.coverInfo.searchSongInfo = info;
                info.lyrics = new SongTagData();
                info.lyrics.title = String.format(lyricUrlTemplate, entry.musicId);
                info.lyrics.source = SongTagData.MusicSource.KUWO;
                info.lyrics.searchInfo = info;
                info.tag = entry;
                // The record is built even when excluded and then dropped, so only ids absent from
                // both lists reach the result.
                if (!exclude.containsKey(info.album))
                    infoMap.put(info.album, info);
            }
            ArrayList<SearchSongInfo> result = new ArrayList<>(infoMap.values());
            {
                int index = 0;
                for (SearchSongInfo info : result) {
                    // sourceIndex counts 0, 1, 2, … over the filtered list, and every item gets
                    // the same userIndex from the caller.
                    info.sourceIndex = index++;
                    info.userIndex = requestIndex;
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Runs the search and returns hits with a song name and artist. Hits that have an album, or
     * album-bearing matches from their SUBLIST, are returned; hits with neither are returned only
     * when no such hit exists. Returns an empty list while the API is blocked.
     */
    public static List<TextPair> searchRawEntries(String search, int count) throws UnsupportedEncodingException, InterruptedException {
        // Probes on the first call ever, or when the API was blocked and more than 5*60*1000 =
        // 300000 ms have passed; a last result of false is never rechecked here.
        if (apiBlocked == null ||
                apiBlocked && SystemClock.elapsedRealtime() - blockCheckTime > 5*60*1000) {
            // The probe fetches the lyric page for one fixed id and only checks whether the
            // response looks like JSON.
            String testUrl = String.format(lyricUrlTemplate, 157719);
            String testResult = httpGet(testUrl);
            // A non-JSON response means the API is blocking requests
            apiBlocked = !testResult.isEmpty() && !testResult.trim().startsWith("{");
            if (apiBlocked)
                blockCheckTime = SystemClock.elapsedRealtime();
            // Short pause between the probe request and the search request.
            Thread.sleep(50);
        }
        if (apiBlocked)
            return new ArrayList<>();
        // The query is URL-encoded as UTF-8 before it goes into the template; an empty or failed
        // response makes the JSON parse below throw and the list stay empty.
        String url = String.format(searchUrlTemplate, URLEncoder.encode(search, "UTF-8"), count);
        String result = httpGet(url);
        List<TextPair> entries = new ArrayList<>();
        List<TextPair> entriesPreferred = new ArrayList<>();
        // A JSON error, including a missing key read with getString such as ALBUMID, ends the
        // loop, but the hits gathered up to that point are still returned.
        try {
            JSONObject json = new JSONObject(result);
            JSONArray jsonArray = json.getJSONArray("abslist");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject entryJson = jsonArray.getJSONObject(i);
                TextPair entry = new TextPair();
                entry.songName = entryJson.getString("SONGNAME");
                entry.artist = entryJson.getString("ARTIST");
                entry.album = entryJson.getString("ALBUM");
                entry.musicId = entryJson.getString("MUSICRID");
                // A MUSICRID of "MUSIC_12345" becomes the id "12345", which is what the lyric
                // template and the exclude keys use.
                entry.musicId = entry.musicId.replaceAll("^MUSIC_", "");
                entry.artistId = entryJson.getString("ARTISTID");
                entry.name = entryJson.getString("NAME");
                // Hits with a blank song name or artist are dropped entirely.
                if (StringUtils.isNotBlank(entry.songName) && StringUtils.isNotBlank(entry.artist)) {
                    if (StringUtils.isNotBlank(entry.album)) {
                        //noinspection unused
                        String albumId = entryJson.getString("ALBUMID");
                        //noinspection unused
                        String aartist = entryJson.optString("AARTIST");
                        //noinspection unused
                        String alias = entryJson.optString("ALIAS");
                        //noinspection unused
                        String duration = entryJson.optString("DURATION");
                        //noinspection unused
                        String fartist = entryJson.optString("FARTIST");
                        //noinspection unused
                        String format = entryJson.optString("FORMAT");
                        //noinspection unused
                        String fsongname = entryJson.optString("FSONGNAME");
                        //noinspection unused
                        String kmark = entryJson.optString("KMARK");
                        //noinspection unused
                        String minfo = entryJson.optString("MINFO");
                        //noinspection unused
                        String mvflag = entryJson.optString("MVFLAG");
                        //noinspection unused
                        String mvpic = entryJson.optString("MVPIC");
                        //noinspection unused
                        String mvquality = entryJson.optString("MVQUALITY");
                        //noinspection unused
                        String subtitle = entryJson.optString("SUBTITLE");
                        //noinspection unused
                        String tag = entryJson.optString("TAG");
                        entries.add(entry);
                        continue;
                    }
                    // A hit without an album is replaced by those SUBLIST items that have the same
                    // song name and artist id and a non-blank album; each of them is added to
                    // entries.
                    JSONArray subList = entryJson.optJSONArray("SUBLIST");
                    if (subList != null) for (int j = 0; j < subList.length(); j++) {
                        JSONObject subJson = subList.getJSONObject(j);
                        // optString gives "" for a missing key, so a sub-item missing SONGNAME or
                        // ARTISTID does not match unless the parent value is also empty.
                        if (subJson.optString("SONGNAME").equals(entry.songName) &&
                                subJson.optString("ARTISTID").equals(entry.artistId) &&
                                StringUtils.isNotBlank(subJson.optString("ALBUM"))) {
                            entry = new TextPair();
                            entry.songName = subJson.getString("SONGNAME");
                            entry.artist = subJson.getString("ARTIST");
                            entry.album = subJson.getString("ALBUM");
                            entry.musicId = subJson.getString("MUSICRID");
                            entry.musicId = entry.musicId.replaceAll("^MUSIC_", "");
                            entry.artistId = subJson.getString("ARTISTID");
                            entry.name = subJson.getString("NAME");
                            String albumId = subJson.getString("ALBUMID");
                            //noinspection unused
                            String aartist = subJson.optString("AARTIST");
                            //noinspection unused
                            String alias = subJson.optString("ALIAS");
                            //noinspection unused
                            String duration = subJson.optString("DURATION");
                            //noinspection unused
                            String fartist = subJson.optString("FARTIST");
                            //noinspection unused
                            String format = subJson.optString("FORMAT");
                            //noinspection unused
                            String fsongname = subJson.optString("FSONGNAME");
                            //noinspection unused
                            String kmark = subJson.optString("KMARK");
                            //noinspection unused
                            String minfo = subJson.optString("MINFO");
                            //noinspection unused
                            String mvflag = subJson.optString("MVFLAG");
                            //noinspection unused
                            String mvpic = subJson.optString("MVPIC");
                            //noinspection unused
                            String mvquality = subJson.optString("MVQUALITY");
                            //noinspection unused
                            String subtitle = subJson.optString("SUBTITLE");
                            //noinspection unused
                            String tag = subJson.optString("TAG");
                            entries.add(entry);
                        }
                    }
                    // A non-empty SUBLIST puts the parent aside even when no sub-item matched, so
                    // such a hit appears in neither list.
                    if (subList != null && subList.length() != 0)
                        continue;
                    //noinspection unused
                    String albumId = entryJson.getString("ALBUMID");
                    //noinspection unused
                    String aartist = entryJson.optString("AARTIST");
                    //noinspection unused
                    String alias = entryJson.optString("ALIAS");
                    //noinspection unused
                    String duration = entryJson.optString("DURATION");
                    //noinspection unused
                    String fartist = entryJson.optString("FARTIST");
                    //noinspection unused
                    String format = entryJson.optString("FORMAT");
                    //noinspection unused
                    String fsongname = entryJson.optString("FSONGNAME");
                    //noinspection unused
                    String kmark = entryJson.optString("KMARK");
                    //noinspection unused
                    String minfo = entryJson.optString("MINFO");
                    //noinspection unused
                    String mvflag = entryJson.optString("MVFLAG");
                    //noinspection unused
                    String mvpic = entryJson.optString("MVPIC");
                    //noinspection unused
                    String mvquality = entryJson.optString("MVQUALITY");
                    //noinspection unused
                    String subtitle = entryJson.optString("SUBTITLE");
                    //noinspection unused
                    String tag = entryJson.optString("TAG");
                    // Albumless hits with no SUBLIST are kept apart and used only as a fallback.
                    entriesPreferred.add(entry);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // For example, if every hit lacks an album and has no SUBLIST, entries is empty and these
        // albumless hits are returned instead.
        if (entries.isEmpty())
            entries = entriesPreferred;
        return entries;
    }

    /**
     * Fetches and parses one entry's lyric page, then stores the cover URL, a 700-size cover URL
     * and the lyric tag data on the entry. A non-null pictureUrl marks an entry as already loaded,
     * so repeat calls do no network work.
     */
    public static void loadLyrics(TextPair entry) {
        // Returns without a request while the API is known to be blocked; only searchRawEntries
        // clears the flag with a new probe.
        if (apiBlocked != null && apiBlocked || entry.pictureUrl != null) {
            return;
        }
        String lyricUrl = String.format(lyricUrlTemplate, entry.musicId);
        String lyricResult = httpGet(lyricUrl);
        // Every lyric response updates the shared flag, so one non-JSON reply blocks all later
        // loads and searches until the next probe.
        apiBlocked = !lyricResult.isEmpty() && !lyricResult.trim().startsWith("{");
        if (apiBlocked) {
            blockCheckTime = SystemClock.elapsedRealtime();
            return;
        }
        // Set before parsing so the entry counts as loaded even if the JSON turns out to be bad;
        // an empty response gets here too and then fails to parse.
        entry.pictureUrl = "";
        try {
            JSONObject json = new JSONObject(lyricResult);
            JSONObject data = json.getJSONObject("data");
            JSONArray lyricArray = data.optJSONArray("lrclist");
            JSONObject songInfo = data.optJSONObject("songinfo");
            StringBuilder lyrics = new StringBuilder();
            StringBuilder lyricsTranslf = new StringBuilder();
            TreeMap<Long, LyricGroup> lines = new TreeMap<>();
            if (lyricArray != null) for (int i = 0; i < lyricArray.length(); i++) {
                JSONObject lyricObject = lyricArray.getJSONObject(i);
                double time = Double.parseDouble(lyricObject.getString("time"));
                // The page gives seconds as text, e.g. "12.5" becomes 12500 ms; the cast truncates
                // any fraction of a millisecond.
                long timeMs = (long)(time * 1000);
                String line = lyricObject.getString("lineLyric");
                line = StringEscapeUtils.unescapeXml(line);
                LyricGroup prev = lines.get(timeMs);
                // A second line at an existing time is normally a translation and goes into the
                // group's extra lines.
                if (prev != null) {
                    // While the map holds only one group, repeats at that time are joined into its
                    // first line instead; "A" then "B" at 0 ms becomes the single line "A B" with
                    // no translation.
                    if (lines.size() == 1)
                        lines.put(timeMs, new LyricGroup(prev.firstLine + " "+ line));
                    else
                        prev.lines.add(line);
                } else {
                    lines.put(timeMs, new LyricGroup(line));
                }
            }
            // When the last group holds two or more extra lines, all but the first are joined and
            // moved to a new group 5000 ms later.
            if (!lines.isEmpty() && lines.lastEntry().getValue().lines.size()>1) {
                Map.Entry<Long, LyricGroup> lastEntry = lines.lastEntry();
                List<String> trailingLines = lastEntry.getValue().lines;
                StringBuilder trailingLine = new StringBuilder();
                while (trailingLines.size() > 1) {
                    if (trailingLine.length() > 0)
                        trailingLine.append(" ");
                    trailingLine.append(trailingLines.get(1));
                    trailingLines.remove(1);
                }
                // Example: the group at 200000 ms with extras ["x","y","z"] keeps ["x"], and a new
                // group "y z" is added at 205000 ms; the key is above every existing one, so
                // nothing is overwritten.
                lines.put(lastEntry.getKey()+5000, new LyricGroup(trailingLine.toString()));
            }
            // One LyricLine per group in ascending time order, with its extra lines joined by
            // spaces as the translation.
            List<LyricLine> lines1 = new ArrayList<>();
            for (Map.Entry<Long, LyricGroup> entry1 : lines.entrySet()) {
                String translf = null;
                if (!entry1.getValue().lines.isEmpty()) {
                    StringBuilder translfBuilder = new StringBuilder();
                    for (String line1 : entry1.getValue().lines) {
                        if (translfBuilder.length() > 0)
                            translfBuilder.append(" ");
                        translfBuilder.append(line1);
                    }
                    translf = translfBuilder.toString();
                }
                LyricLine line1 = new LyricLine(entry1.getKey(), entry1.getValue().firstLine, translf);
                lines1.add(line1);
            }
            for (int i = 0; i < lines1.size(); i++) {
                LyricLine line1 = lines1.get(i);
                // The pair is swapped when only the translation reads as Chinese, so that text
                // holds the Chinese line, which goes to the translated lyric below.
                if (line1.translation != null && Util.isChineseText(line1.translation) &&
                        !Util.isChineseText(line1.text)) {
                    lines1.set(i, new LyricLine(line1.time, line1.translation, line1.text));
                }
            }
            boolean lyricStarted = false;
            // After the first translated line, two untranslated neighbours are paired into one
            // line; the first index and the last line as line0 are never touched, and the bound
            // shrinks as lines are removed.
            for (int i = 1; i < lines1.size() - 1; i++) {
                LyricLine line0 = lines1.get(i);
                if (!lyricStarted && line0.translation != null) {
                    lyricStarted = true;
                }
                if (lyricStarted && line0.translation == null) {
                    int i1 = i + 1;
                    LyricLine line1 = lines1.get(i1);
                    if (line1.translation == null) {
                        // Example: (20000,"A",null) followed by (25000,"B",null) becomes
                        // (25000,"A","B"), and the second line is removed.
                        lines1.set(i, new LyricLine(line1.time, line0.text, line1.text));
                        lines1.remove(i1);
                    }
                }
            }
            // Handles a tail of translated, untranslated, translated lines by shifting the last
            // pair back one place.
            if (lines1.size() >= 3) {
                LyricLine line0 = lines1.get(lines1.size() - 3);
                LyricLine line1 = lines1.get(lines1.size() - 2);
                LyricLine line2 = lines1.get(lines1.size() - 1);
                if (line2.translation != null && line0.translation != null && line1.translation == null) {
                    // The last line is flipped first when the two tail texts read as Chinese but its
                    // translation does not, so the pairing keeps the Chinese lines together.
                    if (Util.isChineseText(line1.text) && Util.isChineseText(line2.text) && !Util.isChineseText(line2.translation)) {
                        line2 = new LyricLine(line2.time, line2.translation, line2.text);
                    }
                    // The middle line takes the last line's time with its own text and the last
                    // text as translation; the last line moves 5000 ms later, keeping only its old
                    // translation as text.
                    lines1.set(lines1.size() - 2, new LyricLine(line2.time, line1.text, line2.text));
                    lines1.set(lines1.size() - 1, new LyricLine(line2.time + 5000, line2.translation, null));
                }
            }
            // A line with a translation writes its translation to lyrics and its text to
            // lyricsTranslf, stamped with the previous line's time (the first line keeps its own
            // time, having no previous line). Untranslated lines go only to
            // lyrics. The exception is a final line after translations exist, which goes to
            // lyricsTranslf.
            for (int i = 0; i < lines1.size(); i++) {
                LyricLine line0 = lines1.get(i);
                boolean hasTranslf;
                if (line0.translation != null) {
                    hasTranslf = true;
                    lyrics.append(
                            Lyric.formatTime(line0.time, false))
                            .append(line0.translation).append("\n");
                } else if (i < lines1.size() - 1 || lyricsTranslf.length() == 0) {
                    hasTranslf = false;
                    lyrics.append(
                            Lyric.formatTime(line0.time, false))
                            .append(line0.text).append("\n");
                } else hasTranslf = true;
                if (hasTranslf) {
                    // For example, lines at 10000 and 20000 ms that both have translations put the
                    // second line's text into lyricsTranslf stamped 10000 ms.
                    long time = i > 0 ? lines1.get(i - 1).time : line0.time;
                    lyricsTranslf.append(
                            Lyric.formatTime(time, false))
                            .append(line0.text).append("\n");
                }
            }
            // With no songinfo object, pictureUrl stays "", which still marks the entry as loaded.
            if (songInfo != null) {
                entry.pictureUrl = SearchSongInfo.optStringOrEmpty(songInfo, "pic");
            }
            // Replaces the size number in the cover path: "a/b/300/12/34/c.jpg" gives
            // "a/b/700/12/34/c.jpg"; when the URL does not match, largePictureUrl is left as it
            // was.
            Pattern subst = Pattern.compile("^(.+)[/](\\d+)[/](\\d+[/]\\d+[/].+)$");
            Matcher matcher = subst.matcher(entry.pictureUrl);
            if (matcher.matches()) {
                StringBuffer sb = new StringBuffer();
                matcher.appendReplacement(sb, "$1/700/$3");
                matcher.appendTail(sb);
                entry.largePictureUrl = sb.toString();
            }
            // Tag data is created only when at least one lyric line was written; otherwise tagData
            // stays as it was, and callers treat null as no lyrics.
            if (lyrics.length() > 0) {
                SongTagData tagData = new SongTagData();
                tagData.originalTitle = lyrics.toString();
                tagData.translatedTitle = lyricsTranslf.toString();
                tagData.artist = entry.songName;
                tagData.genre = entry.artist;
                tagData.year = entry.album;
                tagData.album = entry.name;
                tagData.source = SongTagData.MusicSource.KUWO;
                entry.tagData = tagData;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static native String a();
    public static native String b();

    /**
     * Sends a GET with the browser-style headers and 10-second connect and read timeouts and
     * returns the trimmed body. Any status other than 200, or any exception, gives an empty
     * string, or the trimmed part read before a failure.
     */
    public static String httpGet(String urlStr) {
        StringBuilder response = new StringBuilder();
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            applyRequestHeaders(conn);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                String contentEncoding = conn.getContentEncoding();
                // Because the request asks for gzip itself, the body is unzipped here when the
                // server reports gzip encoding; other bodies are read as text directly.
                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    GZIPInputStream gzipInputStream = new GZIPInputStream(conn.getInputStream());
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream);
                    final int BUFFER_SIZE = 8 * 1024;
                    byte tmp[] = new byte[BUFFER_SIZE];
                    while (true) {
                        int read = gzipInputStream.read(tmp);
                        if (read == -1) {
                            break;
                        }
                        bufferedOutputStream.write(tmp, 0, read);
                    }
                    bufferedOutputStream.flush();
                    gzipInputStream.close();
                    bufferedOutputStream.close();
                    byteArrayOutputStream.close();
                    // Bytes are decoded with the platform default charset, which on Android is
                    // UTF-8.
                    response.append(new String(byteArrayOutputStream.toByteArray()));
                } else {
                    BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    char tmp[] = new char[8 * 1024];
                    while (true) {
                        int read = r.read(tmp, 0, tmp.length);
                        if (read == -1)
                            break;
                        response.append(tmp, 0, read);
                    }
                    r.close();
                }
            }
            // Skipped when an exception is thrown earlier, since the catch is outside this call.
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String responseStr = response.toString();
        // Trimming lets the "{" check in the block tests ignore leading whitespace.
        return responseStr.toString().trim();
    }

    /**
     * Uses one counter that starts at Integer.MAX_VALUE, so only the limit passed to the search
     * bounds the number of results.
     */
    public static ArrayList<SongTagData> searchLyrics(String search, int limit, SearchSongInfo.Cancelable cancelable) {
        return searchLyrics(search, limit, new AtomicInteger[] {new AtomicInteger(Integer.MAX_VALUE) }, cancelable);
    }

    /**
     * Loads the entry if needed and returns its tag data, which is null when the page had no lyric
     * lines or could not be fetched.
     */
    public static SongTagData getLyricInfo(SearchSongInfo searchSongInfo) {
        return getSearchEntry(searchSongInfo).tagData;
    }

    /**
     * Loads lyrics for each search hit until cancelled or until any of the shared counters reaches
     * zero. Every hit that yields lyrics decrements every counter, so several searches sharing one
     * counter stop together once their combined total is reached.
     */
    public static ArrayList<SongTagData> searchLyrics(String search, int limit, AtomicInteger[] limits, SearchSongInfo.Cancelable cancelable) {
        ArrayList<SongTagData> lyrics = new ArrayList<>();
        // Returns an empty list at once, without any request, if a counter is already exhausted.
        for (AtomicInteger limit0 : limits) {
            if (limit0.get() <= 0)
                return lyrics;
        }
        try {
            List<TextPair> entries = searchRawEntries(search, limit);
            for (TextPair entry : entries) {
                // Cancellation is checked only between entries, so a lyric fetch already in
                // progress finishes first.
                if (cancelable.isCancelled())
                    break;
                boolean done = false;
                for (AtomicInteger limit0 : limits) {
                    if (limit0.get() <= 0) {
                        done = true;
                        break;
                    }
                }
                if (done)
                    break;
                // Skipped network work when the entry was loaded before or the API is blocked; in
                // both cases tagData decides whether it is counted.
                loadLyrics(entry);
                if (entry.tagData != null) {
                    lyrics.add(entry.tagData);
                    // Counters are only decremented, never checked against going below zero, so
                    // concurrent users can push one past zero.
                    for (AtomicInteger limit0 : limits) {
                        limit0.getAndDecrement();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //noinspection unused
        int completed = lyrics.size();
        return lyrics;
    }

    /**
     * Builds one cover picture request per distinct lyric page URL among the search hits, loading
     * each entry first. Hits are skipped when loading did not get past the block check.
     */
    public static List<PictureRequest> searchSongItems(String search, int limit) {
        ArrayList<PictureRequest> items = new ArrayList<>();
        HashSet<String> finishedUrls = new HashSet<>();
        List<TextPair> entries = null;
        try {
            entries = searchRawEntries(search, limit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null only when the search threw; an empty search result falls through and also returns
        // an empty list.
        if (entries == null)
            return items;
        for (TextPair entry : entries) {
            String url = String.format(lyricUrlTemplate, entry.musicId);
            // Hits that share a music id map to the same URL and are added once.
            if (finishedUrls.contains(url))
                continue;
            loadLyrics(entry);
            // Non-null once loadLyrics has read any JSON or empty response, even when no cover
            // link was found, so the request may carry an empty pictureUrl.
            if (entry.pictureUrl != null) {
                PictureRequest req = new PictureRequest();
                req.url = url;
                req.source = PictureRequest.Source.Kuwo;
                SearchSongInfo info = new SearchSongInfo();
                info.album = entry.musicId;
                info.title = entry.songName;
                info.artist = entry.artist;
                info.albumName = entry.album;
                info.remark = entry.name;
                info.tag = entry;
                req.searchSongInfo = info;
                items.add(req);
                finishedUrls.add(url);
            }
        }
        return items;
    }

    /**
     * Must be called before connecting; the headers present the request as a desktop browser
     * coming from the Kuwo site, and ask for gzip, which httpGet unzips itself.
     */
    public static void applyRequestHeaders(HttpURLConnection req) {
        req.setRequestProperty("accept", "*/*");
        req.setRequestProperty("accept-encoding", "gzip");
        req.setRequestProperty("accept-language", "zh-CN,zh;q=0.9,en;q=0.8");
        req.setRequestProperty("referer", "https://kuwo.cn");
        req.setRequestProperty("user-agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.157 Safari/537.36");
    }

    /**
     * Locks on the info object, so threads loading the same item run loadLyrics one at a time, and
     * the later ones return the cached entry without fetching again.
     */
    public static TextPair getSearchEntry(SearchSongInfo searchSongInfo) {
        synchronized (searchSongInfo) {
            // tag must be the TextPair stored by searchSongs or searchSongItems, otherwise
            // the cast fails.
            TextPair entry = (TextPair) searchSongInfo.tag;
            loadLyrics(entry);
            return entry;
        }
    }
}
