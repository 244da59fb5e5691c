package com.appspot.dranoto.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers shared by the import, export and database screens.
 */
public class FileUtils {

	/**
	 * Copies every byte of in to out, then closes both streams.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * The external storage root, e.g. "/sdcard".
	 */
	public static String getRoot() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * The app's home folder on external storage, with a trailing slash: "<root>/gpsmap/".
	 */
	public static String getHome() {
		return getRoot() + "/gpsmap/";
	}

	public static File getHomeFile() {
		return new File(getHome());
	}

	/**
	 * Creates the home folder when it is missing; true when it exists afterwards.
	 */
	public static boolean makeHomeDir() {
		return makeDirs(getHome());
	}

	/**
	 * Creates a folder and its missing parents; true when it exists afterwards.
	 */
	public static boolean makeDirs(String dir) {
		File folder = new File(dir);
		return folder.mkdirs() || folder.isDirectory();
	}

	/**
	 * A size for people: "512 B", "1.5 KB", "2.0 MB", "1.2 GB".
	 */
	public static String formatBytes(long bytes) {
		if (bytes < 1024) return bytes + " B";
		String[] units = { "KB", "MB", "GB", "TB" };
		double size = bytes / 1024.0;
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(java.util.Locale.US, "%.1f %s", size, units[unit]);
	}

	/**
	 * The path without its extension: "/a/b.kml" gives "/a/b"; a name without a dot, or with only a leading one, is kept.
	 */
	public static String fileBase(String path) {
		int dot = path.lastIndexOf('.');
		return dot > path.lastIndexOf('/') + 1 ? path.substring(0, dot) : path;
	}

	/**
	 * The file's name without folder or extension: "/a/photo.jpg" gives "photo", "photo" stays
	 * "photo" and "" stays "".
	 */
	public static String fileBaseName(String path) {
		return fileBase(path.substring(path.lastIndexOf('/') + 1));
	}
}
