package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

// Part of the stand-in for the outside hospital system's Oracle database: puts the few Oracle forms
// that H2 (MODE=Oracle) reads differently into H2's form, before H2 reads a statement.
public class OracleText {

  // a TO_CHAR date format holding "_", e.g. 'DD/MM/YYYY_HH24:MI': H2 takes the "_" as literal text only when quoted
  static final Pattern DATE_FORMAT = Pattern.compile("(?:DD|MM|YYYY|HH24|MI|SS|[/:. -])+(?:_(?:DD|MM|YYYY|HH24|MI|SS|[/:. -])+)+");
  // POSIX classes in REGEXP patterns: H2 uses Java's regular expressions
  static final Map<String, String> POSIX = Map.of("[:alpha:]", "\\p{IsAlphabetic}", "[:digit:]", "\\d", "[:space:]", "\\s",
      "[:alnum:]", "\\p{IsAlphabetic}\\d", "[:upper:]", "\\p{IsUppercase}", "[:lower:]", "\\p{IsLowercase}");
  // nvl(text column, 0): Oracle answers text, H2 converts the text to a number
  static final Pattern NVL_ZERO = Pattern.compile("(?i)\\bnvl\\(\\s*([\\w.]+)\\s*,\\s*0\\s*\\)");
  // integer-literal division such as 1/24: a fraction in Oracle, integer division in H2
  static final Pattern INT_DIVISION = Pattern.compile("(?<![\\w.])(\\d+)\\s*/\\s*(?=\\d+(?![\\w.]))");

  // The text split into string literals ('...'), comments (-- to the end of the line) and code, in order
  static List<String> segments(String sql)
  {
    List<String> segments = new ArrayList<>();
    int start = 0, i = 0;
    while (i < sql.length())
    {
      int end = -1;
      if (sql.charAt(i) == '\'')
      {
        end = i + 1;
        while (end < sql.length() && (sql.charAt(end) != '\'' || (end + 1 < sql.length() && sql.charAt(end + 1) == '\'')))
        {
          end += sql.charAt(end) == '\'' ? 2 : 1;
        }
        end = Math.min(end + 1, sql.length());
      }
      else if (sql.startsWith("--", i))
      {
        end = sql.indexOf('\n', i);
        end = end < 0 ? sql.length() : end;
      }
      if (end < 0)
      {
        i++;
        continue;
      }
      if (i > start) segments.add(sql.substring(start, i));
      segments.add(sql.substring(i, end));
      start = i = end;
    }
    if (start < sql.length()) segments.add(sql.substring(start));
    return segments;
  }

  static boolean isCode(String segment)
  {
    return !segment.startsWith("'") && !segment.startsWith("--");
  }

  public static String toH2(String sql)
  {
    StringBuilder h2 = new StringBuilder();
    for (String segment : segments(sql))
    {
      if (segment.startsWith("'"))
      {
        String text = segment.substring(1, segment.length() - 1);
        if (DATE_FORMAT.matcher(text).matches()) text = text.replace("_", "\"_\"");
        // Unlike Oracle, these are replaced in every string literal, not only in REGEXP patterns.
        for (Map.Entry<String, String> posix : POSIX.entrySet()) text = text.replace(posix.getKey(), posix.getValue());
        segment = "'" + text + "'";
      }
      else if (isCode(segment))
      {
        segment = NVL_ZERO.matcher(segment).replaceAll("nvl($1,'0')");
        segment = INT_DIVISION.matcher(segment).replaceAll("$1.0/");
      }
      h2.append(segment);
    }
    return h2.toString();
  }
}
