/*
 * Replaces every '${name}' in a fixed template, where name is word characters, with that name's
 * value from a map. A missing or null value goes through Utils.maskNull.
 */
package ru.seltevo.common.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.common.Utils;

public class MacrosProcessor {

	private String template;
	private Pattern pattern = Pattern.compile("\\$\\{([\\w]+)\\}");
	
	public MacrosProcessor(String template) {
		this.template = template;
	}
	
	public String getProcessedString(Map<String, String> params) {
		StringBuilder result = new StringBuilder(100);
		int position = 0;
		// The text between matches is copied in order. position marks the end of the last match,
		// and the tail after it is appended last.
		Matcher matcher = pattern.matcher(template);
		while (matcher.find()) {
			int start = matcher.start();
			String replacement = Utils.maskNull(params.get(matcher.group(1)));
			result.append(template.substring(position, start));
			result.append(replacement);
			position = matcher.end();
		}
		result.append(template.substring(position, template.length()));
		return result.toString();
	}	
}
