package com.mitaren.waster.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;

/**
 * Static helpers on file URIs such as "file:/..." or "file:///C:/..."; directory URIs end in "/".
 * An IOException is printed and the run goes on.
 */
public class FileProc {

	public static File newFile(String uri) {
		// URI.create throws IllegalArgumentException on a malformed string, and File(URI) needs an
		// absolute "file:" URI.
		return new File(URI.create(uri));
	}

	/**
	 * Makes the target's missing parent directories.
	 */
	public static void copyFile(String srcUri, String tgtUri) {
		try {
			FileUtils.copyFile(newFile(srcUri), newFile(tgtUri));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void createDir(String uri) {
		try {
			// This also makes the missing parents, and it does not fail if the directory already
			// exists.
			FileUtils.forceMkdir(newFile(uri));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void deleteDir(String uri) {
		try {
			// This deletes the whole tree.
			FileUtils.deleteDirectory(newFile(uri));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getString(File file) {
		try {
			return FileUtils.readFileToString(file, Charset.defaultCharset());
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure returns the same result as an empty file.
			return "";
		}
	}
}
