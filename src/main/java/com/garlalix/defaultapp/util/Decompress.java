/*
 * Extracts each entry of a zip file into a target folder, recreating the entries' sub folders; the
 * constructor only keeps both paths and unzip does all the work.
 */
package com.garlalix.defaultapp.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip file (the downloaded splash screens) into a folder.
 */
public class Decompress {

	private static final String TAG = Decompress.class.getSimpleName();

	private String mZipFile;
	private String mLocation;

	public Decompress(String zipFile, String location) {
		mZipFile = zipFile;
		mLocation = location;
	}

	/**
	 * Writes every entry of the zip file below the target folder, keeping the
	 * entries' folders.
	 */
	public void unzip() throws IOException {
		ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(mZipFile));
		try {
			ZipEntry zipEntry;
			byte[] buffer = new byte[8192];
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				Log.v(TAG, "Unzipping " + zipEntry.getName());
				File target = new File(mLocation, zipEntry.getName());
				// Canonical paths resolve "..", so an entry such as "../x" that lands outside the
				// target folder stops the extraction with an IOException; files written before it
				// stay.
				String basePath = new File(mLocation).getCanonicalPath();
				String targetPath = target.getCanonicalPath();
				if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
					throw new IOException("Zip entry outside target folder: " + zipEntry.getName());
				}
				if (zipEntry.isDirectory()) {
					target.mkdirs();
				} else {
					// A file's entry may come before its folder's entry, so the parent folders are
					// made here.
					target.getParentFile().mkdirs();
					OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
					try {
						int count;
						// Read returns -1 at the end of the current entry, not of the whole zip.
						while ((count = zipInputStream.read(buffer)) != -1) {
							out.write(buffer, 0, count);
						}
					} finally {
						out.close();
					}
				}
				zipInputStream.closeEntry();
			}
		} finally {
			zipInputStream.close();
		}
	}
}
