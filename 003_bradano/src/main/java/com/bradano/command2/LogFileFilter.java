package com.bradano.command2;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filter to select just log files to be applied to the filesytem when getting directory listing for install4j logs
 *
 */
final class LogFileFilter implements FilenameFilter {

	LogFileFilter(CommandHandler owner) { }

	/**
	 * Filter for log files made by i4j install
	 * @param source
	 * @param name
	 * @return
	 */
	@Override
	public final boolean accept(File source, String name) {
		String temp = name.toLowerCase();
		return (temp.startsWith("i4j_log") && temp.endsWith("log")) ? true : false;
	}
}
