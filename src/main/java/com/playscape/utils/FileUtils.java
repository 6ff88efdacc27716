/*
 * Resolves a name to a file in the app's internal files directory, optionally creating it empty
 * first.
 */
package com.playscape.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class FileUtils {
	/**
	 * @return the named file in the app's files dir, created first when create is true; null when
	 *         there is no files dir or the file can't be created
	 */
	public static File getFile(Context context, String name, boolean create) {
		File dir = context.getFilesDir();
		if (dir == null) {
			return null;
		}
		File file = new File(dir, name);
		try {
			// An existing file is left untouched. createNewFile's boolean result is ignored; only
			// an IOException leads to null.
			if (create && !file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e) {
			L.e(e, "Unable to create %s", file);
			return null;
		}
		return file;
	}
}
