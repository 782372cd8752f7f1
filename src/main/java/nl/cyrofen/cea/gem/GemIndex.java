/*
 * Describes a database index by name, table, comma-separated column list and uniqueness flag, and
 * rejects a null or empty name, table or column list at construction. Two indexes are equal when
 * their name and table match, and the index passes itself to a visitor through accept.
 */
package nl.cyrofen.cea.gem;

import java.util.Enumeration;

public class GemIndex
{
	String d_strName = null;
	String d_strTable = null;
	String d_strColumns = null;
	boolean d_bUnique = false;


	private static final String STR_ERR = "index not properly defined: ";
	public GemIndex(String strName, String strTable, String strColumns,
			boolean bUnique)
	throws GemException
	{
		d_strName = strName;
		d_strTable = strTable;
		d_strColumns = strColumns;
		d_bUnique = bUnique;

		check(d_strName, "name");
		check(d_strTable, "table");
		check(d_strColumns, "columns");
	}

	/**
	 * Checks one required value; strItem only names it in the message, so a null table gives
	 * "index not properly defined: no table".
	 */
	private static void check(String strName, String strItem)
	throws GemException
	{
		if (strName == null)
		{
			throw new GemException(STR_ERR + "no " + strItem);
		}
		else if (strName.length() == 0)
		{
			throw new GemException(STR_ERR + "empty " + strItem);
		}
	}

	public String getName()
	{ return(d_strName);
	}

	public String getTable()
	{ return(d_strTable);
	}

	/**
	 * Splits on commas only and trims each column, so "a, b" yields "a" and then "b".
	 */
	public Enumeration getColumns()
	{ return(new PropsEnum(d_strColumns, ","));
	}

	public String getColumnsString()
	{ return(d_strColumns);
	}

	public String getUniqueString()
	{ return(d_bUnique ? "unique" : "");
	}

	public boolean equals(Object other)
	{ return(other instanceof GemIndex && d_strName.equals(((GemIndex) other).d_strName)
			&& d_strTable.equals(((GemIndex) other).d_strTable));
	}

	public int hashCode()
	{ return(d_strName.hashCode());
	}

	public void accept(Visitor vVisitor) throws GemException
	{ vVisitor.visit(this);
	}
}
