// Replacement of an outside library that cannot be had here: lists read from files.
package com.ixvodex.util;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Lists read from files.
 */
public final class CXListUtils {

	private CXListUtils() {
	}

	/**
	 * @return the properties of the UTF-8 file.
	 */
	public static Properties getPropertiesFromFile(CXFileUtf8 aFile) throws IOException {
		Properties wProp = new Properties();
		try (Reader wReader = Files.newBufferedReader(aFile.toPath(), StandardCharsets.UTF_8)) {
			wProp.load(wReader);
		}
		return wProp;
	}
}
