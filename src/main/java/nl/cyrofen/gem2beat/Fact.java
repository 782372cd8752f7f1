package nl.cyrofen.gem2beat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** A fact is equal for two hours if it has the same combinations 
 * and resolution of timestamp.
 */

public class Fact
{
  /**
   * Set by setTime to the caller's calendar and shared by all facts.
   */
  static  Calendar  s_calendar = null;                 // For conversion of date -> local day, month etc.

  private Date      d_hour;                   // Timestamp
  private Date      d_localDay;
  private int       d_localWeek;
  private int       d_localMonth;
  private int       d_localYear;
  private Combo     d_combos[];               // Groups for dimensions
  private int       d_count;
  private int       d_hashCode;

  private boolean   d_policyEx;               // Falls under policy excepttion?
  private boolean   d_attention;              // Falls under one of the attribute(Fact)s
  private boolean   d_failure;                // Execution failure, gem-setup, db errors
  /**
   * Keeps the highest severity passed to setSeverity; it stays 0 until then.
   */
  private int       d_severity = 0;           // Has fall in severity of one or more events

  /**
   * Shared by all facts; initialize changes its time on every call.
   */
  private static    Calendar s_utcCalendar;

  static  {
      // UTC with Monday as the first day of the week, so week numbers follow that rule rather than
      // the default locale.
      s_utcCalendar = Calendar.getInstance();
      s_utcCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
      s_utcCalendar.setFirstDayOfWeek(Calendar.MONDAY);
  };

  public Fact(Date hour, Combo[] combos) 
  {
      // The count is set outside initialize, so reinitializing a probe fact leaves its count
      // untouched.
      d_count = 0;
      initialize(hour, combos);  // The count must always be 0
  }

  protected void initialize(Date hour, Combo[] combos) 
  {
    d_hour   = hour;
    d_combos = combos;

    d_policyEx = false;
    d_attention = false;
    d_failure = false;

    // Determine the calendar values in UTC

    s_utcCalendar.setTime(hour);
    d_localYear  = s_utcCalendar.get(Calendar.YEAR);
    d_localMonth = s_utcCalendar.get(Calendar.MONTH); // Zero based 
    d_localWeek  = s_utcCalendar.get(Calendar.WEEK_OF_YEAR);
    s_utcCalendar.set(Calendar.HOUR_OF_DAY, 0);
    d_localDay   = s_utcCalendar.getTime();

    // A unique combination of date and combination

    d_hashCode = d_hour.hashCode();
    for (int i = 0; i < Dimension.getExplicitDimensionCount(); i++) {
	d_hashCode += d_combos[i].hashCode();
    }
  }

  public void     setIsPolicyEx()
  {
    d_policyEx = true;
  }

  public void     setIsAttention()
  {
    d_attention = true;
  }

  public void     setIsFailure()
  {
    d_failure = true;
  }

  /** Assume always the highest severity. This does not support level changes.
   * Only incidents that stay the same or go up will be counted.
   *
   * @param severity
   */

  public void setSeverity(int severity) 
  {
    // Lower values are ignored; the field only rises.
    if (severity > d_severity) d_severity = severity;
  }

  public int getSeverity()
  {
    return d_severity;
  }

  public void increment(int eventcount)
  {
    d_count += eventcount;
  }

  public int count() 
  {
    return d_count;
  }

  /**
   * Returns the whole count or 0, because facts are flagged as a whole, not per event.
   */
  public int countPolicyEx()
  {
    if (d_policyEx)
      return d_count;
    
    return 0;
  }

  public int countAttention()
  {
    if (d_attention)
      return d_count;
    
    return 0;
  }

  public int countFailure()
  {
    if (d_failure)
      return d_count;
    
    return 0;
  }

  public void setTime(Calendar calendar) 
  {
    // Stores the caller's calendar statically and leaves it with the hour of day set to 0.
    s_calendar = calendar;

    d_localWeek  = s_calendar.get(Calendar.WEEK_OF_YEAR);
    d_localMonth = s_calendar.get(Calendar.MONTH);
    d_localYear  = s_calendar.get(Calendar.YEAR);

    d_hour = s_calendar.getTime();

    s_calendar.set(Calendar.HOUR_OF_DAY, 0);
    d_localDay = s_calendar.getTime();
  }

  public Date getHour() 
  {
    return d_hour;
  }

  public Date getDay()
  {
    return d_localDay;
  }

  /**
   * The week of the year ranges from 1 upto 53
   *
   * @return
   */

  public int getWeek() 
  {
    return d_localWeek;
  }

  /**
   * The returned month value is 1 upto 12
   * @return
   */

  public int getMonth() 
  {
    // Calendar months are zero based; January is stored as 0 and returned as 1.
    return d_localMonth + 1;
  }

  public int getYear() 
  {
    return d_localYear;
  }

  public Combo getCombo(int dim) 
  {
    return d_combos[dim];
  }

  /** Whether two facts objects are equal, they only differenciate on
   * dimension values.
   *
   * @param other
   * @return
   */

  public boolean equals(Object other) {
      boolean equals = true;

      if (other == null)
	  equals = false;
      else {
	  // Both hours must be equal Date instants. Combos are compared only for the explicit
	  // dimensions.
	  equals = (other.getClass() == this.getClass()) && d_hour.equals(((Fact) other).d_hour);

	  int dim = 0;
	  while (equals && (dim < Dimension.getExplicitDimensionCount())) {
	      equals = equals && d_combos[dim].equals(((Fact) other).d_combos[dim]);
	      dim++;
	  }
      }

    return equals;
  }

  public void print()
  {
    System.out.println("---------------------------------------- ");
    System.out.println("Timestamp  : " + d_hour);
    for (int dim = 0; dim < Dimension.getDimensionCount(); dim++)
      System.out.println("Combos ["+dim+"] : " + d_combos[dim]);
    System.out.println("Hits       : " + count());
    System.out.println("Pol. ex.   : " + countPolicyEx());
    System.out.println("Attention  : " + countAttention());
    System.out.println("Failures   : " + countFailure());
    System.out.println("Severity   : " + getSeverity());
    System.out.println(" ");
  }

  public int hashCode()
  {
    return d_hashCode;
  }
}
