/*
 * Fills or removes an optional parenthesized segment of a template. The segment holds
 * ${placeholder} with surrounding text: non-blank data replaces the placeholder and drops the
 * parentheses, while blank data removes the whole segment. Only the first match is handled, and
 * compiled patterns are cached per placeholder name.
 */
package ru.seltevo.common;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternStringGenerator
{
	/**
	 * HashMap is not thread-safe, so reads and writes go through the synchronized block below.
	 */
	private static HashMap <String,Pattern> patternCache = new HashMap<String, Pattern>(12);

	/**
	 * Добавляет в паттерн часть, заключенную в мнимые скобки, содержащие плейсхолдер
	 * @param patternString - строка шаблона-значение
	 * @param placeHolder - имя плейсхолдера
	 * @param data - значение для специальной части строки
	 * @return новая строка паттерна с добавленной частью
	 */
	public static String insertPatternPart( String patternString, String placeHolder, String data)
	{
		StringBuilder patternBuilder=new StringBuilder(patternString.length());
		Pattern pattern;
		synchronized (PatternStringGenerator.patternCache)
		{
		pattern=PatternStringGenerator.patternCache.get(placeHolder);
		// Groups 1 and 2 capture the text before and after the placeholder, limited to word
		// characters, Cyrillic letters and some punctuation; the placeholder name is inserted as
		// regex text, unquoted.
		if (pattern == null)
		{
			// поддержка кириллицы
			pattern = Pattern.compile("\\(([\\w\u0430-\u044F\u0410-\u042F\\,\\.\\:\\s\\[\\]\\(\\)\\\\/#]*)\\$\\{" + placeHolder + "\\}([\\w\u0430-\u044F\u0410-\u042F\\,\\.\\:\\s\\[\\]\\(\\)\\\\/#]*)\\)");
			PatternStringGenerator.patternCache.put( placeHolder, pattern );
		}
		}
		Matcher matcher=pattern.matcher(patternString);
		if(matcher.find())
		{
			if(Utils.notBlankString(data))
			{
				patternBuilder.append(patternString.substring(0, matcher.start()));

				String value=matcher.group(1);
				// For "(, house ${h})" with data "5", group 1 is ", house " and nothing precedes
				// the match, so the comma is dropped and the result is " house 5".
				if(value.startsWith(",") && patternBuilder.length()==0)
					value=value.substring(1);

				patternBuilder.append(value);
				patternBuilder.append(data);
				patternBuilder.append(matcher.group(2));
				patternBuilder.append(patternString.substring(matcher.end()));
			}
			else
			{
				patternBuilder.append(patternString.substring(0, matcher.start()));
				patternBuilder.append(patternString.substring(matcher.end()));
			}
		}
		else
		{
			patternBuilder.append(patternString);
		}

		return patternBuilder.toString();
	}
}
