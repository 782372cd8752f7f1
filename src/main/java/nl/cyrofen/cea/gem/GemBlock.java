/*
 * Holds a named block of GemRecord objects: a list keeps the record names in insertion order for
 * recordnames(), and a Hashtable finds a record by name.
 */
package nl.cyrofen.cea.gem;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class GemBlock
{
	String d_strName		= null;
	List   d_vRecordNames	= new Vector(); 
	Map    d_htRecords		= new Hashtable();

	public GemBlock( String strName ) throws GemException
	{
		d_strName 	= strName;
	}

	public String getName( )
	{
		return d_strName;
	}

	/**
	 * Duplicates are not checked, so a repeated name is listed twice while the map keeps only the
	 * last record; a null name or record makes the Hashtable throw NullPointerException.
	 */
	public void add( String strName, GemRecord gRecord )
	{
		d_vRecordNames.add( strName );
		d_htRecords.put( strName, gRecord );
	}

	public Iterator recordnames()
	{
		return d_vRecordNames.iterator();
	}
	
	public GemRecord getRecord( String strName )
	{
		return (GemRecord) d_htRecords.get( strName );
	}

	public boolean hasRecord( String strName )
	{
		return d_vRecordNames.contains( strName );
	}

	/**
	 * Accept the specified {@link Visitor}.
	 *
	 * @param   a_Visitor  a visitor object.
	 * @throws  GemException
	 */

	public void accept( Visitor a_Visitor) throws GemException
	{
		a_Visitor.visit( this);
	}

}
