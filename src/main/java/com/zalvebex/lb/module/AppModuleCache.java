/*
 * Keeps a disk cache of ad records and their media under one static directory chosen by init. Ad
 * objects are serialized, encrypted with a fixed key and IV, and stored in files whose names split
 * into three fields: media id, a timestamp, and a type marker. getAvailableAdFromCache scans those
 * files, oldest timestamp first, and returns the first one that decrypts, has not passed its cache
 * expiry and, for video, has its media on disk. Files that fail these checks are deleted. Shared
 * preferences keep a SHA-1 of the last resource URL so changes can be detected.
 */
package com.zalvebex.lb.module;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalvebex.lb.BuildConfig;
import com.zalvebex.lb.util.AppConstants;
import com.zalvebex.lb.util.AppEncryption;
import com.zalvebex.lb.util.AppExceptionHandler;
import com.zalvebex.lb.util.AppLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("NewApi")
public class AppModuleCache {

	/**
	 * Mutable file names: isResourceAvailable joins CLOSE_IMAGE and LOAD_IMAGE onto the cache
	 * path, so they must be set before it runs.
	 */
	public static String ZIP_NAME = "";
	public static String CLOSE_IMAGE = "";
	public static String LOAD_IMAGE = "";

	/**
	 * Null until init runs. Only getAvailableAdFromCache, deleteInvalidVideos and
	 * isResourceAvailable check for null; getCacheRoot and the methods built on it throw
	 * NullPointerException before init.
	 */
	private static File cacheDir = null;

	private static final String FILE_TYPE_HTML = "";
	public static final String FILE_TYPE_AD = "";
	public static final String FILE_TYPE_VIDEO = "";
	private static final String FILE_TYPE_IMAGE = "";
	private static final String FILE_TYPE_ZIP = "";
	private static final String FILE_TYPE_TEXT = "";
	private static final String FILE_TYPE_JSON = "";


	/**
	 * Pairs a cache file name with the timestamp parsed from its second field, so the files can be
	 * sorted by time.
	 */
	public static class FileExtInfo {

		public String filename;
		public Long timestamp;
		public String filetype;

		public FileExtInfo(String filename, long timestamp, String filetype) {
			this.filename = filename;
			this.timestamp = timestamp;
			this.filetype = filetype;
		}
	}

	/**
	 * Sorts in ascending order. The constructor takes a primitive long, so the boxed timestamp is
	 * never null here.
	 */
	static Comparator<FileExtInfo> timestampComparator = new Comparator<FileExtInfo>() {

		@Override
		public int compare(FileExtInfo arg0, FileExtInfo arg1) {
			return arg0.timestamp.compareTo(arg1.timestamp);
		}


	};

	/**
	 * Stores the SHA-1 of the URL's bytes, encoded with the default charset, so
	 * isResourceUrlUpdated can compare against it later. A null or empty URL leaves the earlier
	 * hash in place. commit writes synchronously.
	 */
	public static void updateResourceHash(Context context, String resourceUrl) {

		if (resourceUrl == null || "".equals(resourceUrl)) {
			return;
		}

		SharedPreferences sp = context.getSharedPreferences(
				AppExceptionHandler.decode(""), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(BuildConfig.decode(""),
				AppEncryption.sha1(resourceUrl.getBytes()));
		ed.commit();
	}

	public static boolean deleteFilesByTimeStampOfAdFile(File filename) {
		return filename.delete();
	}

	/**
	 * Long.parseLong throws NumberFormatException for null as well as for text such as "abc", so
	 * both return defaultValue.
	 */
	public static long parseWithDefault(String input, long defaultValue) { 
		try {
			return Long.parseLong(input);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns the hash saved by updateResourceHash, or the default when none was saved.
	 */
	public static String getResourceUrlHash(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				AppExceptionHandler.decode(""), Context.MODE_PRIVATE);

		return sp.getString(BuildConfig.decode(""), "");
	}

	/**
	 * Removes the ad file and the companion file whose name is rebuilt from the same first two
	 * fields. Returns true whenever the name has exactly three fields, even if a delete fails.
	 */
	public boolean deleteFilesByAdFile(File file) {
		String[] fields = file.getName().split("");

		if (fields != null && fields.length == 3) {

			String mediaId = fields[0], durationString = fields[1];

			String htmlFileString = new StringBuffer(mediaId).append("").append(durationString).append("").toString();

			File htmlFile = new File(file.getParentFile(), htmlFileString + "");

			if (file.exists()) {
				file.delete();
			}

			if (htmlFile.exists()) {
				htmlFile.delete();
			}

			return true;
		}
		return false;
	}

	public static AppAd getAvailableAdFromCache(String mediaId) {

		if (cacheDir == null) {
			return null;
		}

		String cacheRoot = getCacheRoot();
		File dir = new File(cacheRoot);
		String[] filenames = dir.list();

		if (filenames == null || filenames.length == 0) {
			return null;
		}

		List<FileExtInfo> filelist = new ArrayList<FileExtInfo>();

		// Keeps only well-formed names: three fields, the expected type marker, and the requested
		// media id.
		for (String filename : filenames) {

			String[] fields = filename.split("");

			if (fields == null || fields.length != 3
					|| !fields[2].equals("")) {
				continue;
			}

			if (!fields[0].equals(mediaId))
				continue;

			// An unparsable timestamp becomes 0, so that file sorts first.
			Long timestamp = parseWithDefault(fields[1], 0);
			filelist.add(new FileExtInfo(filename, timestamp, ""));
		}

		if(filelist.size() == 0) return null;

		// Oldest first, so the earliest-stored ad that is still usable is the one returned.
		Collections.sort(filelist, timestampComparator);

		long timestamp = System.currentTimeMillis();
		AppAd ad = null;

		for (FileExtInfo filename : filelist) {

			File f = new File(dir, filename.filename);

			if (!f.isFile()) {
				continue;
			}
			if (!isCacheFileValid(f)) {
				continue;
			}

			// Age in seconds since the file was last written. For example, 90,500 ms gives 90,
			// which is compared against getCacheExpiry.
			long age = (timestamp - f.lastModified()) / 1000;

			ad = AppModuleCache.readEncryptedAdFromFile(f);

			// Files that fail to decrypt or deserialize are removed, so later scans skip them.
			if (ad == null) {
				f.delete();
				continue;
			}

			if (age > ad.getCacheExpiry()) {
				f.delete();
				ad = null;
				continue;
			}

			if (ad.isVideo()) {
				if (!AppModuleCache.isVideoDownloaded(ad)) {
					f.delete();
					ad = null;
					continue;
				}
			}

			// The timestamp from the file name overrides the one held in the deserialized object.
			ad.setTimeStamp(filename.timestamp);
			ad.setCache(AppAd.CACHE_DISPLAY_ONLY);
			break;
		}

		return ad;

	}

	/**
	 * Uses the same fixed key and IV as decryptDataWithKey. The two must stay identical or stored
	 * ads can no longer be read.
	 */
	public static byte[] encryptDataWithKey(byte[] data) {

		final String password = "";
		final String iv = "";

		return encryptData(data, password.getBytes(), iv.getBytes());
	}

	/**
	 * Treats the second field of each matching file as an expiry time in epoch milliseconds.
	 * Expired files are deleted, and if more unexpired files remain than MAX_CACHED_VIDEO, those
	 * expiring soonest are deleted too.
	 */
	public static void deleteInvalidVideos() {

		if (cacheDir == null) {
			return;
		}

		String cacheRoot = getCacheRoot();
		File dir = new File(cacheRoot);
		String[] filenames = dir.list();

		if (filenames == null || filenames.length == 0) {
			return;
		}
		List<FileExtInfo> vidList = new ArrayList<FileExtInfo>();
		List<String> invalidVideos = new ArrayList<String>();

		for (String filename : filenames) {

			String[] fields = filename.split("");

			if (fields == null || fields.length != 3
					|| !fields[2].equals("")) {
				continue;
			}

			Long timestampExpiry = parseWithDefault(fields[1], 0);
			Long timeStamp = System.currentTimeMillis();

			// The current time is read again for each file, so a file that expires during the scan
			// is still caught.
			if (timestampExpiry < timeStamp) {
				invalidVideos.add(filename);
				continue;
			}

			vidList.add(new FileExtInfo(filename, timestampExpiry, ""));
		}

		Collections.sort(vidList, timestampComparator);

		int nMaxVideoCount = AppConstants.MAX_CACHED_VIDEO;
		int nCount = 0;

		int nVidCount = vidList.size();
		// With 7 unexpired files and a limit of 5, the loop runs for indexes 0 and 1 and drops the
		// two that expire soonest. With fewer files than the limit, the bound is negative and
		// nothing is added.
		for (nCount = 0; nCount < (nVidCount - nMaxVideoCount); nCount++) {
			FileExtInfo fileExt = vidList.get(nCount);
			invalidVideos.add(fileExt.filename);
		}

		int nFilesCount = invalidVideos.size();
		for (int i = 0; i < nFilesCount; i++) {

			String videoFile = invalidVideos.get(i);

			File f = new File(dir, videoFile);

			if (f.exists()) {
				AppLog.d("", AppExceptionHandler.decode("") + f.getName()
						+ BuildConfig.decode(""));
				f.delete();
			}
		}

	}

	/**
	 * Plain deserialization with no decryption; any failure gives null. Closing the
	 * ObjectInputStream also closes the file stream, so only one of the two is closed.
	 */
	AppAd readAdFromFile(File file) {
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		AppAd ad = null;
		try {
			fileIn = new FileInputStream(file);
			in = new ObjectInputStream(fileIn);
			ad = (AppAd) in.readObject();

		} catch (FileNotFoundException e) {

		} catch (StreamCorruptedException e) {

		} catch (OptionalDataException e) {

		} catch (ClassNotFoundException e) {

		} catch (IOException e) {

		} finally {
			try {
				if (in != null) {
					in.close();
				} else if (fileIn != null) {
					fileIn.close();
				}
			} catch (IOException e) {
			}
		}
		return ad;
	}

	/**
	 * Returns false on any exception; a partly written file may stay on disk.
	 */
	boolean writeAdToFile(File file, AppAd ad) {
		FileOutputStream fileOut = null;
		java.io.ObjectOutputStream out = null;

		try {

			fileOut = new FileOutputStream(file);
			out = new java.io.ObjectOutputStream(fileOut);
			out.writeObject(ad);

			out.close();

			return true;

		} catch (Exception e) {

		} finally {
			try {
				if (out != null) {
					out.close();
				} else if (fileOut != null) {
					fileOut.close();
				}
			} catch (IOException e) {
			}
		}

		return false;
	}

	/**
	 * Returns null on any failure, such as a key length the cipher rejects or bad padding, so
	 * callers must check for null instead of catching.
	 */
	public static byte[] decryptData(byte[] encryptedData, byte[] password,
			byte[] iv) {

		try {

			Cipher cipher = Cipher.getInstance(AppExceptionHandler.decode(""));

			SecretKeySpec secret = new SecretKeySpec(password, BuildConfig.decode(""));

			// The IV is truncated or zero-padded to 16 bytes
			byte[] ivBytes = new byte[16];
			// A 10-byte IV fills the first 10 slots and leaves 6 zeros; a 20-byte IV keeps only
			// its first 16 bytes.
			for (int i = 0; i < iv.length; i++) {
				if (i >= ivBytes.length) {
					break;
				}
				ivBytes[i] = iv[i];
			}

			cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(
					ivBytes));
			return cipher.doFinal(encryptedData);

		} catch (Exception e) {

			AppLog.e("", AppExceptionHandler.decode("") + e);
			return null;
		}
	}

	public static String getCacheRoot() {
		return cacheDir.getAbsolutePath();
	}

	/**
	 * Both branches build a three-field name. The second stores an absolute expiry: with
	 * mediaExpiry 3600 it is now plus 3,600,000 ms, which deleteInvalidVideos later compares with
	 * the clock.
	 */
	public static File getFileName(String mediaId, AppAd ad, String postFix) {

		StringBuffer filename = new StringBuffer();

		if ("".equals(postFix)) {

			filename.append(mediaId).append("").append("" + ad.getTimeStamp()).append("").append(postFix);
		} else if ("".equals(postFix)) {

			long mediaExpiry = System.currentTimeMillis() + ad.getMediaExpiry()
					* 1000L;

			filename.append(ad.getMediaId()).append("").append("" + mediaExpiry).append("").append(postFix);
		}

		String cacheRoot = getCacheRoot();
		return new File(cacheRoot, filename.toString());
	}

	public static byte[] decryptDataWithKey(byte[] encryptedData) {

		final String password = "";
		final String iv = "";

		return decryptData(encryptedData, password.getBytes(), iv.getBytes());
	}

	/**
	 * Mirror of decryptData. The key, algorithm and IV handling must match it for saved ads to
	 * decrypt.
	 */
	@SuppressLint("TrulyRandom")
	public static byte[] encryptData(byte[] data, byte[] password,
			byte[] iv) {

		try {
			Cipher cipher = Cipher.getInstance(BuildConfig.decode(""));

			SecretKeySpec secret = new SecretKeySpec(password, AppExceptionHandler.decode(""));

			// The IV is truncated or zero-padded to 16 bytes
			byte[] ivBytes = new byte[16];
			for (int i = 0; i < iv.length; i++) {
				if (i >= ivBytes.length) {
					break;
				}
				ivBytes[i] = iv[i];
			}
			cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(
					ivBytes));
			return cipher.doFinal(data);

		} catch (Exception e) {
			AppLog.e("", BuildConfig.decode("") + e);
			return null;
		}

	}

	/**
	 * Deletes only the direct children; File.delete fails on a directory that is not empty.
	 * Returns false only when the root cannot be listed, and true even if some deletes fail.
	 */
	public boolean deleteAllCacheFiles() {

		String cacheRoot = getCacheRoot();
		File rootFile = new File(cacheRoot);
		File[] children = rootFile.listFiles();
		if (children == null) {
			return false;
		}

		for (File child : children) {
			child.delete();
		}
		return true;
	}

	/**
	 * Extracts the archive at path plus zipName into path. Directory entries are created, but the
	 * parents of file entries are not; a file whose folder does not exist makes FileOutputStream
	 * throw, and the method returns false. Entries resolving outside path, such as names
	 * containing "..", are skipped.
	 */
	public static boolean unpackZip(String path, String zipName) {

		AppLog.d("", AppExceptionHandler.decode("") + path + BuildConfig.decode("")
				+ zipName);
		FileInputStream is;
		ZipInputStream zis = null;
		try {

			is = new FileInputStream(path + AppExceptionHandler.decode("") + zipName);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			while ((ze = zis.getNextEntry()) != null) {
				String filename = ze.getName();

				// Need to create directories if not exists, or
				// it will generate an Exception...
				if (ze.isDirectory()) {
					File fmd = new File(path + BuildConfig.decode("") + filename);
					if (isInsideFolder(path, fmd)) {
						fmd.mkdirs();
					}
					continue;
				}

				File outFile = new File(path + AppExceptionHandler.decode("") + filename);
				if (!isInsideFolder(path, outFile)) {
					zis.closeEntry();
					continue;
				}

				// try-with-resources closes each output file even if the copy fails partway.
				try (FileOutputStream fout = new FileOutputStream(outFile)) {

					int count;

					while ((count = zis.read(buffer)) != -1) {
						fout.write(buffer, 0, count);
					}
				}
				zis.closeEntry();
			}

			zis.close();
		} catch (IOException e) {
			AppLog.printStackTrace("", e);
			return false;
		} catch (Exception e) {
			AppLog.printStackTrace("", e);
			return false;
		} finally {
			try {
				if (zis != null) {
					zis.close();
				}
			} catch (IOException e) {
			}
		}

		return true;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
	 * separator stops "/cache/res2" from counting as inside "/cache/res".
	 */
	private static boolean isInsideFolder(String basePath, File target) throws IOException {
		String base = new File(basePath).getCanonicalPath();
		String dest = target.getCanonicalPath();
		return dest.equals(base) || dest.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Hashes the URL the same way updateResourceHash does, and reports a change whenever the hash
	 * differs from the stored value. Null or empty input reports no change.
	 */
	public static boolean isResourceUrlUpdated(Context context,
			String resUrlCurrent) {

		if (resUrlCurrent == null || "".equals(resUrlCurrent)) {
			return false;
		}

		String resUrlHash = AppEncryption
				.sha1(resUrlCurrent.getBytes());

		String resUrlSaved = getResourceUrlHash(context);

		if (resUrlHash.equals(resUrlSaved)) {
			return false;
		}

		return true;
	}

	/**
	 * With a local path set, true only if that file exists and its name starts with the media id.
	 * Otherwise the cache is searched for a matching three-field name, and the first match, in
	 * dir.list order, is written back into the ad as its local path.
	 */
	public static boolean isVideoDownloaded(final AppAd ad) {
		File file = null;
		if (ad.getMediaLocalPath() != null) {
			file = new File(ad.getMediaLocalPath());

			if (file.exists()) {

				String filename = file.getName();
				if (filename.indexOf("" + ad.getMediaId()) == 0) {
					return true;
				}

			}

		} else {

			String cacheRoot = getCacheRoot();
			File dir = new File(cacheRoot);

			String[] filenames = dir.list(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {

					String[] fields = filename.split("");

					if (fields == null || fields.length != 3
							|| !fields[2].equals("")) {
						return false;
					}

					if (fields[0] == null) {
						return false;
					}
					if (fields[0].equals(ad.getMediaId())) {
						return true;
					}

					return false;
				}

			});
			if (filenames != null && filenames.length > 0) {
				ad.setMediaLocalPath(cacheRoot + File.separatorChar
						+ filenames[0]);
				return true;
			}

		}
		return false;
	}

	/**
	 * Reverse of saveEncryptedAd: reads the whole file, decrypts it, then deserializes. A failed
	 * deserialization deletes the file here; a null decrypt returns null and leaves deletion to
	 * the caller.
	 */
	static AppAd readEncryptedAdFromFile(File file) {
		byte[] buffer = new byte[(int) file.length()];

		DataInputStream dis = null;

		try {
			dis = new DataInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e1) {

			AppLog.e("", BuildConfig.decode("") + e1);
			return null;
		}
		try {
			// readFully needs exactly file.length bytes and throws EOFException if the file shrank
			// after it was measured.
			dis.readFully(buffer);
			dis.close();
		} catch (IOException e) {
			AppLog.e("", AppExceptionHandler.decode("") + e);
			return null;
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
			}
		}
		byte[] adData = null;

		try {
			adData = decryptDataWithKey(buffer);
		} catch (Exception e) {

			AppLog.e("", BuildConfig.decode("") + e);
			deleteFilesByTimeStampOfAdFile(file);
			return null;
		}

		if (adData == null) {
			AppLog.e("", AppExceptionHandler.decode(""));
			return null;
		}

		ByteArrayInputStream byteStream = new ByteArrayInputStream(adData);
		ObjectInputStream input = null;
		AppAd ad = null;
		try {
			input = new ObjectInputStream(byteStream);
			ad = (AppAd) input.readObject();

		} catch (ClassNotFoundException exception) {
			AppLog.e("", AppExceptionHandler.decode("") + exception);
			deleteFilesByTimeStampOfAdFile(file);

		} catch (IOException exception) {
			AppLog.e("", AppExceptionHandler.decode("") + exception);
			deleteFilesByTimeStampOfAdFile(file);
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException ioException) {
				AppLog.e("", BuildConfig.decode("") + ioException);
			}
		}

		return ad;

	}

	public static String getResourceFolder() {
		return cacheDir.getAbsolutePath() + "";
	}

	/**
	 * mkdir creates one level only. On API 9 and above the folder is made executable for all
	 * users, and then the subfolder below it is created with mkdirs.
	 */
	public static void createCacheFolders(File resourceFolder) {
		if (!resourceFolder.exists()) {
			resourceFolder.mkdir();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
					&& resourceFolder.exists()) {
				resourceFolder.setExecutable(true, false);
			}
		}

		if (resourceFolder.exists()) {
			File resource = new File(
					resourceFolder.getAbsolutePath() + "");
			if (!resource.exists()) {
				resource.mkdirs();
			}
		}
	}

	/**
	 * Reads the second name field as a number. Returns 0 after logging when the name lacks three
	 * fields or the field does not parse.
	 */
	public static long getTimeStampFromAdFilename(String fileName) {

		long adTimeStamp = 0;
		String[] fields = fileName.split("");

		if (fields != null && fields.length == 3) {
			String durationString = fields[1];
			try {
				adTimeStamp = Long.parseLong(durationString);
			} catch (Exception e) {
				AppLog.e("", AppExceptionHandler.decode("") + e);
			}

			return adTimeStamp;
		}

		AppLog.e("", BuildConfig.decode(""));
		return 0;

	}

	/**
	 * Calls createCacheFolders first, so the folders exist even when this returns false. Before
	 * init it returns false.
	 */
	public static boolean isResourceAvailable() {

		if (cacheDir != null) {
			createCacheFolders(cacheDir);
			File cacheImage = new File(cacheDir.getAbsolutePath() + ""
					+ BuildConfig.decode("") + CLOSE_IMAGE);

			File htmlFile = new File(cacheDir.getAbsolutePath() + ""
					+ AppExceptionHandler.decode("") + LOAD_IMAGE);

			if (cacheImage.exists() && htmlFile.exists()) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Uses the external cache when it exists and the checked permission is granted, otherwise the
	 * internal cache. It then points cacheDir at the derived resource folder, which every later
	 * path depends on.
	 */
	public static void init(Context context) {

		cacheDir = context.getExternalCacheDir();

		if (cacheDir == null
				|| context
						.checkCallingOrSelfPermission(BuildConfig.decode(""))
						!= PackageManager.PERMISSION_GRANTED) {

			cacheDir = context.getCacheDir();
		}

		File resourceFolder = new File(cacheDir + "");
		createCacheFolders(resourceFolder);
		cacheDir = resourceFolder;

	}

	/**
	 * Only a suffix check on the name; the file's content is not examined.
	 */
	static boolean isCacheFileValid(File f) {
		return f.getName().endsWith("");
	}

	/**
	 * Serializes in memory, encrypts, then writes. A failed write deletes the partial file, so no
	 * undecryptable leftover stays in the cache. Returns false at the first stage that fails.
	 */
	static boolean saveEncryptedAd(File file, AppAd ad) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		ObjectOutputStream out = null;

		try {

			out = new ObjectOutputStream(byteStream);
			out.writeObject(ad);

			out.close();
		} catch (Exception e) {
			AppLog.e("", AppExceptionHandler.decode("") + e);

			return false;
		}

		byte[] encryptedData = null;

		try {
			encryptedData = encryptDataWithKey(byteStream.toByteArray());
		} catch (Exception e) {

			AppLog.e("", BuildConfig.decode("") + e);
			return false;
		}

		if (encryptedData == null) {
			AppLog.e("", AppExceptionHandler.decode(""));
			return false;

		}

		FileOutputStream fileOut = null;
		try {

			fileOut = new FileOutputStream(file);
			fileOut.write(encryptedData);
			fileOut.close();

		} catch (Exception e) {
			AppLog.e("", BuildConfig.decode("") + e);

			deleteFilesByTimeStampOfAdFile(file);
			return false;
		} finally {
			try {
				if (fileOut != null) {
					fileOut.close();
				}
			} catch (IOException e) {
			}
		}

		return true;

	}
}
