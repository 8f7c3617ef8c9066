/*
 * Formats strings for display: bulleted changelogs, project ids cut at the first underscore, and
 * whole-number percentages.
 */
package com.tallalix.updateself.helper;

import com.tallalix.updateself.util.StringUtils;

import java.text.NumberFormat;

public class TextHelper {
	private static final String LINE_PREFIX = "\u2022 ";

	private static final NumberFormat PROGRESS_PERCENT_FORMAT;
	static {
		PROGRESS_PERCENT_FORMAT = NumberFormat.getPercentInstance();
		PROGRESS_PERCENT_FORMAT.setMaximumFractionDigits(0);
	}

	/**
	 * Stripped text gets a bullet before each line, e.g. "a\nb" becomes "• a\n• b"; null or blank
	 * gives "".
	 */
	public static final String formatChangelog(String changelog) {
		String cleanChangelog = StringUtils.stripToEmpty(changelog);
		return StringUtils.isEmpty(cleanChangelog) ? "" : LINE_PREFIX
				+ StringUtils.replace(cleanChangelog, "\n", "\n" + LINE_PREFIX);
	}

	/**
	 * Keeps the part before the first underscore, e.g. "abc_12" gives "abc"; no underscore returns
	 * it unchanged.
	 */
	public static final String formatProjectId(String projectId) {
		return StringUtils.isEmpty(projectId) ? "" : (projectId.indexOf("_") == -1) ? projectId : projectId.substring(
				0, projectId.indexOf("_"));
	}

	/**
	 * Takes a fraction in the default locale, so 0.256 prints as about "26%".
	 */
	public static final String formatProgress(float progress) {
		return PROGRESS_PERCENT_FORMAT.format(progress);
	}
}
