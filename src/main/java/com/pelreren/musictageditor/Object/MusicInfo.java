/*
 * Holds one list row, which may be a song, album or artist. It reads that row's tags through
 * MusicTag and writes them back, and it loads album art through ArtworkLoader. Found bitmaps are
 * kept in the shared MusicTag.imageCache under artCacheKey. The art state (artLoaded, artFailed,
 * artCacheKey, artTask) is shared by loadAlbumArtFull, the loader callback it creates, hasArt and
 * clearAlbumArt, and all of them lock on the instance. loadAlbumArtFull returns a bitmap only on a
 * cache hit; otherwise the result arrives later through the callback. A failed load blocks further
 * loads until clearArtFailure, clearAlbumArt or reset clears it.
 */
package com.pelreren.musictageditor.Object;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import app.download.ArtworkLoader;
import app.download.StorageVolume;
import app.download.TagReader;

import com.pelreren.musictageditor.Util.Constant;

import java.io.File;
import java.util.concurrent.Executor;

public class MusicInfo implements Parcelable{
    public String title;                        //标题
    public String path;                         //文件存储路径
    /**
     * A null or empty cueTitle both mean the row is not a cue track (see hasCueTitle).
     */
    public String cueTitle = null;
    public int trackNumber;                    //歌曲编号
    public int discNumber;                     //cd编号
    public String album = "";                    //专辑名
    /**
     * Stable row id: the list position in folders, the MediaStore _ID in the media lists.
     */
    public long id = -1l;
    public boolean online;
    public int fileType = -1;
    public MediaKind kind = MediaKind.SONG;
    public MusicTag.TextTag textTags = new MusicTag.TextTag();
    public MusicTag.AudioProperties numTags = new MusicTag.AudioProperties();
    /**
     * fileCheck and dirCheck hold -1 while not yet checked, then 1 or 0, and are filled in lazily
     * by isFile and isFolder.
     */
    public int fileCheck = -1;
    public int dirCheck = -1;

    public boolean pending;
    public boolean artLoaded;              //是否已完成图片加载
    public boolean artFailed;               //图片加载失败
    public StorageVolume artHolder;
    /**
     * The key of this row's bitmap in MusicTag.imageCache, set once a bitmap is found or loaded.
     */
    public String artCacheKey;
    public ArtworkLoader artTask;

    /**
     * 清除文本标签和专辑图片状态
     */
    public synchronized void reset() {
        textTags.clear();
        clearAlbumArt();
    }

    /**
     * 加载专辑缓存图片
     */
    public synchronized Bitmap loadCachedBitmap(float tw, float th, String kk){
        // After a failed load no cache lookup is made until the failure is cleared.
        if (artFailed) {
            return null;
        }
        // The remembered key is reused; otherwise a key is built from the path, size and kk. It is
        // stored only on a hit, so a miss rebuilds the key next time.
        String key = artCacheKey;
        if (key == null) {
            key = MusicTag.buildCacheKey(path, tw, th, kk);
        }
        Bitmap bmp = MusicTag.imageCache.get(key);
        if (bmp != null && artCacheKey == null) {
            artCacheKey = key;
        }
        return bmp;
    }

    /**
     * Copies the text tags and five audio numbers only; title, path, ids and art state of this row
     * stay as they are.
     */
    public synchronized void copyFrom(MusicInfo r){
        textTags.copyFrom(r.textTags);
        numTags.bitrate = r.numTags.bitrate;
        numTags.sampleRate = r.numTags.sampleRate;
        numTags.channels = r.numTags.channels;
        numTags.bitsPerSample = r.numTags.bitsPerSample;
        numTags.durationMs = r.numTags.durationMs;
    }

    public synchronized void clearArtFailure() {
        artFailed = false;
    }

    public synchronized boolean loadTags(int level,boolean complete) {
        // Skips the read only when title and bitrate are already loaded, level is 0 or less and
        // complete is false. For example, level 1 with tags loaded still rereads the file.
        if (textTags.title!=null && numTags.bitrate!=null && (level<=0) && !complete) {
            return true;
        }
        MusicTag tag = new MusicTag();
        if (!tag.openFile(path)) {
            // On open failure only missing values are filled, so tags read earlier stay. The audio
            // numbers become 0 instead of null.
            if (textTags.title == null) {
                textTags.reset();
            }
            if (numTags.bitrate == null) {
                numTags.bitrate = numTags.sampleRate = numTags.channels = numTags.bitsPerSample = 0;
            }
            return false;
        }
        // The tag is closed only after a successful open.
        textTags.loadFrom(tag, level);
        numTags.loadFrom(tag);
        tag.close();
        return true;
    }

    /**
     * Marks a tag read of this song as under way (pending) until finishRead.
     */
    public synchronized void prepareRead() {
        pending = true;
    }

    public synchronized void finishRead() {
        pending = false;
    }

    public synchronized boolean loadTagsDefault(int level){
        return loadTags(level, false);
    }

    /**
     * Returns the message from getInvalidFileMessage, or null after a successful read at level 2.
     * When text is given, text[0] gets the file extension.
     */
    public synchronized String loadTagFromContext(Context context, boolean needRead, String[] text)
    {
        MusicTag tag = new MusicTag();
        String err = tag.getInvalidFileMessage(context, path, needRead);
        if (err != null) {
            if (textTags.title == null) {
                textTags.reset();
            }
            if (numTags.bitrate == null) {
                numTags.bitrate = numTags.sampleRate = numTags.channels = numTags.bitsPerSample = 0;
            }
            return err;
        }

        textTags.loadFrom(tag, 2);
        numTags.loadFrom(tag);
        if (text != null) {
            text[0] = tag.getFileExtension();
        }
        tag.close();
        return err;
    }

    /**
     * 读取专辑图片
     */
    public synchronized Bitmap loadAlbumArt(Context context, ImageView v, float tw, float th, String kk, boolean loadDrawable, boolean cache, boolean refresh, int level, Executor e, ArtworkLoader.LoadCallback callback){
        return loadAlbumArtFull(context, v, tw, th, kk, loadDrawable, cache, refresh, level, false, e, callback);
    }

    public synchronized Bitmap loadAlbumArtDefault(Context context, ImageView v, float tw, float th, boolean loadDrawable, boolean cache, boolean refresh, int level, Executor e, ArtworkLoader.LoadCallback callback){
        return loadAlbumArtFull(context, v, tw, th, null, loadDrawable, cache, refresh, level, false, e, callback);
    }

    /**
     * With refresh false, a failed or cached row returns at once. With refresh true the cache is
     * skipped and any running loader is cancelled. Otherwise a new ArtworkLoader is started and
     * null is returned.
     */
    public synchronized Bitmap loadAlbumArtFull(Context context, ImageView v, float tw, float th, String kk, boolean loadDrawable, boolean cache, boolean refresh, int level, boolean useAlbumArtCache, Executor e, ArtworkLoader.LoadCallback callback) {
        Bitmap bmp = null;
        if (!refresh) {
            if (artFailed) {
                return null;
            }
            bmp = loadCachedBitmap(tw, th, kk);
        }
        if (bmp != null) {
            // On a cache hit with level above 0, tags not yet read are fetched separately, since
            // no loader runs to read them.
            if (level > 0)
            {
                if (textTags.title == null) {
                    new TagReader(path, e, new TagReadCallback(callback, level));
                }
            }
            return bmp;
        }
        // A loader still counts as running unless it is FINISHED or cancelled; returning null
        // avoids starting a second load for the same row.
        if (!refresh && artTask != null && !(artTask.getStatus() == AsyncTask.Status.FINISHED || artTask.isCancelled())) {
            return null;
        }

        if (refresh && artTask != null) {
            artTask.cancel();
        }

        // These are final copies so the anonymous callback can use the request's values when it
        // runs later.
        final boolean cacheResult = cache;
        final int loadLevel = level;
        final float width = tw;
        final float height = th;
        final String cacheKey = kk;
        Uri uri = null;
        // The album art content URI is built only for a known albumId; the default -1 passes null
        // to the loader.
        if (albumId >= 0) {
            uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
            uri.toString();
        }

        // The first flag is true only for songs, and level > 0 asks the loader to read tags as
        // well.
        artTask = new ArtworkLoader(context, v, tw, th, kk,
                kind == MediaKind.SONG, path, loadDrawable, level > 0, uri,
                useAlbumArtCache, e,
                new ArtworkLoader.LoadCallback() {
                    @Override
                    public void onStart() {
                        if (callback != null){
                            callback.onStart();
                        }
                    }

                    @Override
                    public void onLoaded(ArtworkLoader.LoadResult result) {
                        // The callback takes the same lock as the synchronized methods, so the art
                        // flags change together.
                        synchronized (MusicInfo.this) {
                            // A missing bitmap marks the row failed and removes the entry stored
                            // under the key built from the same path, size and kk.
                            if (result == null || result.tag == null || result.tag.bitmap == null) {
                                artFailed = true;
                                artLoaded = false;
                                if (cacheResult) {
                                    String key = MusicTag.buildCacheKey(path, width, height, cacheKey);
                                    MusicTag.imageCache.remove(key);
                                }
                                artCacheKey = null;
                            } else {
                                artFailed = false;
                                artLoaded = true;
                                // The loader's own key is kept, so loadCachedBitmap finds the
                                // bitmap next time without rebuilding it.
                                artCacheKey = result.tag.cacheKey;
                                if (cacheResult) {
                                    MusicTag.imageCache.put(artCacheKey,result.tag.bitmap);
                                }
                            }
                            // Only a level 2 load replaces the text tags; a missing textTag resets
                            // them.
                            if (loadLevel == 2){
                                if (result != null && result.textTag != null) {
                                    textTags.copyFrom(result.textTag);
                                } else {
                                    textTags.reset();
                                }
                            }

                            if (callback != null){
                                callback.onLoaded(result);
                            }
                        }
                    }
                });
        return null;
    }

    public MusicInfo(){

    }

    public MusicInfo(String t, String p,boolean o){
        this.title = t;
        this.path = p;
        this.online = o;
    }

    public MusicInfo(String t, String p,boolean o,long l){
        this.title = t;
        this.path = p;
        this.online = o;
        this.id = l;
    }

    public MusicInfo(String t, String p, String c, int n,int d,boolean o){
        this.title = t;
        this.path = p;
        this.cueTitle = c;
        this.trackNumber = n;
        this.discNumber = d;
        this.online = o;
    }

    public MusicInfo(String t, String p, String c, int n,int d,String a,long l,int f,boolean o){
        this.title = t;
        this.path = p;
        this.cueTitle = c;
        this.trackNumber = n;
        this.discNumber = d;
        this.album = a;
        this.id = l;
        this.fileType = f;
        this.online = o;
    }

    public static final Creator<MusicInfo> CREATOR = new Creator<MusicInfo>() {
        @Override
        public MusicInfo createFromParcel(Parcel in) {
            // Reads the fields in the exact order writeToParcel writes them; the true passed here
            // is replaced by the stored byte below.
            MusicInfo info = new MusicInfo(in.readString(), in.readString(), in.readString(),
                    in.readInt(), in.readInt(), in.readString(), in.readLong(), in.readInt(), true);
            info.albumId = in.readLong();
            info.songId = in.readLong();
            // kind travels as an ordinal, so reordering MediaKind constants changes what stored
            // parcels mean.
            info.kind = MediaKind.values()[in.readInt()];
            info.textTags = (MusicTag.TextTag) in.readParcelable(MusicTag.TextTag.class.getClassLoader());
            info.online = in.readByte() == 1;
            return info;
        }

        @Override
        public MusicInfo[] newArray(int size) {
            return new MusicInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public synchronized void cancelLoad() {
        if (artTask != null) {
            artTask.cancel();
        }
    }

    /**
     * True only after a successful load that has not failed since.
     */
    public synchronized boolean hasArt() {
        if (artFailed) {
            return false;
        }
        return artLoaded;
    }

    /**
     * Rows match on title, path and whether they have a cue title. Cue tracks must also share the
     * cue title and track number.
     */
    public boolean sameTrackAs(MusicInfo r)
    {
        if (!title.equals(r.title)
                || hasCueTitle() != r.hasCueTitle()
                || !path.equals(r.path))
            return false;
        if (hasCueTitle())
            return cueTitle.equals(r.cueTitle)&&trackNumber==r.trackNumber;
        return true;
    }

    @Override
    public MusicInfo clone() {
        MusicInfo copy = new MusicInfo();
        copy.title = title;
        copy.path = path;
        copy.cueTitle = cueTitle;
        copy.trackNumber = trackNumber;
        copy.discNumber = discNumber;
        copy.album = album;
        copy.id = id;
        copy.fileType = fileType;
        copy.textTags.copyFrom(textTags);
        return copy;
    }

    public boolean hasCueTitle() {
        return cueTitle != null && !cueTitle.equals("");
    }

    /**
     * A cue entry is never a folder. The disk is checked once and the answer is cached in dirCheck
     * until it is set back to -1.
     */
    public boolean isFolder(){
        if (dirCheck == -1) {
            if (!hasCueTitle()) {
                File f = new File(path);
                if (f.exists() && f.isDirectory()) {
                    dirCheck = 1;
                }
            }
            if (dirCheck == -1) {
                dirCheck = 0;
            }
        }
        return dirCheck == 1;
    }

    /**
     * The disk is checked once; later changes on disk are not seen while fileCheck holds 0 or 1.
     */
    public boolean isFile(){
        if (fileCheck==-1)
        {
            File f = new File(path);
            fileCheck = f.exists() && f.isFile()? 1 : 0;
        }
        return fileCheck == 1;
    }

    /**
     * This is a plain prefix match: for example, the key "/a/b" also matches "/a/bc/x.mp3".
     */
    public static boolean isInIgnoredDir(String songPath){
        for(String key : Constant.ignoreDirPaths){
            if (songPath.startsWith(key))
                return true;
        }
        return false;
    }

    public boolean isInIgnoredDir(){
        return isInIgnoredDir(path);
    }

    /**
     * An unknown (null) duration counts as not short.
     */
    public boolean isShortDuration(){
        return numTags.durationMs!=null && numTags.durationMs < Constant.durationOfIgnoreMedias;
    }
    public boolean isIgnoredVideo(){
        // When ignoreVideos is off nothing counts as an ignored video; a null isVideo also gives
        // false.
        if(!Constant.ignoreVideos)
            return false;
        return numTags.isVideo!=null && numTags.isVideo;
    }

    public boolean writeTags(boolean useTree, boolean updateArtwork, byte[] artworkData, String artworkMimeType, int artworkWidth, int artworkHeight){
        // The array order fixes which text tag fills each slot passed to saveTags.
        String[] tags = {
                textTags.title,
                textTags.artist,
                textTags.album,
                textTags.year,
                textTags.trackStr,
                textTags.discStr,
                textTags.genre,
                textTags.albumArtist,
                textTags.composer,
                textTags.comment,
                textTags.lyricist,
                textTags.lyrics
        };
        MusicTag tag = new MusicTag();
        if (tag.openFile(path)) {
            // Tree-based writing is used only on Android 10 (Q) and later; older versions write
            // without it.
            if (useTree && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                useTree = false;
            }
            // id3v2Mode 0 selects ID3v2.4, and any other value selects ID3v2.3.
            int id3v2Version = Constant.id3v2Mode == 0?4:3;
            boolean updated = tag.saveTags(tags, id3v2Version, useTree, updateArtwork, artworkData, artworkMimeType, artworkWidth, artworkHeight);
            // tagTypeNames is refreshed only after a save that reported an update.
            if (updated) {
                textTags.tagTypeNames = tag.getTagTypeNames();
            }
            tag.close();
            return updated;
        }
        // If the file cannot be opened nothing is written and false is returned.
        return false;
    }

    public enum MediaKind {
        ALBUM,
        ARTIST,
        SONG
    }

    /**
     * A value of -1 means no id is known; for albumId this means no album art URI is built.
     */
    public long albumId = -1l;
    public long songId = -1l;
    public long artistId = -1l;
    public long date;
    /**
     * Selection mark of the lists' selection mode.
     */
    public boolean selected;
    /**
     * The storage volume or bookmark a root entry stands for.
     */
    public StorageVolume volume;
    public String displayPath;
    public String extraKey = "";
    public String extraValue;

    /**
     * Reads the tags of a row whose art came from the cache; TagReader fills the owner's text
     * tags on a level 2 read and passes the result on.
     */
    public class TagReadCallback implements TagReader.ReadCallback {
        public final ArtworkLoader.LoadCallback callback;
        public final int level;

        public TagReadCallback(ArtworkLoader.LoadCallback callback, int level) {
            this.callback = callback;
            this.level = level;
        }

        /**
         * Gives the tag reader the outer MusicInfo whose tags it fills.
         */
        public MusicInfo getOwner() {
            return MusicInfo.this;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(path);
        dest.writeString(cueTitle);
        dest.writeInt(trackNumber);
        dest.writeInt(discNumber);
        dest.writeString(album);
        dest.writeLong(id);
        dest.writeInt(fileType);
        dest.writeLong(albumId);
        dest.writeLong(songId);
        dest.writeInt(kind.ordinal());
        dest.writeParcelable(textTags, flags);
        dest.writeByte((byte) (online ? 1 : 0));
    }

    /**
     * Clears the album art state only, so the art loads again; the text tags stay.
     */
    public synchronized void clearAlbumArt() {
        artFailed = false;
        // Nulling artTask lets the next loadAlbumArtFull start a new loader instead of waiting on
        // the old one.
        artTask = null;
        artLoaded = false;
        artCacheKey = null;
    }
}
