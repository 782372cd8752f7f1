/*
 * Maps table names to Table objects, with a static shared instance that getTableManager returns
 * and setTableManager replaces for all later callers.
 */
package nl.cyrofen.util;

import java.util.HashMap;
import java.util.Map;

public class TableManager extends HashMap
{

static TableManager s_tm = new TableManager();

public TableManager()
{
}

public TableManager(Map p_map)
{
	super(p_map);
}

public void putTable(String p_name, Table p_table)
{
	put(p_name, p_table);
}

public Table getTable(String p_name)
{
	return (Table) get(p_name);
}

static public TableManager getTableManager()
{
	return s_tm;
}

static public void setTableManager(TableManager p_tm)
{
	s_tm = p_tm;
}

}
