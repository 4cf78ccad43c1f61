/*
 * Converts between text, LocalDate and Date, answering null input with null or an empty string
 * instead of failing.
 */
package ru.seltevo.common;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Методы для работы с датами. 
 */

public class DateTimeUtils {

	public static final String DATE_FORMAT_PATTERN_DDMMYYYY = "dd.MM.yyyy";

	public static LocalDate parseLocalDate(String date, String format) {
		// An invalid pattern throws here, even when date is null.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
		LocalDate localDate = null;
		if (date != null) {
			try {
				// Text that does not match the pattern is swallowed, so the method returns null.
				localDate = LocalDate.parse(date, formatter);
			} catch (Exception ex) {				
			}
		}
		return localDate;
	}

	public static final String format(LocalDate localDate, String format) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
		return localDate == null ? "" : localDate.format(formatter);
	}

	public static final LocalDate toLocalDate(Date date) {
		// Uses the JVM default zone, so the same Date can give different days on differently
		// configured hosts.
		return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

}
