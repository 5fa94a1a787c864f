/*
 * These tests cover the AppMediaDownloader singleton. They check a synchronous download into a
 * given directory and file name, a null result with no file when the connection fails, a
 * background download that hands the absolute path to a callback, and image decoding that scales
 * down. After each operation, isOpen checks that no file descriptor on the file is left open. It
 * relies on /proc/self/fd, which Linux provides.
 */
package com.zalvebex.lb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.zalvebex.lb.TestServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppMediaDownloaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private TestServer server;
	/**
	 * getInstance returns a shared instance, so all tests use the same downloader.
	 */
	private final AppMediaDownloader downloader = AppMediaDownloader.getInstance();

	@Before
	public void startServer() throws Exception {
		server = new TestServer();
		server.answer("/video.mp4", 200, "video bytes");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Whether this process still holds a file descriptor on the file (Linux's /proc). */
	private static boolean isOpen(File file) throws IOException {
		// Each entry is a symbolic link to the path of an open file. A prefix match also counts
		// paths that only begin with the file's path.
		try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path descriptor : descriptors) {
				// A descriptor can close between listing and reading its link, for example the
				// directory stream's own. The resulting IOException is ignored.
				try {
					if (Files.readSymbolicLink(descriptor).toString().startsWith(file.getAbsolutePath())) {
						return true;
					}
				} catch (IOException closedMeanwhile) {
				}
			}
		}
		return false;
	}

	@Test
	public void downloadFileSavesWhatTheServerServes() throws Exception {
		File file = downloader.downloadFile(server.url("/video.mp4"), folder.getRoot().getPath(), "media");
		// The result is the file named by the third argument inside the given directory.
		assertEquals(new File(folder.getRoot(), "media"), file);
		assertEquals("video bytes", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertFalse(isOpen(file));
	}

	@Test
	public void downloadFileFromNoServerGivesNullAndNoFile() throws Exception {
		String url = server.url("/video.mp4");
		// The URL is taken before stopping, so it names a port where nothing listens any more.
		server.stop();
		assertNull(downloader.downloadFile(url, folder.getRoot().getPath(), "media"));
		// A failed download must leave no partial file and no open descriptor.
		assertFalse(new File(folder.getRoot(), "media").exists());
		assertFalse(isOpen(new File(folder.getRoot(), "media")));
	}

	@Test
	public void downloadFileInBackgroundHandsThePathToItsListener() {
		String[] path = new String[1];
		downloader.downloadFileInBackground(server.url("/video.mp4"), folder.getRoot().getPath(), "media",
				filePath -> path[0] = filePath);
		TestServer.waitUntil(() -> path[0] != null);
		assertEquals(new File(folder.getRoot(), "media").getAbsolutePath(), path[0]);
	}

	@Test
	public void decodeImageFileScalesTheImageDownByPowersOfTwo() throws Exception {
		File image = folder.newFile("image.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A 300 by 300 PNG decodes to width 75, a factor of 4, which is two halvings.
		assertEquals(75, downloader.decodeImageFile(image).getWidth());
		assertFalse(isOpen(image));
	}
}
