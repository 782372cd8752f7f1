/*
 * Stores rows as maps and answers column lookups through indices built lazily per key column, each
 * mapping a row's value in that column to the row. Indices are cached in d_indices and discarded
 * by addMap and clear, so the next lookup rebuilds them.
 */
package nl.cyrofen.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class TableImpl implements Table
{

Map d_indices = new HashMap();
Collection d_rows = new Vector();

private Map findIndex(String p_key)
{
	if (!d_indices.containsKey(p_key))
	{
		Map index = new HashMap();
		for (Iterator i = d_rows.iterator(); i.hasNext();)
		{
			Map row = (Map) i.next();
			// Rows sharing a value overwrite each other, so the later iterated row wins; rows
			// missing the column land under null.
			index.put(row.get(p_key), row);
		}
		d_indices.put(p_key, index);
		return index;
	}
	else
	{
		return (Map) d_indices.get(p_key);
	}
}

public List getAll(String p_key)
{
	Map index = findIndex(p_key);
	List list = new ArrayList();
	for (Iterator i = index.values().iterator(); i.hasNext();)
	{
		Map ent = (Map) i.next();
		// Drops a row that lacks the column, which the index holds under null.
		if (ent.containsKey(p_key))
			list.add(ent.get(p_key));
	}
	return list;
}

public Object lookup(
	String p_key,
	Object p_keyValue,
	String p_valueKey,
	Object p_default)
{
	Map index = findIndex(p_key);
	if (index.containsKey(p_keyValue))
	{
	 	Map map = (Map) index.get(p_keyValue);
		return map.get(p_valueKey);
	}
	else
		return p_default;
}

public Object lookup(String p_key, Object p_keyValue, String p_valueKey)
{
	return lookup(p_key, p_keyValue, p_valueKey, null);
}

public Object lookupIfExists(
	String p_key,
	Object p_keyValue,
	String p_resultingValue)
{
	Map index = findIndex(p_key);
	// On a miss the key value itself is returned, whereas lookup returns the default.
	if (index.containsKey(p_keyValue))
	{
	 	Map map = (Map) index.get(p_keyValue);
		return map.get(p_resultingValue);
	}
	else
		return p_keyValue;
}

public void clear()
{
	d_indices.clear();
	d_rows.clear();
}

public void addMap(Map p_map)
{
	// The copy keeps later changes to the caller's map out of the stored row.
	HashMap map = new HashMap(p_map);
	d_rows.add(map);
	d_indices.clear();
}

public int size()
{
	return d_rows.size();
}

public String toString()
{
	return d_rows.toString();
}

}
