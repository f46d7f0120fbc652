package com.cyraren.TabbyFree;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts tab files, the names ending in .tbb; the browser hands it bare names from the tabs
 * folder, so only the name is looked at.
 */
public class TabFileFilter implements FileFilter {
	@Override
	public boolean accept(File f) {
		return f.getName().endsWith(".tbb");
	}
}
