package nl.cyrofen.util;

import java.util.Calendar;
import java.util.Date;

/**
 * A Schedule represents the characteristics of either an event
 * or a time after which to be scheduled. It also provides methods to determine
 * e.g.: 'on the 22 of next month at 14:00'.
 * Each item is an int composed of 9-bit parts (see element()):
 * the lowest 9 bits hold the start, the next 9 bits the interval,
 * the next 9 bits the limit, and above that a flag for a negative start
 * (value 1) and a flag for a negative limit (value 2).
 * An interval of 0 means start refers to a single item.
 * The items represent respectively:
 * The seconds to start on.
 * The minutes to start on.
 * The hours to start on.
 * The days of the month to start on.
 * The months of the year to start on.
 * The years to start on (from 1900).
 * The days of the week (0 is Sunday) to start on.
 * The days of the year (day 0 is January 1) to start on.
 */
 
public class Schedule implements Comparable
{
    /**
     * Specification fields hold encoded elements, while the fields of a computed next schedule
     * hold plain values for date(). A plain value below 512 is a single item, with interval 0 and
     * start equal to that value.
     */
    public static final int     OK = 0;
    public static final int     NEVERDUE = 1;
    public static final int     NOTFOUND = 2;
    public static final int     NOTATIME = 3;
    public static final int     OUTOFRANGE = 4;
    public static final int     WRONGFIELD = 5;
    public static final int     BUFFERFULL = 6;
    public static final int     DONTCARE = 0x10040200;
    public static final int     EVERY_OTHER = 0x10040400;
    public static final int     WEEKEND = 0x08000201;
    public static final int     WORKDAYS = 0x00140201;
    
    public static final int     MAX_MINUTES = 60;

    public static final int     MAX_SECONDS         = MAX_MINUTES;
    public static final int     MAX_HOURS           = 24;
    public static final int     MAX_MONTH_DAYS      = 32;
    public static final int     MAX_MONTHS          = 12;
    public static final int     MAX_YEARS           = 512;
    public static final int     MAX_WEEK_DAYS       = 7;
    public static final int     MAX_YEAR_DAYS       = 366 + 1;
    static final int            COMP_SIZE           = 512;
    static final int            CENTURY19           = 1900;
    static final int            CENTURY             = 100;
    // calendar components. for each component element(a,b,c)
    // specifies the start, interval and limit.

    protected int           d_seconds      =  0;
    /**
     * These defaults are single items, because an interval of 0 means start is used alone.
     */
    protected int           d_minutes      =  5;
    protected int           d_hours        =  5;
    protected int           d_month_days   = 11;
    protected int           d_months       = 10;
    protected int           d_years        = 72;
    protected int           d_week_days    = DONTCARE;
    protected int           d_year_days    = DONTCARE;
    protected int           d_week_day     = 0;
    protected int           d_year_day     = 0;



    /**
     * Create Schedule with all fields specified.
     * @param minutes specification.
     * @param hours specification.
     * @param month_days specification.
     * @param months specification.
     * @param years specification.
     * @param week_days specification.
     * @param year_days specification.
     */
    public Schedule(int minutes, int hours, int month_days, int months,
                int years, int week_days, int year_days)
    {
        d_minutes       = minutes;
        d_hours         = hours;
        d_month_days    = month_days;
        d_months        = months;
        d_years         = years;
        d_week_days     = week_days;
        d_year_days     = year_days;
    }

    /** default constructor (for subclassing).
    */
    public Schedule()
    {
    }

    /**
     * Does the compair of two schedules including field by field.
     * @param obj The object to compair with.
     * @return true if equal.
     */
    public boolean equals(Object obj)
    {
        // Only the seven specification fields are compared. d_seconds and the computed d_week_day
        // and d_year_day are ignored.
        boolean ret = false;

        if ((obj != null) && (obj instanceof Schedule))
        {
            Schedule    sched = (Schedule)obj;

            ret = ((sched.d_minutes == d_minutes)
                && (sched.d_hours == d_hours)
                && (sched.d_month_days == d_month_days)
                && (sched.d_months == d_months)
                && (sched.d_years == d_years)
                && (sched.d_week_days == d_week_days)
                && (sched.d_year_days == d_year_days));
        }
        return ret;
    }

    /**
     * From a given date determine when this schedule is due next.
     * Returns null if (still) never due.
     * @return Date the next date when this schedule item is due.
     * @param from Date to start considering.
     */
    public Date due(Date from)
    {
        Date        ret = null;
        Schedule    due_Schedule = new Schedule();

        // The result is strictly later than from, because nextSchedule always starts one minute
        // on.
        if (nextSchedule(due_Schedule, new Schedule(from)) == OK)
            ret = due_Schedule.date();
        return ret;
    }

    /** return the next date due
     * @return Date next due date
     */
    public Date due()
    {
        return due(new Date());
    }

    /**
     * Provide an expressive representation of this schedule, for debug
     * purposes only.
     * @return String representing this schedule.
     */
    public String toString()
    {
        StringBuffer    ret = null;

        ret = new StringBuffer();
        ret.append(d_years);
        ret.append(":").append(d_months).append(":");
        ret.append(d_month_days).append(" ");
        ret.append(d_hours).append(":").append(d_minutes).append(":");
        ret.append(d_seconds).append(" ");
        ret.append("dow:").append(d_week_days).append(" ");
        ret.append("doy:").append(d_year_days);
        return ret.toString();
    }

    /**
     * Creates a schedule from a, historic or actual, date.
     * @param date convert to Schedule.
     */
    public Schedule(Date date)
    {
        // This uses the default time zone and locale calendar. Seconds are dropped to 0.
        Calendar   calc = Calendar.getInstance();
        calc.setTime(date);

        d_seconds               = 0;
        d_minutes               = calc.get(Calendar.MINUTE);
        d_hours                 = calc.get(Calendar.HOUR_OF_DAY);
        d_month_days            = (calc.get(Calendar.DAY_OF_MONTH) - 0);
        d_months                = calc.get(Calendar.MONTH) - 0;
        // Months stay 0-based as in Calendar. Years count from 1900, so d_years + 1900 is the
        // calendar year.
        d_years                 = calc.get(Calendar.YEAR) - CENTURY19;
        d_week_days             = DONTCARE;
        d_year_days             = DONTCARE;
        // Year days are 0-based, so the first day of the year is 0.
        d_year_day              = calc.get(Calendar.DAY_OF_YEAR) - 1;



        // This maps DAY_OF_WEEK 1 to 7 onto 0 to 6 with Sunday as 0, the same as subtracting 1.
        switch ((calc.get(Calendar.DAY_OF_WEEK)))
        {
        case 1:
            d_week_day = 0;
            break;
        case 2:
            d_week_day = 1;
            break;
        case 3:
            d_week_day = 2;
            break;
        case 4:
            d_week_day = 3;
            break;
        case 5:
            d_week_day = 4;
            break;
        case 6:
            d_week_day = 5;
            break;
        case 7:
            d_week_day = 6;
            break;
        }
    }

    /**
     * Convert the Schedule to a Date.
     * @return Date representative of the scheduling, no limits are applied.
     */
    public Date date()
    {
        Date                ret;
        Calendar   gcal = Calendar.getInstance();
        // Out-of-range fields roll over. For example, day 32 of month 0 becomes the first day of
        // month 1, and day 41 of month 0 becomes day 10 of month 1.
        gcal.setLenient(true); // useful for wraps
        gcal.set(d_years + CENTURY19, d_months + 0,
            d_month_days, d_hours,
            d_minutes, d_seconds);
        // no limits on ms so set on 0
        gcal.set(Calendar.MILLISECOND, 0);
        ret = gcal.getTime();
        return ret;
    }


    /** Given a starting position, and increment and a limit,
     * compose a single element as used in any of the specifications of this
     * class.
     * @param start Starting position
     * @param interval Step increase to next item.
     * @param limit end to this item
     * @return element representative of the all parameters
     */
    public int element(int start, int interval, int limit)
    {
        int         ret = 0;
        int         hlimit = 0;
        int         stop = 0;

        // Start and limit must have a magnitude below 512, and the interval must be 0 to 511.
        // Because the top flag value is 3, the result always stays positive.
        if (Math.abs(start) < COMP_SIZE && Math.abs(limit) < COMP_SIZE &&
        interval >= 0 && interval < COMP_SIZE)
        {
            hlimit = (start < 0 ? 1 : 0) + (limit < 0 ? 2 : 0);
            stop = (hlimit * COMP_SIZE + Math.abs(limit)) * COMP_SIZE;
            stop += interval;
            // Example: element(0, 1, 59) = ((0*512 + 59)*512 + 1)*512 + 0 = 15467008.
            ret = ((stop * COMP_SIZE) + Math.abs(start));
        }
        else
            throw new IllegalArgumentException("Out of range:start=" +
            start + "interval=" + interval + "limit=" + limit);
        return ret;
    }

    /**
     * get the interval (step-size)
     * @param element specifiction
     * @return integer interval represented by element
     */
    public int interval(int element)
    {
        int             ret = 0;

        if (element >= 0)
        {
            ret = ((element / COMP_SIZE) % COMP_SIZE);
        }
        else
        {
            // A negative element is read as a bare interval of -element. Values up to 512 are
            // accepted.
            ret = -element;
            if (ret > COMP_SIZE)
                throw new IllegalArgumentException("Interval out of range: " +
                "element=" + element);
        }
        return ret;
    }

    /**
     * Get the sign flags of a specification: 1 for a negative start,
     * 2 for a negative limit.
     *@param element specification
     * @return the sign flags of element
     */
    public int negate(int element)
    {
        int             ret = 0;

        // element() only produces flags 0 to 3, so larger values come from hand-built ints.
        ret = (element / (COMP_SIZE * COMP_SIZE * COMP_SIZE)) % COMP_SIZE;
        if ((ret / 4) != 0)
            throw new IllegalArgumentException("Out of range: element=" +
            element);
        return ret;
    }

    /**
     * Get the start element of a specification.
     * @param element specification
     * @return the first element of element
     */
    public int start(int element)
    {
        int             ret = 0;

        // A negative element has start 0.
        if (element >= 0)
        {
            ret = element % COMP_SIZE;
            if (negate(element) % 2 != 0)
                ret = -ret;
        }
        return ret;
    }

    /**
     * Get the limit of a specification.
     * @param element specification
     * @return the last element of element
     */
    public int limit(int element)
    {
        int ret;

        if (element >= 0)
        {
            ret = ((element / COMP_SIZE) / COMP_SIZE) % COMP_SIZE;

            if ((negate(element) / 2) % 2 != 0)
                ret = -ret;
        }
        else
            ret = -1;
        return ret;
    }

    /* carry passed between successive calls of doElement */
    int d_carry = 0;

    /**
     * This does the real work for nextSchedule.
     * Considering some dounary in the calendarial sense and a starting
     * state from which the scheduling should continue, determine the next
     * (unit) value for the dounary. Do not bother about additional constraints
     * elsewhere inthe sceduling.
     * Starting at the current value, move to the next value allowed by
     * start, limit and step-size (interval). If the maximum is passed
     * an overflow is recorded in d_carry.
     * @param element The specification of this item.
     * @param current The present state of this item.
     * @param max The maximum unambigous unit-value this dounary can have. Beyond
     * this point the unit-value wraps round (so the seventh day of a week day
     * dounary becomes the 0th.
     * @return the next unit value of this dounary.
     */
    public int doElement(int element, int current, int max)
    {
        int         ret = 0;
        int         start_ = start(element);
        int         limit_ = limit(element);
        int         interval_ = interval(element);

        // The incoming carry is consumed here. A current at or above max wraps and passes a carry
        // on.
        current += d_carry;
        d_carry = 0;
        if (current >= max)
        {
            current = current % max;
            d_carry++;
        }
        /* negative start and limit count back from max */
        if (start_ < 0)
            start_ = (max + start_);
        if (limit_ < 0)
            limit_ = (max + limit_);
        start_ = start_ % max;
        limit_ = limit_ % max;
        if (interval_ == 0)
        {
            /* single value */
            ret = start_;
            /* went by already and is set to next date ? */
            if (ret < current)
                d_carry ++;
        }
        else
        {
            // When start equals limit, the wrap-round branch below handles it.
            if (start_ < limit_)
            {
                if (current <= start_)
                    ret = start_;
                else if ((start_ < current) && (current <= limit_))
                {
                    if (((current - start_) % interval_) == 0)
                        ret = current;
                    else
                        ret = current + interval_ - ((current-start_)%interval_);

                    if (ret > limit_)
                    {
                        ret = start_;
                        d_carry++;
                    }
                }
                else    // forward to next period from start.
                {
                                        ret = start_;
                                        d_carry++;
                                }
            }
            else    /* limit behind start: the range wraps round max */
            {
                if (current <= limit_)
                {
                    // Steps are counted from start in the previous period. Example: start 22,
                    // limit 2, max 24, current 1 gives 24 + 1 - 22 = 3 steps from start.
                    if ((((max + current) - start_) % interval_) == 0)
                        ret = current;
                    else
                        ret = current + interval_ - (((max + current)-start_)%interval_);

                    if (ret > limit_)
                        ret = start_;
                }
                else if ((limit_ < current) && (current <= start_))
                    ret = start_;
                else
                {
                    if (((current - start_) % interval_) == 0)
                        ret = current;
                    else
                        ret = current + interval_ - ((current-start_)%interval_);
       
                    if (ret >= max)
                    {

                        ret = ret % max;
                        d_carry++;
                    }
                }
            }
        }
        return ret;
    }


    /**
     * Find the number of days in the given month/year combination.
     * @param month month to consider (0:11 for Jan:Dec)
     * @param year year to consider.
     * @return int number of days in month/year.
     */
    static final int DAYS[] = {31,28,31,30,31,30,
        31,31,30,31,30,31};

    /**
     * The year is counted from 1900 and the Gregorian leap rule applies. Year 100 gives February
     * 29 days; year 0 gives 28, since 1900 is divisible by 100 but not by 400.
     */
    public int daysInMonth(int month, int year)
    {
        int             ret = DAYS[month];
        int             yearplus = year + CENTURY19;

        if ((month == 1) && ((yearplus % 4) == 0))
        { if (((yearplus % CENTURY) != 0) || ((yearplus % (CENTURY*4)) == 0))
            {
                // leap year
                ret++;
            }
        }
        return ret;
    }


    /**
     * Calculate the next schedule from a source (from) item.
     * @param next reference to Schedule to fill
     * @param from Schedule to start from
     * @return int OK, or NEVERDUE if no next date was found.
     */
    public int nextSchedule(Schedule next, Schedule from)
    {
        int         ret = OK;
        
        // Element 0 is a single 0 and the current value 0 plus this carry is 1, so seconds always
        // come out 0. A carry of 1 then always passes into minutes, making the search start at the
        // minute after from.
        d_carry = 1; // start one second after 'from'
        // seconds
        next.d_seconds = doElement(0, 0, MAX_SECONDS);
        next.d_minutes = doElement(d_minutes, from.d_minutes,
            MAX_MINUTES);
        // if doElement indicates an overflow the next dounary is increased.
        next.d_hours = doElement(d_hours, from.d_hours, MAX_HOURS);
        
        // Only one of three paths applies: week days take precedence over year days, and year days
        // take precedence over month days.
        if (d_week_days != Schedule.DONTCARE)
        {
            // week-day handling, relative to the month day of from.
            next.d_week_days = doElement(d_week_days, from.d_week_day, MAX_WEEK_DAYS);

            next.d_years = from.d_years;
            next.d_months = from.d_months;
            next.d_month_days = from.d_month_days;
            if (d_carry != 0)
            {
                // After a wrap the next matching week day falls in the following week. Example:
                // from day 4, target day 1 gives 7 - 4 + 1 = 4 days later. date() rolls any month
                // overflow.
                next.d_month_days += (MAX_WEEK_DAYS - from.d_week_day) + next.d_week_days;
            }
            else
            {
                next.d_month_days += next.d_week_days - from.d_week_day;
            }
            // The carry is cleared, so this path never reports NEVERDUE.
            d_carry = 0;
        }
        else
        {
            if (d_year_days != Schedule.DONTCARE)
            {
                // year days specification set; overrides the remaining fields.
                int         maxyeardays = (MAX_YEAR_DAYS - 2);
                
                
                // The maximum is 365, or 366 when the from-year is a leap year.
                if (daysInMonth(1, from.d_years) == 29)
                    maxyeardays++;
                
                next.d_year_days = doElement(d_year_days, from.d_year_day, maxyeardays);
                next.d_years = from.d_years;
                next.d_months = 0;
                // Month 0 with day year_day + 1 lets the lenient date() resolve it. Example: year
                // day 40 gives January 41, which is February 10.
                next.d_month_days = next.d_year_days + 1;   // in calendarial days!
                if (d_carry != 0)
                    next.d_years++;
                d_carry = 0;
            }
            else
            {
                next.d_month_days = doElement(d_month_days, from.d_month_days,
                    daysInMonth(from.d_months, from.d_years)+1);
                if (next.d_month_days == 0)
                    next.d_month_days = 1;
                next.d_months = doElement(d_months, from.d_months, MAX_MONTHS);
                // The maximum of 512 matches the year field width, and a carry out of the years
                // means NEVERDUE.
                next.d_years = doElement(d_years, from.d_years, MAX_YEARS);
                if (next.d_months != from.d_months || next.d_years != from.d_years)
                {
                    // a later month: its first matching day, hour and minute
                    int         carry = d_carry;
                    d_carry = 0;
                    next.d_minutes = doElement(d_minutes, 0, MAX_MINUTES);
                    next.d_hours = doElement(d_hours, 0, MAX_HOURS);
                    next.d_month_days = doElement(d_month_days, 1,
                        daysInMonth(next.d_months, next.d_years)+1);
                    d_carry = carry;
                }
            }
        }
        // A leftover carry is possible only in the month-day path. due() then returns null.
        if (d_carry != 0)
        {
            // overflow beyond the years: never due
            next.d_years = 0;
            ret = NEVERDUE;
        }
        return ret;
    }

    /**
     * Checks for the absence of the next event leading to the forsaking of a timer
     * @return boolean true if the event is never to be due
     */
    public boolean never()
    {
        // This computes afresh from the current time on every call.
        return due() == null;
    }


    /** public method that makes schedules comparable
     *
     * @param A Object of class Schedule to be compared with
     * @exception ClassCastException thrown when class of parameter is wrong
     * @return  -1, 0 or 1 depending on the order of the schedules
     */
    public int compareTo(Object A)throws ClassCastException
    {

        Schedule    S2 = (Schedule) A;
        int         ret= -1;

        // Years, months and month days are ordered by start only. Week days are ordered by their
        // raw value in reverse. Hours and minutes are ordered by limit, then interval, then start.
        // Year days are never compared, so unequal schedules can still return 0. A non-Schedule
        // argument throws ClassCastException.
        if (equals(S2))
            ret= 0;          /* the events are equal */
        else
        {
            if ( start(d_years) < start(S2.d_years))
                ret= -1;
            else
            {
                if ( start(d_years) > start(S2.d_years))
                    ret= 1;
                else
                {
                    /* matching year, compare months */
                    if ( start(d_months) < start(S2.d_months))
                        ret= -1;
                    else
                    {
                        if (start(d_months) > start(S2.d_months))
                            ret= 1;
                        else
                        {
                            /* matching year and month, compare days */
                            if ( start(d_month_days) < start(S2.d_month_days))
                                ret= -1;
                            else
                            {
                                if (start(d_month_days) > start(S2.d_month_days))
                                    ret= 1;
                                else
                                {
                                    /* matching year, month and day, compare weekdays;
                                       the order is reversed here */
                                    if ( d_week_days > S2.d_week_days)
                                        ret= -1;
                                    else
                                    {
                                        if (d_week_days < S2.d_week_days)
                                            ret= 1;
                                        else
                                        {
                                            /* matching year, month, day and weekday
                                            compare hours */
                                            if ( limit(d_hours) < limit(S2.d_hours))
                                                ret= -1;
                                            else
                                            {
                                                if (limit(d_hours) > limit(S2.d_hours))
                                                    ret= 1;
                                                else
                                                {
                                                    if ( interval(d_hours) < interval(S2.d_hours))
                                                        ret= -1;
                                                    else
                                                    {
                                                        if (interval(d_hours) > interval(S2.d_hours))
                                                            ret= 1;
                                                        else
                                                        {
                                                            if ( start(d_hours) < start(S2.d_hours))
                                                                ret= -1;
                                                            else
                                                            {
                                                                if (start(d_hours) > start(S2.d_hours))
                                                                    ret= 1;
                                                                else
                                                                {
                                                                    if ( limit(d_minutes) < limit(S2.d_minutes))
                                                                        ret= -1;
                                                                    else
                                                                    {
                                                                        if (limit(d_minutes) > limit(S2.d_minutes))
                                                                            ret= 1;
                                                                        else
                                                                        {
                                                                            if ( interval(d_minutes) < interval(S2.d_minutes))
                                                                                ret= -1;
                                                                            else
                                                                            {
                                                                                if (interval(d_minutes) > interval(S2.d_minutes))
                                                                                    ret= 1;
                                                                                else
                                                                                {
                                                                                    if ( start(d_minutes) < start(S2.d_minutes))
                                                                                        ret= -1;
                                                                                    else
                                                                                    {
                                                                                        if (start(d_minutes) > start(S2.d_minutes))
                                                                                            ret= 1;
                                                                                        else
                                                                                        {
                                                                                            ret= 0;
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }
}
