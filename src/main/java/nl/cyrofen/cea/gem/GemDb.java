/*
 * Keeps the whole schema model: tables, indexes, views, stored procedures and blocks. Tables,
 * views and blocks keep a name list in insertion order next to a Hashtable for lookup by name.
 * Each add method rejects a name already in use. An index can only be added after its table, and
 * references must be marked on columns that are already defined.
 */
package nl.cyrofen.cea.gem;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class GemDb
{
	private List  d_vTables 		= new Vector();
	private Map  d_htTables 		= new Hashtable();
	private Set  d_hsShortNames 	= new HashSet();
	private List  d_vIndex 			= new Vector();
	private List  d_vViews 			= new Vector();
	private Map  d_htViews 			= new Hashtable();
	private Map  d_htProcs 			= new Hashtable();
	private List  d_vBlocks 		= new Vector();
	private Map  d_htBlocks 		= new Hashtable();
	
	private String	m_strPrefixtype	= null;

	public GemDb()
	{
	}

	/**
	 * Four characters, the limit GemColumn applies to every alias.
	 */
	public static final int INT_MAX_ALIAS_LENGTH = 4;

	/**
	 * Both the table name and its short alias must be unused; the alias is kept only for this
	 * uniqueness check.
	 */
	public void add( String strName, String strShortAlias, GemTable gTable ) throws GemException
	{
		if( d_vTables.contains( strName ))
			throw new GemException( "Table '" + strName + "' is already defined" );
		if( d_hsShortNames.contains( strShortAlias ))
			throw new GemException( "abbreviation '" + strShortAlias + "' of table '" + strName + "' already in use" );
		d_vTables.add( strName );
		d_htTables.put( strName, gTable );
		d_hsShortNames.add( strShortAlias );
	}


	public void addIndex( String strIdxName,
			String strTable, String strColumn, boolean bUnique )
			throws GemException
	{
		add( new GemIndex ( strIdxName, strTable, strColumn, bUnique));
	}

	
	public void add( GemIndex gIdx ) throws GemException
	{
		String  strIdxName = gIdx.getName();
		String  strTable = gIdx.getTable();

		// Uses List.contains on the index object itself, so duplicates are found through
		// GemIndex's equality, not its name.
		if( d_vIndex.contains( gIdx ))
			throw new GemException( "index '" + strIdxName + "' is already defined: "
				+ " on table '" + strTable + "'");

		// The table must be registered first; the index is then recorded both here and on its
		// GemTable.
		if( getTable( strTable ) == null)
			throw new GemException( "index '" + strIdxName + "': table '" + strTable + "' not defined");
		d_vIndex.add( gIdx );
		getTable( strTable ).add( gIdx);
	}

	public void add( GemView gView) throws GemException
	{
		String  strViewName = gView.getName();
		if( d_vViews.contains( strViewName ))
			throw new GemException( "view  '" + strViewName + "' is already defined ");
		d_vViews.add( strViewName );
		d_htViews.put( strViewName, gView);
	}

	public void add( String strName, GemProcedure gProc ) throws GemException
	{
		if( d_htProcs.containsKey( strName ))
			throw new GemException( "Stored Object " + strName + " already is defined");
		d_htProcs.put( strName, gProc);
	}


	/**
	 * Same rule as views: a block name may appear only once.
	 */
	public void add( GemBlock gBlock) throws GemException
	{
		String  strBlockName = gBlock.getName();
		if( d_vBlocks.contains( strBlockName ))
			throw new GemException( "block  '" + strBlockName + "' is already defined ");
		d_vBlocks.add( strBlockName );
		d_htBlocks.put( strBlockName, gBlock);
	}

	public Iterator tablenames()
	{
		return d_vTables.iterator();
	}

	/**
	 * Walks the Hashtable values, so the order is not insertion order; use tablenames() for
	 * definition order.
	 */
	public Iterator tables()
	{
		return d_htTables.values().iterator();
	}

	public GemTable getTable( String strName )
	{
		return (GemTable) d_htTables.get(strName);
	}

	public boolean hasTable( String strName )
	{
		return d_vTables.contains( strName );
	}

	public Iterator viewnames()
	{
		return d_vViews.iterator();
	}

	public GemView getView( String strName )
	{
		return (GemView) d_htViews.get(strName);
	}


	public Iterator blocknames()
	{
		return d_vBlocks.iterator();
	}

	public GemBlock getBlock( String strName )
	{
		return (GemBlock) d_htBlocks.get(strName);
	}


	public Iterator getIndex()
	{
		return d_vIndex.iterator();
	}

	public Iterator procedures()
	{
		return d_htProcs.values().iterator();
	}

	public void  setPrefixType( String strPrefixType)
	{
		m_strPrefixtype = strPrefixType;
	}

	public String  prefixType( )
	{
		return m_strPrefixtype;
	}

	/**
	 * Marks an existing column as a reference target, and throws if the table or the column is
	 * unknown.
	 */
	public void setReference( String strTable, String strColumn) throws GemException
	{
		GemTable gTable = getTable( strTable);
		if( gTable == null)
			throw new GemException( "refered table '"+ strTable + "' not defined");
		GemColumn gColumn = gTable.getColumn( strColumn);
		if( gColumn == null)
			throw new GemException( "refered column '"+ strTable + "." + strColumn + "' does not exist");
	
		gColumn.isReferenced( true);
	}

	public boolean isReference( String strTable, String strColumn) throws GemException
	{
		GemTable gTable = getTable( strTable);
		if( gTable == null)
			throw new GemException( "refered table '"+ strTable + "' not defined");
		GemColumn gColumn = gTable.getColumn( strColumn);
		if( gColumn == null)
			throw new GemException( "refered column '"+ strTable + "." + strColumn + "' does not exist");
	
		return gColumn.isReferenced( );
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
