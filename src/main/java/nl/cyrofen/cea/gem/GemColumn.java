/*
 * Describes one table column by name, type and optional short alias, plus an optional foreign-key
 * reference with its own aliases and cascade flag. A separate flag records whether other columns
 * refer to this one. Every alias is limited to GemDb.INT_MAX_ALIAS_LENGTH characters.
 */
package nl.cyrofen.cea.gem;

public class GemColumn
{
	String d_strName 	= null;
	String d_strType	= null;
	String d_strAlias	= null;

	public GemColumn( String strName, String strAlias, String strType ) throws GemException
	{
		d_strName 	= strName;
		d_strType 	= strType;
		d_strAlias	= strAlias;
		// A null alias is accepted here, but getAlias later rejects it.
		if( d_strAlias != null && d_strAlias.length() > GemDb.INT_MAX_ALIAS_LENGTH)
			throw new GemException( "alias '" + d_strAlias + "' for column '" + d_strName +
				"' is longer than " + GemDb.INT_MAX_ALIAS_LENGTH + " characters");
	}

	public String getAlias( ) throws GemException
	{
		if( d_strAlias == null )
			throw new GemException( "no alias defined for column '" + d_strName + "'");
		return d_strAlias;
	}

	public String getName( )
	{
		return d_strName;
	}

	public String getType( )
	{
		return d_strType;
	}

	String	d_strRefTargetTable = null;
	String	d_strRefTargetColumn = null;
	String	d_strRefTabAlias 	= null;
	String	d_strRefColAlias	= null;
	boolean	d_bCascadeDelete	= false;

	/**
	 * Both aliases must be non-null, since length() is called on them. Fields change only after
	 * both length checks pass.
	 */
	public void setReference(	String strTargetTable,
								String strTargetColumn,
								String strTabAlias,
								String strColAlias,
								boolean bCascadeDelete)
								throws GemException
	{
		if( strTabAlias.length( ) > GemDb.INT_MAX_ALIAS_LENGTH)
			throw new GemException( "Alias '" + strTabAlias +
				"' for table '" + strTargetTable + "' " +
				"is longer than " + GemDb.INT_MAX_ALIAS_LENGTH + " characters");
		if( strColAlias.length( ) > GemDb.INT_MAX_ALIAS_LENGTH)
			throw new GemException( "Alias '" + strColAlias +
				"' for column '" + strTargetTable + "." + strTargetColumn +
				"' is longer than " + GemDb.INT_MAX_ALIAS_LENGTH + " characters");

		d_strRefTargetTable = strTargetTable;
		d_strRefTargetColumn = strTargetColumn;
		d_strRefTabAlias = strTabAlias;
		d_strRefColAlias = strColAlias;
		d_bCascadeDelete = bCascadeDelete;
	}

	public String getReferenceTable()
	{
		return d_strRefTargetTable;
	}

	public String getReferenceColumn()
	{
		return d_strRefTargetColumn;
	}

	public String getRefTabAlias()
	{
		return d_strRefTabAlias;
	}

	public String getRefColAlias()
	{
		return d_strRefColAlias;
	}

	public boolean isCascadeDelete()
	{
		return d_bCascadeDelete;
	}

	/**
	 * Set through GemDb.setReference when this column is the target of a reference.
	 */
	boolean	d_bRefd	= false;
	
	public boolean isReferenced()
	{
		return d_bRefd;
	}

	public void isReferenced(boolean bRefd)
	{
		d_bRefd = bRefd;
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
