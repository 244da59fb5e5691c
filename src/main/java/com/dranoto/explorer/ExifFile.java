/*
 * Builds and holds a per-image record of EXIF values read through the platform ExifInterface, plus
 * a small decoded thumbnail, a full bitmap set later and a selection flag. The static factory
 * getExifFile reads each tag as text, turns the GPS degree/minute/second rationals into signed
 * decimal strings through hmsDegrees, and passes everything to the constructor. It returns null
 * instead of throwing when anything fails. fileHasExif reuses hmsDegrees to test whether an image
 * carries a usable GPS position. Apart from the two bitmaps and the selection flag, the fields are
 * set once in the constructor and only read afterwards.
 */
package com.dranoto.explorer;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.appspot.dranoto.utils.BitmapUtils;
import com.appspot.dranoto.utils.FileUtils;

import java.io.File;

public class ExifFile {
	private File file;
	private String date;
	private String latitude;
	private String longitude;
	private String altitude;
	private String altref;
	private String aperture;
	private String exposure;
	private String focal;
	private String flash;
	private String iso;
	private String make;
	/**
	 * Width and height hold the raw tag text; the "0" defaults are always overwritten by the
	 * constructor, even with null.
	 */
	private String width = "0";
	private String height = "0";
	private long length = 0;
	private String model;
	/**
	 * Passed through unchanged from the caller of getExifFile.
	 */
	private String marker;
	private String safename;
	private Bitmap thumbnail;
	private Bitmap bitmap;
	/**
	 * Starts from the caller's default and changes only through setSelected and toggleSelected.
	 */
	private boolean selected;

	public ExifFile(File file, String date, String latitude, String longitude,
			Bitmap thumbnail, String width, String height, long length,
			String marker, String altitude, String altref, String aperture,
			String exposure, String focal, String flash, String iso,
			String make, String model, boolean selected) {
		this.file = file;
		this.date = date;
		this.latitude = latitude;
		this.longitude = longitude;
		this.thumbnail = thumbnail;
		// Name without extension and with spaces turned to underscores, e.g. "My Trip.jpg" becomes
		// "My_Trip"; file must not be null.
		this.safename = replaceSpace(FileUtils.fileBase(file.getName()));

		this.marker = marker;
		this.altitude = altitude;
		this.altref = altref;
		this.aperture = aperture;
		this.exposure = exposure;
		this.focal = focal;
		this.flash = flash;
		this.iso = iso;
		this.make = make;
		this.model = model;
		this.selected = selected;
		this.width = width;
		this.height = height;
		this.length = length;

	}

	/**
	 * String.valueOf on a null reference yields the text "null", so a missing width tag comes back
	 * as "null" rather than null; getHeight behaves the same way.
	 */
	public String getWidth() {
		return String.valueOf(width);
	}
	
	public String getHeight() {
		return String.valueOf(height);
	}
	
	public long getLength() {
		return length;
	}

	public String getAltitude() {
		return altitude;
	}

	public String getAltRef() {
		return altref;
	}

	public String getAperature() {
		return aperture;
	}

	public String getExposure() {
		return exposure;
	}

	public String getFocal() {
		return focal;
	}

	public String getFlash() {
		return flash;
	}

	public String getIso() {
		return iso;
	}

	public String getMake() {
		return make;
	}

	public String getModel() {
		return model;
	}

	public String getMarker() {
		return marker;
	}

	public String getSafeName() {
		return safename;
	}

	private String replaceSpace(String oldname) {
		return oldname.replace(" ", "_");
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setThumb(Bitmap bitmap) {
		this.thumbnail = bitmap;
	}

	public Bitmap getThumb() {
		return thumbnail;
	}

	public File getFile() {
		return file;
	}

	public String getDate() {
		return date;
	}

	public String getLat() {
		return latitude;
	}

	public String getLon() {
		return longitude;
	}

	public String getPath() {
		return this.file.getAbsolutePath();
	}

	public String getName() {
		return this.file.getName();
	}
	
	/**
	 * Boxed from File.lastModified, which gives 0 when the file is missing or cannot be read.
	 */
	public Long getLastModified() {
		return this.file.lastModified();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean select) {
		selected = select;
	}

	public void toggleSelected() {
		selected = !selected;
	}

	/**
	 * Maps a missing date tag (null) to the empty string so callers need no null check; any other
	 * text is returned as is.
	 */
	public static String parseEXIFDate(String dt) {
		return (dt == null) ? "" : dt;
	}

	/**
	 * Converts an EXIF GPS value of three rationals "deg/den,min/den,sec/den" into a
	 * decimal-degree string, negative when the reference starts with W or S. For example
	 * "40/1,26/1,4632/100" with "N" gives 40 + 26/60 + 46.32/3600 ≈ 40.4462, and with "W" about
	 * -40.4462. Any exception, such as a null value or reference, fewer than three parts or a part
	 * without a slash, yields "0".
	 */
	public static String hmsDegrees(String Deg, String loc) {
		// takes comma separated degrees minutes seconds and convert to decimal
		String dms;
		try {
			// split into degrees minutes seconds
			String[] input = Deg.split(",");
			// get degrees
			String[] in = input[0].split("/");
			Double n = Double.valueOf(in[0]);
			Double d = Double.valueOf(in[1]);
			// get minutes
			String[] nn = input[1].split("/");
			Double n2 = Double.valueOf(nn[0]);
			Double d2 = Double.valueOf(nn[1]);
			// get seconds
			String[] nnn = input[2].split("/");
			Double n3 = Double.valueOf(nnn[0]);
			Double d3 = Double.valueOf(nnn[1]);
			// convert
			Double calculated = (n / d + n2 / d2 / 60 + n3 / d3 / 3600);
			// if loc is S (south) or W (west), negate degrees
			if (loc.startsWith("W") || loc.startsWith("S")) {
				// Negates only a non-negative value, so a value that is already negative keeps its
				// sign.
				if (Math.abs(calculated) == calculated) {
					calculated = calculated * -1;
				}
			}
			dms = String.valueOf(calculated);
		} catch (Exception e) {
			dms = "0";
		}
		return dms;
	}

	/**
	 * True only when the file opens and at least one coordinate converts to a non-zero value.
	 * Missing GPS tags become "0" in hmsDegrees, so when both coordinates are zero the file counts
	 * as having no position. Any exception, such as an unreadable file, gives false.
	 */
	public static boolean fileHasExif(String filename) {
		boolean exif = false;
		try {
			ExifInterface exifReader = new ExifInterface(filename);
			Float latd = Float.parseFloat(hmsDegrees(exifReader
					.getAttribute(ExifInterface.TAG_GPS_LATITUDE), exifReader
					.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)));
			Float lond = Float.parseFloat(hmsDegrees(exifReader
					.getAttribute(ExifInterface.TAG_GPS_LONGITUDE), exifReader
					.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)));
			if (!((latd == 0) && (lond == 0))) // Null Island test
				exif = true;
		} catch (Exception e) {
		}
		return exif;
	}

	/**
	 * Opens the file by its absolute path, so file must not be null. Missing tags arrive as null,
	 * except the date, which becomes "", and the coordinates, which become "0". An exception from
	 * reading tags, decoding the thumbnail or constructing returns null, so callers must check for
	 * it.
	 */
	public static ExifFile getExifFile(File file, String marker,
			boolean selectedDefault) {
		String filename = file.getAbsolutePath();
		try {
			ExifInterface exifReader = new ExifInterface(filename);

			String exifDate = ExifFile.parseEXIFDate(exifReader
					.getAttribute(ExifInterface.TAG_DATETIME));
			String exifLat = ExifFile.hmsDegrees(exifReader
					.getAttribute(ExifInterface.TAG_GPS_LATITUDE), exifReader
					.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
			String exifLon = ExifFile.hmsDegrees(exifReader
					.getAttribute(ExifInterface.TAG_GPS_LONGITUDE), exifReader
					.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));

			String exifAlt = exifReader
					.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
			String exifAltRef = exifReader
					.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
			String exifAperture = exifReader
					.getAttribute(ExifInterface.TAG_APERTURE);
			String exifExposure = exifReader
					.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
			String exifFocal = exifReader
					.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
			String exifFlash = exifReader
					.getAttribute(ExifInterface.TAG_FLASH);
			String exifIso = exifReader
					.getAttribute(ExifInterface.TAG_ISO);
			String exifMake = exifReader.getAttribute(ExifInterface.TAG_MAKE);
			String exifModel = exifReader.getAttribute(ExifInterface.TAG_MODEL);

			String exifWidth = exifReader.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
			String exifHeight = exifReader.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
			
			// Only the thumbnail is decoded here; the full bitmap stays null until setBitmap is
			// called.
			Bitmap icon = BitmapUtils.decodeFile(file, 48);
			return new ExifFile(file, exifDate, exifLat, exifLon, icon, 
					exifWidth, exifHeight, file.length(), marker,
					exifAlt, exifAltRef, exifAperture, 
					exifExposure, exifFocal, exifFlash, exifIso, 
					exifMake, exifModel, selectedDefault);
		} catch (Exception e) {
			return null;
		}
	}

}
