/*
 * Loads artwork bitmaps off the main thread for an ImageView, and separately recompresses images
 * to fit a byte budget. Each loader builds its AsyncTask in the constructor and starts it at once
 * on the given executor. onPreExecute calls the callback's onStart. doInBackground either reads
 * embedded artwork (and optionally text and audio tags) through MusicTag, or decodes a picture
 * from a content Uri or file path. onPostExecute sets the bitmap on the view if the view still
 * exists, then passes the result to onLoaded. compressImage is a static path that returns the
 * source bytes when they already fit and are accepted as they are, and otherwise re-encodes
 * through scaleAndCompress and CompressState with shrinking size and quality until the output
 * fits.
 */
package app.download;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.pelreren.musictageditor.Object.MusicTag;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;

public class ArtworkLoader {
    /**
     * Held weakly so a pending load does not keep a discarded view alive; onPostExecute skips the
     * view once it has been collected.
     */
    public WeakReference<ImageView> imageViewRef;
    /**
     * Assigned in the constructor before the task starts, so the synchronized accessors below work
     * as soon as the constructor returns.
     */
    public AsyncTask<Void, LoadResult, LoadResult> task;

    /**
     * cancel(true) may interrupt the worker thread. Once the task is cancelled, AsyncTask runs
     * onCancelled instead of onPostExecute, so neither the ImageView nor onLoaded is updated.
     */
    public synchronized void cancel() {
        task.cancel(true);
    }

    public synchronized AsyncTask.Status getStatus() {
        return task.getStatus();
    }

    public synchronized boolean isCancelled() {
        return task.isCancelled();
    }

    /**
     * onStart runs on the main thread before the background work. onLoaded runs after it with the
     * result, which is null when loading stopped early.
     */
    public interface LoadCallback {
        void onStart();

        void onLoaded(LoadResult r);
    }

    /**
     * tag holds the bitmap. tagWidth and tagHeight come from MusicTag in the tag path and from the
     * bounds-only decode in the picture path. The other fields are set only on the paths that fill
     * them.
     */
    public static class LoadResult {
        public MusicTag.Artwork tag;
        public float tagWidth;
        public float tagHeight;
        public String mimeType;
        /**
         * Set only in the tag path, and only when loadImageData is true.
         */
        public byte[] imageData;
        /**
         * Only the tag path writes this; the picture path leaves it false.
         */
        public boolean needsCompress;

        /**
         * textTag and id3Tag are filled here only when readTag and loadExtra are both true;
         * TagReader also fills them for its callback.
         */
        public MusicTag.TextTag textTag;
        public MusicTag.AudioProperties id3Tag;
    }

    /**
     * The task starts before the constructor returns. readTag selects reading embedded artwork
     * from filepath; otherwise imageUri takes priority over filepath as the picture source. w and
     * h are the requested size, used for sampling and for the cache key. key and saveKey are
     * passed on to MusicTag.loadArtwork unchanged.
     */
    public ArtworkLoader(Context context, ImageView imageView, float w, float h, String key, boolean readTag, String filepath, boolean saveKey, boolean loadExtra, Uri imageUri, boolean loadImageData,
                         Executor e, LoadCallback c) {
        imageViewRef = new WeakReference<>(imageView);
        task = new AsyncTask<Void, LoadResult, LoadResult>() {
            @Override
            public LoadResult doInBackground(Void... voids) {
                // This check only catches a cancellation that happened before the task began
                // running; later cancellation is not polled.
                if (isCancelled())
                    return null;
                LoadResult result = new LoadResult();
                // Lowest priority lets this background decoding yield to other threads.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                if (readTag) {
                    MusicTag.Artwork tag = null;
                    // With no path there is nothing to open, so onLoaded receives null rather than
                    // an empty result.
                    if (StringUtils.isBlank(filepath))
                        return null;
                    MusicTag mt = new MusicTag();

                    // If the file cannot be opened, the result is still returned with tag null and
                    // no extra tags, so onLoaded gets a non-null result that holds nothing.
                    if (mt.openFile(filepath)) {
                        tag = mt.loadArtwork(context, w, h, key, saveKey);
                        if (tag != null) {
                            result.tagWidth = mt.imageWidth;
                            result.tagHeight = mt.imageHeight;
                            result.mimeType = mt.mimeType;
                            if (loadImageData)
                                result.imageData = mt.imageData;
                            // needsCompress comes from the tag itself, so it is set only when loadArtwork
                            // returned an artwork.
                            result.needsCompress = mt.artworkNeedsCompress;
                        }

                        // Extra tags are read from the same open MusicTag whether or not artwork
                        // was found.
                        if (loadExtra) {
                            result.textTag = new MusicTag.TextTag();
                            result.textTag.loadFrom(mt, 0);
                            result.id3Tag = new MusicTag.AudioProperties();
                            result.id3Tag.loadFrom(mt);
                        }
                        mt.close();
                    }
                    result.tag = tag;
                    return result;
                }

                final ContentResolver resolver = context.getContentResolver();
                InputStream inputStream = null;
                final BitmapFactory.Options options = new BitmapFactory.Options();
                try {
                    // This first pass only parses the header: outWidth, outHeight and outMimeType
                    // are filled without allocating pixels.
                    options.inJustDecodeBounds = true;

                    // Detect the dimensions of the bitmap
                    if (imageUri != null) {
                        // Buffered so the header pass can be rewound with reset, letting the same
                        // stream serve the full decode.
                        inputStream = new BufferedInputStream(resolver.openInputStream(imageUri));
                        BitmapFactory.decodeStream(inputStream, null, options);
                        try {
                            // If the buffer cannot rewind, the Uri is opened again so the second
                            // decode starts from the first byte.
                            inputStream.reset();
                        } catch (IOException e) {
                            inputStream.close();
                            inputStream = new BufferedInputStream(resolver.openInputStream(imageUri));
                        }
                    } else if (StringUtils.isNotBlank(filepath)) {
                        // decodeFile reopens the file on each call, so the file branch needs no
                        // rewind.
                        BitmapFactory.decodeFile(filepath, options);
                    } else
                        return null;

                } catch (final Exception e) {
                    // Any failure while opening or reading the source ends the load with a null
                    // result.
                    e.printStackTrace();
                    return null;
                }

                // If the header could not be parsed, BitmapFactory leaves outWidth and outHeight
                // at -1 and outMimeType null; these values are stored as they are.
                result.tagWidth = options.outWidth;
                result.tagHeight = options.outHeight;
                result.mimeType = options.outMimeType;
                // Calculate the sample size
                options.inJustDecodeBounds = false;

                // BitmapFactory decodes at 1/inSampleSize of each side, so the full decode below
                // allocates less than the source size whenever the sample size exceeds 1.
                options.inSampleSize = MusicTag.calculateSampleSize(result.tagWidth, result.tagHeight, w, h);

                // Set up the artwork
                MusicTag.Artwork artwork = new MusicTag.Artwork();
                if (imageUri != null) {
                    // With a Uri source, the cache key is set only when a file path was also
                    // given; otherwise it stays unset.
                    if (filepath != null)
                        artwork.cacheKey = String.format("%s//%d//%d", filepath, (int) w, (int) h);
                    // If decoding fails, bitmap is null but the artwork is still returned, so
                    // onPostExecute clears the view's image.
                    artwork.bitmap = BitmapFactory.decodeStream(inputStream, null, options);

                    try {
                        inputStream.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Example: filepath /music/a.mp3 with w 120.7 and h 80 gives the key
                    // /music/a.mp3//120//80, because the casts truncate.
                    artwork.cacheKey = String.format("%s//%d//%d", filepath, (int) w, (int) h);
                    artwork.bitmap = BitmapFactory.decodeFile(filepath, options);
                    // Only the file branch passes the bitmap through Util.rotateByExif; the Uri
                    // branch keeps the bitmap exactly as decoded.
                    artwork.bitmap = Util.rotateByExif(artwork.bitmap, filepath, false);
                }

                result.tag = artwork;
                return result;
            }

            @Override
            public void onPostExecute(LoadResult r) {
                // A null result, or a result without artwork, leaves the view untouched, but
                // onLoaded is still called.
                if (r != null && r.tag != null) {
                    ImageView imageView = imageViewRef.get();
                    if (imageView != null)
                        imageView.setImageBitmap(r.tag.bitmap);
                }
                if (c != null)
                    c.onLoaded(r);
            }

            @Override
            public void onPreExecute() {
                if (c != null)
                    c.onStart();
            }
        }.executeOnExecutor(e);
    }

    public ArtworkLoader(Context context, ImageView imageView, float w, float h, boolean readTag, String filepath, boolean saveKey, boolean loadExtra, Uri imageUri,
                         Executor e, LoadCallback c) {
        // Delegates with key null and loadImageData false, so imageData is never filled through
        // this constructor.
        this(context, imageView, w, h, null, readTag, filepath, saveKey, loadExtra, imageUri, false, e, c);
    }

    /**
     * Returns the bitmap that was compressed into os, or null when the input is null or compress
     * reports failure. Any scale other than 1 builds a new, filtered, scaled bitmap; for example,
     * 1000x800 at 0.5 becomes 500x400. At scale 1 the input itself is used, unless deepCopy asks
     * for a mutable ARGB_8888 copy. A caller that recycles the returned bitmap must pass deepCopy
     * or a scale other than 1, or it recycles its own input.
     */
    public static Bitmap scaleAndCompress(Bitmap bitmap, OutputStream os, Bitmap.CompressFormat format, float scaleX, float scaleY, int quality, boolean deepCopy) {
        Bitmap b = null;
        // do-while(false) acts as a block that break can leave early, so every exit reaches the
        // single return.
        do {
            if (bitmap == null)
                break;
            Matrix matrix = null;

            if (scaleX != 1 || scaleY != 1) {
                matrix = new Matrix();
                matrix.postScale(scaleX, scaleY);
                b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } else {
                b = bitmap;
                if (deepCopy)
                    b = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            if (!b.compress(format, quality, os)) {
                b = null;
                break;
            }
        } while (false);
        return b;
    }

    /**
     * Mutable state of the shrink loop in compressImage. bitmap is the decoded source that every
     * pass scales from. scale and quality are the next pass's settings. width and height record
     * the size of the last output, and stepIndex points to the next entry in QUALITY_STEPS.
     */
    public static class CompressState {
        public static class QualityLevel {
            public QualityLevel(int max, int q) {
                maxSide = max;
                quality = q;
            }
            public float maxSide;
            public int quality;
        }
        /**
         * Tried in order once an output is no longer above 1200 on both sides. Each entry picks
         * the scale that fits the source within maxSide on both sides and sets the compression
         * quality. There are eleven entries, ending at 50 pixels and quality 10.
         */
        public static QualityLevel[] QUALITY_STEPS = new QualityLevel[]{
                new QualityLevel(1200, 75),
                new QualityLevel(1200, 55),
                new QualityLevel(800, 75),
                new QualityLevel(800, 55),
                new QualityLevel(500, 75),
                new QualityLevel(500, 55),
                new QualityLevel(500, 30),
                new QualityLevel(300, 50),
                new QualityLevel(300, 30),

                new QualityLevel(100, 30),
                new QualityLevel(50, 10),
        };

        public int stepIndex;
        /**
         * Used for the first pass and for every 3/4 shrink pass; only a QUALITY_STEPS entry
         * replaces it.
         */
        public int quality = 85;

        public CompressState(Bitmap bmp, float initScale) {
            bitmap = bmp;
            scale = initScale;
        }

        public Bitmap bitmap;
        public float scale;
        public int width;
        public int height;
    }

    /**
     * Returns encoded bytes no larger than maxBytes, or null when no output fit or the Uri could
     * not be decoded. It records srcFileSize, srcWidth, srcHeight, mimeType, dstWidth, dstHeight
     * and dstFileSize in result, which must be non-null. If the source bytes already fit and the
     * type is accepted, they are returned unchanged; otherwise the image is decoded with sampling
     * and re-encoded in expectedFmt. Pass at most one of data and filepath: the raw read prefers
     * data, while the decodes prefer filepath.
     */
    public static byte[] compressImage(final Context context, final Uri uri, final String filepath, final byte[] data, final int maxBytes, final int maxWidth, final int maxHeight, String expectedMimiType,
                                       Bitmap.CompressFormat expectedFmt, final Map<String, Object> result) {
        InputStream inputStream = null;
        byte[] imageData = null;

        try {
            final ContentResolver resolver = context.getContentResolver();
            // True means the original bytes are returned unchanged; later checks can only clear
            // it.
            boolean incompressable = false;

            do {
                // Check the data first if it's not too large
                if (uri != null)
                    inputStream = resolver.openInputStream(uri);
                else if (data != null) {
                    inputStream = new ByteArrayInputStream(data);
                } else {
                    inputStream = new FileInputStream(filepath);
                }

                // available() is taken as the whole source size. For a file or a byte array it is
                // the remaining length; for a content stream it may be only an estimate.
                result.put("srcFileSize", inputStream.available());
                if (inputStream.available() <= maxBytes) {
                    imageData = new byte[inputStream.available()];
                    int n = 0, r;
                    // Loops until the buffer is full or the stream ends, because a single read may
                    // return fewer bytes.
                    while (n < imageData.length && (r = inputStream.read(imageData, n, imageData.length - n)) > 0)
                        n += r;
                    // The extra read must hit end of stream, proving the source was no longer than
                    // available() reported; otherwise these bytes are never returned.
                    if (n == imageData.length && inputStream.read() < 0) {
                        incompressable = true;
                        // mimeType and dstFileSize are provisional here; the re-encode path
                        // overwrites both.
                        result.put("mimeType", expectedMimiType);
                        result.put("dstFileSize", imageData.length);
                    }
                }
                // Closed before the decodes, which open their own streams.
                inputStream.close();
                inputStream = null;

                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                // Detect the dimensions of the bitmap
                if (uri != null) {
                    try {
                        // Same header-then-rewind scheme as the loader: when reset fails, the Uri
                        // is reopened.
                        inputStream = new BufferedInputStream(resolver.openInputStream(uri));
                        BitmapFactory.decodeStream(inputStream, null, options);

                        try {
                            inputStream.reset();
                        } catch (final Exception e1) {
                            inputStream.close();
                            inputStream = new BufferedInputStream(resolver.openInputStream(uri));
                        }
                    } catch (final Exception e) {
                        // A Uri that cannot be opened or read here ends with null, while failures
                        // elsewhere propagate through sneakyThrow.
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    if (filepath != null)
                        BitmapFactory.decodeFile(filepath, options);
                    else BitmapFactory.decodeByteArray(data, 0, data.length, options);
                }

                // The full source dimensions, reported later as srcWidth and srcHeight; they are
                // -1 if the header could not be parsed.
                int tagWidth = options.outWidth;
                int tagHeight = options.outHeight;

                // The detected type is recorded only when the caller gave none.
                if (null == expectedMimiType) {
                    result.put("mimeType", options.outMimeType);
                }

                // Pass-through is kept only for image types. When Constant.pictureFormatLimit is
                // JPG, only image/jpeg or image/jpg (trimmed, any case) may pass through; anything
                // else is re-encoded.
                if (Util.isImageMime(expectedMimiType)) {
                    if (Constant.pictureFormatLimit.equals("JPG")) {
                        // 不对兼容过的格式进行压缩
                        boolean support = false;
                        if (expectedMimiType != null) {
                            expectedMimiType = expectedMimiType.trim();
                            if (expectedMimiType.equalsIgnoreCase("image/jpeg") || expectedMimiType.equalsIgnoreCase("image/jpg"))
                                support = true;
                        }
                        if (!support)
                            incompressable = false;
                    }
                } else
                    incompressable = false;

                // Calculate the sample size
                options.inJustDecodeBounds = false;
                // Sampling only brings the decode near maxWidth and maxHeight; exact fitting is
                // left to maxScale below.
                options.inSampleSize = MusicTag.calculateSampleSize(tagWidth, tagHeight, maxWidth, maxHeight);

                // Set up the artwork
                Bitmap bitmap;
                if (uri != null) {
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    try {
                        inputStream.close();
                        inputStream = null;
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // If Util.rotateByExif returns a different bitmap, the decoded image no longer
                    // matches the raw bytes, so pass-through is cancelled.
                    if (filepath != null) {
                        Bitmap bmp = BitmapFactory.decodeFile(filepath, options);
                        bitmap = Util.rotateByExif(bmp, filepath, false);
                        if (bmp != bitmap)
                            incompressable = false;
                    } else
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                }

                // The re-encode loop compresses, measures the output, then shrinks or lowers
                // quality, for at most 30 passes.
                if (!incompressable) {
                    int bytes = bitmap.getWidth() * bitmap.getHeight() * 4;
                    int rowBytes = bitmap.getRowBytes();
                    int byteCount = bitmap.getByteCount();
                    // 先整体算出缩放比例
                    float maxScale = Math.min(maxWidth / (float) (bitmap.getWidth()), maxHeight / (float) (bitmap.getHeight()));
                    // Clamped to 1 so the first pass never enlarges. Example: a 2000x1500 decode
                    // with maxWidth and maxHeight of 1000 gives min(0.5, 0.667) = 0.5, so the
                    // first pass is 1000x750 at quality 85.
                    maxScale = Math.min(maxScale, 1);

                    int count = 30;
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // state.bitmap stays the decoded source for every pass, so each new scale is
                    // relative to it, not to the last output.
                    CompressState state = new CompressState(bitmap, maxScale);

                    while (true) {
                        // deepCopy is true, so the returned bitmap can be recycled below without
                        // recycling state.bitmap, even at scale 1.
                        bitmap = scaleAndCompress(state.bitmap, os, expectedFmt, state.scale, state.scale, state.quality, true);
                        if (bitmap != null) {
                            // An output with zero width or height is treated as a failure.
                            if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                                state.width = bitmap.getWidth();
                                state.height = bitmap.getHeight();
                                bytes = bitmap.getRowBytes();
                            } else
                                bitmap = null;
                        }
                        if (bitmap == null)
                            break;
                        imageData = os.toByteArray();
                        // The first output within maxBytes ends the loop; its bitmap is kept to
                        // report the dst sizes.
                        if (imageData.length <= maxBytes)
                            break;
                        // An oversized output is dropped and os is replaced, so the next pass
                        // writes into an empty buffer.
                        if (!bitmap.isRecycled())
                            bitmap.recycle();
                        bitmap = null;
                        os.close();
                        os = new ByteArrayOutputStream();
                        // Running out of the 30 passes returns null.
                        if (--count <= 0) {
                            bitmap = null;    // 失败
                            break;
                        }

                        boolean allow = false;
                        // Large images shrink by 3/4 per round; smaller ones step through the preset size/quality levels
                        if (state.width > 1200 && state.height > 1200) {
                            // Example: a 3000x2000 source at scale 1 is too large and both sides
                            // exceed 1200, so scale becomes 0.75 (2250x1500), then 0.5625 (about
                            // 1688x1125). That output's height is below 1200, so the next pass
                            // takes QUALITY_STEPS[0]: min(1200/3000, 1200/2000) = 0.4, giving
                            // 1200x800 at quality 75.
                            state.scale = state.scale / 4 * 3;
                            float w = (state.scale * state.bitmap.getWidth());
                            float h = (state.scale * state.bitmap.getHeight());
                            // When both sides would drop under 1200, the scale is raised to the
                            // one that fits the source within 1200 on both sides, so this branch
                            // never jumps past the 1200 level.
                            if (w < 1200 && h < 1200)
                                state.scale = Math.min(1200.f / (float) (state.bitmap.getWidth()), 1200.f / (float) (state.bitmap.getHeight()));
                            allow = true;
                        } else {
                            int i;
                            // Each step is used once; after all eleven, allow stays false and the
                            // loop ends with null.
                            if ((i = state.stepIndex) < CompressState.QUALITY_STEPS.length) {
                                state.scale = Math.min(CompressState.QUALITY_STEPS[i].maxSide / (float) (state.bitmap.getWidth()), CompressState.QUALITY_STEPS[i].maxSide / (float) (state.bitmap.getHeight()));
                                state.quality = CompressState.QUALITY_STEPS[i].quality;
                                state.stepIndex++;
                                allow = true;
                            }
                        }
                        if (!allow || count <= 0) {
                            bitmap = null;
                            break;
                        }
                    }

                    // Only the decoded source is recycled here; a successful output is a separate
                    // bitmap because of deepCopy.
                    if (!state.bitmap.isRecycled())
                        state.bitmap.recycle();
                    os.close();
                    os = null;
                    // Recorded after re-encoding, replacing any mimeType put during the
                    // pass-through check or by detection.
                    result.put("mimeType", "image/jpeg");
                }

                // These are the header dimensions before sampling, and they are recorded even when
                // null is returned.
                result.put("srcWidth", tagWidth);
                result.put("srcHeight", tagHeight);
                // A null bitmap here means no usable image was produced, so null is returned.
                if (bitmap == null)
                    return null;
                // In the pass-through case, these are the sampled decode's size, while dstFileSize
                // is the raw byte count.
                result.put("dstWidth", bitmap.getWidth());
                result.put("dstHeight", bitmap.getHeight());
                result.put("dstFileSize", imageData.length);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                    bitmap = null;
                }

            } while (false);
        } catch (final Exception e) {
            // Any exception, checked or not, leaves unwrapped through sneakyThrow.
            throw sneakyThrow(e);
        }

        return imageData;
    }

    public static byte[] compressImage(final Context context, final Uri uri, final String filepath, final int maxBytes, final int maxWidth, final int maxHeight, String expectedMimiType,
                                       Bitmap.CompressFormat expectedFmt, final Map<String, Object> result) {
        // Delegates with data null, so the source is uri, or filepath when uri is null.
        return compressImage(context, uri, filepath, null, maxBytes, maxWidth, maxHeight, expectedMimiType, expectedFmt, result);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and checks nothing at run time, so the original Throwable is
        // thrown as it is. The RuntimeException return type lets callers write throw
        // sneakyThrow(e), so the compiler treats that branch as ending.
        throw (T) thrown;
    }
}
