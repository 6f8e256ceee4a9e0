package com.mitaren.waster.util.filefilter;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts a file when its URI string, with forward slashes on every system, matches the whole regex.
 */
public class FilterPatternFile implements FileFilter {

	private final Pattern pattern;

	public FilterPatternFile(String regex) {
		pattern = Pattern.compile(regex);
	}

	@Override
	public boolean accept(File file) {
		// The regex must match the whole URI. For an existing directory, the URI ends in "/", so
		// the regex has to allow that.
		return pattern.matcher(file.toURI().toString()).matches();
	}
}
