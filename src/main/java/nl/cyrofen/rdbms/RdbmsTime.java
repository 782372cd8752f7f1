package nl.cyrofen.rdbms;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

//**********************************************************************

/** static utilities to handle calendars within a particular
 *  database management system
 */
public final class RdbmsTime
{

/** Constant for representation of hour-level.
 *  Value : {@value}.
 */
public static final String RESOL_HOUR  = "hour";

/** Constant for representation of day-level.
 *  Value : {@value}.
 */
public static final String RESOL_DAY   = "day";

/** Constant for representation of week-level.
 *  Value : {@value}.
 */
public static final String RESOL_WEEK  = "week";

/** Constant for representation of month-level.
 *  Value : {@value}.
 */
public static final String RESOL_MONTH = "month";

/** Constant for representation of year-level.
 *  Value : {@value}.
 */
public static final String RESOL_YEAR  = "year";

/** Constant for representation of maximum day of week.
 *  Value : {@value}.
 */
static final int CALENDAR_MAX_DAY_OF_WEEK = 6;

/** Constant for representation of maximum hour.
 *  Value : {@value}.
 */
static final int CALENDAR_MAX_HOUR = 23;

/** Constant for representation of maximum minute.
 *  Value : {@value}.
 */
static final int CALENDAR_MAX_MINUTE = 59;

/** Constant for representation of maximum second.
 *  Value : {@value}.
 */
static final int CALENDAR_MAX_SECOND = 59;

/** Constant for representation of maximum millisecond.
 *  Value : {@value}.
 */
static final int CALENDAR_MAX_MILLISECOND = 999;

//----------------------------------------------------------------------
/** Normalize the time frame [min, max] to the resolution of the data.
 *  The first row of rs holds a data point: a timestamp for the
 *  resolutions hour and day, a string YYYYWW or YYYYMM for the
 *  resolutions week and month. The end of the period of that data point
 *  is computed; when max lies after it, max is set to that end and min
 *  is set to the start of the period depth-1 units earlier.
 *
 * @param  rs	ResultSet containing the data point
 * @param  min  current min value, adapted when normalized
 * @param  max	current max value, adapted when normalized
 * @param  depth number of periods in the time frame
 * @param  strResolution resolution of the data (one of the RESOL_ constants)
 * @return false when strResolution or max is missing or rs has no row
 */
public static boolean normalizeDate(ResultSet rs,
			Calendar min, Calendar max, int depth,
			String strResolution)
	throws SQLException
{
	// Without a resolution or max, false is returned and rs is not read, so its cursor does not
	// move.
	if( strResolution != null && max != null )
	{	// hour and day values are timestamps, the others are strings
		boolean bResolutionIsDate = strResolution.equals(RdbmsTime.RESOL_HOUR)
			|| strResolution.equals(RdbmsTime.RESOL_DAY);

		// copy of max, to be set to the end of the period of the data point
		Calendar maxnorm = (Calendar) max.clone();

		// This consumes the first row of rs; a null rs or an empty result gives false.
		if( rs != null && rs.next() )
		{	
			// fetch the data point
			Timestamp ts = null;
			String str = null;
			boolean bHasValue;

			if( bResolutionIsDate )
			{	ts = rs.getTimestamp(1);
				// A NULL data point returns true with min and max unchanged.
				bHasValue = (ts != null);
			}
			else
			{	str = rs.getString(1);
				bHasValue = (str != null);
			}

			if( bHasValue )
			{
				// field in which the time frame is counted
				int field = Calendar.DAY_OF_MONTH;
		
				// For hour and day the end is 23:59:59.999 of the data point's day, and min steps
				// back in whole days.
				if( bResolutionIsDate )
					maxnorm.setTime(ts);
				else if( strResolution.equals(RdbmsTime.RESOL_WEEK ) )
				{	// String represents year and week number in year.
					// The string is YYYYWW, e.g. "200714" is year 2007, week 14; a non-numeric
					// string throws NumberFormatException out of this method.
					maxnorm.set(Calendar.YEAR, Integer.parseInt(str.substring(0, 4)));
					// Week numbering follows this calendar's first day of week and minimal days in
					// first week.
					maxnorm.set(Calendar.WEEK_OF_YEAR, Integer.parseInt(str.substring(4)));

					// adapt date at last day of week
					maxnorm.set(Calendar.DAY_OF_WEEK, maxnorm.getFirstDayOfWeek());
					// Six days after the first day of the week is its last day, e.g. Monday to
					// Sunday.
					maxnorm.add(Calendar.DAY_OF_WEEK, RdbmsTime.CALENDAR_MAX_DAY_OF_WEEK);

					field = Calendar.WEEK_OF_YEAR;
				}
				else if( strResolution.equals(RdbmsTime.RESOL_MONTH ) )
				{	// String represents year and month number [1 .. 12] in year.
					// The day is set to 1 before the month, so a current day like 31 cannot roll
					// into the next month once a shorter month is set.
					maxnorm.set(Calendar.DAY_OF_MONTH, 1);
					maxnorm.set(Calendar.YEAR, Integer.parseInt(str.substring(0, 4)));
					// "200702" sets month field 1, February, since Calendar months count from 0.
					maxnorm.set(Calendar.MONTH, Integer.parseInt(str.substring(4)) - 1);

					// adapt date at last day of month
					maxnorm.set(Calendar.DAY_OF_MONTH, maxnorm.getActualMaximum(Calendar.DAY_OF_MONTH));

					field = Calendar.MONTH;
				}
				else
				{	// other resolutions are not normalized
					// Year and other resolutions return true without change, but the row has still
					// been consumed.
					return true;
				}
	
				// end of the day
				maxnorm.set(Calendar.MILLISECOND, RdbmsTime.CALENDAR_MAX_MILLISECOND);
				// All resolutions end at the last millisecond of the day.
				maxnorm.set(Calendar.SECOND, RdbmsTime.CALENDAR_MAX_SECOND); 
				maxnorm.set(Calendar.MINUTE, RdbmsTime.CALENDAR_MAX_MINUTE);
				maxnorm.set(Calendar.HOUR_OF_DAY, RdbmsTime.CALENDAR_MAX_HOUR);

				// Only a max later than the end of the data point's period is pulled back;
				// otherwise min and max stay as given.
				if( max.after(maxnorm) )
				{
					// min is taken from the normalized end, not from its own old value, and is
					// only touched in this branch.
					min.setTime(maxnorm.getTime());
					// For month, depth 3 and an end of 2007-03-31 this gives 2007-01-31, moved
					// below to 2007-01-01 00:00:00.000; depth 1 keeps min in the same period.
					min.add(field, 1-depth);
	
					if( strResolution.equals(RdbmsTime.RESOL_WEEK ) )
					{	// go to first day of week
						min.set(Calendar.DAY_OF_WEEK, min.getFirstDayOfWeek());
					}
					else if( strResolution.equals(RdbmsTime.RESOL_MONTH ) )
					{	// go to first day of month
						min.set(Calendar.DAY_OF_MONTH, min.getActualMinimum(Calendar.DAY_OF_MONTH));
					}
	
					// start of the day
					min.set(Calendar.MILLISECOND, 0);
					min.set(Calendar.SECOND, 0); 
					min.set(Calendar.MINUTE, 0);
					min.set(Calendar.HOUR_OF_DAY, 0);
		    		
					// max is set last because min was derived from maxnorm, not from max.
					max.setTime(maxnorm.getTime());
				}
			}
			return true;
		}
	}

	return false;
}

//----------------------------------------------------------------------
/** Determine the filtercriteria needed for filtering a time frame at
 *  the given resolution.
 * @param rdbms the Rdbms to generate the filter for
 * @param strTableAlias name of prefix
 * @param strResolution resolution
 * @param minCal minimal calender
 * @param maxCal max calendar
 * @return the generated filter criteria, null for an unknown resolution
 */
public static String createFilter(Rdbms rdbms, String strTableAlias,
	String strResolution, Calendar minCal, Calendar maxCal)
{
	String strFilter = null;
	// A null or unknown resolution returns null, so callers must check for it.
	if( strResolution != null )
	{	if ( strResolution.equals(RdbmsTime.RESOL_DAY )
			|| strResolution.equals(RdbmsTime.RESOL_HOUR) )
			strFilter = createFilterByTimestamp(rdbms, strTableAlias, minCal, maxCal);
		else if( strResolution.equals(RdbmsTime.RESOL_WEEK ) )
			strFilter = createFilterByWeek(rdbms, strTableAlias, minCal, maxCal);
		else if( strResolution.equals(RdbmsTime.RESOL_MONTH ) )
			strFilter = createFilterByMonth(rdbms, strTableAlias, minCal, maxCal);
		else if( strResolution.equals(RdbmsTime.RESOL_YEAR) )
			strFilter = createFilterByYear(rdbms, strTableAlias, minCal, maxCal);
	}
	return strFilter;
}

//----------------------------------------------------------------------
/** Create filter clause based on timestamps between two calendars.
 *  @param rdbms the database to build the query for 
 *  @param strTableAlias prefix for table
 *  @param minCal one calendar
 *  @param maxCal other calendar
 *  @return filter clause
 */
private static String createFilterByTimestamp(Rdbms rdbms,
	String strTableAlias, Calendar minCal, Calendar maxCal)
{	StringBuffer sbFilter = new StringBuffer();
	
	// Calendar.equals also compares settings such as time zone and first day of week, so equal
	// instants with different settings give an inclusive BETWEEN.
	if( minCal.equals(maxCal) )
	{	sbFilter.append(strTableAlias).append(".timestamp = ")
			.append(rdbms==null ? minCal.toString() : rdbms.toDate(minCal));
	}
	else
	{	sbFilter.append(strTableAlias).append(".timestamp BETWEEN ")
			.append(rdbms==null ? minCal.toString() : rdbms.toDate(minCal))
			.append(" AND ")
			.append(rdbms==null ? maxCal.toString() : rdbms.toDate(maxCal));
	}		

	return sbFilter.toString();
}

//----------------------------------------------------------------------
/** Create filter clause based on weeks between two calendars.
 * @param rdbms database to filter for
 * @param strTableAlias prefix for generated filter.
 * @param minCal one calendar
 * @param maxCal other calendar
 * @return filter clause
 */
private static String createFilterByWeek(Rdbms rdbms, String strTableAlias,
	Calendar minCal, Calendar maxCal)
{
	// fetch year and week numbers
	int iMinYear = minCal.get(Calendar.YEAR);
	int iMinWeek = minCal.get(Calendar.WEEK_OF_YEAR);
	int iMaxYear = maxCal.get(Calendar.YEAR);
	int iMaxWeek = maxCal.get(Calendar.WEEK_OF_YEAR);

	StringBuffer sbFilter = new StringBuffer();

	// Four shapes: one week; a week range inside one year; two adjacent years; and years further
	// apart, whose middle years are taken whole. E.g. 2006 week 50 to 2008 week 3 yields (year =
	// 2006 AND week >= 50) OR (year > 2006 AND year < 2008) OR (year = 2008 AND week <= 3).
	if( iMinYear == iMaxYear && iMinWeek == iMaxWeek )
	{	sbFilter.append("(").append(strTableAlias).append(".year = ")
			.append(iMaxYear).append(" AND ")
			.append(strTableAlias).append(".week = ")
			.append(iMaxWeek).append(")");
	}
	else if( iMinYear == iMaxYear )
	{	sbFilter.append("(").append(strTableAlias).append(".year = ")
			.append(iMaxYear).append(" AND ")
			.append(strTableAlias).append(".week >= ")
			.append(iMinWeek).append(" AND ")
			.append(strTableAlias).append(".week <= ")
			.append(iMaxWeek).append(")");
	}
	else if( iMinYear == iMaxYear - 1 )
	{	sbFilter.append("((")
			.append(strTableAlias).append(".year = ")
				.append(iMinYear).append(" AND ")
			.append(strTableAlias).append(".week >= ")
				.append(iMinWeek).append(")")
			.append(" OR (")
			.append(strTableAlias).append(".year = ")
				.append(iMaxYear).append(" AND ")
			.append(strTableAlias).append(".week <= ")
				.append(iMaxWeek).append("))");
	}
	else
	{	sbFilter.append("((")
			.append(strTableAlias).append(".year = ")
				.append(iMinYear).append(" AND ")
			.append(strTableAlias).append(".week >= ")
				.append(iMinWeek).append(")")
			.append(" OR (")
			.append(strTableAlias).append(".year > ")
				.append(iMinYear).append(" AND ")
			.append(strTableAlias).append(".year < ")
				.append(iMaxYear).append(")")
			.append(" OR (")
			.append(strTableAlias).append(".year = ")
				.append(iMaxYear).append(" AND ")
			.append(strTableAlias).append(".week <= ")
				.append(iMaxWeek).append("))");
	}

	return sbFilter.toString();
}

//----------------------------------------------------------------------
/** Generate filter clause based on months between two calendars.
 * @param rdbms database to create filter for
 * @param strTableAlias prefix for filter
 * @return string containing filter clause
 */
private static String createFilterByMonth(Rdbms rdbms, String strTableAlias,
	Calendar minCal, Calendar maxCal)
{
	// fetch year and month numbers, months in Calendar count from 0
	int iMinYear = minCal.get(Calendar.YEAR);
	// Months become 1 to 12, the same numbering normalizeDate parses from YYYYMM.
	int iMinMonth = minCal.get(Calendar.MONTH) + 1;
	int iMaxYear = maxCal.get(Calendar.YEAR);
	int iMaxMonth = maxCal.get(Calendar.MONTH) + 1;

	StringBuffer sbFilter = new StringBuffer();

	// Same four shapes as the week filter, with month in place of week.
	if( iMinYear == iMaxYear && iMinMonth == iMaxMonth )
	{	sbFilter.append("(").append(strTableAlias).append(".year = ")
			.append(iMaxYear).append(" AND ")
			.append(strTableAlias).append(".month = ")
			.append(iMaxMonth).append(")");
	}
	else if( iMinYear == iMaxYear )
	{	sbFilter.append("(").append(strTableAlias).append(".year = ")
			.append(iMaxYear).append(" AND ")
			.append(strTableAlias).append(".month >= ")
			.append(iMinMonth).append(" AND ")
			.append(strTableAlias).append(".month <= ")
			.append(iMaxMonth).append(")");
	}
	else if( iMinYear == iMaxYear - 1 )
	{	sbFilter.append("((")
			.append(strTableAlias).append(".year = ")
				.append(iMinYear).append(" AND ")
			.append(strTableAlias).append(".month >= ")
				.append(iMinMonth).append(")")
			.append(" OR (")
			.append(strTableAlias).append(".year = ")
				.append(iMaxYear).append(" AND ")
			.append(strTableAlias).append(".month <= ")
				.append(iMaxMonth).append(" ))");
	}
	else
	{	sbFilter.append("((")
			.append(strTableAlias).append(".year = ")
				.append(iMinYear).append(" AND ")
			.append(strTableAlias).append(".month >= ")
				.append(iMinMonth).append(")")
			.append(" OR ( ")
			.append(strTableAlias).append(".year > ")
				.append(iMinYear).append(" AND ")
			.append(strTableAlias).append(".year < ")
				.append(iMaxYear).append(")")
			.append(" OR ( ")
			.append(strTableAlias).append(".year = ")
				.append(iMaxYear).append(" AND ")
			.append(strTableAlias).append(".month <= ")
				.append(iMaxMonth).append("))");
	}

	return sbFilter.toString();
}

//----------------------------------------------------------------------
/** Generate the filter based on years between two calendars.
 * @param rdbms the database to generate filter for
 * @param strTableAlias prefix for filter
 * @param minCal minimum calendar
 * @param maxCal maximum calendar
 * @return the built filter
 */
private static String createFilterByYear(Rdbms rdbms, String strTableAlias,
	Calendar minCal, Calendar maxCal)
{	int iMinYear = minCal.get(Calendar.YEAR);
	int iMaxYear = maxCal.get(Calendar.YEAR);

	StringBuffer sbFilter = new StringBuffer();
	
	// Both year bounds are inclusive.
	if( iMinYear == iMaxYear )
	{	sbFilter.append(strTableAlias).append(".year = ").append(iMaxYear); }
	else
	{	sbFilter.append("(").append(strTableAlias).append(".year >= ")
			.append(iMinYear).append(" AND ")
			.append(strTableAlias).append(".year <= ")
			.append(iMaxYear).append(")");
	}
	
	return sbFilter.toString();
}

//----------------------------------------------------------------------
}
