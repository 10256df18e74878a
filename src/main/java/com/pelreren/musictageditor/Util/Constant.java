/*
 * Shared static settings for browsing and tag editing: three thread pools, a table of supported
 * audio extensions, file filters and comparators for directory listings, and mutable settings
 * fields. audioFileFilter reads audioFormats and accepts a file only when its lower-cased name
 * ends with the extension of a writable format, so editing that table changes which files are
 * listed. Every comparator except baseNameComparator keeps directories and files in separate
 * groups before comparing names, dates or extensions. dirsFirstTypeDescComparator calls
 * dirsFirstTypeAscComparator with its arguments swapped. The settings fields are not assigned in
 * this class, so they hold null, zero or false until other code sets them.
 */
package com.pelreren.musictageditor.Util;

import android.content.Context;

import tagedit.fields.SortKey;

import com.pelreren.musictageditor.Object.MusicInfo;
import com.pelreren.musictageditor.R;

import java.io.File;
import java.io.FileFilter;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 常量表
 */

public class Constant {

	/**
	 * 标签数据源
	 */
	public static class TagsSource {
		public String tagsSource;//标签来源
		/**
		 * With Integer.MAX_VALUE, a source with no assigned position sorts after every source that
		 * has one when sources are sorted by seq in ascending order.
		 */
		public int seq = Integer.MAX_VALUE;//来源顺序
		public boolean isUse = true;//是否使用
		public int webSearchLimit = 100;//网络搜索时的最大搜索结果数

		/**
		 * A source whose name equals one of five resource strings starts disabled, and every other
		 * source starts enabled. The context is used only to look up those strings, and a null
		 * tagsSource throws NullPointerException at the first equals call.
		 */
		public TagsSource(Context context, String tagsSource){
			this.tagsSource = tagsSource;
			if(tagsSource.equals(context.getString(R.string.tags_src_xiami))
					|| tagsSource.equals(context.getString(R.string.tags_src_itunes))
					|| tagsSource.equals(context.getString(R.string.tags_src_kuwo))
					|| tagsSource.equals(context.getString(R.string.tags_src_other))
					|| tagsSource.equals(context.getString(R.string.tags_src_minilyrics))){
				isUse = false;
			}
		}

		/**
		 * Returns whatever Util.clampSearchLimit yields for the stored limit, and webSearchLimit
		 * itself is left unchanged.
		 */
		public int formatSearchLimit(Context context){
			// The raw limit is passed through Util.clampSearchLimit with the context rather than
			// returned directly.
			return Util.clampSearchLimit(context, webSearchLimit);
		}
	}

	/**
	 * 音频格式
	 */
	public static class AudioFormat {
		/**
		 * The extension is stored with its leading dot, such as ".flac", so the endsWith test in
		 * audioFileFilter also requires the dot.
		 */
		public String extension;
		public boolean tagsWritable;

		public AudioFormat(String extension, String mimeType, boolean tagsWritable){
			this.extension = extension;
			this.tagsWritable = tagsWritable;
		}
	}

	/**
	 * 搜索标签的选项枚举
	 */
	public enum SearchCombinationTagsOption{
		title,
		artist,
		album,
		year,
		track,
		disc,
		genre,
		comment,
		lyric,
		picture
	}

	/**
	 * Fixed pools from Executors queue extra tasks without a bound, so a fifth tag read or write
	 * waits until one of the four threads is free.
	 */
	public static final Executor tagIoExecutor = Executors.newFixedThreadPool(4);//读写标签线程池
	public static final Executor searchExecutor = Executors.newFixedThreadPool(8);//搜索线程池
	/**
	 * A single thread runs low-priority tasks one at a time in the order they are submitted, and
	 * MIN_PRIORITY lets the scheduler favour the threads of the other pools.
	 */
	public static final Executor lowPriorityExecutor = Executors.newFixedThreadPool(1, new ThreadFactory() {
		@Override public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setPriority(Thread.MIN_PRIORITY);
			return thread;
		}
	});//低优先级线程池

	//支持的音频格式。key:后缀名
	public static final Map<String, AudioFormat> audioFormats = new HashMap<String, AudioFormat>(){{
		// Keys are lower-case extensions without the dot, and several keys may share one MIME
		// type, as the four AIFF variants do.
		put("wav", new AudioFormat(".wav","audio/x-wav", true));
		put("aiff", new AudioFormat(".aiff", "audio/x-aiff", true));
		put("aif", new AudioFormat(".aif","audio/x-aiff", true));
		put("aifc", new AudioFormat(".aifc","audio/x-aiff", true));
		put("afc", new AudioFormat(".afc","audio/x-aiff", true));
		put("flac", new AudioFormat(".flac","audio/flac", true));
		put("ape", new AudioFormat(".ape","audio/x-ape", true));
		put("wv", new AudioFormat(".wv","audio/x-wavpack", true));
		put("tta", new AudioFormat(".tta","audio/x-trueaudio", true));
		put("mp3", new AudioFormat(".mp3","audio/mpeg", true));
		put("mp4", new AudioFormat(".mp4","audio/mp4", true));
		put("m4a", new AudioFormat(".m4a","audio/mp4", true));
		put("ogg", new AudioFormat(".ogg","audio/ogg", true));
		put("mpc", new AudioFormat(".mpc","audio/x-musepack", true));
		put("opus", new AudioFormat(".opus","audio/opus", true));
		put("wma", new AudioFormat(".wma","audio/x-ms-wma", true));
		put("dsf", new AudioFormat(".dsf","audio/x-dsf", true));
		put("dff", new AudioFormat(".dff","audio/x-dff", false));//dff用的DSD格式，不支持写入标签
		put("aac", new AudioFormat(".aac", "audio/x-aac", true));
	}};

	//音频文件及目录过滤器
	public static final FileFilter audioFileFilter =
	new FileFilter() {
		@Override
		public boolean accept(File file) {
			// Hidden or unreadable entries are rejected, whether they are files or directories.
			if (!file.isHidden()
					&& file.canRead()) {
				if (file.isDirectory()) {
					// A directory is accepted without any check of its contents, so a folder with
					// no audio still passes unless it lies in an ignored directory.
					return !MusicInfo.isInIgnoredDir(file.getAbsolutePath());
				} else if (file.isFile() && !MusicInfo.isInIgnoredDir(file.getAbsolutePath())){

					// Locale.US keeps the lower-casing independent of the device language, so
					// "TRACK.MP3" becomes "track.mp3" and matches ".mp3".
					String fileName = file.getName().toLowerCase(Locale.US);
					for(AudioFormat format : audioFormats.values()){
						// The file is accepted if any writable format has a matching extension.
						// For example, "a.dff" matches only the dff entry, whose tagsWritable is
						// false, so the loop finds no match and the file is rejected.
						if(fileName.endsWith(format.extension) && format.tagsWritable){
							return true;
						}
					}
				}
			}
			return false;
		}
	};

	//简单文件名升序，目录在上
	public static final Comparator<File> dirsFirstNameAscComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			File a = (File) o1;
			File b = (File) o2;
			String af = a.getName();
			String bf = b.getName();
			// Entries of the same kind are ordered by the Collator for the default locale, which
			// can order accented or non-Latin names differently from plain String comparison. In a
			// mixed pair, the directory always sorts first.
			if (a.isDirectory() == b.isDirectory())
				return Collator.getInstance(Locale.getDefault()).compare(af, bf);
			else
				return a.isDirectory()?-1:1;
		}
	};

	//简单文件名升序，文件在上
	public static final Comparator<File> filesFirstNameAscComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			File a = (File) o1;
			File b = (File) o2;
			String af = a.getName();
			String bf = b.getName();
			// Same as the ascending name order, except that a mixed pair returns 1 for the
			// directory, so files come first.
			if (a.isDirectory() == b.isDirectory())
				return Collator.getInstance(Locale.getDefault()).compare(af, bf);
			else
				return a.isDirectory()?1:-1;
		}
	};

	//简单文件名降序，目录在上
	public static final Comparator<File> dirsFirstNameDescComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			File a = (File) o1;
			File b = (File) o2;
			String af = a.getName();
			String bf = b.getName();
			// Swapping bf and af reverses the name order within each group, while the mixed-pair
			// branch still keeps directories first.
			if (a.isDirectory() == b.isDirectory())
				return Collator.getInstance(Locale.getDefault()).compare(bf, af);
			else
				return a.isDirectory()?-1:1;
		}
	};

	//修改日期升序，目录文件各自排列，目录在上
	public static final Comparator<File> dirsFirstDateAscComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			File a = (File) o1;
			File b = (File) o2;

			if(a.isDirectory() == b.isDirectory()){
				// An explicit three-way test avoids narrowing a long difference to int.
				// File.lastModified returns 0 when the time cannot be read, so such entries sort
				// first within their group.
				return a.lastModified() > b.lastModified() ? 1 : a.lastModified() == b.lastModified() ? 0 : -1;
			}else{
				return a.isDirectory() ? -1 : 1;
			}
		}};

	//修改日期降序，目录文件各自排列，目录在上
	public static final Comparator<File> dirsFirstDateDescComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			File a = (File) o1;
			File b = (File) o2;

			if(a.isDirectory() == b.isDirectory()){
				// The reversed first test puts the newest entries first within each group; for
				// example, a time of 2000 sorts before 1000.
				return a.lastModified() < b.lastModified() ? 1 : a.lastModified() == b.lastModified() ? 0 : -1;
			}else{
				return a.isDirectory() ? -1 : 1;
			}
		}};

	//文件类型升序，同类型按文件名，目录在上
	public static final Comparator<File> dirsFirstTypeAscComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			File a = (File) o1;
			File b = (File) o2;
			if (a.isDirectory() == b.isDirectory()) {
				// Extensions are compared ignoring case, and ties fall back to the Collator on the
				// full name. For example, if Util.getExtension yields "flac" and "mp3", the flac
				// file sorts first.
				int c = Util.getExtension(a.getName()).compareToIgnoreCase(Util.getExtension(b.getName()));
				return c != 0 ? c : Collator.getInstance(Locale.getDefault()).compare(a.getName(), b.getName());
			} else
				return a.isDirectory()?-1:1;
		}
	};

	//文件类型降序，同类型按文件名，目录在上
	public static final Comparator<File> dirsFirstTypeDescComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			File a = (File) o1;
			File b = (File) o2;
			if (a.isDirectory() == b.isDirectory()) {
				// Calling with swapped arguments reverses both the extension order and the name
				// tiebreak. The directory check runs here first, so directories stay on top
				// instead of moving to the bottom.
				return dirsFirstTypeAscComparator.compare(b, a);
			} else
				return a.isDirectory()?-1:1;
		}
	};

	//转写后文件名升序
	public static final Comparator<File> dirsFirstTransliteratedAscComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			File a = (File) o1;
			File b = (File) o2;

			// Names are transliterated with Util.toPinyin before comparing, and lowercased as well as
			// compared ignoring case.
			String af = Util.toPinyin(a.getName()).toLowerCase();
			String bf = Util.toPinyin(b.getName()).toLowerCase();
			// String.compareToIgnoreCase on the transliterated text orders by character values,
			// not by a locale Collator.
			if (a.isDirectory() == b.isDirectory())
				return af.compareToIgnoreCase(bf);
			else
				return a.isDirectory()?-1:1;
		}
	};

	//转写后文件名降序
	public static final Comparator<File> dirsFirstTransliteratedDescComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			File a = (File) o1;
			File b = (File) o2;

			String af = Util.toPinyin(a.getName()).toLowerCase();
			String bf = Util.toPinyin(b.getName()).toLowerCase();
			if (a.isDirectory() == b.isDirectory())
				return bf.compareToIgnoreCase(af);
			else
				return a.isDirectory()?-1:1;
		}
	};

	//图片过滤器
	public static final FileFilter imageFileFilter =
	new FileFilter() {
		@Override
		public boolean accept(File file) {
			// Directories fail the isFile test, so this filter lists only image files and cannot
			// be used to walk into folders.
			if (!file.isHidden()
					&& file.canRead()
					&& file.isFile()) {
				String fileName = file.getName().toLowerCase(Locale.US);
				if (fileName.endsWith(".jpg")
						|| fileName.endsWith(".jpeg")
						|| fileName.endsWith(".png")
						|| fileName.endsWith(".bmp")
						|| fileName.endsWith(".wbmp")
						|| fileName.endsWith(".gif")) {
					return true;
				}
			}
			return false;
		}
	};

	//忽略文件类型，比较文件名的比较器
	public static final Comparator<File> baseNameComparator =
			new Comparator() {
				@Override
				public int compare(Object obj1, Object obj2) {
					String fn1 = ((File) obj1).getName();
					String fn2 = ((File) obj2).getName();
					// Everything from the last dot onward is removed, and the result is compared
					// without groups for directories. "Song.mp3" and "song.lrc" both become "song"
					// ignoring case, so they compare equal. A name without a dot is kept whole.
					int idx = fn1.lastIndexOf('.');
					fn1 = idx >= 0 ? fn1.substring(0, idx) : fn1;
					idx = fn2.lastIndexOf('.');
					fn2 = idx >= 0 ? fn2.substring(0, idx) : fn2;
					return fn1.compareToIgnoreCase(fn2);
				}
			};

	public static Set<SortKey> webSearchCriteria;

	public static Set<String> tabItems;
	public static Map<String, String> tagsSourceLabels;
	public static Set<String> ignoreDirPaths;
	public static Map<String, TagsSource> combinationTagsSources;
	public static Map<String, TagsSource> pictureTagsSources;
	public static Map<String, TagsSource> lyricTagsSources;

	public static String lrcFilesSaveDirectory;
	public static String customArtistsConnector;
	public static String artistsConnector;
	public static String lyricAndTranslationConnector;
	public static String lrcFilesEncoding;
	public static String darkTheme;

	/**
	 * The boxed fields accentColor, primaryColor, webSearchItemsLimit and allowBlackTheme are null
	 * until set, while the primitive fields start at 0 or false.
	 */
	public static Integer accentColor;
	public static int durationOfIgnoreMedias;
	public static int lrcFilesNameFormatMode;
	public static int lrcFilesSaveDirectoryMode;
	public static Integer primaryColor;

	public static boolean saveLrcFileWithTags;
	public static boolean allowEditDffTags;
	public static boolean deleteLyricHeadTags;
	public static boolean showFileTagsImage;
	public static boolean showAlbumArtImage;
	public static boolean showFolderImage;
	public static boolean forceReplaceAlbumArt;
	public static boolean showDonateDialog;
	public static boolean downloadLyricTranslations;
	public static boolean dontDownloadOriginalLyric;
	public static boolean removeLyricTimeTags;
	public static boolean reformatLyricTimeTags;
	public static boolean deleteLyricBlankLines;
	public static boolean ignoreVideos;
	public static boolean alwaysShowBatchButtons;
	public static boolean allowWrite163Key;
	public static int id3v2Mode;
	public static String itunesCountry;
	public static int pictureSizeLimitKb;
	public static int lyricTranslationsFormat;
	public static int lyricTranslationsT2sMode;
	public static String pictureFormatLimit;
	public static String customLyricAndTranslationConnector;
	public static Integer webSearchItemsLimit;
	public static Boolean allowBlackTheme;
}
