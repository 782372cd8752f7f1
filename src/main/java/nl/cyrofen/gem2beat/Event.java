package nl.cyrofen.gem2beat;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import nl.cyrofen.beatutil.Util;

/** Event exists of set of properties as found in the GEM database.
 * A combo is the combination of the dimensions in several keys.
 */

class Event
{
  private int                       d_index;
  private Date                      d_timestamp;       // Precision is hour! Normalize for local timestamp!
  private int                       d_eventcount;      // Number for duplicate records.

  private Integer[]                 d_keys;            // Direct references to elements.
  private Combo[]                   d_combos;          // Indirect references to dimensions (dimensions with more elements are gathered).

  private int                       d_failure;         // Whether event resulted in a failure
  private int                       d_notPolicy;       // Was notification sent to doorgeefluik?
  private int                       d_severity;        // Severity of event

  private int                       d_platformix;

  public Event() 
  {
    // Keys exist only for the explicit dimensions. Combos cover all of them, with gemname and
    // server in the last two slots.
    d_keys   = new Integer[Dimension.getExplicitDimensionCount()];
    d_combos = new Combo[Dimension.getDimensionCount()];
  }

  public void setIndex(int index)
  {
    d_index = index;
  }

  public int getIndex()
  {
    return d_index;
  }

  public void setPlatformIndex(int platformIndex)
  {
    d_platformix = platformIndex;
  }

  public int getPlatformIndex()
  {
    return d_platformix;
  }

  public void setTimestamp(Date timestamp)
  {
    d_timestamp = timestamp;
  }

  public Date getTimestamp()
  {
    return d_timestamp;
  }

  public Date getTimestampForTimezone(int timeZoneAsMillis)
  {
    // Shifts the instant by the offset, so the result shows local wall time when read as UTC.
    return new Date(d_timestamp.getTime() + timeZoneAsMillis);
  }

  public Date getRoundedTimestampForTimezone(int timeZoneAsMillis)
  {
    final int hourAsMillis = Util.hourToMillis(1);
      
    // Integer division drops the part below an hour. With a 10:37 UTC timestamp and an offset of
    // 3600000 ms, the result is 11:00.
    long result = (d_timestamp.getTime() + timeZoneAsMillis) / hourAsMillis;

    return new Date(result * hourAsMillis);
  }

  public void setCount(int eventcount)
  {
    d_eventcount = eventcount;
  }

  public int getCount()
  {
    return d_eventcount;
  }

  // The key is a lokal id for the Gem database

  public void setKey(int dim, Integer key)
  {
    // dim must be an explicit dimension number, below 7.
    d_keys[dim] = key;
  }

  public Integer getKey(int dim)
  {
    return d_keys[dim];
  }

  public void   setFailure(int failure) 
    throws BeatException
  {
    d_failure = failure;
  }

  public int getFailure()
  {
    return d_failure;
  }

  public void setNotPolicy(int notPolicy)
  {
    d_notPolicy = notPolicy;
  }

  public int getNotPolicy()
  {
    return d_notPolicy;
  }

  public void setSeverity(int severity)
  {
    d_severity = severity;
  }

  public int getSeverity()
  {
    return d_severity;
  }

  /** Set combi's.
   *
   * @param storage
   * @param dimensions
   * @throws BeatException
   */

  public void setCombos(GemStorage storage, Dimension[] dimensions)
    throws BeatException
  {
    // Reused for every lookup miss and cleared first, so it always holds exactly one key.
    List keys = new Vector();

    Item item = null;
    int gemname_index=-1;

    // dimensions must be indexed by dimension number and hold all nine dimensions.
    for (int dim = 0; dim < Dimension.getExplicitDimensionCount(); dim++)
    {
      item = dimensions[dim].getItemCache().get(getKey(dim));

      // If not found in the item CACHE than get from database

      if (item == null) 
      {
        keys.clear();
        keys.add(getKey(dim));
        Group groups[] = storage.getGroupsForDimension(dim, keys);
        item = dimensions[dim].getCreateItem(getKey(dim), groups);
      }

      d_combos[dim] = item.getCombo();
    }

    // Set the combo for the G2B gem names

    gemname_index = Dimension.getExplicitDimensionCount();

    // gemname and server each have one item under the fixed key 1, so their group is created once
    // and then taken from the cache.
    item = dimensions[gemname_index].getItemCache().get(new Integer(1));

    if (item == null)
    {
      Group g[] = new Group[1];
      // The storage names become group names here. They must be set and non-null before the first
      // event, because Group hashes its name.
      g[0] = new Group(storage.getGemDBName());
     
      item = dimensions[gemname_index].getCreateItem(new Integer(1), g);
    }

    d_combos[gemname_index] = item.getCombo();

    // Set the combo for the server

    int server_index = Dimension.getExplicitDimensionCount() + 1;

    item = dimensions[server_index].getItemCache().get(new Integer(1));

    if (item == null)
    {
      Group g[] = new Group[1];
      g[0] = new Group(storage.getServerName());
     
      item = dimensions[server_index].getCreateItem(new Integer(1), g);
    }

    d_combos[server_index] = item.getCombo();
  }

  public Combo[] getCombos()
  {
    return d_combos;
  }

  public String toString()
  {
    StringBuffer buffer = new StringBuffer("Eventnr " + d_index + ":" + "\n");

    buffer.append("Timestamp:" + d_timestamp + "\n");
    buffer.append("Eventcount:" + d_eventcount + "\n");
    buffer.append("Platformix:" + d_platformix + "\n");
    for (int dim = 0; dim < Dimension.getExplicitDimensionCount(); dim++)
    {
      buffer.append("Dimension::" + dim + "\n");
      // Assumes setCombos has run; before that, the d_combos entries are null.
      buffer.append("Groups:" + dim + " " + d_combos[dim].getName() + "\n");
    }
    buffer.append("failure:" + d_failure + "\n");
    buffer.append("notPolicy:" + d_notPolicy + "\n");
    buffer.append("severity:" + d_severity);
    return buffer.toString();
  }
}
