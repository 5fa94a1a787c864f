/*
 * Fetches files over HTTP into a chosen directory and decodes downscaled image previews, through
 * one shared instance. downloadFileInBackground queues a task on a single-thread executor, so
 * downloads run one at a time in submission order. Each task calls downloadFile, then reports the
 * absolute path, or null on failure, to the listener on that worker thread. decodeImageFile works
 * separately on a file already on disk.
 */
package com.zalvebex.lb.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.zalvebex.lb.nativead.ATNativeAdCollection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppMediaDownloader {

	private static AppMediaDownloader instance = new AppMediaDownloader();
	private static final int POOL_SIZE = 1; //pool size
	private ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE);


	public interface AppMediaDownloaderListener{
		public void onCompleted(String filePath);
	}

	/**
	 * Reads the file twice: a bounds-only pass gives the size, then a second pass decodes with a
	 * power-of-two sample size. Returns null when opening the file fails.
	 */
	public Bitmap decodeImageFile(File f) {
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			try (FileInputStream in = new FileInputStream(f)) {
				BitmapFactory.decodeStream(in, null, o);
			}
			// find the correct scale value. It should be the power of 2.
			final int REQUIRED_SIZE=70;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			// Halves while both halves stay at least 70 pixels; e.g. 300x200 goes to 150x100
			// (scale 2), then stops because 100/2 is 50, so it decodes at scale 2.
			while (true) {
				if (width_tmp/2 < REQUIRED_SIZE || height_tmp/2 < REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			try (FileInputStream in = new FileInputStream(f)) {
				return BitmapFactory.decodeStream(in, null, o2);
			}
		} catch (IOException e) {
			AppLog.e("", ATNativeAdCollection.decodeString("") + e);
		}
		return null;
	}

	@SuppressLint("NewApi")
	public boolean downloadFileInBackground(final String url, final String outputDir, final String outputFilename, final AppMediaDownloaderListener listener) {
		// The listener is called on the executor thread; a null listener throws inside the task,
		// and that exception stays in the unread Future instead of being reported.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				File outputFile = downloadFile(url, outputDir, outputFilename);
				if (outputFile == null) {
					AppLog.e("", AppExceptionHandler.decodeString("") + url);
					listener.onCompleted(null);
				}else {
					AppLog.d("", AppExceptionHandler.decodeString("") + url);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && outputFile.exists()) {
						// Makes the downloaded file readable by all users, not only the owner.
						outputFile.setReadable(true, false);
					}
					listener.onCompleted(outputFile.getAbsolutePath());
				}
			}
		};
		executor.submit(task);
		// Always returns true once queued; the download result arrives only through the listener.
		return true;
	}


	/**
	 * This class is a Singleton. Use getInstance()
	 *  method to access this class
	 */
	private AppMediaDownloader(){
	}

	/**
	 * Return the single instance of AppMediaDownloader class
	 * @return access to the instance of class
	 */
	public static AppMediaDownloader getInstance(){
		return instance;
	}

	/**
	 * Copy the InputStream to the OutputStream
	 */
	private void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[2048];
		int len;
		// Copies in 2048-byte chunks until end of stream; neither stream is closed here, the
		// caller's try-with-resources does that.
		while ((len = in.read(buffer)) != -1){
			out.write(buffer, 0, len);
		}
	}

	/**
	 * Download file with url "urlString" and save it as "outputFilename" in "outputDir".
	 * @return the downloaded file, or null on failure
	 */
	public File downloadFile(String urlString, String outputDir, String outputFilename){
		URL url;
		HttpURLConnection conn;
		try {
			url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
		} catch (MalformedURLException e) {
			AppLog.e("", ATNativeAdCollection.decodeString("") + e);
			return null;
		} catch (IOException e) {
			AppLog.e("", ATNativeAdCollection.decodeString("") + e);
			return null;
		}
		conn.setConnectTimeout(AppConstants.TIMEOUT_CONNECTION);
		conn.setReadTimeout(AppConstants.TIMEOUT_SOCKET);
		conn.setInstanceFollowRedirects(true);
		//open connection and save buffer
		File file = null;
		try {
			file = new File(outputDir, outputFilename);
			// On any error while reading or writing, the partial file is deleted and null
			// returned; the finally disconnects in every case, success included.
			try (FileOutputStream os = new FileOutputStream(file); InputStream in = conn.getInputStream()) {
				copyStream(in, os);
			}
		} catch (Exception e) {
			AppLog.e("", ATNativeAdCollection.decodeString("") + e);
			if (file != null) {
				file.delete();
			}
			return null;
		} finally {
			conn.disconnect();
		}
		return file;
	}



}
