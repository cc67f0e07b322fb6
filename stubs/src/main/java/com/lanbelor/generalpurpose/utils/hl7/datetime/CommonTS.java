// Stand-in for the maker's HL7 timestamp: YYYY[MM[DD[HH[MM[SS[.S...]]]]]][+/-ZZZZ], a real date or it throws.
package com.lanbelor.generalpurpose.utils.hl7.datetime;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonTS {

  private static final Pattern TS = Pattern.compile("(\\d{4}(?:\\d{2}){0,5})(?:\\.\\d{1,4})?([+-]\\d{4})?");

  private static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("uuuuMMddHHmmss").withResolverStyle(ResolverStyle.STRICT);

  public CommonTS(String ts) {
    Matcher m = TS.matcher(ts);
    if (!m.matches() || (m.group(1).length() < 14 && ts.contains(".")))
      throw new IllegalArgumentException("Not an HL7 timestamp: " + ts);
    LocalDateTime.parse(m.group(1) + "0101000000".substring(m.group(1).length() - 4), FULL);
    if (m.group(2) != null)
      ZoneOffset.of(m.group(2));
  }
}
