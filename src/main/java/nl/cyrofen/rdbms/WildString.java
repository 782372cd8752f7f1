package nl.cyrofen.rdbms;

/** Turns a value into an SQL string literal, or into a LIKE operand in
 *  which the wildcard characters of the database are escaped.
 */
abstract class WildString
{
  /** Oracle: wildcards '%' and '_'. */
  static class Oracle extends WildString
  {
    Oracle() { super("%_"); }
  }

  /** Sybase: wildcards '%', '_' and the brackets of a character range. */
  static class Sybase extends WildString
  {
    Sybase() { super("%_[]"); }
  }

  WildString(String wildcards)
  {
    d_wildcards = wildcards + ESCAPE;
  }

  /** @param forLike true: escape the wildcards for use with LIKE
   *  @return the value as a quoted literal, embedded quotes doubled
   */
  String getString(boolean forLike, String value)
  {
    StringBuffer result = new StringBuffer("'");
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\'') {
        result.append('\'');
      } else if (forLike && d_wildcards.indexOf(c) >= 0) {
        result.append(ESCAPE);
      }
      result.append(c);
    }
    return result.append('\'').toString();
  }

  /** @return the escape character used in LIKE operands */
  String getUserEscapeCharacter()
  {
    return String.valueOf(ESCAPE);
  }

  private final String d_wildcards;

  static final char ESCAPE = '\\';
}
