/*
 * Searches an online music service for songs and fetches their lyrics, carrying data in TrackTags
 * and SearchSongInfo fields that are reused for other purposes: title holds the audio id, artist
 * the song title, album the singer, albumArtist the album name, comment the song hash and
 * trackNumber the duration. searchSongs runs a search and parses the JSON reply into TrackTags.
 * findLyrics builds a lyrics request from one entry, and parseLyrics turns the reply into a
 * SongTagData, merging in a translation through fillLyricsLines. collectLyricsWithLimits repeats
 * this for many hits under shared counters, and mergeSearchResults turns hits into SearchSongInfo
 * entries, leaving out ones already listed. Most request and parse failures are printed and give
 * empty or null results rather than exceptions.
 */
package com.pelreren.musictageditor.Web.Kugou;

import app.feedback.Lyric;
import tagedit.track.TrackTags;
import tagedit.songtag.SongTagData;

import com.pelreren.musictageditor.Web.SearchSongInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class KugouLyricsSearcher {
    static {
        // Static initializers run in textual order, so the library is loaded before the two fields
        // below call the native methods.
        System.loadLibrary("main");
    }

    /**
     * Used as a format template filled with the URL-encoded query and the maximum result count.
     */
    public static final String searchUrl = a();
    /**
     * Used as a format template filled with the URL-encoded query, the song hash and the duration,
     * in that order.
     */
    public static final String lyricsUrl = b();

    // URL format templates provided by the native library
    public static native String a();

    public static native String b();

    public static SongTagData findLyricsForSong(SearchSongInfo song) throws UnsupportedEncodingException {
        // Rebuilds the reused-field layout that findLyrics reads: the audio id kept in song.album
        // goes to title, the song title to artist, and the singer to album.
        TrackTags tags = new TrackTags();
        tags.title = song.album;
        tags.artist = song.title;
        tags.album = song.artist;
        tags.trackNumber = song.score; //duration
        tags.comment = song.extra; //The song hash
        return findLyrics(tags);
    }

    /**
     * Returns the whole response body, or an empty string when the status is not 200 or any
     * exception occurs, so callers must treat empty as failure.
     */
    public static String httpGet(String urlStr) {
        StringBuilder content = new StringBuilder();
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(20 * 1000);
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // InputStreamReader without a charset decodes with the platform default charset.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                char[] buffer = new char[8192];
                int read = 0;
                // read returns -1 at end of stream, which ends the loop; a 0-length read just
                // appends nothing.
                while ((read = bufferedReader.read(buffer, 0, buffer.length)) >= 0) {
                    content.append(buffer, 0, read);
                }
                bufferedReader.close();
            }
            conn.disconnect();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        content.toString();
        return content.toString();
    }

    public static SongTagData findLyrics(TrackTags tags) throws UnsupportedEncodingException {
        // Reads the reused fields: album holds the singer and artist holds the song title.
        String artist = tags.album; //artist
        String title = tags.artist; //title
        String hash = tags.comment;
        int duration = tags.trackNumber;
        String search;

        // With title "Song" and artist "Band" the query is "Song - Band", which URLEncoder turns
        // into "Song+-+Band"; if the title is blank, only the trimmed artist is sent.
        if(StringUtils.isNotBlank(artist) && StringUtils.isNotBlank(title))
            search = String.format("%s - %s", title.trim(), artist.trim());
        else if(StringUtils.isBlank(title))
            search = artist.trim();
        else
            search = title.trim();

        search = URLEncoder.encode(search, "UTF-8");
        String url = String.format(lyricsUrl, search, hash, duration);
        // An empty body from httpGet makes the JSON parse fail inside parseLyrics, which then
        // returns null.
        return parseLyrics(tags, httpGet(url));
    }

    public static SongTagData parseLyrics(TrackTags tags, String content) {
        SongTagData tag = null;
        try {
            // Needs a "data" object with an "lrc" string; if either is missing, getJSONObject or
            // getString throws and the method returns null.
            JSONObject jsonObj = new JSONObject(content).getJSONObject("data");
            String original = jsonObj.getString("lrc");
            String translation = "";

            // Only the first "landata" entry with type 1 and non-blank content is used as the
            // translation; other entries are ignored.
            JSONArray contentArray = jsonObj.optJSONArray("landata");
            if (contentArray != null) {
                Lyric lyric = new Lyric(original, true);
                for (int i = 0; i < contentArray.length(); i++) {
                    JSONObject obj = contentArray.optJSONObject(i);
                    if(obj != null) {
                        int langType = obj.optInt("type");
                        String lang = obj.optString("content");
                        if (langType == 1 && StringUtils.isNotBlank(lang)) {
                            translation = fillLyricsLines(lang, lyric);
                            break;
                        }
                    }
                }
            }

            // Blank lyrics give null even when a translation was built, which
            // collectLyricsWithLimits uses to skip the song.
            if (StringUtils.isNotBlank(original)) {
                tag = new SongTagData();
                tag.originalTitle = original;
                tag.translatedTitle = translation;
                // Copies the reused search fields into the result: audio id to comment, song title
                // to artist, singer to genre and album name to year.
                if(tags != null) {
                    tag.comment = tags.title;
                    tag.artist = tags.artist;
                    tag.genre = tags.album;
                    tag.year = tags.albumArtist;
                }
                tag.source = SongTagData.MusicSource.KUGOU;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tag;
    }

    //The content is a bracketed list of bracketed lines: [[line],[line],...]
    //The lines are only applied when their count matches the lyric's line count
    public static String fillLyricsLines(String content, Lyric lyric) {
        // Parsed lines stay empty if the content lacks the outer brackets, so the count check
        // below fails and "" is returned.
        List<String> lines = new ArrayList<>();
        try {
            Pattern secondPattern = Pattern.compile("^\\[(.*)]$");
            Matcher matcher2 = secondPattern.matcher(content.trim());
            if(matcher2.matches()) {
                // The content is split only on commas that sit between a closing and an opening
                // bracket, so a comma inside a line's text stays part of that line. Pieces that
                // then fail to match are dropped, which makes the counts differ.
                String[] trans = matcher2.group(1).trim().split("(?<=\\])\\s*,\\s*(?=\\[)");
                // For "[[a],[b, c]]" the outer match leaves "[a],[b, c]", the split gives "[a]"
                // and "[b, c]", and the lines become "a" and "b, c".
                for(String t : trans) {
                    Matcher pronounceMatcher = secondPattern.matcher(t.trim());
                    if(pronounceMatcher.matches()) {
                        lines.add(pronounceMatcher.group(1).trim());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        boolean canBeMapped = false;
        int i = 0;
        // Lines are written into the lyric's entries by position in the map's iteration order, so
        // this requires exactly one translated line per lyric line; any mismatch leaves the lyric
        // unchanged and gives "".
        if(lyric.lines.size() == lines.size()) {
            canBeMapped = true;
            for (Map.Entry<Long, Lyric.LyricLine> e : lyric.lines.entrySet()) {
                Lyric.LyricLine line = e.getValue();
                line.text = lines.get(i);
                i++;
            }
        }

        if(canBeMapped) {
            return lyric.toText(false, true);
        } else {
            return "";
        }
    }

    /**
     * Returns an empty list, not null, when the request or parse fails, but keeps any entries
     * parsed before a failure.
     */
    public static List<TrackTags> searchSongs(String search, int max) throws UnsupportedEncodingException {
        search = URLEncoder.encode(search, "UTF-8");
        String url = String.format(searchUrl, search, max);

        String content = httpGet(url);
        ArrayList<TrackTags> songs = new ArrayList<>();
        try {
            JSONObject jsonObj = new JSONObject(content).getJSONObject("data");
            JSONArray resultArray = jsonObj.getJSONArray("info");

            for (int i = 0; i < resultArray.length(); i++) {
                // audio_id, songname, hash and duration are read with getters that throw when
                // absent, so one incomplete entry ends the loop.
                JSONObject obj = resultArray.getJSONObject(i);
                TrackTags tags = new TrackTags();
                tags.title = obj.getString("audio_id"); //audio id
                obj.optString("album_id");
                obj.optString("album_audio_id");
                tags.artist = obj.getString("songname"); //title
                obj.optString("songname_original");
                tags.album = obj.optString("singername"); //artist
                tags.albumArtist = obj.optString("album_name"); //album name
                obj.optString("filename");
                obj.optString("othername");
                tags.comment = obj.getString("hash"); //hash
                // A duration of 215 becomes 215000.
                tags.trackNumber = obj.getInt("duration") * 1000; //duration in milliseconds
                obj.optInt("srctype");
                songs.add(tags);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return songs;
    }

    public static ArrayList<SongTagData> collectLyrics(String title, int max, SearchSongInfo.Cancelable cancelable) {
        // A single counter starting at Integer.MAX_VALUE means only max and cancellation stop the
        // loop in practice.
        return collectLyricsWithLimits(title, max, new AtomicInteger[]{new AtomicInteger(Integer.MAX_VALUE)}, cancelable); //infinitely big
    }

    public static ArrayList<SongTagData> collectLyricsWithLimits(String title, int max, AtomicInteger[] limits, SearchSongInfo.Cancelable cancelable) {
        ArrayList<SongTagData> list = new ArrayList<>();

        // Stops before any network request if a counter is already used up.
        for(AtomicInteger limit : limits) {
            if(limit.get() <= 0) {
                return list; //breach the limit
            }
        }

        List<TrackTags> songs = null;
        try {
            songs = searchSongs(title, max);
        } catch (Exception e) {
            e.printStackTrace();
            return list;
        }
        try {
            for (TrackTags song : songs) {
                // Checked before each lookup, so a cancel or a spent limit stops the next request
                // but never interrupts one in flight.
                if(cancelable.isCancelled() || max <= 0) {
                    return list;
                } else {
                    for(AtomicInteger limit : limits) {
                        if(limit.get() <= 0) {
                            return list; //breach the limit
                        }
                    }

                    // Only songs whose lyrics are found count toward max and the limits; misses
                    // cost a request but no quota.
                    SongTagData lyricTag = findLyrics(song);
                    if(lyricTag != null) {
                        list.add(lyricTag);
                        max--;
                        // Every counter is decremented per lyric found, so a counter passed to
                        // several calls caps their combined total: with limits {3} and max 5, the
                        // fourth lookup is never made.
                        for(AtomicInteger limit : limits) {
                            limit.getAndDecrement();
                        }
                    }
                }
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    //Searches Kugou and returns only the results not already present in the previous result lists
    public static List<SearchSongInfo> mergeSearchResults(String title, int max, List<SearchSongInfo> previousResults, List<SearchSongInfo> previousLyricsResults, int index) {
        try {
            List<TrackTags> songs = searchSongs(title, max);
            while (true) {
                // Drops entries from the end until at most max remain, keeping the service's
                // ranking order.
                if (songs.size() > max) {
                    songs.remove(songs.size() - 1);
                } else {
                    break;
                }
            }

            // Keys are the audio ids kept in the album field, and only entries tagged with this
            // source are ignored, so hits from other sources never block these.
            HashMap<String, SearchSongInfo> ignoreList = new HashMap<>();
            for (SearchSongInfo result : previousResults) {
                if (result.extraInfo == SongTagData.MusicSource.KUGOU) {
                    ignoreList.put(result.album, result);
                }
            }

            if (previousLyricsResults != null) {
                for (SearchSongInfo result : previousLyricsResults) {
                    if (result.extraInfo == SongTagData.MusicSource.KUGOU) {
                        ignoreList.put(result.album, result);
                    }
                }
            }

            // LinkedHashMap keeps search order and drops repeated audio ids; a later repeat
            // replaces the earlier value but keeps the first one's position.
            LinkedHashMap<String, SearchSongInfo> validResults = new LinkedHashMap<>();
            for (TrackTags song : songs) {
                SearchSongInfo tag = new SearchSongInfo();
                tag.extraInfo = SongTagData.MusicSource.KUGOU;
                // String.valueOf turns a null id into the text "null" rather than failing.
                tag.album = String.valueOf(song.title);
                tag.title = song.artist;
                tag.artist = song.album;
                tag.extra = song.comment;
                tag.score = song.trackNumber;

                boolean skip = ignoreList.containsKey(tag.album);
                if (!skip) {
                    validResults.put(tag.album, tag);
                }
            }

            // sourceIndex counts 0, 1, 2 over the kept results in order, while every entry gets
            // the caller's index as userIndex.
            ArrayList<SearchSongInfo> list = new ArrayList<>(validResults.values());
            int i = 0;
            for (SearchSongInfo result : list) {
                result.sourceIndex = i;
                result.userIndex = index;
                i++;
            }

            return list;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return new ArrayList<>();
    }
}
