package com.pelreren.musictageditor.Object;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import app.download.BitmapCache;
import app.download.Charset;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.SongDetailActivity;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Access to the tags of an audio file through native code.
 */

public class MusicTag {

	/**
	 * Technical properties read from the native side.
	 */
	public static class AudioProperties {

		/**
		 * Bit rate
		 */
		public Integer bitrate;
		/**
		 * Sample rate
		 */
		public Integer sampleRate;
		/**
		 * Channel count
		 */
		public Integer channels;
		/**
		 * Bits per sample (native k())
		 */
		public Integer bitsPerSample;
		/**
		 * Duration in ms (native l())
		 */
		public Integer durationMs;
		/**
		 * Whether the file is a video (native o())
		 */
		public Boolean isVideo;

		/**
		 * Copy the properties from the given tag.
		 * @param audioFile The opened tag to read from.
		 */
		public void loadFrom(MusicTag audioFile) {
			// The native getters return primitives, and each value is boxed here.
			bitrate = audioFile.h();
			sampleRate = audioFile.i();
			channels = audioFile.j();
			bitsPerSample = audioFile.k();
			durationMs = audioFile.l();
			isVideo = audioFile.o();
		}
	}

	/**
	 * Image cache size.
	 */
	public static final int CACHE_SIZE = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 8 * 1024 * 1024);

	/**
	 * The image cache.
	 */
	public static final BitmapCache imageCache = new BitmapCache(CACHE_SIZE);

	static {
		// Every native method below depends on this library, so it is loaded when the class is
		// first used.
		System.loadLibrary("main");
	}

	/**
	 * Clear the image cache.
	 */
	public static void trimCache() {
		// A target size of -1 asks the cache to drop every entry.
		imageCache.trimToSize(-1);
	}

	/**
	 * Embedded artwork data.
	 */
	public byte[] imageData;

	/**
	 * Load the album artwork.
	 *
	 * @param context Context for content queries.
	 * @param maxWidth Maximum width of returned artwork.
	 * @param maxHeight Maximum height of returned artwork.
	 * @param minorVer Minor version for cache matching.
	 * @param useMediaStoreArtwork Whether the artwork sources are chosen by the Constant flags.
	 * @return Returns null if there is no artwork.
	 */
	public Artwork loadArtwork(Context context, float maxWidth, float maxHeight
			, String minorVer, boolean useMediaStoreArtwork) {

		// try the embedded artwork first
		if (!useMediaStoreArtwork || Constant.showFileTagsImage) {
			// Needs an earlier successful openFile, which sets filePath for the cache key.
			imageData = g();

			if (imageData != null && imageData.length > 0) {
				final BitmapFactory.Options params = new BitmapFactory.Options();
				params.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(imageData, 0, imageData.length, params);
				imageWidth = params.outWidth;
				imageHeight = params.outHeight;
				mimeType = params.outMimeType;

				artworkNeedsCompress = n();

				params.inJustDecodeBounds = false;
				params.inSampleSize = calculateSampleSize(imageWidth, imageHeight, maxWidth, maxHeight);
				final Artwork res = new Artwork();
				// The key is built from the audio path. Embedded and media store artwork for the
				// same file and size share this key.
				res.cacheKey = buildCacheKey(filePath, maxWidth, maxHeight, minorVer);
				res.bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, params);
				return res;
			}
		}

		// then try media store if allowed
		if (useMediaStoreArtwork && Constant.showAlbumArtImage) {
			if (filePath != null) {
				final ContentResolver resolver = context.getContentResolver();

				// get the album id from music store
				long albumId = -1;
				// Matches the exact path stored in the media store. When no row matches, albumId
				// stays -1 and this source is skipped.
				Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
						, new String[]{MediaStore.Audio.Media.ALBUM_ID}
						, MediaStore.Audio.Media.DATA + " = ?", new String[]{filePath}, null);
				if (cursor.moveToFirst()) {
					albumId = cursor.getLong(0);
				}
				cursor.close();

				// found album id
				if (albumId >= 0) {
					final Uri artworkUri = ContentUris.withAppendedId(Uri
							.parse("content://media/external/audio/albumart"), albumId);
					Artwork res = null;

					// get the dimensions of the artwork
					InputStream in = null;
					try {
						in = new BufferedInputStream(resolver.openInputStream(artworkUri));

						// The bounds pass reads the stream, and reset only works while the bytes
						// read stay inside the mark limit of 1. When reset throws, the stream is
						// reopened so that the full decode starts at byte zero.
						in.mark(1);
						final BitmapFactory.Options params = new BitmapFactory.Options();
						params.inJustDecodeBounds = true;
						// With inJustDecodeBounds set, only the size and MIME type are filled in
						// and no bitmap is made. A failed decode leaves the sizes at -1, and
						// calculateSampleSize then returns 1.
						BitmapFactory.decodeStream(in, null, params);
						try {
							// reset the stream to start over
							in.reset();
						} catch (IOException e) {
							in.close();
							in = new BufferedInputStream(resolver.openInputStream(artworkUri));
						}

						imageWidth = params.outWidth;
						imageHeight = params.outHeight;
						mimeType = params.outMimeType;
						params.inJustDecodeBounds = false;
						params.inSampleSize = calculateSampleSize(imageWidth, imageHeight, maxWidth, maxHeight);
						res = new Artwork();

						// create bitmap
						res.cacheKey = buildCacheKey(filePath, maxWidth, maxHeight, minorVer);
						res.bitmap = BitmapFactory.decodeStream(in, null, params);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (in != null) try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// A failed open or decode falls through to the image file search instead of
					// returning an empty Artwork.
					if (res != null && res.bitmap != null) return res;
				}
			}
		}

		// finally look for an image file near the audio file
		if (useMediaStoreArtwork && Constant.showFolderImage) {
			if (filePath != null) {
				File targetFile = null;
				String artworkTag = null;
				// get the folder
				File dir = new File(filePath);
				if (dir.isFile()) {
					dir = dir.getParentFile();
					if (dir.canRead()) {
						dir.getAbsolutePath();
						File[] imageFiles = dir.listFiles(Constant.imageFileFilter);
						// first try from current directory
						if (imageFiles.length > 0) {
							Arrays.sort(imageFiles, Constant.baseNameComparator);
						} else {
							// then try the parent directory
							final File parent = dir.getParentFile();
							if (parent.canRead()) {
								final File[] parentFiles = parent.listFiles(Constant.imageFileFilter);
								if (parentFiles.length > 0) {
									Arrays.sort(parentFiles, Constant.dirsFirstNameAscComparator);

									imageFiles = parentFiles;
								}
							}
						}
						// prefer files named like cover art
						for (final File file : imageFiles) {
							final String name = file.getName().toLowerCase(Locale.US);
							// The first file in sorted order whose name starts with cover, front
							// or back wins. Otherwise the first file in sorted order is used.
							if (name.startsWith("cover") || name.startsWith("front") || name.startsWith("back")) {
								targetFile = file;
								break;
							}
						}
						if (targetFile == null && imageFiles.length > 0) targetFile = imageFiles[0];
						if (targetFile != null) artworkTag = targetFile.getPath();
					}
				}

				// cache check
				final String cacheKey = buildCacheKey(artworkTag, maxWidth, maxHeight, minorVer);
				final Bitmap cachedBitmap = imageCache.get(cacheKey);
				if (cachedBitmap != null) {
					final Artwork res = new Artwork();
					res.cacheKey = cacheKey;
					res.bitmap = cachedBitmap;
					return res;
				}

				if (artworkTag != null) {
					final BitmapFactory.Options params = new BitmapFactory.Options();
					params.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(artworkTag, params);
					imageWidth = params.outWidth;
					imageHeight = params.outHeight;
					mimeType = params.outMimeType;

					params.inJustDecodeBounds = false;
					params.inSampleSize = calculateSampleSize(imageWidth, imageHeight, maxWidth, maxHeight);
					final Artwork res = new Artwork();
					res.cacheKey = cacheKey;
					res.bitmap = BitmapFactory.decodeFile(artworkTag, params);
					// Applied only to image files found on disk, not to embedded or media store
					// artwork.
					res.bitmap = Util.rotateByExif(res.bitmap, artworkTag, false);
					return res;
				}
			}
		}

		return null;
	}

	/**
	 * Calculate sample size.
	 *
	 * @param realWidth Real width.
	 * @param realHeight Real height.
	 * @param maxWidth Maximum width.
	 * @param maxHeight Maximum height.
	 * @return Sample size.
	 */
	public static int calculateSampleSize(float realWidth, float realHeight
			, float maxWidth, float maxHeight) {
		// The search only doubles, so the result is always a power of two: 1, 2, 4, 8 and so on.
		// maxWidth and maxHeight must be positive, or the loop cannot end for a positive image
		// size.
		int sampleSize = 1;
		while (true) {
			final float targetWidth = realWidth / sampleSize;
			final float targetHeight = realHeight / sampleSize;
			// Example: a 1000x800 image with a 300x300 limit goes 1 (1000 > 300), then 2 (500 >
			// 300), then 4, where 250x200 fits.
			if (targetWidth > maxWidth || targetHeight > maxHeight) sampleSize *= 2;
			else break;
		}

		// allow some room for higher quality screen
		if (sampleSize > 1
				&& realWidth / sampleSize < 3 * maxWidth / 4
				&& realHeight / sampleSize < 3 * maxHeight / 4) {
			sampleSize /= 2;
			// The step back is undone when the larger decode would pass the SongDetailActivity
			// thumbnail bounds. Here the width is checked against maxThumbHeight and the height
			// against maxThumbWidth.
			if (realWidth / sampleSize > SongDetailActivity.maxThumbHeight
					|| realHeight / sampleSize > SongDetailActivity.maxThumbWidth) sampleSize *= 2;
		}

		return sampleSize;
	}

	/**
	 * Create cache key for artwork.
	 *
	 * @param baseName The name of this artwork.
	 * @param width Desired width of the resources.
	 * @param height Desired height of the resources.
	 * @param minorVer A version specified for caching.
	 * @return Cache key for image cache.
	 */
	public static String buildCacheKey(String baseName, float width, float height, String minorVer) {
		// Sizes are cut to whole numbers. Example: ("/a/b.mp3", 300.7f, 300f, "2") gives
		// "/a/b.mp3//300//300//2"; with a null minorVer the last part is left off.
		return String.format("%s//%d//%d%s", baseName, (int) width, (int) height, minorVer != null ? ("//" + minorVer) : "");
	}

	/**
	 * Check that the audio file is valid and supported.
	 * @param filePath The file path of the audio file.
	 * @return If the file is valid then this value will be true.
	 */
	public boolean openFile(String filePath) {
		// filePath is stored before the native open, so it is set even when the open fails.
		this.filePath = filePath;
		return a(filePath);
	}

	public String filePath;
	/**
	 * Open the audio file.
	 *
	 * @param filePath The file path of the audio file.
	 * @return If the file is valid then this value will be true.
	 */
	public final native boolean a(String filePath);

	public boolean artworkNeedsCompress;
	public float imageWidth;
	public float imageHeight;
	public String mimeType;

	public long duration;

	public native void b();

	/**
	 * Close the audio file and free the native state.
	 */
	public void close() {
		b();
	}

	/**
	 * Decode a tag field from byte array.
	 *
	 * @param tagId The ID of the tag.
	 * @param text Tag version, stored encoding and one or more values.
	 * @param original Original text.
	 * @param currentText Text that is converted when the selected charset asks for it or it differs from the original.
	 * @param encoding Selected encoding.
	 * @return The decoded string
	 */
	public static String decodeTagText(String tagId, byte[][] text, String original, String currentText, String encoding) {
		// Layout: text[0] is the tag version, text[1] is the stored encoding name, and text[2]
		// onward are the values. With fewer than three entries there is no value, so the result is
		// empty.
		if (text == null || text.length < 3) return "";
		final String tagVer = new String(text[0]);
		final String storedEncoding = new String(text[1]);
		final StringBuilder sb = new StringBuilder();

		// MP4 values are joined with "; ", and all other tag versions with a single space.
		final String sep = tagVer.equals("MP4")
				? "; "
				: " ";

		// find the corresponding encoding in library
		Charset targetEncoding = null;
		for (Charset charset: Charset.values()) {
			if (charset.charsetName.equals(encoding)) {
				targetEncoding = charset;
				break;
			}
		}

		// convert the current text as a whole
		if ((targetEncoding != null && targetEncoding.nameResId == 0)
				|| !StringUtils.equals(original, currentText)) {
			String originalEncoding = "";
			String targetEncodingName = encoding;

			// possible encoding combination
			if (encoding.equals(Charset.GB_BIG5.charsetName)) {
				originalEncoding = Charset.GB18030.charsetName;
				targetEncodingName = Charset.BIG5.charsetName;
			} else if (encoding.equals(Charset.GB_JP.charsetName)) {
				originalEncoding = Charset.GB18030.charsetName;
				targetEncodingName = Charset.Shift_JIS.charsetName;
			} else if (encoding.equals(Charset.GB_KR.charsetName)) {
				originalEncoding = Charset.GB18030.charsetName;
				targetEncodingName = Charset.EUCKR.charsetName;
			} else if (encoding.equals(Charset.BIG5_GB.charsetName)) {
				originalEncoding = Charset.BIG5.charsetName;
				targetEncodingName = Charset.GB18030.charsetName;
			} else if (encoding.equals(Charset.BIG5_JP.charsetName)) {
				originalEncoding = Charset.BIG5.charsetName;
				targetEncodingName = Charset.Shift_JIS.charsetName;
			} else if (encoding.equals(Charset.BIG5_KR.charsetName)) {
				originalEncoding = Charset.BIG5.charsetName;
				targetEncodingName = Charset.EUCKR.charsetName;
			} else if (encoding.equals(Charset.ISO8859_1_GB.charsetName)) {
				originalEncoding = Charset.ISO8859_1.charsetName;
				targetEncodingName = Charset.GB18030.charsetName;
			} else if (encoding.equals(Charset.ISO8859_1_BIG5.charsetName)) {
				originalEncoding = Charset.ISO8859_1.charsetName;
				targetEncodingName = Charset.BIG5.charsetName;
			} else if (encoding.equals(Charset.ISO8859_1_JP.charsetName)) {
				originalEncoding = Charset.ISO8859_1.charsetName;
				targetEncodingName = Charset.Shift_JIS.charsetName;
			} else if (encoding.equals(Charset.ISO8859_1_KR.charsetName)) {
				originalEncoding = Charset.ISO8859_1.charsetName;
				targetEncodingName = Charset.EUCKR.charsetName;
			} else {
				// use the encoding stored with the tag
				switch (storedEncoding) {
				case "UTF8":
					originalEncoding = "UTF-8";
					break;
				case "Latin1":
					originalEncoding = "ISO-8859-1";
					break;
				case "UTF16":
					originalEncoding = "UTF-16";
					break;
				case "UTF16BE":
					originalEncoding = "UTF-16BE";
					break;
				case "UTF16LE":
					originalEncoding = "UTF-16LE";
					break;
				default:
					// fall back to the charset of the default locale
					targetEncoding = Charset.findByLocale(Locale.getDefault());
					if (targetEncoding != null) originalEncoding = targetEncoding.charsetName;
					else originalEncoding = "UTF-8";
					break;
				}
			}

			// conversion
			sb.append(Util.reencodeString(currentText, originalEncoding, targetEncodingName));
		} else for (int i = 2; i < text.length; ++i) {
			if (i > 2) sb.append(sep);
			String str = Util.decodeBytes(text[i], encoding);

			if (tagId.equals("genre")) {
				try {

					// parse custom genre tag format
					final Matcher customGenreMatcher = Pattern.compile("(\\(\\s*([\\w+-]+)\\))?\\s*([\\w+-]+)?").matcher(str);
					if (customGenreMatcher.matches()) {
						String customGenre = "";
						if (customGenreMatcher.group(2) != null) {
							// When c returns an empty string, the parenthesised text is kept as it
							// was, brackets included.
							final String genreName = c(Integer.parseInt(customGenreMatcher.group(2)));
							if (!genreName.isEmpty()) customGenre += genreName;
							else customGenre += customGenreMatcher.group(1);
						}
						if (customGenreMatcher.group(3) != null) {
							// A non-numeric group 3 such as "Rock" makes parseInt throw. The catch
							// below then leaves str exactly as decoded.
							final String genreName = c(Integer.parseInt(customGenreMatcher.group(3)));
							if (!genreName.isEmpty()) customGenre += (customGenre.isEmpty() ? "" : sep) + genreName;
							else customGenre += (customGenre.isEmpty() ? "" : sep) + customGenreMatcher.group(3);
						}
						// A blank or whitespace-only value matches with both groups null, so it is
						// kept unchanged.
						if (customGenreMatcher.group(2) == null && customGenreMatcher.group(3) == null) customGenre += str;
						str = customGenre;
					}
				} catch (Exception e) {
					e.toString();
				}
			}
			sb.append(str);
		}
		return sb.toString();
	}

	public static native String c(int genreNumber);

	public native String e(String id);

	public native byte[][] d(String id);

	public native byte[] g();

	public native String p();

	/**
	 * Get the file type, a lowercase extension without the dot.
	 */
	public String getFileExtension() {
		return p();
	}

	public native String f();

	/**
	 * Get the names of the tag types present in the file.
	 */
	public String getTagTypeNames() {
		return f();
	}

	/**
	 * Get the bitrate.
	 * @return The bitrate.
	 */
	public native int h();

	/**
	 * Get the sample rate.
	 * @return The sample rate.
	 */
	public native int i();

	/**
	 * Get the channel count.
	 * @return The channels count.
	 */
	public native int j();

	public native int k();

	public native int l();

	public native boolean m(String[] fields, int id3v2Version, boolean reset, boolean updateArtwork, byte[] artworkData, String artworkMimeType, int artworkWidth, int artworkHeight);

	/**
	 * Write the 12 tag fields, and the art when updateArtwork is set.
	 */
	public boolean saveTags(String[] fields, int id3v2Version, boolean reset, boolean updateArtwork, byte[] artworkData, String artworkMimeType, int artworkWidth, int artworkHeight) {
		return m(fields, id3v2Version, reset, updateArtwork, artworkData, artworkMimeType, artworkWidth, artworkHeight);
	}

	public native boolean n();

	public native boolean o();

	/**
	 * Check the file natively.
	 *
	 * @return "true" if valid, otherwise an error code and detail separated by commas.
	 */
	public final native String aa(String invalidTags, boolean interpretModernId3);

	/**
	 * Get the reason that this file is no longer valid or not supported.
	 * @return Resource string for the reason.
	 */
	public String getInvalidFileMessage(Context context, String tags, boolean interpretModernId3) {
		// filePath is overwritten with the tags argument here.
		this.filePath = tags;
		// get details
		final String result = aa(tags, interpretModernId3);
		// The result is "true" when the file is valid. Otherwise it is comma-separated: the field
		// at index 0 is ignored, index 1 is the reason code and index 2 is the detail.
		boolean isValid = result.equals("true");
		if (!isValid) {
			final String[] invalidDetails = result.split(",");
			int reasonCode = -1;
			String reasonDetail = null;
			if (invalidDetails.length > 1) {
				try {
					reasonCode = Integer.parseInt(invalidDetails[1]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (invalidDetails.length > 2) {
				try {
					reasonDetail = invalidDetails[2];
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// get the correct message
			final String[] messages = context.getResources()
					.getStringArray(R.array.invalid_file_error_messages);

			// format the message with the detail if given
			if (reasonCode >= 0 && reasonCode < messages.length) {
				if (reasonDetail != null) {
					return String.format(messages[reasonCode], reasonDetail);
				} else {
					return messages[reasonCode];
				}
			}
			return context.getString(R.string.msg_invalid_file);
		}
		// null means the file is valid.
		return null;
	}

	/**
	 * Used to manage a tag.
	 */
	public static class TextTag implements Parcelable {

		/**
		 * Reset the music tag with default values;
		 */
		public void reset() {
			title = "";
			artist = "";
			album = "";
			albumArtist = "";
			genre = "";
			composer = "";
			year = "";
			track = 0;
			disc = 0;
			trackStr = "";
			discStr = "";
			comment = "";
			lyricist = "";
			tagTypeNames = "";
			lyrics = "";
			otherLyrics = "";
			extraInfo = "";

			titleBytes = null;
			artistBytes = null;
			albumBytes = null;
			albumArtistBytes = null;
			genreBytes = null;
			yearBytes = null;
			composerBytes = null;
			commentBytes = null;
			lyricistBytes = null;
			lyricsBytes = null;
		}

		/**
		 * Copy the text fields from the given tag.
		 * @param another The tag to copy from.
		 */
		public void copyFrom(TextTag another) {
			title = another.title;
			artist = another.artist;
			album = another.album;
			albumArtist = another.albumArtist;
			genre = another.genre;
			composer = another.composer;
			year = another.year;
			track = another.track;
			disc = another.disc;
			trackStr = another.trackStr;
			discStr = another.discStr;
			comment = another.comment;
			lyricist = another.lyricist;
			tagTypeNames = another.tagTypeNames;
			lyrics = another.lyrics;
			otherLyrics = another.otherLyrics;
			extraInfo = another.extraInfo;

			// The byte arrays are shared with the other tag, not copied.
			titleBytes = another.titleBytes;
			artistBytes = another.artistBytes;
			albumBytes = another.albumBytes;
			albumArtistBytes = another.albumArtistBytes;
			genreBytes = another.genreBytes;
			yearBytes = another.yearBytes;
			composerBytes = another.composerBytes;
			commentBytes = another.commentBytes;
			lyricistBytes = another.lyricistBytes;
			lyricsBytes = another.lyricsBytes;
		}

		public void clear() {
			title = null;
			artist = null;
			album = null;
			albumArtist = null;
			genre = null;
			composer = null;
			year = null;
			track = 0;
			disc = 0;
			trackStr = null;
			discStr = null;
			comment = null;
			lyricist = null;
			tagTypeNames = null;
			lyrics = null;
			otherLyrics = null;
			extraInfo = null;

			titleBytes = null;
			artistBytes = null;
			albumBytes = null;
			albumArtistBytes = null;
			genreBytes = null;
			yearBytes = null;
			composerBytes = null;
			commentBytes = null;
			lyricistBytes = null;
			lyricsBytes = null;
		}

		public void loadFrom(MusicTag mtag, int tagContentVersion) {
			title = mtag.e("title").trim();
			artist = mtag.e("artist").trim();
			album = mtag.e("album").trim();
			albumArtist = mtag.e("albumartist").trim();
			genre = mtag.e("genre").trim();
			composer = mtag.e("composer").trim();
			year = mtag.e("year").trim();
			// When the number cannot be parsed, the string form is also cleared, so track and
			// trackStr stay consistent.
			trackStr = mtag.e("trackstr").trim();
			discStr = mtag.e("discstr").trim();
			try {
				track = Integer.parseInt(mtag.e("track").trim());
			} catch (NumberFormatException e) {
				track = 0;
				trackStr = "";
			}
			try {
				disc = Integer.parseInt(mtag.e("disc").trim());
			} catch (NumberFormatException e) {
				disc = 0;
				discStr = "";
			}
			comment = mtag.e("comment").trim();
			lyricist = mtag.e("lyricist").trim();
			extraInfo = "";
			tagTypeNames = mtag.f();
			// Version 1 adds the lyrics fields. Version 2 adds the raw byte form that getTagText
			// needs; without it, getTagText returns "".
			if (tagContentVersion > 0) {
				lyrics = mtag.e("lyrics").trim();
				otherLyrics = mtag.e("otherLyrics").trim();
			}
			if (tagContentVersion > 1) {
				titleBytes = mtag.d("title");
				artistBytes = mtag.d("artist");
				albumBytes = mtag.d("album");
				albumArtistBytes = mtag.d("albumartist");
				genreBytes = mtag.d("genre");
				yearBytes = mtag.d("year");
				composerBytes = mtag.d("composer");
				commentBytes = mtag.d("comment");
				lyricistBytes = mtag.d("lyricist");
				lyricsBytes = mtag.d("lyrics");
			}
		}

		/**
		 * Get decoded tag text.
		 *
		 * @param tagId The ID of the tag.
		 * @param encoding The encoding to decode with.
		 * @param currentText The current text of the tag.
		 * @return Decoded tag text according to the selected encoding.
		 */
		public String getTagText(String tagId, String encoding, String currentText) {
			if (tagId.equals("title")) {
				return decodeTagText(tagId, titleBytes, title, currentText, encoding);
			}
			if (tagId.equals("artist")) {
				return decodeTagText(tagId, artistBytes, artist, currentText, encoding);
			}
			if (tagId.equals("album")) {
				return decodeTagText(tagId, albumBytes, album, currentText, encoding);
			}
			if (tagId.equals("albumartist")) {
				return decodeTagText(tagId, albumArtistBytes, albumArtist, currentText, encoding);
			}
			if (tagId.equals("genre")) {
				return decodeTagText(tagId, genreBytes, genre, currentText, encoding);
			}
			if (tagId.equals("year")) {
				return decodeTagText(tagId, yearBytes, year, currentText, encoding);
			}
			if (tagId.equals("composer")) {
				return decodeTagText(tagId, composerBytes, composer, currentText, encoding);
			}
			if (tagId.equals("comment")) {
				return decodeTagText(tagId, commentBytes, comment, currentText, encoding);
			}
			if (tagId.equals("lyricist")) {
				return decodeTagText(tagId, lyricistBytes, lyricist, currentText, encoding);
			}
			// The id checked here is "lyric", while loadFrom reads the "lyrics" field.
			if (tagId.equals("lyric")) {
				return decodeTagText(tagId, lyricsBytes, lyrics, currentText, encoding);
			}
			// Track and disc keep no raw bytes to decode again, so every charset gives their text.
			return currentText;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(title);
			dest.writeString(artist);
			dest.writeString(album);
			dest.writeString(albumArtist);
			dest.writeString(genre);
			dest.writeString(composer);
			dest.writeString(year);
			dest.writeInt(track);
			dest.writeInt(disc);
			dest.writeString(trackStr);
			dest.writeString(discStr);
			dest.writeString(comment);
			dest.writeString(lyricist);
			dest.writeString(tagTypeNames);
			dest.writeString(lyrics);
			dest.writeString(extraInfo);
			dest.writeLong(music163Id);
			dest.writeByte((byte) (titleFromFileName ? 1 : 0));
		}

		public TextTag() {};

		/**
		 * Reads in the same order as writeToParcel. titleFromFileName is true only for the byte value 1.
		 */
		public TextTag(Parcel in) {
			title = in.readString();
			artist = in.readString();
			album = in.readString();
			albumArtist = in.readString();
			genre = in.readString();
			composer = in.readString();
			year = in.readString();
			track = in.readInt();
			disc = in.readInt();
			trackStr = in.readString();
			discStr = in.readString();
			comment = in.readString();
			lyricist = in.readString();
			tagTypeNames = in.readString();
			lyrics = in.readString();
			extraInfo = in.readString();
			music163Id = in.readLong();
			titleFromFileName = in.readByte() == 1;
		}

		/**
		 * The title of the track.
		 */
		public String title;

		public byte[][] titleBytes;

		/**
		 * The artist of the track.
		 */
		public String artist;

		public byte[][] artistBytes;

		/**
		 * The album of the track.
		 */
		public String album;

		public byte[][] albumBytes;

		public String albumArtist;

		public byte[][] albumArtistBytes;

		/**
		 * The genre of the track.
		 */
		public String genre;

		public byte[][] genreBytes;

		public String composer;

		public byte[][] composerBytes;

		public String year;

		public byte[][] yearBytes;

		public int track;

		public String trackStr;

		public int disc;

		public String discStr;

		public String comment;

		public byte[][] commentBytes;

		public String lyricist;

		public byte[][] lyricistBytes;

		public String lyrics;

		public byte[][] lyricsBytes;

		public String otherLyrics;

		public String tagTypeNames;

		public String extraInfo;

		/**
		 * Music163 song id taken from a "music:{...}" comment; 0 when none.
		 */
		public long music163Id;

		/**
		 * The title was taken from the file name, so it may read "artist - title".
		 */
		public boolean titleFromFileName;

		public String encoder;

		public String rating;

		public String compilation;

		public static final Creator<TextTag> CREATOR = new Creator<TextTag>() {
			@Override
			public TextTag createFromParcel(Parcel in) {
				return new TextTag(in);
			}

			@Override
			public TextTag[] newArray(int size) {
				return new TextTag[size];
			}
		};
	}

	/**
	 * Album artwork information.
	 */
	public static class Artwork {

		public String cacheKey;

		public Bitmap bitmap;
	}

}
