package nl.cyrofen.util;

import java.util.List;
import java.util.Map;

/**
 * Lookup of values by category and key.
 */
public interface Table
{
    /**
     * Lookups are scoped by category, and the four-argument form also takes a default value.
     */
    public Object lookup(String category, Object key, String caption);
    public Object lookupIfExists(String category, Object key, String caption);
    public Object lookup(String category, Object key, String caption,
                         Object deflt);
    public List getAll(String category);
    /** load a map table
     * @param map table mapping key/caption
     */
    public void addMap(Map map);
    public int size();
}
