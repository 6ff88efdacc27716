/*
 * Compresses one file into a new zip archive. FileOutputStream replaces any existing zipFile.
 */
package com.playscape.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	/**
	 * Writes zipFile holding the content of file as one entry named entryName.
	 */
	public static void CreateZip(File file, File zipFile, String entryName) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			// Opened after the zip stream, so a missing source still leaves an emptied zipFile
			// behind once out is closed.
			InputStream in = new FileInputStream(file);
			try {
				out.putNextEntry(new ZipEntry(entryName));
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
				// Ends the single entry before the finally blocks close both streams.
				out.closeEntry();
			} finally {
				in.close();
			}
		} finally {
			out.close();
		}
	}
}
