/*
 * Builds and caches one shared registry of browsable storage locations, keyed by path. It holds
 * the root, the volumes the platform StorageManager reports, readable fat/fuse mounts from the
 * mount command, the external storage directory as a fallback, /storage, and user bookmarks kept
 * in preferences. loadVolumes fills the static map once, or again when asked with load=true. Every
 * lookup and bookmark edit synchronizes on that same map. addBookmark and removeBookmark persist
 * changes through saveBookmarks. Each entry also reports its free and total space through StatFs.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

public class StorageVolume {

	/**
	 * A LinkedHashMap keeps insertion order, so lookups that scan by prefix return the
	 * earliest-inserted match. The hidden root "/" is always first after a load.
	 */
	public static LinkedHashMap<String, StorageVolume> volumes = new LinkedHashMap<String, StorageVolume>();

	public int storageId;
	public String path;
	public int descriptionId;
	public String description = "";
	public String label = "";
	public String uuid = "";
	/**
	 * Stays -1 when the platform volume has no readable fat volume id.
	 */
	public int fatVolumeId = -1;
	public boolean external;
	public boolean primary;
	/**
	 * Defaults to true. A platform volume whose isRemovable cannot be read is therefore labelled
	 * as USB, SDCard or external storage.
	 */
	public boolean removable = true;
	public boolean emulated;
	public int mtpReserveSpace;
	public boolean allowMassStorage;
	public long maxFileSize;
	/**
	 * Stays null when getState cannot be read, and loadVolumes then drops the volume.
	 */
	public String state;
	public boolean bookmarked;
	/**
	 * Compared by findBySlot; none of the constructors here set it, so it stays 0.
	 */
	public int slot;
	/**
	 * Entries with this flag are skipped by findVolume; loadVolumes sets it on the root entry.
	 */
	public boolean hidden;

	// Reads the hidden android.os.storage.StorageVolume properties via reflection; missing methods are ignored
	public StorageVolume(Context context, Object volume) {
		// getDeclaredMethod sees only methods declared on the object's own class. Each property
		// sits in its own try, so one missing method leaves its field at the default without
		// stopping the others.
		try {
			final Method getStorageId = volume.getClass().getDeclaredMethod("getStorageId");
			getStorageId.setAccessible(true);
			storageId = (Integer) getStorageId.invoke(volume);
		} catch (Exception e) {
		}
		// Every volume built from a platform object counts as external, whatever its removable
		// flag says.
		external = true;
		try {
			final Method getPath = volume.getClass().getDeclaredMethod("getPath");
			getPath.setAccessible(true);
			path = (String) getPath.invoke(volume);
		} catch (Exception e) {
		}
		try {
			final Method getDescriptionId = volume.getClass().getDeclaredMethod("getDescriptionId");
			getDescriptionId.setAccessible(true);
			descriptionId = (Integer) getDescriptionId.invoke(volume);
		} catch (Exception e) {
		}
		try {
			final Method getFatVolumeId = volume.getClass().getDeclaredMethod("getFatVolumeId");
			getFatVolumeId.setAccessible(true);
			fatVolumeId = (Integer) getFatVolumeId.invoke(volume);
		} catch (Exception e) {
		}
		try {
			final Method getDescription = volume.getClass().getDeclaredMethod("getDescription");
			getDescription.setAccessible(true);
			description = (String) getDescription.invoke(volume);
		} catch (Exception e) {
		}
		// Falls back to the getDescription(Context) overload, then to the description resource id.
		if (TextUtils.isEmpty(description)) {
			try {
				final Method getDescription2 = volume.getClass().getDeclaredMethod("getDescription", Context.class);
				getDescription2.setAccessible(true);
				description = (String) getDescription2.invoke(volume, context);
			} catch (Exception e) {
			}
		}
		if (TextUtils.isEmpty(description)) {
			try {
				if (descriptionId != 0) {
					description = context.getResources().getString(descriptionId);
				}
			} catch (Exception e) {
			}
		}
		try {
			final Method getUuid = volume.getClass().getDeclaredMethod("getUuid");
			getUuid.setAccessible(true);
			uuid = (String) getUuid.invoke(volume);
		} catch (Exception e) {
		}
		// Keeps uuid non-null. findMountedByPath treats an empty uuid as "not a mounted platform
		// volume".
		if (uuid == null) {
			uuid = "";
		}
		try {
			final Method isPrimary = volume.getClass().getDeclaredMethod("isPrimary");
			isPrimary.setAccessible(true);
			primary = (Boolean) isPrimary.invoke(volume);
		} catch (Exception e) {
		}
		try {
			final Method isRemovable = volume.getClass().getDeclaredMethod("isRemovable");
			isRemovable.setAccessible(true);
			removable = (Boolean) isRemovable.invoke(volume);
		} catch (Exception e) {
		}
		try {
			final Method isEmulated = volume.getClass().getDeclaredMethod("isEmulated");
			isEmulated.setAccessible(true);
			emulated = (Boolean) isEmulated.invoke(volume);
		} catch (Exception e) {
		}
		try {
			final Method mMtpReserveSpace = volume.getClass().getDeclaredMethod("getMtpReserveSpace");
			mMtpReserveSpace.setAccessible(true);
			mtpReserveSpace = (Integer) mMtpReserveSpace.invoke(volume);
		} catch (Exception e) {
		}
		try {
			final Method mAllowMassStorage = volume.getClass().getDeclaredMethod("allowMassStorage");
			mAllowMassStorage.setAccessible(true);
			allowMassStorage = (Boolean) mAllowMassStorage.invoke(volume);
		} catch (Exception e) {
		}
		try {
			final Method mGetMaxFileSize = volume.getClass().getDeclaredMethod("getMaxFileSize");
			mGetMaxFileSize.setAccessible(true);
			maxFileSize = (Long) mGetMaxFileSize.invoke(volume);
		} catch (Exception e) {
		}
		try {
			final Method mGetState = volume.getClass().getDeclaredMethod("getState");
			mGetState.setAccessible(true);
			state = (String) mGetState.invoke(volume);
		} catch (Exception e) {
		}
		// With no description, the label is derived from the last path segment. The usb test runs
		// before the sd test. For example, removable "/mnt/usbdisk" becomes "USB (usbdisk)", and
		// removable "/mnt/extSdCard" becomes "SDCard (extSdCard)".
		if (TextUtils.isEmpty(description)) {
			if (TextUtils.isEmpty(path)) {
				// Leaves label and description empty when there is no path either.
				return;
			}
			final int idx = path.lastIndexOf('/');
			description = idx >= 0 ? path.substring(idx + 1) : path;
			if (!removable) {
				label = String.format("%s (%s)", context.getString(R.string.internal_storage), description);
			} else if (isUsb()) {
				label = String.format("USB (%s)", description);
			} else if (description.toLowerCase(Locale.US).contains("sd")) {
				label = String.format("SDCard (%s)", description);
			} else {
				label = String.format("%s (%s)", context.getString(R.string.external_storage), description);
			}
		} else {
			label = description;
		}
	}

	/**
	 * Overrides the path-derived label and description with the given label, as done for the root
	 * entry.
	 */
	public StorageVolume(String path, String label, boolean external, boolean bookmarked, boolean removable) {
		this(path, external, bookmarked, removable);
		this.label = label;
		this.description = label;
	}

	@SuppressWarnings("ConstantConditions")
	public StorageVolume(String path, boolean external, boolean bookmarked, boolean removable) {
		this.path = path;
		label = path;
		description = path;
		this.external = external;
		this.bookmarked = bookmarked;
		// Gives "/mnt/sdcard" the description "sdcard" while the label stays the full path. "/"
		// keeps "/" as its description.
		final int idx = path.lastIndexOf('/');
		if (!path.equals("/")) {
			if (idx >= 0) {
				description = path.substring(idx + 1);
			}
		}
		this.removable = removable;
	}

	/**
	 * Returns the first entry in insertion order with that slot, or null.
	 */
	public static StorageVolume findBySlot(int slot) {
		synchronized (volumes) {
			for (StorageVolume v : volumes.values()) {
				if (v.slot == slot) {
					return v;
				}
			}
		}
		return null;
	}

	public static StorageVolume getByPath(String path) {
		synchronized (volumes) {
			return volumes.get(path);
		}
	}

	/**
	 * With filter set, this returns the first visible, non-bookmark entry whose path is a string
	 * prefix of the given path. Without filter, it needs an exact key match.
	 */
	public static StorageVolume findVolume(String path, boolean filter) {
		synchronized (volumes) {
			if (filter) {
				for (final StorageVolume v : volumes.values()) {
					if (!v.hidden && !v.bookmarked) {
						if (path.startsWith(v.path)) {
							return v;
						}
					}
				}
			} else {
				final StorageVolume v = volumes.get(path);
				if (v != null && !v.hidden && !v.bookmarked) {
					return v;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the cached map without rebuilding it if it has already been filled.
	 */
	public static LinkedHashMap<String, StorageVolume> getVolumes(Context context) {
		return loadVolumes(context, false);
	}

	@SuppressWarnings("ConstantConditions")
	public static LinkedHashMap<String, StorageVolume> loadVolumes(Context context, boolean load) {
		synchronized (volumes) {
			// Rebuilds when forced or never filled. The cleared map gets the root entry first, so
			// root leads the iteration order.
			if (load || volumes.isEmpty()) {
				String line;
				volumes.clear();
				StorageVolume item = new StorageVolume("/", context.getString(R.string.root_dir), false, false, false);
				item.hidden = true;
				volumes.put("/", item);
				ArrayList<StorageVolume> mainList = new ArrayList<StorageVolume>();
				final StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
				try {
					// Calls getVolumeList reflectively. Any reflection failure is only printed,
					// which leaves mainList empty.
					Method m = sm.getClass().getMethod("getVolumeList");
					Object[] arrayOfObject = (Object[]) m.invoke(sm);
					if (arrayOfObject != null) {
						for (Object sv : arrayOfObject) {
							item = new StorageVolume(context, sv);
							// Only volumes reporting Environment.MEDIA_MOUNTED are kept.
							if (item.state != null && item.state.equals(Environment.MEDIA_MOUNTED)) {
								mainList.add(item);
							}
						}
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
				for (StorageVolume v : mainList) {
					if (v.path == null) {
						continue;
					}
					File file = new File(v.path);
					v.toString();
					file.canRead();
					// Keys platform volumes by absolute path, so a later volume with the same path
					// replaces an earlier one.
					volumes.put(file.getAbsolutePath(), v);
				}
				File file;
				// Computed before mount parsing. If only root is present, mount-derived entries
				// are marked external and removable; otherwise they are neither.
				boolean multi = volumes.size() > 1;
				Runtime runtime = Runtime.getRuntime();
				// add readable fat/fuse mount points listed by the "mount" command
				try {
					Process proc = runtime.exec("mount");
					InputStream is = proc.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr);
					while ((line = br.readLine()) != null) {
						// Lines mentioning secure or asec mounts are skipped before the filesystem
						// type is checked.
						if (line.contains("secure")) {
							continue;
						}
						if (line.contains("asec")) {
							continue;
						}
						// A plain substring test, so "vfat" also matches. The fields are split on
						// single spaces; column 1 is tried as the mount path, then column 2 if
						// column 1 is unreadable.
						if (line.contains("fat")) {
							final String columns[] = line.split(" ");
							if (columns != null && columns.length > 1) {
								file = new File(columns[1]);
								if (file.canRead()) {
									columns[1] = file.getAbsolutePath();
									// Never replaces an entry already registered, such as a
									// platform volume at the same path.
									if (!volumes.containsKey(columns[1])) {
										volumes.put(columns[1], new StorageVolume(columns[1], !multi, false, !multi));
									}
								} else {
									if (columns.length <= 2) {
										continue;
									}

									file = new File(columns[2]);
									if (file.canRead()) {
										columns[2] = file.getAbsolutePath();
										if (!volumes.containsKey(columns[2])) {
											volumes.put(columns[2], new StorageVolume(columns[2], !multi, false, !multi));
										}
									}
								}
							}
						} else if (line.contains("fuse")) {
							final String columns[] = line.split(" ");
							if (columns != null && columns.length > 1) {
								file = new File(columns[1]);
								if (file.canRead()) {
									columns[1] = file.getAbsolutePath();
									if (!volumes.containsKey(columns[1])) {
										volumes.put(columns[1], new StorageVolume(columns[1], !multi, false, !multi));
									}
								}
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A size of 1 means only the root was found. The external storage directory is
				// then added as a removable, external entry, if it is readable.
				if (volumes.size() == 1) {
					String message = "getSDCardPaths size0 " + Environment.getExternalStorageDirectory();
					line = Environment.getExternalStorageDirectory().getAbsolutePath();
					file = new File(line);
					if (file.canRead()) {
						volumes.put(line, new StorageVolume(line, true, false, true));
					}
				}
				if (!volumes.containsKey("/storage")) {
					if (new File("/storage").canRead()) {
						volumes.put("/storage", new StorageVolume("/storage", false, false, false));
					}
				}
				// bookmarks
				SharedPreferences preferences = Util.getBookmarkPrefs(context);
				// Reads "bookmark_0" up to "bookmark_{count-1}" and skips missing keys. A bookmark
				// replaces any existing entry at the same path.
				final int count = preferences.getInt("bookmark_count", 0);
				for (int i = 0; i < count; i++) {
					final String path = preferences.getString("bookmark_" + i, null);
					if (path != null) {
						volumes.put(path, new StorageVolume(path, false, true, false));
					}
				}
			}
			return volumes;
		}
	}

	/**
	 * Returns false if any entry, bookmark or not, already uses the path. saveBookmarks rewrites
	 * the stored list from the map alone, so stored bookmarks survive only if loadVolumes has
	 * filled the map first.
	 */
	public static boolean addBookmark(Context context, String path) {
		synchronized (volumes) {
			if (volumes.containsKey(path)) {
				return false;
			}
			volumes.put(path, new StorageVolume(path, false, true, false));
			saveBookmarks(context);
		}
		return true;
	}

	public static StorageVolume findBookmarkBySlot(int slot) {
		synchronized (volumes) {
			// findBySlot locks the same monitor again, which is allowed because Java monitors are
			// reentrant.
			final StorageVolume item = findBySlot(slot);
			if (item != null && item.bookmarked) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Only platform volumes that report a uuid can match. Root, mount, fallback and bookmark
	 * entries all keep uuid "".
	 */
	public static StorageVolume findMountedByPath(String path) {
		synchronized (volumes) {
			for (StorageVolume item : volumes.values()) {
				if (!TextUtils.isEmpty(item.uuid)) {
					if (path.startsWith(item.path)) {
						return item;
					}
				}
			}
		}
		return null;
	}

	public static StorageVolume findExternalByPath(String path, boolean filter) {
		synchronized (volumes) {
			if (filter) {
				for (final StorageVolume item : volumes.values()) {
					if (item.external) {
						if (path.startsWith(item.path)) {
							return item;
						}
					}
				}
			} else {
				StorageVolume v = volumes.get(path);
				if (v != null && v.external) {
					return v;
				}
			}
		}
		return null;
	}

	/**
	 * Removes the old indexed keys, then writes the current bookmarks in map order with no gaps.
	 * For example, a stored count of 3 with two bookmarks left removes bookmark_0..2 and writes
	 * bookmark_0 and bookmark_1 with a count of 2. commit writes synchronously.
	 */
	public static void saveBookmarks(Context context) {
		synchronized (volumes) {
			SharedPreferences p = Util.getBookmarkPrefs(context);
			final int count = p.getInt("bookmark_count", 0);
			int count2 = 0;
			SharedPreferences.Editor e = p.edit();
			for (int i = 0; i < count; i++) {
				e.remove("bookmark_" + i);
			}
			for (StorageVolume v : volumes.values()) {
				if (v.bookmarked) {
					e.putString("bookmark_" + count2, v.path);
					count2++;
				}
			}
			e.putInt("bookmark_count", count2);
			e.commit();
		}
	}

	/**
	 * Removes whatever entry is keyed by the path, then rewrites the bookmark list.
	 */
	public static void removeBookmark(Context context, String path) {
		synchronized (volumes) {
			volumes.remove(path);
			saveBookmarks(context);
		}
	}

	/**
	 * Uses the long getters from API 18 onward and the int ones below it. For example, 4096-byte
	 * blocks × 1000 available blocks gives 4,096,000 bytes. Any exception yields 0.
	 */
	public long getAvailableSize() {
		try {
			StatFs statFs = new StatFs(path);
			long avail;
			long size;
			if (Build.VERSION.SDK_INT >= 18) {
				size = statFs.getBlockSizeLong();
				avail = statFs.getAvailableBlocksLong();
			} else {
				size = statFs.getBlockSize();
				avail = statFs.getAvailableBlocks();
			}
			return avail * size;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Total bytes are computed the same way, as block count × block size, and any failure yields
	 * 0.
	 */
	public long getTotalSize() {
		try {
			StatFs statFs = new StatFs(path);
			long total;
			long size;
			if (Build.VERSION.SDK_INT >= 18) {
				size = statFs.getBlockSizeLong();
				total = statFs.getBlockCountLong();
			} else {
				size = statFs.getBlockSize();
				total = statFs.getBlockCount();
			}
			return total * size;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public boolean isUsb() {
		return description.toLowerCase(Locale.US).contains("usb");
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("MyStorageVolume{");
		sb.append("\nmStorageId=").append(storageId);
		sb.append("\n, mPath='").append(path).append('\'');
		sb.append("\n, mDescriptionId=").append(descriptionId);
		sb.append("\n, mDescription=").append(description);
		sb.append("\n, mDescription1=").append(label);
		sb.append("\n, mFsUuid=").append(uuid);
		sb.append("\n, mFatVolumeId=").append(fatVolumeId);
		sb.append("\n, mPrimary=").append(primary);
		sb.append("\n, mRemovable=").append(removable);
		sb.append("\n, mEmulated=").append(emulated);
		sb.append("\n, mMtpReserveSpace=").append(mtpReserveSpace);
		sb.append("\n, mAllowMassStorage=").append(allowMassStorage);
		sb.append("\n, mMaxFileSize=").append(maxFileSize);
		sb.append("\n, mState='").append(state).append('\'');
		sb.append("\n, getAvailableSize='").append(Util.formatFileSize(getAvailableSize())).append('\'');
		sb.append("\n, getTotalSize='").append(Util.formatFileSize(getTotalSize())).append('\'');
		sb.append('}').append("\n");
		return sb.toString();
	}
}
