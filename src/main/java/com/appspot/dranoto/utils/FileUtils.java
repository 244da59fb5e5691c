package com.appspot.dranoto.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
	 * The file's name without folder or extension: "/a/photo.jpg" gives "photo".
	 */
	public static String fileBaseName(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * Extracts a KMZ into the folder that holds it and returns the path of its (first) .kml, or ""
	 * when it can't be read or holds no .kml.
	 */
	public static String unZipFile(String kmzPath) {
		String kml = "";
		try {
			File dir = new File(kmzPath).getAbsoluteFile().getParentFile();
			String dirPath = dir.getCanonicalPath() + File.separator;
			ZipInputStream zip = new ZipInputStream(new FileInputStream(kmzPath));
			try {
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					File out = new File(dir, entry.getName());
					// entries may not point outside the folder
					if (!out.getCanonicalPath().startsWith(dirPath)) return "";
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
}
