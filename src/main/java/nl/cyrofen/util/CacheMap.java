package nl.cyrofen.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** A Map that keeps at most maxCapacity entries and drops the least
 *  recently used one when more are put in.
 */
public class CacheMap extends LinkedHashMap
{
  public CacheMap(int initialCapacity, int maxCapacity, float loadFactor)
  {
    super(initialCapacity, loadFactor, true);
    d_maxCapacity = maxCapacity;
  }

  protected boolean removeEldestEntry(Map.Entry eldest)
  {
    return size() > d_maxCapacity;
  }

  private final int d_maxCapacity;
}
