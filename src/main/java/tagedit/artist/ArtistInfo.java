/*
 * Holds one catalog entry's metadata, keeping titles both as a locale-keyed map and as a list of
 * such maps, and picks display text from them by locale fallback. localizedValue reads titleList,
 * while splitTitle reads titleMap and pictureLocal and splits the chosen text into two parts at
 * the last slash.
 */
package tagedit.artist;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArtistInfo {
    public String catalog;
    public String link;
    public String releaseDate;
    public Map<String, String> titleMap = new HashMap<>();
    public List<Map<String, String>> titleList = new ArrayList<>();
    public String category;
    public String classification;
    public String pictureFull;
    public String pictureLocal;
    public List<Map<String, String>> performerList = new ArrayList<>();
    public List<Localized> performers = new ArrayList<>();

    public static class Localized {
        public List<Map<String, String>> values = new ArrayList<>();
    }

    /**
     * Walks titleList and stops at the first item that yields text, preferring in each item the
     * requested locale, then en, ja and ja-latn. An item with none of those keys, or whose chosen
     * value is empty, lets the next item be tried. For example, [{ja:"X"},{en:"Y"}] with locale
     * "fr" gives "X", because the first item already matches ja.
     */
    public String localizedValue(String locale) {
        StringBuilder builder = new StringBuilder();
        for (Map<String, String> item : titleList) {
            if (builder.length() > 0) {
                break;
            }
            if (item.containsKey(locale)) {
                builder.append(item.get(locale));
            } else if (item.containsKey("en")) {
                builder.append(item.get("en"));
            } else if (item.containsKey("ja")) {
                builder.append(item.get("ja"));
            } else if (item.containsKey("ja-latn")) {
                builder.append(item.get("ja-latn"));
            }
        }
        return builder.toString();
    }

    /**
     * Without main, only the requested locale's title is used, and it is empty if missing. With
     * main, a non-empty pictureLocal wins, then en, ja and ja-latn, and the locale title is kept
     * only when none of these exist. The text is split at the last slash and both parts are
     * trimmed: "A / B / C" gives ["A / B", "C"], and text with no slash gives [title, ""].
     */
    public String[] splitTitle(String locale, boolean main) {
        String title = titleMap.containsKey(locale) ? titleMap.get(locale) : "";
        if (main) {
            if (!TextUtils.isEmpty(pictureLocal)) {
                title = pictureLocal;
            } else if (titleMap.containsKey("en")) {
                title = titleMap.get("en");
            } else if (titleMap.containsKey("ja")) {
                title = titleMap.get("ja");
            } else if (titleMap.containsKey("ja-latn")) {
                title = titleMap.get("ja-latn");
            }
        }
        int pos = title.lastIndexOf('/');
        if (pos >= 0) {
            String artist = title.substring(0, pos).trim();
            String album = "";
            try {
                album = title.substring(pos + 1).trim();
            } catch (Exception ignored) {
            }
            return new String[]{artist, album};
        }
        return new String[]{title, ""};
    }

    @Override
    public String toString() {
        // Embedded line breaks spread the dump over three lines.
        return String.format(
                "catalog=%s, link=%s, release_date=%s, titles=%s, \n" +
                        "category=%s, classification=%s, picture_full=%s, \n" +
                        "performers=%s",
                catalog, link, releaseDate, titleMap,
                category, classification, pictureFull, titleList);
    }
}
