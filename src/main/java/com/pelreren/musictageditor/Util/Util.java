/*
 * Static helpers shared across the app. They copy stored preferences into Constant's static
 * fields, apply night mode and color overlays, name and locate lyric files, trim log folders to
 * size, convert text between charsets, and open, share and describe audio files through intents
 * and dialogs. loadPreferences must run before helpers that read what it stored, such as the lyric
 * file name and folder modes, the artist connector and the three tag source maps. Several helpers
 * build on each other: findLyricFile goes through buildLyricFile, baseNameOf and
 * getLyricDirectory. The log trimmers combine logFileExists, getLogFilePath and trimDirectory,
 * which measures folders with sizeOf.
 */
package com.pelreren.musictageditor.Util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.gson.reflect.TypeToken;

import app.tagger.core.listener.PathClickListener;
import app.download.Charset;
import app.download.ItemKind;
import app.feedback.JsonPrefs;
import tagedit.fields.SortKey;

import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.SongDetailActivity;
import com.pelreren.musictageditor.Util.Constant.AudioFormat;
import com.pelreren.musictageditor.Util.Constant.SearchCombinationTagsOption;
import com.pelreren.musictageditor.Util.Constant.TagsSource;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Has only static members. The mutable state it owns is viewIdSeed, and pinyinFormat is configured
 * once in the static block. Most settings live in Constant's fields, which loadPreferences and the
 * theme helpers write and the other helpers read.
 */
public class Util {
    /**
     * Seed for newViewId on SDK levels below 17. It starts at 1, and newViewId wraps it back to 1
     * after 16777215.
     */
    public static final AtomicInteger viewIdSeed = new AtomicInteger(1);

    /**
     * Deletes entries directly inside targetDirectory in the order
     * Constant.dirsFirstDateAscComparator gives, until the byte target is met. Nothing happens
     * unless the recursive size from sizeOf exceeds maxTotalSize. excludeFileName may be null to
     * delete without an exception.
     */
    public static void trimDirectory(File targetDirectory, String excludeFileName, final long preAllocSize, long maxTotalSize) {
        long currentSize = sizeOf(targetDirectory);
        if (currentSize > maxTotalSize) {
            // Frees whole preAllocSize blocks of the overshoot, deleting files in sorted order
            double currentToKeep = Math.floor(((double) (currentSize - preAllocSize)) / ((double) preAllocSize));
            try {
                // With preAllocSize 10485760 and a 31 MiB folder, currentToKeep is floor(21/10) =
                // 2, so 20 MiB is to be freed. With preAllocSize 0 the target is just currentSize
                // - maxTotalSize. The division above then only yields an unused double and never
                // throws. With 0 and 0 the whole folder size is the target.
                long allocatedSize = preAllocSize > 0 ? (long) currentToKeep * preAllocSize : currentSize - maxTotalSize;
                File[] sortedFiles = targetDirectory.listFiles();
                // listFiles returns null when the path is not a readable directory, and then
                // nothing is deleted.
                if (sortedFiles != null && sortedFiles.length > 0) {
                    Arrays.sort(sortedFiles, Constant.dirsFirstDateAscComparator);
                    for (File file : sortedFiles) {
                        // Stops once the freed byte count covers the target. The last file deleted
                        // can overshoot it, since whole files are removed.
                        if (allocatedSize <= 0) {
                            break;
                        } else if (excludeFileName == null || !file.getName().equals(excludeFileName)) {
                            // The target shrinks by the length read before the delete, whether or
                            // not delete succeeds.
                            allocatedSize -= file.length();
                            file.delete();
                        } else {
                            // Reaching the excluded name ends the whole method rather than
                            // skipping that entry, so everything after it in the sorted order is
                            // kept.
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // Any runtime failure while listing or deleting, such as a SecurityException, is
                // printed and ends the trim.
                e.printStackTrace();
            }
        }
    }

    /**
     * Any max at or above the batch_work_file_max_mb resource reads as unlimited, the same
     * threshold at which getBatchLimitBytes switches to Integer.MAX_VALUE megabytes. Smaller
     * values show as a number followed by MB.
     */
    public static String formatBatchLimit(Context context, int max) {
        return max >= context.getResources().getInteger(R.integer.batch_work_file_max_mb) ? context.getString(R.string.unlimited) : max + "MB";
    }

    /**
     * Caps the current version's java log folder at 10485760 bytes and uses the same size as the
     * block step. The existence check comes first because getLogFilePath creates the folder
     * through ensureExternalDir.
     */
    public static void trimJavaLogs(Context context) {
        if (logFileExists(context, getVersionCode(context), "java")) {
            trimDirectory(new File(getLogFilePath(context, getVersionCode(context), "java")), null, 10485760, 10485760);
        }
    }

    /**
     * Reads the stored default batch size in MB. It falls back to the resource of the same name,
     * and setDefaultBatchMb writes the same key.
     */
    public static int getDefaultBatchMb(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("batch_work_file_default_mb", context.getResources().getInteger(R.integer.batch_work_file_default_mb));
    }

    public static void setDefaultBatchMb(Context context, int mb) {
        // commit writes synchronously and blocks until the value is saved, unlike the apply used
        // in launchWithChosenApp.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("batch_work_file_default_mb", mb).commit();
    }

    /**
     * Stores the custom rename pattern under batch_work_rename_custom_pattern, also with a
     * blocking commit.
     */
    public static void setRenamePattern(Context context, String filenamePattern) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("batch_work_rename_custom_pattern", filenamePattern).commit();
    }

    /**
     * Encodes with the charset Charset.findByLocale picks for the default locale, or ISO8859_1
     * when it returns null. getLocalCharacterSetStringFromBytes is the matching decoder.
     */
    public static byte[] getBytesFromLocalString(String string) {
        byte[] bytes;
        try {
            Charset localCharset = Charset.findByLocale(Locale.getDefault());
            if (localCharset == null) {
                localCharset = Charset.ISO8859_1;
            }
            // getBytes with a charset name throws only for a name the runtime lacks, and that case
            // yields an empty array. Characters the charset cannot hold become its replacement
            // byte instead of throwing.
            bytes = string.getBytes(localCharset.charsetName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            bytes = new byte[0];
        }
        return bytes;
    }

    /**
     * Decodes through decodeBytes with the same locale-based charset choice as
     * getBytesFromLocalString. Text that charset can fully represent comes back unchanged after a
     * round trip.
     */
    public static String getLocalCharacterSetStringFromBytes(byte[] bytes) {
        Charset localCharset = Charset.findByLocale(Locale.getDefault());
        if (localCharset == null) {
            localCharset = Charset.ISO8859_1;
        }
        return decodeBytes(bytes, localCharset.charsetName);
    }

    /**
     * Returns a WebSearchPictures folder inside the external cache dir, creating it if missing. On
     * API 30 and up with no external cache, it uses the Cache_WebSearchPictures folder from
     * ensureExternalDir instead.
     */
    public static String getWebSearchPicturesDir(Context context){
        String path;
        File internalCacheDir = context.getExternalCacheDir();

        if (internalCacheDir == null && Build.VERSION.SDK_INT >= 30) {
            path = ensureExternalDir(context, "Cache_WebSearchPictures");
        } else {
            File searchPicturesDir = new File(internalCacheDir.getAbsolutePath() + File.separator + "WebSearchPictures");
            if(!searchPicturesDir.exists()) searchPicturesDir.mkdir();
            path = searchPicturesDir.getAbsolutePath();
        }
        return path;

    }

    /**
     * Starts from defaults and overlays stored values. The i-th string of
     * overwrite_options_default_values pairs with the i-th SearchCombinationTagsOption constant,
     * so the array must list them in enum order. An array longer than the enum throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Map<SearchCombinationTagsOption, Boolean> loadSearchCombinationOptions(Context context) {
        Map<SearchCombinationTagsOption, Boolean> defaultValues = new LinkedHashMap<>();
        String[] options_defaultvalues = context.getResources().getStringArray(R.array.overwrite_options_default_values);
        for (int i = 0; i < options_defaultvalues.length; i++) {
            defaultValues.put(SearchCombinationTagsOption.values()[i], Boolean.parseBoolean(options_defaultvalues[i]));
        }
        Map<SearchCombinationTagsOption, Boolean> value = JsonPrefs.getMap(PreferenceManager.getDefaultSharedPreferences(context), "search_combination_tags_options", new TypeToken<Map<SearchCombinationTagsOption, Boolean>>(){}.getType());
        // Stored entries replace only keys already present in the defaults. Options missing from
        // the array are dropped, and options not stored keep their defaults. The LinkedHashMap
        // keeps the array order. When getMap returns null the defaults stand.
        if (value != null) {
            for (Map.Entry<SearchCombinationTagsOption, Boolean> entry : value.entrySet()) {
                if (defaultValues.containsKey(entry.getKey())) {
                    defaultValues.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return defaultValues;
    }

    /**
     * Copies the stored settings into Constant, each with its resource default. Call it before
     * code reads those fields, and again after settings change. The label table and the three
     * source maps are built only while Constant.tagsSourceLabels is null, but their stored order
     * is reapplied on every call.
     */
    public static void loadPreferences(Context appContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        Constant.showFileTagsImage = sp.getBoolean("is_show_filetags_image", appContext.getResources().getBoolean(R.bool.is_show_filetags_image_defaultvalue));
        Constant.showAlbumArtImage = sp.getBoolean("is_show_albumart_image", appContext.getResources().getBoolean(R.bool.is_show_mediastore_albumart_image_defaultvalue));
        Constant.showFolderImage = sp.getBoolean("is_show_folder_image", appContext.getResources().getBoolean(R.bool.is_show_folder_image_defaultvalue));
        Constant.forceReplaceAlbumArt = sp.getBoolean("force_replace_albumart", appContext.getResources().getBoolean(R.bool.force_replace_albumart_defaultvalue));
        Constant.webSearchItemsLimit = sp.getInt("web_search_items_limit_count", appContext.getResources().getInteger(R.integer.web_search_items_limit_default_count));
        Constant.pictureSizeLimitKb = sp.getInt("picture_in_file_tags_size_limit", appContext.getResources().getInteger(R.integer.picture_in_file_tags_size_limit_default_kb));
        Constant.pictureFormatLimit = sp.getString("picture_in_file_tags_format_limit", appContext.getResources().getString(R.string.picture_in_file_tags_format_limit_defaultvalue));
        Constant.showDonateDialog = sp.getBoolean("is_show_donate_dialog", appContext.getResources().getBoolean(R.bool.is_show_donate_dialog_defaultvalue));
        Constant.downloadLyricTranslations = sp.getBoolean("download_lyric_translations", appContext.getResources().getBoolean(R.bool.download_lyric_translations_defaultvalue));
        Constant.dontDownloadOriginalLyric = sp.getBoolean("download_lyric_translations_dont_download_original_lyric", appContext.getResources().getBoolean(R.bool.download_lyric_translations_dont_download_original_lyric_defaultvalue));
        // List settings are stored as strings. NumberUtils.toInt turns null or non-numeric text
        // into 0 rather than throwing, so a bad value picks mode 0.
        Constant.lyricTranslationsFormat = NumberUtils.toInt(sp.getString("download_lyric_translations_after_format", appContext.getResources().getString(R.string.download_lyric_translations_after_default_value)));
        Constant.lyricTranslationsT2sMode = NumberUtils.toInt(sp.getString("download_lyric_translations_t2s_mode", appContext.getResources().getString(R.string.download_lyric_translations_t2s_mode_default_value)));
        Constant.lrcFilesSaveDirectoryMode = NumberUtils.toInt(sp.getString("lrcfiles_save_directory_mode", appContext.getResources().getString(R.string.lrcfiles_save_directory_mode_defaultvalues)));
        Constant.lrcFilesNameFormatMode = NumberUtils.toInt(sp.getString("lrcfiles_filename_format_mode", appContext.getResources().getString(R.string.lrcfiles_filename_format_mode_defaultvalues)));
        Constant.lyricAndTranslationConnector = sp.getString("connectors_lyric_and_tlyric", appContext.getResources().getString(R.string.connectors_lyric_and_tlyric_default_value));
        // These two custom connectors default to literal values, a space and a slash, instead of
        // resources. getArtistsConnector switches to the custom one.
        Constant.customLyricAndTranslationConnector = sp.getString("connectors_lyric_and_tlyric_custom", " ");
        Constant.artistsConnector = sp.getString("connectors_artists", appContext.getResources().getString(R.string.connectors_artists_default_value));
        Constant.customArtistsConnector = sp.getString("connectors_artists_custom", "/");
        Constant.lrcFilesSaveDirectory = sp.getString("lrcfiles_save_directory", "");
        Constant.removeLyricTimeTags = sp.getBoolean("remove_lyric_timetag", appContext.getResources().getBoolean(R.bool.remove_lyric_timetag_defaultvalue));
        Constant.reformatLyricTimeTags = sp.getBoolean("reformat_lyric_timetag", appContext.getResources().getBoolean(R.bool.reformat_lyric_timetag_defaultvalue));
        Constant.deleteLyricBlankLines = sp.getBoolean("delete_lyric_blank_text_lines", appContext.getResources().getBoolean(R.bool.delete_lyric_blank_text_lines_defaultvalue));
        Constant.deleteLyricHeadTags = sp.getBoolean("delete_lyric_head_tags", appContext.getResources().getBoolean(R.bool.delete_lyric_head_tags_defaultvalue));
        Constant.alwaysShowBatchButtons = sp.getBoolean("always_show_batch_buttons", appContext.getResources().getBoolean(R.bool.perf_always_show_batch_buttons_defaultvalue));
        Constant.ignoreVideos = sp.getBoolean("video_of_ignore_medias", appContext.getResources().getBoolean(R.bool.video_of_ignore_medias_defaultvalue));
        Constant.allowWrite163Key = sp.getBoolean("allow_comment_tag_write_163key", appContext.getResources().getBoolean(R.bool.allow_comment_tag_write_163key_defaultvalue));
        Constant.allowEditDffTags = sp.getBoolean("allow_edit_dff_file_tags", appContext.getResources().getBoolean(R.bool.allow_edit_dff_file_tags_defaultvalue));
        Constant.saveLrcFileWithTags = sp.getBoolean("allow_save_lrc_file_while_save_file_tags", appContext.getResources().getBoolean(R.bool.allow_save_lrc_file_while_save_file_tags_defaultvalue));
        Constant.lrcFilesEncoding = sp.getString("lrcfiles_encoding", appContext.getResources().getString(R.string.lrcfiles_encoding_defaultvalue));
        Constant.itunesCountry = sp.getString("tagsource_itunes_param_country", appContext.getResources().getString(R.string.itunes_param_country_defaultvalue));
        Constant.id3v2Mode = NumberUtils.toInt(sp.getString("id3v2_mode", appContext.getResources().getString(R.string.id3v2_mode_defaultvalue)));
        // Default web search criteria are title-or-filename, artist and album, stored as enum
        // names through toNameSet.
        Set<SortKey> defaultSearchCriteria = new HashSet<SortKey>();
        defaultSearchCriteria.add(SortKey.TITLE_OR_FILENAME);
        defaultSearchCriteria.add(SortKey.ARTIST);
        defaultSearchCriteria.add(SortKey.ALBUM);
        Set<String> sks = sp.getStringSet("web_search_criteria", toNameSet(defaultSearchCriteria));
        Set<SortKey> thisSks = new HashSet<>();
        for (String sk : sks) {
            try {
                // A stored name with no matching SortKey makes valueOf throw
                // IllegalArgumentException. That name is skipped so the others still load.
                SortKey key = SortKey.valueOf(sk);
                thisSks.add(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An empty result falls back to the three defaults. Otherwise the set must hold
        // TITLE_OR_FILENAME or FILENAME, so a stored {ARTIST} becomes {ARTIST, TITLE_OR_FILENAME}.
        if (thisSks.isEmpty()) {
            thisSks = new HashSet<>();
            thisSks.add(SortKey.TITLE_OR_FILENAME);
            thisSks.add(SortKey.ARTIST);
            thisSks.add(SortKey.ALBUM);
        } else if ((!thisSks.contains(SortKey.TITLE_OR_FILENAME) && !thisSks.contains(SortKey.FILENAME))) {
            thisSks.add(SortKey.TITLE_OR_FILENAME);
        }
        Constant.webSearchCriteria = thisSks;
        // Default tabs are album, artist and song, stored by their ItemKind names.
        Set<String> displayList = new HashSet<>();
        displayList.add(ItemKind.ALBUM.name());
        displayList.add(ItemKind.ARTIST.name());
        displayList.add(ItemKind.SONG.name());
        Constant.tabItems = sp.getStringSet("tab_items", displayList);
        Constant.durationOfIgnoreMedias = NumberUtils.toInt(sp.getString("duration_of_ignore_medias", appContext.getResources().getString(R.string.duraton_of_ignore_medias_default_value)));
        Set<String> editTagsSourcesList = sp.getStringSet("ignore_dirpaths", new HashSet<String>());
        // The stored set is copied into a new LinkedHashSet, so later edits to
        // Constant.ignoreDirPaths never change the set SharedPreferences handed out.
        Constant.ignoreDirPaths = new LinkedHashSet<>();
        Constant.ignoreDirPaths.addAll(editTagsSourcesList);

        // Once these maps exist they keep their instances, because the block is skipped while
        // tagsSourceLabels stays non-null.
        if (Constant.tagsSourceLabels == null) {
            Constant.tagsSourceLabels = new HashMap<>();
            final List<String> tagFieldIds = Arrays.asList(appContext.getResources().getStringArray(R.array.tags_source_values));
            final List<String> tagFieldLabelList = Arrays.asList(appContext.getResources().getStringArray(R.array.tags_source_entries));
            int i = 0;
            // Labels pair with ids by position. tags_source_entries needs at least as many items
            // as tags_source_values, otherwise get throws IndexOutOfBoundsException.
            for (String val : tagFieldIds) {
                Constant.tagsSourceLabels.put(val, tagFieldLabelList.get(i++));
            }
            // Each source map is a LinkedHashMap keyed by source id in resource order, so
            // sortTagsSources falls back to that order for equal seq values. The fresh TagsSource
            // objects are defaults that restoreTagsSourceOrder may replace.
            Constant.combinationTagsSources = new LinkedHashMap<>();
            List<String> sourceNames = Arrays.asList(appContext.getResources().getStringArray(R.array.combination_tags_source_values));
            for (String source : sourceNames) {
                Constant.combinationTagsSources.put(source, new TagsSource(appContext, source));
            }
            Constant.pictureTagsSources = new LinkedHashMap<>();
            List<String> sourcePictureTags = Arrays.asList(appContext.getResources().getStringArray(R.array.picture_tags_source_values));
            for (String source : sourcePictureTags) {
                Constant.pictureTagsSources.put(source, new TagsSource(appContext, source));
            }
            Constant.lyricTagsSources = new LinkedHashMap<>();
            List<String> sourceLyricTags = Arrays.asList(appContext.getResources().getStringArray(R.array.lyrics_tags_source_values));
            for (String source : sourceLyricTags) {
                Constant.lyricTagsSources.put(source, new TagsSource(appContext, source));
            }
        }
        // Stored order and settings are reapplied to all three maps on each call, swapping default
        // entries for the stored TagsSource objects.
        String tagsSourcePreferenceKey = "tags_sources_combination";
        Map<String, TagsSource> tagsSources = Constant.combinationTagsSources;
        restoreTagsSourceOrder(appContext, sp, tagsSourcePreferenceKey, tagsSources);
        String tagsSourcePreferenceKey2 = "tags_sources_picture";
        Map<String, TagsSource> tagsSources2 = Constant.pictureTagsSources;
        restoreTagsSourceOrder(appContext, sp, tagsSourcePreferenceKey2, tagsSources2);
        String tagsSourcePreferenceKey3 = "tags_sources_lyric";
        Map<String, TagsSource> tagsSources3 = Constant.lyricTagsSources;
        restoreTagsSourceOrder(appContext, sp, tagsSourcePreferenceKey3, tagsSources3);
        // A stored encoding of GBK18030 is rewritten to GB18030 and saved back. Later loads read
        // the corrected name and skip this step.
        if (Constant.lrcFilesEncoding.equals("GBK18030")) {
            Constant.lrcFilesEncoding = "GB18030";
            sp.edit()
                .putString("lrcfiles_encoding", Constant.lrcFilesEncoding)
                .commit();
        }
        if (!Constant.webSearchCriteria.contains(SortKey.TITLE_OR_FILENAME) && !Constant.webSearchCriteria.contains(SortKey.FILENAME)) {
            Constant.webSearchCriteria.add(SortKey.TITLE_OR_FILENAME);
        }

        // Whether .dff files count as tag-writable follows Constant.allowEditDffTags.
        boolean toggleDffEdit = Constant.allowEditDffTags;

        // isAudioFile only counts formats whose tagsWritable is set. This flag therefore also
        // decides whether the dff entry can make a file name count as audio.
        if (Constant.audioFormats.containsKey("dff")) {
            Constant.audioFormats.get("dff").tagsWritable = toggleDffEdit;
        }

    }

    /**
     * Sets AppCompat's default night mode from the dark_theme setting. On forces night, Off forces
     * day, and any other value follows the system. The mode is set only when it differs from the
     * current one, because a change makes AppCompat re-apply night mode to its activities. Clear
     * Constant.darkTheme to have a new stored choice read.
     */
    public static void applyDarkTheme(Context context) {
        // The stored choice is read only while Constant.darkTheme is null.
        if (Constant.darkTheme == null){
            Constant.darkTheme = PreferenceManager.getDefaultSharedPreferences(context).getString("dark_theme", context.getString(R.string.dark_theme_defaultvalue));
        }
        try {

            int nowDark = AppCompatDelegate.getDefaultNightMode();
            switch (Constant.darkTheme) {
                case "On": {
                    if (nowDark != AppCompatDelegate.MODE_NIGHT_YES) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                }
                case "Off": {
                    if (nowDark != AppCompatDelegate.MODE_NIGHT_NO) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                }
                default: {
                    if (nowDark != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies overlay styles to this context's theme. A black window background is applied when
     * night mode is on and black themes are allowed, then primary and accent color overlays found
     * by name. Each cached setting is read from preferences only while it is null, and one
     * SharedPreferences instance is reused when several are missing. Views inflated before this
     * keep the old values.
     */
    public static void applyThemeOverlays(Context context) {
        SharedPreferences sp = null;
        if (Constant.allowBlackTheme == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
            Constant.allowBlackTheme = sp.getBoolean("allow_black_theme", context.getResources().getBoolean(R.bool.allow_black_theme_defaultvalue));
        }
        if (Constant.primaryColor == null) {
            Constant.primaryColor = (sp == null ? PreferenceManager.getDefaultSharedPreferences(context) : sp).getInt("primary_color", context.getResources().getColor(R.color.primary_color_defaultvalue));
        }
        if (Constant.accentColor == null) {
            Constant.accentColor = (sp == null ? PreferenceManager.getDefaultSharedPreferences(context) : sp).getInt("accent_color", context.getResources().getColor(R.color.accent_color_defaultvalue));
        }

        try {
            // The style name uses the color's low 24 bits as six upper-case hex digits, so
            // 0xFF3F51B5 gives OverlayPrimaryColor3F51B5. Only colors with a style of that exact
            // name take effect.
            String primaryColorOverlay = String.format("OverlayPrimaryColor%06X", (0xFFFFFF & Constant.primaryColor));
            String accentColorOverlay = String.format("OverlayAccentColor%06X", (0xFFFFFF & Constant.accentColor));
            int primaryColorId = getStyleId(context, primaryColorOverlay);
            int accentColorId = getStyleId(context, accentColorOverlay);
            // Masking keeps only the night bits, so the comparison ignores the device type and
            // other uiMode bits.
            int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            Resources.Theme theme = context.getTheme();
            if (uiMode == Configuration.UI_MODE_NIGHT_YES && Constant.allowBlackTheme) {
                theme.applyStyle(R.style.OverlayWindowBackgroundBlack, true);
            }
            // getStyleId returns 0 when no style has that name, and the overlay is then skipped.
            if (primaryColorId != 0) {
                theme.applyStyle(primaryColorId, true);
            }
            if (accentColorId != 0) {
                theme.applyStyle(accentColorId, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clamps the MB limit to the batch resources and converts it to bytes. Below the minimum it is
     * raised to the minimum, and at or above the maximum it becomes Integer.MAX_VALUE MB. For
     * example, 50 gives 52428800 bytes. The 1024L factors make the multiplication long, so
     * Integer.MAX_VALUE MB does not overflow.
     */
    public static long getBatchLimitBytes(Context context, int limitMb) {
        int minMb = context.getResources().getInteger(R.integer.batch_work_file_min_mb);
        int maxMb = context.getResources().getInteger(R.integer.batch_work_file_max_mb);
        if (limitMb < minMb) limitMb = minMb;
        if (limitMb >= maxMb) limitMb = Integer.MAX_VALUE;
        return 1024L * 1024L * limitMb;
    }

    /**
     * Returns the lyric file the current name format would produce, placed in getLyricDirectory,
     * whether or not it exists. In modes 1 and 2 it returns null when title or artist is blank or
     * holds a slash, since a slash would add a path separator to the name.
     */
    public static File buildLyricFile(File audio, MusicTag.TextTag textTag) {
        String lrcfilename = null;
        // Constant.lrcFilesNameFormatMode selects the lyric file name pattern. Any value other than 1 or 2
        // uses the audio file's base name.
        switch (Constant.lrcFilesNameFormatMode) {
            case 1:
                // Artist - Title.lrc
                if (StringUtils.isNotBlank(textTag.title) &&
                        StringUtils.isNotBlank(textTag.artist) &&
                        !textTag.title.contains("/") &&
                        !textTag.artist.contains("/")) {
                    lrcfilename = textTag.artist + " - " + textTag.title + ".lrc";
                }
                break;
            case 2:
                // Title - Artist.lrc
                if (StringUtils.isNotBlank(textTag.title) &&
                        StringUtils.isNotBlank(textTag.artist) &&
                        !textTag.title.contains("/") &&
                        !textTag.artist.contains("/")) {
                    lrcfilename = textTag.title + " - " + textTag.artist + ".lrc";
                }
                break;
            case 0:
            default:
                // <audio file name>.lrc
                lrcfilename = baseNameOf(audio.getAbsolutePath()) + ".lrc";
                break;
        }
        // For example, with mode 0 and the audio file /music/a.mp3, the result is a.lrc in the
        // lyric folder. A null name passes through as null.
        return (lrcfilename == null) ? null : new File(getLyricDirectory(audio),lrcfilename);
    }

    /**
     * Lower-cases the name with Locale.US so case folding does not depend on the device language,
     * then tests each format's extension as a suffix. Only formats flagged tagsWritable count, so
     * a name matching only non-writable formats gives false.
     */
    public static boolean isAudioFile(String s) {
        AudioFormat format = null;
        for (AudioFormat candidate : Constant.audioFormats.values()) {
            if (s.toLowerCase(Locale.US).endsWith(candidate.extension) && candidate.tagsWritable) {
                format = candidate;
                break;
            }
        }
        return format != null;
    }

    /**
     * A charset equal to the GB18030 entry's name decodes as GB18030, falling back to GBK and then
     * GB2312 only when the earlier name is unsupported by the runtime. Any other charset decodes
     * directly. An unsupported name leaves the initial empty result instead of throwing.
     */
    public static String decodeBytes(byte[] bytes, String charset){
        String result = "";
        if (charset.equals(Charset.GB18030.charsetName)) {
            boolean decoded = false;
            try {
                result = new String(bytes, "GB18030");
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
                decoded = true;
            }
            // decoded is true here only when GB18030 was unsupported. It is reset to false when
            // GBK works, so GB2312 is tried only after both failed.
            if(decoded) {
                try{
                    result = new String(bytes, "GBK");
                    decoded = false;
                } catch (UnsupportedEncodingException e2) {
                    e2.printStackTrace();
                }
            }
            if(decoded) {
                try {
                    result = new String(bytes, "GB2312");
                } catch (UnsupportedEncodingException e2) {
                    e2.printStackTrace();
                }
            }
        } else {
            try {
                result = new String(bytes, charset);
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Turns the string back into bytes in originalName and reads those bytes as targetName. For
     * example, text wrongly decoded as ISO-8859-1 from GB18030 bytes regains those bytes and reads
     * correctly with targetName GB18030. For the GB18030 entry's name the encoder falls back
     * through GBK and GB2312 like decodeBytes.
     */
    public static String reencodeString(String original, String originalName, String targetName) {
        try {
            byte[] bytesOfOriginalString = null;
            if (originalName.equals(Charset.GB18030.charsetName)) {
                try {
                    bytesOfOriginalString = original.getBytes("GB18030");
                } catch (UnsupportedEncodingException e2) {
                    e2.printStackTrace();
                }
                // Each fallback runs only while the bytes are still null, that is, when every
                // earlier GB charset name was unsupported.
                if(bytesOfOriginalString == null) {
                    try{
                        bytesOfOriginalString = original.getBytes("GBK");
                    } catch (UnsupportedEncodingException e2) {
                        e2.printStackTrace();
                    }
                }
                if(bytesOfOriginalString == null) {
                    try{
                        bytesOfOriginalString = original.getBytes("GB2312");
                    } catch (UnsupportedEncodingException e2) {
                        e2.printStackTrace();
                    }
                }
            }else{
                bytesOfOriginalString = original.getBytes(originalName);
            }
            return new String(bytesOfOriginalString, targetName);
        } catch (UnsupportedEncodingException e3) {
            e3.printStackTrace();
            return "";
        }
    }

    /**
     * Reads the EXIF orientation of the image at path and rotates the bitmap by 90, 180 or 270
     * degrees. Mirrored and other orientation codes leave the angle at 0. With angle 0 and log
     * false, the given instance is returned. With log true, even 0 degrees passes through
     * createBitmap. A null bitmap gives null.
     */
    public static Bitmap rotateByExif(final Bitmap original, final String path, boolean log) {
        int angle = 0;
        try {
            ExifInterface ei = new ExifInterface(path);
            int orientationCode = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientationCode) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
            }
        } catch (Exception e) {
            // Any failure reading the EXIF data leaves the angle at 0.
            e.toString();
        }
        if(angle == 0 && !log) {
            return original;
        }
        final int w = (original == null) ? 0 : original.getWidth();
        final int h = (original == null) ? 0 : original.getHeight();
        final Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The rotation matrix makes createBitmap swap the width and height for 90 and 270 degrees.
        // filter true smooths the resampled pixels.
        final Bitmap bitmap = (original == null) ? null : Bitmap.createBitmap(original, 0, 0, w, h, matrix, true);
        return bitmap;
    }

    /**
     * Replaces entries in tagsSources with the stored TagsSource objects saved under key. Only ids
     * the map already holds are kept, so stored sources that no longer exist are ignored, and
     * sources never stored keep their defaults. The other source is always given seq
     * Integer.MAX_VALUE, the largest possible.
     */
    @SuppressWarnings("unchecked")
    public static void restoreTagsSourceOrder(Context appContext, SharedPreferences sp, String key, Map<String, TagsSource> tagsSources) {
        // When the list is null the map keeps its current entries unchanged.
        List<TagsSource> tss = JsonPrefs.getList(sp, key, new TypeToken<List<TagsSource>>() {}.getType());
        if(tss != null) {
            List<Integer> seqList = new ArrayList<>();
            for (TagsSource ts : tss) {
                if (tagsSources.containsKey(ts.tagsSource)) {
                    if(ts.tagsSource.equals(appContext.getString(R.string.tags_src_other))){
                        ts.seq = Integer.MAX_VALUE;
                    }
                    tagsSources.put(ts.tagsSource, ts);
                    seqList.add(ts.seq);
                }
            }
            // seqList holds the accepted stored seq values in ascending order. Only its
            // second-largest value is used, by the kuwo rule below.
            Collections.sort(seqList);
            TagsSource music163 = tagsSources.get(appContext.getString(R.string.tags_src_music163));
            TagsSource qq = tagsSources.get(appContext.getString(R.string.tags_src_qq));
            TagsSource xiami = tagsSources.get(appContext.getString(R.string.tags_src_xiami));
            TagsSource itunes = tagsSources.get(appContext.getString(R.string.tags_src_itunes));
            TagsSource kuwo = tagsSources.get(appContext.getString(R.string.tags_src_kuwo));
            // Entries stored with seq Integer.MAX_VALUE get a real position, but only when both
            // music163 and qq are in the map. xiami takes the larger of their seq values, and
            // itunes takes xiami's seq, or that same maximum when xiami is absent. For example,
            // music163 at 1 and qq at 2 move xiami from MAX_VALUE to 2.
            if(music163 != null && qq != null){
                if(xiami != null && xiami.seq == Integer.MAX_VALUE){
                    xiami.seq = Math.max(music163.seq, qq.seq);
                }
                if(itunes != null && itunes.seq == Integer.MAX_VALUE){
                    itunes.seq = (xiami != null) ? xiami.seq : Math.max(music163.seq, qq.seq);
                }
                // The size check keeps get(size - 2) in range. kuwo then takes the second-largest
                // stored seq.
                if(kuwo != null && kuwo.seq == Integer.MAX_VALUE && seqList.size() > 1){
                    kuwo.seq = seqList.get(seqList.size() - 2);
                }
            }
        }
    }

    /**
     * Starts intent with an app the user picks or with the one saved before. When the
     * keyUseLocalMusicApp flag is false, a dialog lists the other apps that handle the intent. The
     * pick is launched and its label, package and class saved, with the flag taken from the
     * checkbox. When the flag is true, the saved component is launched directly.
     */
    public static void launchWithChosenApp(final Context context, final Intent intent, final String keyUseLocalMusicApp, String keyLocalMusicApp, String keyLocalMusicAppPackage, String keyLocalMusicAppPackageClassName) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (!sp.getBoolean(keyUseLocalMusicApp, false)) {
            // toString returns the label because ArrayAdapter puts each item's toString into
            // text1.
            class ResolveItem {
                public String label;
                public Drawable icon;
                public String packageName;
                public String className;

                public ResolveItem(String label, Drawable icon, String packageName, String className) {
                    this.label = label;
                    this.icon = icon;
                    this.packageName = packageName;
                    this.className = className;
                }

                @Override
                public String toString() {
                    return label;
                }
            }
            final List<ResolveItem> items = new ArrayList<ResolveItem>();
            for (ResolveInfo resolveInfo : activities) {
                String packageName = resolveInfo.activityInfo.packageName;
                String className = resolveInfo.activityInfo.name;
                CharSequence label = resolveInfo.loadLabel(pm);
                Drawable icon = resolveInfo.loadIcon(pm);
                // Activities of this app's own package are left out, compared ignoring case.
                if (!packageName.equalsIgnoreCase(context.getPackageName())) {
                    items.add(new ResolveItem(label.toString(), icon, packageName, className));
                }
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.msg_please_choose_app);
            builder.setView(R.layout.dialog_choose_playmusic_intent);
            // The dialog's views exist only once show has inflated the layout set by resource id,
            // so the lookups come after it.
            final AlertDialog dialog = builder.show();
            final ListView lvIntents = (ListView) dialog.findViewById(R.id.lvIntents);
            final CheckBox cbDefault = (CheckBox) dialog.findViewById(R.id.cbDefault);
            lvIntents.setAdapter(new ArrayAdapter<ResolveItem>(context, android.R.layout.select_dialog_item, android.R.id.text1, items) {
                // Each row shows the app icon at 48 dp, converted with dpToPx, left of the label
                // with 8 dp of padding. setBounds is required because setCompoundDrawables draws
                // with the drawable's existing bounds.
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView)view.findViewById(android.R.id.text1);
                    int iconSizeDp = 48;
                    int iconSizePx = dpToPx(context, iconSizeDp);
                    items.get(position).icon.setBounds(0, 0, iconSizePx, iconSizePx);
                    textView.setCompoundDrawables(items.get(position).icon, null, null, null);
                    textView.setCompoundDrawablePadding(dpToPx(context, 8));
                    textView.setTextSize(18);
                    return view;
                }
            });
            lvIntents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // setClassName pins the intent to the chosen component. The choice is
                        // saved only after startActivity returns, so a failed launch stores
                        // nothing and shows the exception text.
                        intent.setClassName(items.get(position).packageName, items.get(position).className);
                        context.startActivity(intent);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString(keyLocalMusicApp, items.get(position).label);
                        editor.putString(keyLocalMusicAppPackage, items.get(position).packageName);
                        editor.putString(keyLocalMusicAppPackageClassName, items.get(position).className);
                        editor.putBoolean(keyUseLocalMusicApp, cbDefault.isChecked());
                        editor.apply();
                    } catch (Exception e) {
                        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                    }
                    // Dismissed whether or not the launch worked.
                    dialog.dismiss();
                }
            });
        } else {
            String appName = sp.getString(keyLocalMusicApp, null);
            String pkgName = sp.getString(keyLocalMusicAppPackage, null);
            String className = sp.getString(keyLocalMusicAppPackageClassName, null);
            boolean installed = false;
            // A blank saved package or class counts as not installed and leads to the reset below.
            if (!StringUtils.isBlank(pkgName) && !StringUtils.isBlank(className)) {
                try {
                    // getApplicationInfo throws NameNotFoundException for a package that is not
                    // installed, which is how presence is tested. The saved class is not checked
                    // here, so a missing activity surfaces at startActivity as a toast.
                    context.getPackageManager().getApplicationInfo(pkgName, 0);
                    installed = true;
                } catch (PackageManager.NameNotFoundException e) {
                    // the saved app is gone, fall back to choosing again
                }
            }
            if (installed) {
                try {
                    intent.setClassName(pkgName, className);
                    context.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                }
            } else {
                // apply updates the in-memory value at once, so the recursive call reads false and
                // opens the chooser dialog instead of coming back here.
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(keyUseLocalMusicApp, false);
                editor.apply();
                launchWithChosenApp(context, intent, keyUseLocalMusicApp, keyLocalMusicApp, keyLocalMusicAppPackage, keyLocalMusicAppPackageClassName);
            }
        }
    }

    /**
     * hasReadPermission decides whether MediaStore is queried at all. The audio row is matched on
     * its DATA column equal to the absolute path.
     */
    public static Uri fileUri(Context context, File file, boolean hasReadPermission){

        if(Build.VERSION.SDK_INT >= 24){
            // Prefers the MediaStore content uri, falls back to the FileProvider uri
            if (hasReadPermission) {
                Cursor c = null;
                try {
                    c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
                    // A null cursor throws here and is caught, so it falls through to the
                    // FileProvider uri just like an empty result.
                    if (c.moveToNext() && c.getColumnCount() > 0) {
                        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            // The manifest must declare a FileProvider with authority equal to the package name
            // plus .provider that covers this file's path, or getUriForFile throws
            // IllegalArgumentException.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        } else{
            return Uri.fromFile(file);
        }
    }

    /**
     * Below API 17, ids come from viewIdSeed through a compare-and-set loop, so concurrent callers
     * never get the same value and a lost race just retries. The value before the increment is
     * returned, and 16777215 wraps to 1. On API 17 and up the loop never runs and
     * View.generateViewId supplies the id.
     */
    public static int newViewId() {
        while (Build.VERSION.SDK_INT < 17) {
            int result = viewIdSeed.get();
            int newValue = result + 1;
            if (newValue > 16777215) newValue = 1;
            if (viewIdSeed.compareAndSet(result, newValue))
                return result;
        }
        return View.generateViewId();
    }

    /**
     * Returns -1, 0 or 1 by comparison, not subtraction, so comparing Long.MIN_VALUE with 1 cannot
     * overflow.
     */
    public static int compareLongs(long a, long b) {
        return a < b ? -1 : a == b ? 0 : 1;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel. For example, 8 dp at density
     * 1.33 is 10.64 px, and adding 0.5 gives 11.14, which truncates to 11 rather than 10.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Bolds only the first occurrence of matched, case-sensitively. No match leaves the text
     * plain. SPAN_INCLUSIVE_EXCLUSIVE also bolds text inserted at the span's start but not at its
     * end.
     */
    public static SpannableString highlightMatch(String original, String matched) {
        SpannableString spannableString = new SpannableString(original);
        int i = original.indexOf(matched);
        int len = matched.length();
        if (i >= 0)
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), i, i + len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Returns the file buildLyricFile names when it exists. Otherwise, with a non-zero
     * lrcFilesSaveDirectoryMode, it returns the audio base name plus .lrc next to the audio file
     * without checking that it exists. For example, /music/a.mp3 gives /music/a.lrc. In mode 0 a
     * missing file gives null.
     */
    public static File findLyricFile(File audio, MusicTag.TextTag textTag) {
        File result = buildLyricFile(audio, textTag);
        if (result != null && result.exists()) {
            return result;
        } else if (Constant.lrcFilesSaveDirectoryMode != 0) {
            return new File(audio.getParent() + File.separator + baseNameOf(audio.getAbsolutePath()) + ".lrc");
        }
        return null;
    }

    /**
     * Creates the directory with its parents when missing, and creates the empty file only when
     * createIfNotExist is set. Every failure becomes an IOException naming the path. An existing
     * non-directory at directory is rejected. With createIfNotExist false it only builds the File
     * object.
     */
    public static File createFileIn(String directory, String filename, boolean createIfNotExist) throws IOException {
        File dir = new File(directory);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Create directory " + dir.getAbsolutePath() + " failed.");
        }
        if (!dir.isDirectory()) {
            throw new IOException(directory + " isn't a folder.");
        }
        final File result = new File(directory, filename);
        if (createIfNotExist && !result.exists()) {
            try {
                if(!result.createNewFile()) {
                    throw new IOException("Create file " + result.getAbsolutePath() + " failed.");
                }
            } catch (Exception e) {
                throw new IOException("Create file " + result.getAbsolutePath() + " failed," + e.getMessage());
            }
        }
        return result;
    }

    /**
     * The thresholds are 1000, 1024000 and 1048576000 bytes while the divisors are powers of 1024,
     * so a unit switches before a full 1024 of the smaller unit. For example, 1000 bytes shows
     * 0.98KB and 1048576 bytes shows 1.00MB. The comma flag adds locale grouping, so 1023999 bytes
     * shows 1,000.00KB in an English locale.
     */
    public static String formatFileSize(long sizeInByte) {
        if (sizeInByte < 1000) {
            return String.format("%dByte", sizeInByte);
        } else if (sizeInByte < 1024000) {
            return String.format("%,.2fKB", sizeInByte/1024.0);
        } else if (sizeInByte < 1048576000) {
            return String.format("%,.2fMB", sizeInByte/1024.0/1024.0);
        } else {
            return String.format("%,.2fGB", sizeInByte/1024.0/1024.0/1024.0);
        }
    }

    /**
     * The root path gets / instead of the empty name File gives it. A null file gives an empty
     * string.
     */
    public static String getFileNameSafe(File file) {
        if (file == null || file.getName() == null) {
            return "";
        } else if (file.getPath().equals("/")) {
            return "/";
        } else {
            return file.getName();
        }
    }

    /**
     * Returns the suffix from the last dot, dot included, so song.mp3 gives .mp3. A name with no
     * dot, or whose only dot is its first character such as .nomedia, gives an empty string.
     */
    public static String getExtension(String url) {
        final int j = url.lastIndexOf('.');
        return j > 0 ? url.substring(j) : "";
    }

    /**
     * Hex-encodes the 16-byte MD5 digest in lower case, two digits per byte, so the result is
     * always 32 characters. & 255 turns a negative byte such as -1 into 255 (ff), and values up to
     * 15 get a leading 0, so 10 becomes 0a. It returns null only when the runtime has no MD5.
     */
    public static String md5Hex(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte toHex : digest) {
                int hex = toHex & 255;
                if (hex <= 15) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(hex));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps enabled sources in their given order, but always drops the other source, even when
     * enabled. hasOtherSource reports that one separately.
     */
    public static List<TagsSource> filterUsedSources(Context context, List<TagsSource> originSources) {
        List<TagsSource> sources = new ArrayList<>();
        for (TagsSource ts : originSources) {
            if(ts.isUse && !ts.tagsSource.equals(context.getString(R.string.tags_src_other))){
                sources.add(ts);
            }
        }
        return sources;
    }

    /**
     * Returns a new list of the map's values by ascending seq and leaves the map itself untouched.
     * Collections.sort is stable, so equal seq values keep the map's iteration order, which is
     * resource order for the maps loadPreferences builds.
     */
    public static List<TagsSource> sortTagsSources(Map<String, TagsSource> tagsSources) {
        List<TagsSource> tagTss = new ArrayList<>(tagsSources.values());
        Collections.sort(tagTss, new Comparator<TagsSource>() {
            public int compare(TagsSource a, TagsSource b) {
                return a.seq - b.seq;
            }
        });
        return tagTss;
    }

    /**
     * Converts keys to their enum names. This is the form stored in the web_search_criteria set
     * and parsed back with SortKey.valueOf in loadPreferences.
     */
    public static Set<String> toNameSet(Set<SortKey> sks) {
        Set<String> strs = new HashSet<>();
        for (SortKey sk : sks){
            strs.add(sk.name());
        }
        return strs;
    }

    // Swaps in a handler that forwards button clicks without dismissing the dialog
    public static void hookDialogHandler(Dialog dialog) {
        // Reaches the dialog's private mAlert field and the controller's mHandler by reflection.
        // getDeclaredField searches only the runtime class itself, not its superclasses, so the
        // dialog must be an instance of the exact class that declares mAlert, with those field
        // names. Any failure is printed and the dialog keeps its stock handler.
        try {
            Field mAlertField = dialog.getClass().getDeclaredField("mAlert");
            mAlertField.setAccessible(true);
            Object mAlertController = mAlertField.get(dialog);
            Field mHandlerField = mAlertController.getClass().getDeclaredField("mHandler");
            mHandlerField.setAccessible(true);
            mHandlerField.set(mAlertController, new DialogHandler(dialog));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the button messages the alert controller posts. For positive, negative and neutral
     * it calls the listener carried in msg.obj with the dialog and button id. Every other message
     * id is ignored.
     */
    public static class DialogHandler extends Handler {

        /**
         * Held weakly so a queued message does not keep a closed dialog alive. Once it is
         * collected, get returns null and the listener receives null.
         */
        public WeakReference<DialogInterface> mDialog;

        public DialogHandler(DialogInterface dialog) {
            mDialog = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DialogInterface.BUTTON_POSITIVE:
                case DialogInterface.BUTTON_NEGATIVE:
                case DialogInterface.BUTTON_NEUTRAL:
                    // The cast is unchecked, so the controller must post the click listener as obj
                    // for these three ids.
                    DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) msg.obj;
                    listener.onClick(mDialog.get(), msg.what);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows a share chooser that leaves out this app's own activities. On API 24 and up, this
     * app's components go into EXTRA_EXCLUDE_COMPONENTS, and nothing is shown when no other app
     * resolves. Below 24 that extra is not available, so one LabeledIntent is built per other app
     * instead.
     */
    public static void showShareChooser(Context context, Intent target) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(target, 0);
        if (Build.VERSION.SDK_INT >= 24){
            List<ComponentName> names = new ArrayList<>();
            for (ResolveInfo resolveInfo : activities) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                if (activityInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                    names.add(new ComponentName(activityInfo.packageName, activityInfo.name));
                }
            }
            if (names.size() < activities.size()) {
                Intent chooser = Intent.createChooser(target, context.getString(R.string.title_share));
                // ComponentName is Parcelable, so the list fits the Parcelable array the extra
                // expects.
                chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, names.toArray(new Parcelable[0]));
                context.startActivity(chooser);
            }
        } else {
            List<Intent> targets = new ArrayList<>();
            for (ResolveInfo resolveInfo : activities) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                if (!activityInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                    Intent intent = new LabeledIntent(target, activityInfo.packageName, resolveInfo.loadLabel(context.getPackageManager()), resolveInfo.icon);
                    intent.setClassName(activityInfo.packageName, activityInfo.name);
                    targets.add(intent);
                }
            }
            if (!targets.isEmpty()) {
                // remove(0) makes the first target the chooser's base intent, so it is not also
                // listed among the initial intents. With no other app, nothing is shown.
                Intent chooser = Intent.createChooser(targets.remove(0), context.getString(R.string.title_share));
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[]{}));
                context.startActivity(chooser);
            }
        }
    }

    /**
     * Views the uri as audio through launchWithChosenApp with the play-music preference keys. The
     * user picks a player once, and with the checkbox ticked, later calls go straight to it.
     */
    public static void openAudio(Context context, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            addLaunchFlags(intent);
            intent.setDataAndType(uri, "audio/*");
            launchWithChosenApp(context, intent, "useDefaultPlayMusicApp", "defaultPlayMusicAppName", "defaultPlayMusicAppPackageContext", "defaultPlayMusicAppPackageClassName");
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows tags and audio properties of a regular file in dialog_property. A directory or missing
     * path shows nothing. The tags are loaded on the calling thread before the dialog is built.
     */
    public static void showFileProperties(Context context, MusicInfo mi) {
        final File file = new File(mi.path);
        if (!file.isFile()) {
            return;
        }
        mi.loadTags(0, true);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_file_property);
        builder.setView(R.layout.dialog_property);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.show();
        final TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        final TextView tvArtist = (TextView) dialog.findViewById(R.id.tvArtist);
        final TextView tvAlbum = (TextView) dialog.findViewById(R.id.tvAlbum);
        final TextView tvYear = (TextView) dialog.findViewById(R.id.tvYear);
        final TextView tvTrack = (TextView) dialog.findViewById(R.id.tvTrack);
        final TextView tvDisc = (TextView) dialog.findViewById(R.id.tvDisc);
        final TextView tvGenre = (TextView) dialog.findViewById(R.id.tvGenre);
        final TextView tvAlbumartist = (TextView) dialog.findViewById(R.id.tvAlbumartist);
        final TextView tvComposer = (TextView) dialog.findViewById(R.id.tvComposer);
        final TextView tvLyricist = (TextView) dialog.findViewById(R.id.tvLyricist);
        final TextView tvComment = (TextView) dialog.findViewById(R.id.tvComment);
        final TextView tvTagNames = (TextView) dialog.findViewById(R.id.tvTagNames);
        final TextView tvSize = (TextView) dialog.findViewById(R.id.tvSize);
        final TextView tvUpdatetime = (TextView) dialog.findViewById(R.id.tvUpdatetime);
        final TextView tvFilepath = (TextView) dialog.findViewById(R.id.tvFilepath);
        final TextView tvAudioPropertiesBitsPerSample = (TextView) dialog.findViewById(R.id.tvAudioPropertiesBitsPerSample);
        final TextView tvAudioPropertiesChannels = (TextView) dialog.findViewById(R.id.tvAudioPropertiesChannels);
        final TextView tvAudioPropertiesSampleRate = (TextView) dialog.findViewById(R.id.tvAudioPropertiesSampleRate);
        final TextView tvAudioPropertiesBitrate = (TextView) dialog.findViewById(R.id.tvAudioPropertiesBitrate);
        final TextView tvAudioPropertiesDuration = (TextView) dialog.findViewById(R.id.tvAudioPropertiesDuration);
        tvTitle.setText(mi.textTags.title);
        tvArtist.setText(mi.textTags.artist);
        tvAlbum.setText(mi.textTags.album);
        tvYear.setText(mi.textTags.year);
        // Track and disc show their text form only when the number is positive, so 0 leaves the
        // row empty.
        tvTrack.setText(mi.textTags.track > 0 ? mi.textTags.trackStr : "");
        tvDisc.setText(mi.textTags.disc > 0 ? mi.textTags.discStr : "");
        tvGenre.setText(mi.textTags.genre);
        tvAlbumartist.setText(mi.textTags.albumArtist);
        tvComposer.setText(mi.textTags.composer);
        tvLyricist.setText(mi.textTags.lyricist);
        tvComment.setText(mi.textTags.comment);
        tvTagNames.setText(mi.textTags.tagTypeNames);
        tvSize.setText(formatFileSize(file.length()));
        // Formats the modification time in the device's default locale and time zone.
        tvUpdatetime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(file.lastModified())));
        tvFilepath.setText(mi.path);
        if (TextUtils.isEmpty(mi.textTags.tagTypeNames))
            dialog.findViewById(R.id.trTagNames).setVisibility(View.GONE);
        // Null audio properties show as 0 through defaultIfNull.
        tvAudioPropertiesBitsPerSample.setText(ObjectUtils.defaultIfNull(mi.numTags.bitsPerSample, 0) + "");
        tvAudioPropertiesChannels.setText(ObjectUtils.defaultIfNull(mi.numTags.channels, 0) + "");
        tvAudioPropertiesSampleRate.setText(ObjectUtils.defaultIfNull(mi.numTags.sampleRate, 0) + "Hz");
        tvAudioPropertiesBitrate.setText(ObjectUtils.defaultIfNull(mi.numTags.bitrate, 0) + "kbps");
        int duration = ObjectUtils.defaultIfNull(mi.numTags.durationMs, 0);
        // Milliseconds split into h:mm:ss.mmm at one hour or more, else m:ss.mmm. For example,
        // 3723456 ms gives 1:02:03.456 and 185004 ms gives 3:05.004.
        int totalSeconds = duration / 1000;
        if (totalSeconds / 3600 > 0) {
            tvAudioPropertiesDuration.setText(String.format("%d:%02d:%02d.%03d", totalSeconds / 3600, (totalSeconds % 3600) / 60, totalSeconds % 60, duration - totalSeconds * 1000));
        } else {
            tvAudioPropertiesDuration.setText(String.format("%d:%02d.%03d", totalSeconds / 60, totalSeconds % 60, duration - totalSeconds * 1000));
        }
        tvFilepath.setOnClickListener(new PathClickListener(context));
    }

    /**
     * Scans a single path with a null MIME type list, so the scanner infers the type itself. A
     * null listener is replaced by a no-op so the callback always has a target.
     */
    public static void scanFile(Context context, String path, MediaScannerConnection.OnScanCompletedListener listener) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null,
                listener == null ? new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String s, Uri uri) {

                    }
                } : listener);
    }

    /**
     * Opens an existing file through ACTION_VIEW with mimeType. log is passed to fileUri as
     * hasReadPermission, so it decides whether a MediaStore uri is tried. A missing file, or a
     * failed launch such as no app for the type, shows a toast instead.
     */
    public static void openFile(Context context, String path, String mimeType, boolean log) {
        final File file = new File(path);
        if (!file.exists()) {
            Toast.makeText(context, R.string.msg_cannot_read_file, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri(context, file, log), mimeType);
            addLaunchFlags(intent);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, String.format(context.getString(R.string.msg_cannot_open_app), mimeType), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * NEW_TASK lets a non-activity context, such as the application, start the activity. From API
     * 24, the read grant gives the receiving app temporary access to the content uri that fileUri
     * or a FileProvider produces.
     */
    public static void addLaunchFlags(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * Runtime permissions start at API 23 (M). Below that the install-time grant applies and it
     * returns true.
     */
    public static boolean hasStoragePermission(Context context) {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tests for log/<version>/<logName> under the external files dir, and gives false when that
     * dir is null. The trimmers call it before getLogFilePath, which would create the folder
     * through ensureExternalDir.
     */
    public static boolean logFileExists(Context context, long version, String logName){
        File logRootDir = context.getExternalFilesDir("log");
        if(logRootDir != null && logRootDir.exists()){
            File versionDir = new File(logRootDir.getAbsolutePath() + File.separator + version);
            if(versionDir.exists()){
                return new File(versionDir.getAbsolutePath() + File.separator + logName).exists();
            }
        }
        return false;
    }

    /**
     * Same test one level up, log/<logName>, with no version folder.
     */
    public static boolean logFileExists(Context context, String logName){
        File logRootDir = context.getExternalFilesDir("log");
        if(logRootDir != null && logRootDir.exists()){
            return new File(logRootDir.getAbsolutePath() + File.separator + logName).exists();
        }
        return false;
    }

    /**
     * Recursively sums file lengths, and a directory contributes only its contents. An unreadable
     * folder with a null listing counts as 0, and so does a missing path, because File.length
     * returns 0 for it.
     */
    public static long sizeOf(File file) {
        long size = 0;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if(files != null && files.length > 0) {
                for (File subFile : files) {
                    size += sizeOf(subFile);
                }
            }
        } else {
            size = file.length();
        }
        return size;
    }

    /**
     * Resolves log/<version>/<logName> under the external files dir, creating it as a folder. The
     * log path is therefore a directory, which the trimmers prune with trimDirectory.
     */
    public static String getLogFilePath(Context context, long version, String logName){
        return ensureExternalDir(context, "log" + File.separator + version + File.separator + logName);
    }

    /**
     * Returns the file name without its last extension, so /a/b.song.mp3 gives b.song. A dot at
     * the start of the name, as in /a/.lrc, or one only in a folder name, as in /a.b/c, is not an
     * extension, and the whole name is returned.
     */
    public static String baseNameOf(String path){
        int sep = path.lastIndexOf(File.separatorChar);
        int dot = path.lastIndexOf('.');
        if(dot > 0 && dot > sep + 1){
            return path.substring(sep + 1, dot);
        }
        return  path.substring(sep + 1);
    }

    /**
     * Returns combination sources by seq as a fresh list each call. loadPreferences must have
     * built the map first.
     */
    public static List<TagsSource> getCombinationSources() {
        return sortTagsSources(Constant.combinationTagsSources);
    }

    /**
     * For each version from 7 up to one below the current version code, empties the java and
     * native log folders. Sizes 0 and 0 make the whole folder size the amount to free. The folders
     * themselves remain, and an empty one is skipped, since trimDirectory needs a size above 0.
     */
    public static void trimOldLogs(Context context) {
        for (long version = 7; version < getVersionCode(context); version++) {
            if (logFileExists(context, version, "java")) {
                trimDirectory(new File(getLogFilePath(context, version, "java")), null, 0, 0);
            }
            if (logFileExists(context, version, "native")) {
                trimDirectory(new File(getLogFilePath(context, version, "native")), null, 0, 0);
            }
        }
    }

    /**
     * Sends the uri as EXTRA_STREAM with a wildcard type through showShareChooser, which leaves
     * out this app. Any failure shows the exception text.
     */
    public static void shareAudio(Context context, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            addLaunchFlags(intent);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, "");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            showShareChooser(context, intent);
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", text));
        Toast.makeText(context, R.string.msg_copytoclipdone, Toast.LENGTH_SHORT).show();
    }

    /**
     * True when the other source is in the list and enabled, the one filterUsedSources leaves out.
     */
    public static boolean hasOtherSource(Context context, List<TagsSource> tagsSources){
        for(TagsSource ts : tagsSources){
            if(ts.isUse && ts.tagsSource.equals(context.getString(R.string.tags_src_other))){
                return true;
            }
        }
        return false;
    }

    /**
     * Removes MediaStore audio rows whose DATA equals path and returns how many went. The file
     * itself is untouched. Any failure, such as a SecurityException for rows this app may not
     * change, returns -1, so callers can tell failure from zero rows.
     */
    public static int deleteMediaByPath(Context context, String path) {
        try {
            ContentResolver resolver = context.getContentResolver();
            return resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + " = ?", new String[] {path});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static String getArtistsConnector() {
        String connector = Constant.artistsConnector;
        // "Custom" means the connector stored in Constant.customArtistsConnector is used instead of
        // the preset.
        if (StringUtils.equals(connector, "Custom")) {
            connector = Constant.customArtistsConnector;
        }
        return connector;
    }

    /**
     * Any value outside the min and max KB resources shows as the maximum with the kb string
     * appended, matching the clamp in getPictureSizeLimitKb. Unlike the batch and search
     * formatters, the top value never reads as unlimited.
     */
    public static String formatPictureLimit(Context context, int max) {
        int minKb = context.getResources().getInteger(R.integer.picture_in_file_tags_size_limit_min_kb);
        int maxKb = context.getResources().getInteger(R.integer.picture_in_file_tags_size_limit_max_kb);
        if (max < minKb || max > maxKb) max = maxKb;
        return max + context.getString(R.string.kb);

    }

    /**
     * Returns a path string, which buildLyricFile joins with the lyric file name.
     */
    public static String getLyricDirectory(File file) {
        String result;
        // The custom lyrics path is used only when lrcFilesSaveDirectoryMode is non-zero and the directory
        // already exists. Otherwise the audio file's folder is used.
        if (Constant.lrcFilesSaveDirectoryMode != 0 && new File(Constant.lrcFilesSaveDirectory).exists()) {
            result = Constant.lrcFilesSaveDirectory;
        } else {
            result = file.getParent();
        }
        return result;
    }

    /**
     * Cuts at the last dot unless it is the first character, so song.mp3 gives song and .nomedia
     * stays as it is. Unlike baseNameOf it ignores path separators, so it expects a bare file
     * name.
     */
    public static String stripExtension(String filename){
        int dot = filename.lastIndexOf('.');
        if(dot > 0) {
            return filename.substring(0, dot);
        }
        return filename;
    }

    /**
     * Values below the minimum, or at or above the maximum, become the maximum, which
     * formatSearchLimit shows as unlimited. Values in range pass unchanged.
     */
    public static int clampSearchLimit(Context context, int value){
        int minCount = context.getResources().getInteger(R.integer.web_search_items_limit_min_count);
        int maxCount = context.getResources().getInteger(R.integer.web_search_items_limit_max_count);
        if (value < minCount || value >= maxCount){
            return maxCount;
        }
        return value;
    }

    /**
     * Returns the absolute path of the named folder under the app's external files dir.
     * getExternalFilesDir normally creates it already, and mkdir covers only the last path
     * component if it does not.
     */
    public static String ensureExternalDir(Context context, String path){
        File retFile = context.getExternalFilesDir(path);
        if(!retFile.exists()) retFile.mkdir();
        return retFile.getAbsolutePath();
    }

    public static List<TagsSource> getLyricSources() {
        return sortTagsSources(Constant.lyricTagsSources);
    }

    public static void trimNativeLogs(Context context) {
        // Existence is checked on the same version path that getNativeLogDir returns.
        if (logFileExists(context, getVersionCode(context), "native")) {
            // Same 10485760-byte cap and block size as trimJavaLogs, applied to the native log
            // folder.
            trimDirectory(new File(getNativeLogDir(context)), null, 10485760, 10485760);
        }
    }

    /**
     * Matches any character from U+4E00 to U+9FA5 in the CJK Unified Ideographs block. CJK
     * punctuation and the extension blocks do not count.
     */
    public static boolean containsChinese(String text) {
        return Pattern.compile("[\\u4e00-\\u9fa5]").matcher(text).find();
    }

    /**
     * Uses the same bounds as clampSearchLimit. Any value it would turn into the maximum reads as
     * unlimited, and others get the items string appended.
     */
    public static String formatSearchLimit(Context context, int max) {
        int minCount = context.getResources().getInteger(R.integer.web_search_items_limit_min_count);
        int maxCount = context.getResources().getInteger(R.integer.web_search_items_limit_max_count);
        if (max < minCount || max >= maxCount) {
            return context.getString(R.string.unlimited);
        }
        return max + context.getString(R.string.items);
    }

    /**
     * Returns the folder log/<path> under external files, created when missing. getEditTagsDir
     * uses it for edittags.
     */
    public static String getLogDir(Context context, String path) {
        return ensureExternalDir(context, "log" + File.separator + path);
    }

    public static List<TagsSource> getPictureSources() {
        return sortTagsSources(Constant.pictureTagsSources);
    }

    public static int getBatchMaxMb(Context context) {
        return context.getResources().getInteger(R.integer.batch_work_file_max_mb);
    }

    /**
     * Looks up a style by name in this package. getIdentifier returns 0 when none exists, which
     * applyThemeOverlays uses to skip an overlay.
     */
    public static int getStyleId(Context context, String styleId) {
        try {
            Context targetContext = context.getApplicationContext();
            Resources targetResources = targetContext.getResources();
            return targetResources.getIdentifier(styleId, "style", context.getPackageName());
        } catch (Exception unused) {
            return 0;
        }
    }

    /**
     * Compares case-insensitively after trimming and accepts jpeg, png, bmp and gif, plus the
     * image/jpg alias. image/webp is not accepted here, although extensionForMime maps it.
     */
    public static boolean isImageMime(String mime) {
        if (mime == null) return false;
        String mimeType = mime.trim();
        return mimeType.equalsIgnoreCase("image/jpeg")
                || mimeType.equalsIgnoreCase("image/jpg")
                || mimeType.equalsIgnoreCase("image/png")
                || mimeType.equalsIgnoreCase("image/bmp")
                || mimeType.equalsIgnoreCase("image/gif");
    }

    public static int getBatchMinMb(Context context) {
        return context.getResources().getInteger(R.integer.batch_work_file_min_mb);
    }

    /**
     * getBytes without a charset uses the platform default, which on Android is UTF-8.
     */
    public static String md5Of(String text) {
        return md5Hex(text.getBytes());
    }

    /**
     * An unsupported charset name yields an empty array, like getBytesFromLocalString.
     */
    public static byte[] getBytesFromString(String string, String charset) {
        byte[] bytes;
        try {
            bytes = string.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            bytes = new byte[0];
        }
        return bytes;
    }

    public static String getCacheDirPath(Context context) {
        return getCacheDir(context).getAbsolutePath();
    }

    /**
     * Maps image MIME types to an extension including the dot, with both jpeg spellings giving
     * .jpg. Anything else, including null, gives an empty string.
     */
    public static String extensionForMime(String s) {
        if (s == null) return "";
        String m = s.trim();
        if (m.equalsIgnoreCase("image/jpeg") || m.equalsIgnoreCase("image/jpg")) return ".jpg";
        if (m.equalsIgnoreCase("image/png")) return ".png";
        if (m.equalsIgnoreCase("image/bmp")) return ".bmp";
        if (m.equalsIgnoreCase("image/gif")) return ".gif";
        if (m.equalsIgnoreCase("image/webp")) return ".webp";
        return "";
    }

    /**
     * Shows what MediaStore holds for filePath in the shared dialog_property layout. Rows that
     * only apply to files are hidden and the add time, id and album art rows are shown. Nothing
     * appears when no row matches. Any failure is printed, and the cursor is closed in finally.
     */
    public static void showMediaStoreProperties(Context context, String filePath) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            // A null projection fetches every column, since several are read by name with
            // getColumnIndexOrThrow.
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + "=?", new String[]{filePath}, null);
            if (cursor != null && cursor.moveToNext()) {
                final MusicInfo mi = new MusicInfo(StringUtils.defaultString(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))), StringUtils.defaultString(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))), false);
                mi.songId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                mi.albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                mi.artistId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
                mi.textTags.title = StringUtils.defaultString(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                mi.textTags.artist = StringUtils.defaultString(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
                mi.textTags.album = StringUtils.defaultString(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
                mi.textTags.composer = StringUtils.defaultString(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.COMPOSER)));
                mi.textTags.year = StringUtils.defaultString(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR)));
                mi.textTags.track = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
                mi.textTags.trackStr = String.valueOf(mi.textTags.track);
                // In this dialog mi.textTags.disc holds the MediaStore DATE_ADDED value, which is in
                // seconds, not a disc number.
                mi.textTags.disc = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
                // album_artist is read by its raw column name in its own try. A provider without
                // that column leaves albumArtist unset while the rest still shows.
                try {
                    mi.textTags.albumArtist = StringUtils.defaultString(cursor.getString(cursor.getColumnIndexOrThrow("album_artist")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mi.numTags.durationMs = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.title_mediastore_property);
                builder.setView(R.layout.dialog_property);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog dialog = builder.show();
                final TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
                final TextView tvArtist = (TextView) dialog.findViewById(R.id.tvArtist);
                final TextView tvAlbum = (TextView) dialog.findViewById(R.id.tvAlbum);
                final TextView tvYear = (TextView) dialog.findViewById(R.id.tvYear);
                final TextView tvTrack = (TextView) dialog.findViewById(R.id.tvTrack);
                final TextView tvGenre = (TextView) dialog.findViewById(R.id.tvGenre);
                final TextView tvAlbumartist = (TextView) dialog.findViewById(R.id.tvAlbumartist);
                final TextView tvComposer = (TextView) dialog.findViewById(R.id.tvComposer);
                final TextView tvAddtime = (TextView) dialog.findViewById(R.id.tvAddtime);
                final TextView tvId = (TextView) dialog.findViewById(R.id.tvId);
                final TextView tvAlbumartPath = (TextView) dialog.findViewById(R.id.tvAlbumartPath);
                final TextView tvAudioPropertiesDuration = (TextView) dialog.findViewById(R.id.tvAudioPropertiesDuration);
                tvTitle.setText(mi.textTags.title);
                tvArtist.setText(mi.textTags.artist);
                tvAlbum.setText(mi.textTags.album);
                tvYear.setText(mi.textTags.year);
                tvTrack.setText(mi.textTags.track > 0 ? mi.textTags.trackStr : "");
                tvAlbumartist.setText(mi.textTags.albumArtist);
                tvComposer.setText(mi.textTags.composer);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // Multiplied by 1000L so the product is long. Any count above 2147483 would
                // overflow int when multiplied by 1000.
                tvAddtime.setText(mi.textTags.disc > 0 ? dateFormat.format(new Date(mi.textTags.disc * 1000L)) : "");
                // An empty or null art path leaves the row's text as the layout defined it.
                String albumArtUri = SongDetailActivity.getAlbumArtPath(context, mi.albumId);
                tvId.setText(String.valueOf(mi.songId));
                if (!TextUtils.isEmpty(albumArtUri)) {
                    tvAlbumartPath.setText(albumArtUri);
                }
                Cursor cGenre = null;
                try {
                    // getContentUriForAudioId takes an int id, so songId is narrowed. The genre
                    // query has its own try, so a failure only leaves the genre row empty. Several
                    // genre names are joined with semicolons.
                    cGenre = resolver.query(MediaStore.Audio.Genres.getContentUriForAudioId("external", (int) mi.songId), null, null, null, null);
                    StringBuilder sb = new StringBuilder();
                    while (cGenre != null && cGenre.moveToNext()) {
                        if (sb.length() > 0) {
                            sb.append(";");
                        }
                        sb.append(cGenre.getString(cGenre.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME)));
                    }
                    tvGenre.setText(sb.toString());
                } catch (Exception e2) {
                    e2.printStackTrace();
                } finally {
                    if (cGenre != null) {
                        cGenre.close();
                    }
                }
                // Same h:mm:ss.mmm or m:ss.mmm formatting as showFileProperties.
                int duration = ObjectUtils.defaultIfNull(mi.numTags.durationMs, 0);
                int totalSeconds = duration / 1000;
                if (totalSeconds / 3600 > 0) {
                    tvAudioPropertiesDuration.setText(String.format("%d:%02d:%02d.%03d", totalSeconds / 3600, (totalSeconds % 3600) / 60, totalSeconds % 60, duration - totalSeconds * 1000));
                } else {
                    tvAudioPropertiesDuration.setText(String.format("%d:%02d.%03d", totalSeconds / 60, totalSeconds % 60, duration - totalSeconds * 1000));
                }
                ((View) dialog.findViewById(R.id.tvDisc).getParent()).setVisibility(View.GONE);
                ((View) dialog.findViewById(R.id.tvLyricist).getParent()).setVisibility(View.GONE);
                ((View) dialog.findViewById(R.id.tvComment).getParent()).setVisibility(View.GONE);
                ((View) dialog.findViewById(R.id.tvAddtime).getParent()).setVisibility(View.VISIBLE);
                ((View) dialog.findViewById(R.id.tvUpdatetime).getParent()).setVisibility(View.GONE);
                ((View) dialog.findViewById(R.id.tvFilepath).getParent()).setVisibility(View.GONE);
                ((View) dialog.findViewById(R.id.tvId).getParent()).setVisibility(View.VISIBLE);
                ((View) dialog.findViewById(R.id.tvAlbumartPath).getParent()).setVisibility(View.VISIBLE);
                ((View) dialog.findViewById(R.id.tvTagNames).getParent()).setVisibility(View.GONE);
                ((View) dialog.findViewById(R.id.tvSize).getParent()).setVisibility(View.GONE);
                ((View) dialog.findViewById(R.id.tvAudioPropertiesBitsPerSample).getParent()).setVisibility(View.GONE);
                ((View) dialog.findViewById(R.id.tvAudioPropertiesChannels).getParent()).setVisibility(View.GONE);
                ((View) dialog.findViewById(R.id.tvAudioPropertiesSampleRate).getParent()).setVisibility(View.GONE);
                ((View) dialog.findViewById(R.id.tvAudioPropertiesBitrate).getParent()).setVisibility(View.GONE);
                // The album art path opens through PathClickListener, as the file path does in
                // showFileProperties.
                tvAlbumartPath.setOnClickListener(new PathClickListener(context));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Prefers the app's external cache dir, creating it when missing. On API 30 and up with no
     * external cache, it uses the Cache folder under external files.
     */
    public static File getCacheDir(Context context) {
        File internalCacheDir = context.getExternalCacheDir();
        if (internalCacheDir == null && Build.VERSION.SDK_INT >= 30) {
            return new File(ensureExternalDir(context, "Cache"));
        } else {
            if (!internalCacheDir.exists()) internalCacheDir.mkdir();
            return internalCacheDir;
        }
    }

    /**
     * Parses the trimmed text with the year pattern and formats it back, giving a four-digit year
     * or an empty string on failure. parse reads only as much as it needs from the start, so text
     * beginning 1999 followed by more characters gives 1999. A two-digit input such as 99 is taken
     * literally and gives 0099.
     */
    public static String yearOf(String raw){
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy");
            return format.format(format.parse(raw.trim()));
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    public static SharedPreferences getPrefs(Context appContext) {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public static String getEditTagsDir(Context appContext) {
        return getLogDir(appContext, "edittags");
    }

    /**
     * Returns the current version's native log folder, the one trimNativeLogs prunes.
     */
    public static String getNativeLogDir(Context context) {
        return getLogFilePath(context, getVersionCode(context), "native");
    }

    public static int getPictureSizeLimitKb(Context context) {
        int minKb = context.getResources().getInteger(R.integer.picture_in_file_tags_size_limit_min_kb);
        int maxKb = context.getResources().getInteger(R.integer.picture_in_file_tags_size_limit_max_kb);
        int width = Constant.pictureSizeLimitKb;
        // Constant.pictureSizeLimitKb holds the stored picture size limit in KB. It is clamped here
        // in the same way as formatPictureLimit.
        if (width < minKb || width > maxKb) width = maxKb;
        return width;
    }

    /**
     * A separate private preferences file named Bookmark, apart from the default preferences used
     * elsewhere here.
     */
    public static SharedPreferences getBookmarkPrefs(Context context) {
        return context.getSharedPreferences("Bookmark", Context.MODE_PRIVATE);
    }

    /**
     * Only typedValue.resourceId is used, so the theme's textColorPrimary must point to a color or
     * color-state resource, not a literal color value.
     */
    public static int getPrimaryTextColor(Context context) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        return ContextCompat.getColor(context, typedValue.resourceId);
    }

    /**
     * Same lookup for textColorPrimaryInverse.
     */
    public static int getInverseTextColor(Context context) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(android.R.attr.textColorPrimaryInverse, typedValue, true);
        return ContextCompat.getColor(context, typedValue.resourceId);
    }

    /**
     * Reads versionCode from this package's info and widens it to long. It stays 0 when the lookup
     * fails. The log helpers use it as a folder name, as in log/<versionCode>/java.
     */
    public static long getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        long versionCode = 0;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns the stored limit clamped, so out-of-range values come back as the maximum.
     */
    public static int getWebSearchLimit(Context context) {
        return clampSearchLimit(context, Constant.webSearchItemsLimit);
    }

    /**
     * Whether the activity can still show things: not finishing and not destroyed.
     */
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Shared output format, set in the static block below to upper case, no tone marks, and v for
     * ü. The object is mutable, so any change to it alters every toPinyin result.
     */
    private static final HanyuPinyinOutputFormat pinyinFormat = new HanyuPinyinOutputFormat();

    static {
        pinyinFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        pinyinFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * The pinyin of a Chinese character in upper case without tone (its first reading); any other
     * character is returned as it is.
     */
    public static String toPinyin(char c) {
        try {
            // Returns null for a character that is not Chinese, which then falls through to
            // String.valueOf. A character with several readings returns all of them in an array.
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, pinyinFormat);
            if (readings != null && readings.length > 0) {
                return readings[0];
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        return String.valueOf(c);
    }

    /**
     * Transliterates a name for sorting: each Chinese character becomes its pinyin.
     */
    public static String toPinyin(String text) {
        // Works one char at a time and joins results with no separator. For example, 中文 gives
        // ZHONGWEN and A中 gives AZHONG. A character outside the BMP reaches toPinyin as two
        // separate surrogate chars.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            sb.append(toPinyin(text.charAt(i)));
        }
        return sb.toString();
    }

    /**
     * True when a lyric line reads as Chinese text: it holds Chinese characters and no kana or
     * hangul. KuwoSearcher pairs its lines by it.
     */
    private static final Pattern KANA_OR_HANGUL = Pattern.compile("[\\u3040-\\u30ff\\uac00-\\ud7af]");

    /**
     * The pattern covers hiragana, katakana and hangul syllables, so a line mixing kanji with kana
     * counts as not Chinese. A null line gives false instead of throwing.
     */
    public static boolean isChineseText(String text) {
        return text != null && containsChinese(text) && !KANA_OR_HANGUL.matcher(text).find();
    }
}
