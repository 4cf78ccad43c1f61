/*
 * Fills a fixed template by replacing each ${name} placeholder, where name is word characters,
 * with that key's map value passed through Utils.maskNull.
 */
package seltevo.billing.common;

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

  public String getProcessedString(Map<String, String> patterns) {
    StringBuilder result = new StringBuilder(100);
    int start = 0;
    Matcher m = pattern.matcher(template);
    // Example: template "Hi ${user}!" with user mapped to Ann yields "Hi Ann!".
    while (m.find()) {
      int ind = m.start();
      String replacement = Utils.maskNull(patterns.get(m.group(1)));
      result.append(template.substring(start, ind)).append(replacement);
      start = m.end();
    }
    result.append(template.substring(start, template.length()));

    return result.toString();
  }
}
