package com.appspot.dranoto.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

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

	/**
	 * Extracts a KMZ into the folder that holds it and returns the path of its (first) .kml, or ""
	 * when it can't be read or holds no .kml.
	 */
	public static String unZipFile(String kmzPath) {
		String kml = "";
		try {
			File dir = new File(kmzPath).getAbsoluteFile().getParentFile();
			ZipInputStream zip = new ZipInputStream(new FileInputStream(kmzPath));
			try {
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					File out = new File(dir, entry.getName());
					if (entry.isDirectory()) {
						out.mkdirs();
						continue;
					}
					out.getParentFile().mkdirs();
					OutputStream os = new FileOutputStream(out);
					byte[] buffer = new byte[8192];
					int read;
					while ((read = zip.read(buffer)) != -1) {
						os.write(buffer, 0, read);
					}
					os.close();
					if (kml.equals("") && out.getName().toLowerCase().endsWith(".kml")) kml = out.getPath();
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			return "";
		}
		return kml;
	}

	/**
	 * Zips the named private files of the app into the private file zipName, each entry under its
	 * bare name.
	 */
	public static void zipFiles(Context context, String[] names, String zipName) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(context.openFileOutput(zipName, Context.MODE_PRIVATE));
		try {
			byte[] buffer = new byte[8192];
			for (String name : names) {
				zip.putNextEntry(new ZipEntry(new File(name).getName()));
				InputStream in = context.openFileInput(name);
				int read;
				while ((read = in.read(buffer)) != -1) {
					zip.write(buffer, 0, read);
				}
				in.close();
				zip.closeEntry();
			}
		} finally {
			zip.close();
		}
	}
}
