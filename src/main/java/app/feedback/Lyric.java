/*
 * Parses LRC-style lyrics into header tag fields and a time-sorted map of lines, and writes them
 * back out as text in several layouts. The constructor passes each trimmed input line to
 * parseLine, which fills a tag field or adds one entry per time tag, applying offset as it goes.
 * When a second text arrives at a time already used, it becomes that entry's translation unless
 * duplicates are kept. appendLines renders the map using the global translation layout setting,
 * and toText, merge, convert and normalize combine it with writeTags. merge folds another Lyric
 * into this one and changes it in place.
 */
package app.feedback;

import android.text.TextUtils;

import com.pelreren.musictageditor.Util.Constant;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class Lyric {
    public String title = "";
    public String artist = "";
    public String album = "";

    public String creator = "";
    public String author = "";
    public String lyricist = "";
    public String composer = "";
    public String maker = "";
    public String publisher = "";
    public String recorder = "";
    public String version = "";
    public String total = "";

    /**
     * Milliseconds added to each timestamp parsed after the offset tag is read; timestamps parsed
     * before that keep their values.
     */
    public long offset = 0;

    /**
     * Keyed by timestamp in milliseconds; the TreeMap iterates in ascending time order, which
     * appendLines relies on for its previous-line and last-line logic.
     */
    public Map<Long, LyricLine> lines = new TreeMap<>();

    /**
     * text is never null; translation stays null until a second text is merged in, and layout 1 in
     * appendLines writes a translation line whenever it is non-null, even when it is empty.
     */
    public static class LyricLine {
        public String translation;
        public String text;

        public LyricLine(String text) {
            this.text = StringUtils.defaultString(text);
        }
    }

    /**
     * Appends the lines in time order, and a timestamp prefix is written only when keepTimestamps
     * is false. When either flag is set, entries whose text and translation are both blank are
     * skipped. Setting keepTimestamps also lowers any layout above 1 to layout 1.
     */
    public final void appendLines(StringBuilder sb, boolean keepTimestamps, boolean removeBlanks) {
        Map.Entry<Long, LyricLine> incremental = null;
        int i = 0;

        // i also counts skipped entries, so isLast is true only on the final map entry, while
        // incremental holds the last entry actually written.
        for (Map.Entry<Long, LyricLine> line : lines.entrySet()) {
            if (keepTimestamps || removeBlanks) {
                if (StringUtils.isBlank(line.getValue().text) && StringUtils.isBlank(line.getValue().translation)) {
                    ++i;
                    continue;
                }
            }

            boolean isLast = i == lines.size() - 1;
            int outputFormat = Constant.lyricTranslationsFormat; //2 is incremental
            if (keepTimestamps && outputFormat > 1) {
                outputFormat = 1;
            }
            StringBuilder lineSb = new StringBuilder();
            LyricLine currentLine = line.getValue();

            switch (outputFormat)
            {
                case 1: //non-incremental
                    // The text line is dropped only when removeBlanks is set and the text is
                    // blank; a non-null translation still gets its own line at the same timestamp.
                    if (!removeBlanks || StringUtils.isNotBlank(currentLine.text)) {
                        if (!keepTimestamps) lineSb.append(formatTime(line.getKey(), false));
                        lineSb.append(currentLine.text).append("\n");
                    }
                    if (currentLine.translation != null) {
                        if (!keepTimestamps) lineSb.append(formatTime(line.getKey(), false));
                        lineSb.append(currentLine.translation).append("\n");
                    }
                    break;

                case 2: //incremental
                    // Each translation is written one entry late, 10 ms before the next line's
                    // time, so it sits between its own text and the next text. E.g. entries at
                    // 5000 ms (text T1, translation A) and 8000 ms (T2, B) give [00:05.00]T1,
                    // [00:07.99]A, [00:08.00]T2, then B at 18000 ms as [00:18.00] because it is
                    // last.
                    if (incremental != null && incremental.getValue().translation != null) {
                        if (!keepTimestamps)
                            lineSb.append(formatTime(line.getKey() - 10, false)); //10 ms before the current line
                        lineSb.append(incremental.getValue().translation + "\n");
                    }
                    if (!keepTimestamps)
                        lineSb.append(formatTime(line.getKey(), false));
                    lineSb.append(currentLine.text + "\n");
                    if (isLast && currentLine.translation != null) {
                        if (!keepTimestamps)
                            lineSb.append(formatTime(line.getKey() + 10000, false)); //increase by 10 seconds
                        lineSb.append(currentLine.translation).append("\n");
                    }

                    break;
                // Other formats put the translation on the same line as the text, separated per
                // Constant.lyricAndTranslationConnector.
                default:
                    if (!keepTimestamps) lineSb.append(formatTime(line.getKey(), false));
                    lineSb.append(currentLine.text);
                    if (StringUtils.isNotBlank(currentLine.translation)) {
                        String format = Constant.lyricAndTranslationConnector;
                        // The two padding formats put the translation 100 or 200 spaces to the
                        // right of the text on the same line.
                        if (StringUtils.equals(format, "(100 spaces)")) {
                            if (StringUtils.isNotBlank(currentLine.translation)) {
                                for (int j = 0; j < 100; j++) {
                                    lineSb.append(" ");
                                }
                                lineSb.append(currentLine.translation);
                            }
                        } else if (StringUtils.equals(format, "(200 spaces)")) {
                            if (StringUtils.isNotBlank(currentLine.translation)) {
                                for (int j = 0; j < 200; j++) {
                                    lineSb.append(" ");
                                }
                                lineSb.append(currentLine.translation);
                            }
                        } else if (!StringUtils.equals(format, "Custom")) {
                            //the first character opens the translation; a two-character format whose second
                            //character is not a space closes it with that character, otherwise the rest follows the first
                            if (format.length() > 0) lineSb.append(format.charAt(0));
                            // E.g. "()" gives text(trans), "/ " gives text/ trans, " - " gives
                            // text - trans, a single "/" gives text/trans, and an empty format
                            // joins text and translation directly.
                            if (format.length() == 2 && format.charAt(1) == ' ' || format.length() > 2) {
                                lineSb.append(format.substring(1));
                            }
                            lineSb.append(currentLine.translation);
                            if (format.length() == 2 && format.charAt(1) != ' ') {
                                lineSb.append(format.charAt(1));
                            }
                        } else {
                            // Custom inserts a separate free-form connector string exactly as
                            // stored.
                            lineSb.append(Constant.customLyricAndTranslationConnector);
                            lineSb.append(currentLine.translation);
                        }
                    }
                    lineSb.append("\n");
                    break;

            }
            sb.append(lineSb.toString());
            ++i;
            // Only written entries are remembered, so in layout 2 a skipped blank entry never has
            // its translation carried into the next line.
            incremental = line;
        }
    }

    /**
     * Returns inStr unchanged when it is null or empty, or when parsing produces no text;
     * otherwise returns the reparsed lyric, with tags unless keepHeader is true. keepTimestamps is
     * passed on as the blank-removal flag, so when it is set blank entries and blank text lines
     * are dropped.
     */
    public static String convert(String inStr, boolean keepTimestamps, boolean keepHeader) {
        if (!TextUtils.isEmpty(inStr)) {
            String outStr = new Lyric(inStr, false).toText(keepTimestamps, keepHeader);
            if (!TextUtils.isEmpty(outStr)) {
                inStr = outStr;
            }
        }
        return inStr;
    }

    /**
     * Produces plain lyric text. appendLines gets keepTimestamps set, so no time prefixes are
     * written, blank entries are skipped, and the layout is capped at 1, giving a text line then a
     * translation line. It falls back to inStr when nothing is produced, e.g. input with no time
     * tags.
     */
    public static String normalize(String inStr) {
        Lyric lyric = new Lyric(inStr, false);
        StringBuilder sb = new StringBuilder();
        lyric.appendLines(sb, true, false);
        String outStr = sb.toString().trim();
        if (TextUtils.isEmpty(outStr)) {
            outStr = inStr;
        }
        return outStr;
    }

    /**
     * Header tags are matched by prefix, and the value is everything between the prefix and the
     * final character, which is taken to close the tag. The length checks require at least one
     * character in between, so "[ti:]" falls through to the time-tag branch and adds nothing. E.g.
     * "[al: Best Of ]" sets album to "Best Of".
     */
    public final void parseLine(String temp, boolean keepDuplicates) {
        if (temp.startsWith("[ti:") && temp.length() > 5) {
            title = temp.substring(4, temp.length() - 1).trim();
        } else if (temp.startsWith("[ar:") && temp.length() > 5) {
            artist = temp.substring(4, temp.length() - 1).trim();
        } else if (temp.startsWith("[al:") && temp.length() > 5) {
            album = temp.substring(4, temp.length() - 1).trim();
        } else if (temp.startsWith("[by:") && temp.length() > 5) {
            creator = temp.substring(4, temp.length() - 1).trim();
        } else if (temp.startsWith("[ly:") && temp.length() > 5) {
            lyricist = temp.substring(4, temp.length() - 1).trim();
        } else if (temp.startsWith("[mu:") && temp.length() > 5) {
            composer = temp.substring(4, temp.length() - 1).trim();
        } else if (temp.startsWith("[ma:") && temp.length() > 5) {
            maker = temp.substring(4, temp.length() - 1).trim();
        } else if (temp.startsWith("[pu:") && temp.length() > 5) {
            publisher = temp.substring(4, temp.length() - 1).trim();
        } else if (temp.startsWith("[au:") && temp.length() > 5) {
            author = temp.substring(4, temp.length() - 1).trim();
        } else if (temp.startsWith("[re:") && temp.length() > 5) {
            recorder = temp.substring(4, temp.length() - 1).trim();
        } else if (temp.startsWith("[ve:") && temp.length() > 5) {
            version = temp.substring(4, temp.length() - 1).trim();
        } else if (temp.startsWith("[total:") && temp.length() > 8) {
            total = temp.substring(7, temp.length() - 1).trim();
        } else if (temp.startsWith("[offset:") && temp.length() > 9) {
            // An offset that cannot be parsed is logged and the earlier offset value is kept.
            try {
                offset = Long.parseLong(temp.substring(8, temp.length() - 1).trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Accepts three time-tag forms: mm:ss followed by a dot and one to three digits, plain
            // mm:ss, and mm:ss followed by a colon and one to three digits; minutes and seconds
            // have one or two digits each.
            Pattern pattern = Pattern.compile("\\[(\\d{1,2}:\\d{1,2}\\.\\d{1,3})\\]|\\[(\\d{1,2}:\\d{1,2})\\]|\\[(\\d{1,2}:\\d{1,2}:\\d{1,3})\\]"); //[00:00.00]  [00:00.000]
            Matcher matcher = pattern.matcher(temp);
            // The text is the last piece left after cutting out every time tag, so
            // "[00:01.00][00:05.00]Hi" stores Hi at both times; a line that is only tags gives
            // empty text.
            String[] split = pattern.split(temp);
            String translation = "";
            if (split != null && split.length > 0) {
                translation = split[split.length - 1].trim();
            }
            if (translation.equals("//")) { //filter
                translation = "";
            }

            while (matcher.find()) {
                int count = matcher.groupCount();
                // Only the alternative that matched has a non-null group, so each tag yields
                // exactly one timestamp.
                for (int i = 1; i <= count; i++) {
                    String g = matcher.group(i);
                    if (g != null) {
                        long milliseconds = 0;
                        long seconds = 0;
                        long minutes = 0;
                        try {
                            int index = 0;
                            String[] temp2 = g.split(":|\\.");
                            for (String t : temp2) {
                                switch (index++) {
                                    case 0: //minutes
                                        minutes = Long.parseLong(t);
                                        break;
                                    case 1: //seconds
                                        seconds = Long.parseLong(t);
                                        break;
                                    case 2:
                                        t = t.trim();
                                        milliseconds = Long.parseLong(t);

                                        //convert to milliseconds as necessary
                                        if (t.length() < 3) {
                                            // One or two fraction digits are scaled by ten: "5"
                                            // becomes 50 ms and "25" becomes 250 ms, while "250"
                                            // is used as is.
                                            milliseconds *= 10;
                                        }
                                        if (milliseconds > 999) {
                                            milliseconds = 999;
                                        }
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // E.g. [01:02.5] with offset 0 gives (1*60 + 2)*1000 + 50 = 62050 ms; if a
                        // part fails to parse, the parts already read are still used.
                        long timestamp = (((minutes * 60L) + seconds) * 1000L) + milliseconds + offset;
                        LyricLine lyricLine = lines.get(timestamp);
                        if (lyricLine != null) {
                            // In merge mode a second non-blank text at the same time becomes the
                            // translation, and any earlier translation is added to the text after
                            // a space. E.g. Hello, then Hola, then Salut, all at [00:01.00], leave
                            // text "Hello Hola" and translation "Salut".
                            if (!keepDuplicates) { //non-multiline merge mode
                                if (!StringUtils.isBlank(translation)) {
                                    if (lyricLine.translation != null) {
                                        lyricLine.text += " " + lyricLine.translation;
                                    }
                                    lyricLine.translation = translation;
                                }
                            } else { //multi-line mode
                                // In keep-duplicates mode the new entry is moved 1 ms later until
                                // its key is free, e.g. a second line at 1000 ms is stored at
                                // 1001, which keeps the input order.
                                while (lines.containsKey(timestamp)) {
                                    ++timestamp;
                                }
                                lines.put(timestamp, new LyricLine(translation));
                            }
                        } else { //add new item
                            lines.put(timestamp, new LyricLine(translation));
                        }

                    }
                }
            }
        }
    }

    /**
     * Splits on newlines and trims each line, which also removes a trailing carriage return. An
     * exception stops parsing but keeps what was parsed so far, so null content gives an empty
     * lyric.
     */
    public Lyric(String content, boolean keepDuplicates) {
        try {
            String[] arr = content.split("\n");
            for (String temp : arr) {
                parseLine(temp.trim(), keepDuplicates);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Minutes are not wrapped into hours: 3725050 ms gives [62:05.05], or [62:05.050] with
     * milliseconds.
     */
    public static String formatTime(long timestamp, boolean includeMilliseconds) {
        long milliseconds = timestamp % 1000;
        long seconds = (timestamp / 1000) % 60;
        long minutes = (timestamp / 1000) / 60;
        if (includeMilliseconds) {
            return String.format("[%02d:%02d.%03d]", minutes, seconds, milliseconds); //mm:ss.SSS
        }
        return String.format("[%02d:%02d.%02d]", minutes, seconds, milliseconds / 10); //mm:ss.hundredths
    }

    /**
     * Each entry of the other lyric is flattened to its text plus translation and set as this
     * lyric's translation at the same time, moving any existing translation into the text. Blank
     * entries are ignored, and times not yet present get a new entry with empty text. Then the
     * tags are merged, and the whole lyric is returned with tags and timestamps.
     */
    public String merge(Lyric otherLyric) {
        //lines
        for (Map.Entry<Long, LyricLine> line : otherLyric.lines.entrySet()) {
            long key = line.getKey();
            LyricLine value = line.getValue();

            LyricLine currentLine = lines.get(key);
            String linesVal = value.text + (value.translation != null ? " " + value.translation : "");
            linesVal = linesVal.trim();

            if (!StringUtils.isBlank(linesVal)) {
                if (currentLine == null) {
                    currentLine = new LyricLine("");
                    lines.put(key, currentLine);
                }
                if (currentLine.translation != null) {
                    currentLine.text += " " + currentLine.translation;
                }
                currentLine.translation = linesVal;
            }
        }

        //tags
        title = mergeField(title, otherLyric.title);
        artist = mergeField(artist, otherLyric.artist);
        album = mergeField(album, otherLyric.album);

        creator = mergeField(creator, otherLyric.creator);
        lyricist = mergeField(lyricist, otherLyric.lyricist);
        composer = mergeField(composer, otherLyric.composer);
        maker = mergeField(maker, otherLyric.maker);
        publisher = mergeField(publisher, otherLyric.publisher);
        author = mergeField(author, otherLyric.author);

        recorder = mergeField(recorder, otherLyric.recorder);
        version = mergeField(version, otherLyric.version);
        total = mergeField(total, otherLyric.total);

        StringBuilder sb = new StringBuilder();
        writeTags(sb);
        appendLines(sb, false, false);
        return sb.toString().trim();
    }

    /**
     * Equal values are kept. Two non-blank values are joined as a/b, e.g. X and Y give X/Y. A
     * blank a takes b, or empty if b is blank as well, and a non-blank a with a blank b stays a. a
     * must not be null, because a.equals runs first.
     */
    public final String mergeField(String a, String b) {
        if (!a.equals(b)) {
            if (!a.trim().isEmpty() && !b.trim().isEmpty()) {
                a = a + "/" + b;
            } else if (a.trim().isEmpty()) {
                a = !b.trim().isEmpty() ? b : "";
            }
        }
        return a;

    }

    /**
     * Tags are written unless removeBlanks is set. keepTimestamps is passed to appendLines as its
     * blank-removal flag, and timestamps are always written because appendLines gets false for its
     * own keepTimestamps.
     */
    public String toText(boolean keepTimestamps, boolean removeBlanks) {
        StringBuilder sb = new StringBuilder();
        if (!removeBlanks) writeTags(sb);
        appendLines(sb, false, keepTimestamps);
        return sb.toString().trim();
    }

    /**
     * Writes each non-blank tag in a fixed order using the same prefixes parseLine reads, so the
     * output parses back into the same fields.
     */
    public final void writeTags(StringBuilder sb) {
        if (!title.trim().isEmpty()) {
            sb.append(String.format("[ti:%s]\n", title));
        }
        if (!artist.trim().isEmpty()) {
            sb.append(String.format("[ar:%s]\n", artist));
        }
        if (!album.trim().isEmpty()) {
            sb.append(String.format("[al:%s]\n", album));
        }
        if (!creator.trim().isEmpty()) {
            sb.append(String.format("[by:%s]\n", creator));
        }
        if (!lyricist.trim().isEmpty()) {
            sb.append(String.format("[ly:%s]\n", lyricist));
        }
        if (!composer.trim().isEmpty()) {
            sb.append(String.format("[mu:%s]\n", composer));
        }
        if (!maker.trim().isEmpty()) {
            sb.append(String.format("[ma:%s]\n", maker));
        }
        if (!publisher.trim().isEmpty()) {
            sb.append(String.format("[pu:%s]\n", publisher));
        }
        if (!author.trim().isEmpty()) {
            sb.append(String.format("[au:%s]\n", author));
        }
        if (!recorder.trim().isEmpty()) {
            sb.append(String.format("[re:%s]\n", recorder));
        }
        if (!version.trim().isEmpty()) {
            sb.append(String.format("[ve:%s]\n", version));
        }
        if (!total.trim().isEmpty()) {
            sb.append(String.format("[total:%s]\n", total));
        }
    }
}
