/*
 * Builds a GemDb model of tables, indexes, views and stored procedures from an INI-style
 * definition file, and then loads blocks of record data into that model from a second file.
 * readGemDb reads its sections in a fixed order: Define and DataType, each with an optional
 * variant overlay merged on top, then AllTables and each Table section, then AllIndexes, AllViews
 * and AllStored. Text values pass through resolveString for @@REF(key) substitution and through
 * the per-variant Replace section for literal token replacement. readData then reads Block
 * sections, checks each record's field count against its table, and adds each block to the GemDb
 * it is given. Both entry points reset IniProperties and set its filename before building any
 * section objects.
 */
package nl.cyrofen.cea.gem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import nl.cyrofen.util.IniProperties;
import nl.cyrofen.util.inifile.IniException;
import nl.cyrofen.util.inifile.IniFile;
import nl.cyrofen.util.inifile.IniLine;
import nl.cyrofen.util.inifile.IniSection;

/**
 * All members are static; readData needs a GemDb already filled by readGemDb, because it looks up
 * each record's table there.
 */
class Reader
{
public static final boolean DEBUG = false;

/**
 * Section name prefixes: per-item sections append '.' and the item name (Table.orders), and
 * variant overlays append '.' and the variant (DataType.v1).
 */
private static final String STR_SECT_DATATYPE	= "DataType";
private static final String STR_SECT_ALLTABLES 	= "AllTables";
protected static final String STR_SECT_TABLE	= "Table";
private static final String STR_SECT_ALLINDEXES	= "AllIndexes";
private static final String STR_SECT_INDEX		= "Index";
private static final String STR_SECT_DEFINE		= "Define";
private static final String STR_SECT_REPLACE	= "Replace";
private static final String STR_SECT_ALLVIEWS	= "AllViews";
private static final String STR_SECT_VIEW		= "View";
private static final String STR_SECT_ALLPROCS	= "AllStored";
private static final String STR_SECT_PROC		= "Stored";
protected static final String STR_SECT_ALLBLOCKS = "AllBlocks";
private static final String STR_SECT_BLOCK		= "Block";

/**
 * Passed as the second argument to most IniProperties constructors below.
 */
protected static final String STR_CLASSNAME = Reader.class.getName();
	
/**
 * Matched case-insensitively anywhere after the closing parenthesis of a reference type such as
 * "int(customer.id) cascade".
 */
private static final String STR_CASCADE_DELETE = "cascade";
/**
 * Marker pair used by resolveString; the text between them is trimmed and used as a property key.
 */
private static final String STR_REFER_1 = "@@REF(";
private static final String STR_REFER_2 = ")";

protected final static String resolveString(String p_string, Properties p_source, Properties p_userSource, String p_keyname)
	throws GemException
{
	/*
	Reads a String and resolves references.
	So @@REF(a.b) will be resolved into the value of property a.b.  
	*/
	
	String in = p_string;

	if (in != null)
	{	//search for STR_REFER_1 = "@@REF("
		int start = in.indexOf(STR_REFER_1);
		if (start >= 0) 
		{	//search for next ")"
			int end = in.indexOf(STR_REFER_2, start);
			// The search starts at the '@' of the marker, so end can never equal start; this only
			// fires when no ')' follows and indexOf returns -1.
			if (end <= start) throw new GemException("incorrect @@REF(; no trailing )");

			String start_part = in.substring(0, start);
			String end_part = in.substring(end + STR_REFER_2.length(), in.length());
			String key = in.substring(start + STR_REFER_1.length(), end);
			if (key != null) key = key.trim();
			String value = p_source.getProperty(key);
			if (value == null) {
				if (p_userSource != null) value = p_userSource.getProperty(key);
				if (value == null) {
					throw new GemException(
						"no value found of key '" + key + "' " +
							((p_keyname == null) ? "for" : "in " + p_keyname + " as")
							+ " '" + p_string + "'");
				}
			}
				
			// Rejects a value that contains its own marker in exactly the form @@REF(key), because
			// the recursion would otherwise never end.
			if (value.indexOf(STR_REFER_1 + key + STR_REFER_2) >= 0) {
				throw new GemException(
					"recursive substitute of '" + key + "' in " + 
						((p_keyname == null) ? "" : "" + p_keyname +" : ") +
						"'" + p_string + "'");
			}	else {
				in = start_part + value + end_part; 
				return resolveString(in, p_source, p_userSource, p_keyname);
			}
		}
	}

	return in;
}	//resolveString()

/**
 * Copies every entry of p_from into p_to, overwriting equal keys, so variant sections override
 * base values. Using keys() and get() copies only p_from's own entries, not its defaults.
 */
protected final static void mergeProperties(Properties p_to, Properties p_from)
{
	//merge the values from p_from into p_to

	Enumeration keys = p_from.keys();
	while ( keys.hasMoreElements() ) {
		Object key = keys.nextElement();
		p_to.put(key, p_from.get(key));
	}
}	//mergeProperties()


/**
 * Returns the trimmed text before the first '=', or the whole trimmed string when there is none.
 * For example, "orders = ord" gives "orders". Inner spaces and empty names throw.
 */
public final static String getName(String p_in) 
	throws GemException
{
	String name = "";
	int pos = p_in.indexOf("=");
	if (pos >= 0) {
		name = p_in.substring(0, pos).trim();
	}
	else {
		name = p_in.trim();
	}
	if (name.indexOf(" ")>=0) throw new GemException("space in name in : '" + p_in + "'");
	if (name.length() <= 0) throw new GemException("no name given in : '" + p_in + "'");
	return name;
}	//getName()

/**
 * Returns the trimmed text after the first '=', or null when there is no '='. For example,
 * "orders=ord" gives "ord". The alias must not be empty, must contain no space and must not be
 * longer than GemDb.INT_MAX_ALIAS_LENGTH.
 */
public final static String getAlias(String p_in) 
	throws GemException
{
	String alias = null;
	int pos = p_in.indexOf("=");
	if (pos >= 0) {
		alias = p_in.substring(pos+1, p_in.length()).trim();
		if (alias.length() > GemDb.INT_MAX_ALIAS_LENGTH) throw new GemException("Alias longer than " + GemDb.INT_MAX_ALIAS_LENGTH + " characters in '" + p_in + "'");
		if (alias.indexOf(" ")>=0) throw new GemException("space in alias of : '" + p_in + "'");
		if (alias.equals("")) throw new GemException("no alias given in : '" + p_in + "'");
	}
	return alias;
}	//getAlias()

/**
 * Reads the datatype sections from the same file as the tables.
 */
public final static GemDb readGemDb(String p_arg_variant, String p_arg_tables)
	throws GemException
{
	return readGemDb(p_arg_variant, p_arg_tables, p_arg_tables);
}	//readGemDb()

/**
 * Builds the whole model in one pass, section by section. The tables listed first are the only
 * ones a later column can reference, because references are looked up in the GemDb built so far.
 */
public final static GemDb readGemDb(String p_arg_variant, String p_arg_tables, String p_arg_datatypes)
	throws GemException
{
	GemDb db = new GemDb();

	IniProperties.resetIniFile();
	IniProperties.setFilename(p_arg_tables);

	// Define serves as the fallback property source for @@REF keys in columns, view bodies and
	// procedure bodies.
	IniProperties propDefine = new IniProperties(STR_SECT_DEFINE, STR_CLASSNAME);
	
	IniProperties propDataType = new IniProperties(STR_SECT_DATATYPE, Reader.class, p_arg_datatypes);
	// With a variant, for example "v1", DataType.v1 and Define.v1 are merged over the base
	// sections, so their values win.
	if (p_arg_variant != null) {
		mergeProperties(propDataType, new IniProperties(STR_SECT_DATATYPE + "." + p_arg_variant, Reader.class, p_arg_datatypes));
		mergeProperties(propDefine, new IniProperties(STR_SECT_DEFINE + "." + p_arg_variant, STR_CLASSNAME));
	}
	IniProperties propALLTABLES = new IniProperties(STR_SECT_ALLTABLES, STR_CLASSNAME);
	
	// prefixtype is required; the other AllTables entries read here are not checked.
	String prefixtype = propALLTABLES.getProperty("prefixtype");
	if(prefixtype == null) {
		throw new GemException("cannot read prefixtype");
	}
	db.setPrefixType(prefixtype);
	
	String tables = propALLTABLES.getProperty("tables");
	// List order matters: a table may only reference tables named earlier in this list.
	Enumeration tableenum = new PropsEnum(tables, ",");

	GemTable curGemtbl;
	IniProperties propTABLE;
	while(tableenum.hasMoreElements()) {
		String table_id = (String) tableenum.nextElement();
		String table_name = getName(table_id);
		String table_alias = getAlias(table_id);

		propTABLE = new IniProperties(STR_SECT_TABLE + "." + table_name, STR_CLASSNAME);

		curGemtbl = new GemTable(table_name, table_alias);
		// The table is added before its columns, so a column can reference an earlier column of
		// this same table.
		db.add(table_name , table_alias, curGemtbl);

		String column_id;
		String column_name;
		String column_alias;
		String column_type = null;

		Enumeration columnsenum;
		Object primarykey_obj = null;
		try {
			// A missing or unreadable columns entry shows up as a NullPointerException and is
			// reported below with the table name.
			String columns_obj = resolveString(propTABLE.getProperty("columns"), propTABLE, propDefine, "columns");
			columnsenum = new PropsEnum(columns_obj, ",");
		}
		catch (NullPointerException e) {
			throw new GemException("Error reading 'columns' of '" + table_name + "'");
		}
		while(columnsenum.hasMoreElements()) {
			column_id = (String) columnsenum.nextElement();
			// Blank entries, such as one after a trailing comma, are turned into null and skipped.
			if (column_id != null) {
				column_id = column_id.trim();
				if (column_id.length() <= 0) column_id = null;
			}
			if (column_id != null) {
				column_alias = getAlias(column_id);
				column_name = getName(column_id);
				// Each column's type is the value stored under the column's bare name in the table
				// section.
				column_type = propTABLE.getProperty(column_name);
				if(column_type == null) {
					String msg = "No datatype defined for '" + table_name + "." + column_name + "'";
					throw new GemException(msg);
				}
				boolean cascadedelete = false;
				String reference_table = null;
				String reference_column = null;
				// a type like "type(table.column) cascade" declares a reference
				int startpara = column_type.indexOf("(");
				int endpara = column_type.indexOf(")");
				int pointpos = column_type.indexOf(".");
				// Parses a reference type. For "int(customer.id) cascade", startpara=3,
				// pointpos=12 and endpara=15, which gives table "customer", column "id", type
				// "int" and cascade true. Types with no '.' inside the parentheses, such as
				// varchar(20), stay whole.
				if (startpara > 0 && pointpos > startpara && endpara > pointpos) {
					cascadedelete = (column_type.substring(endpara).toLowerCase().indexOf(STR_CASCADE_DELETE) > 0);
					reference_table = column_type.substring(startpara + 1, pointpos).trim();
					reference_column = column_type.substring(pointpos + 1, endpara).trim();
					column_type = column_type.substring(0, startpara).trim();
				}
	
				// An unknown type only prints a warning, and the column is created with a null
				// datatype.
				String gemDataType = propDataType.getProperty(column_type);
				if (gemDataType == null) {
					System.err.println("WARNING: unknown type '" + column_type + "'");
				}
				GemColumn tc = new GemColumn(column_name, column_alias, gemDataType);
	
				// Both the referenced table and the referenced column must already be in the
				// model.
				if (reference_table != null && reference_column != null) {
					GemTable tbl = db.getTable(reference_table);
					if(tbl == null) throw new GemException("refered table '" + reference_table + "' not found");
	
					GemColumn col = tbl.getColumn(reference_column);
					if(col == null) throw new GemException("refered column '" + reference_table + "." + reference_column+ "' not found");
	
					// The referenced column must match the first name in the referenced table's
					// primary entry. Any NullPointerException while reading that entry is reported
					// as the table having no primary key.
					IniProperties propTABLE_REF = new IniProperties(STR_SECT_TABLE + "." + reference_table, STR_CLASSNAME);
					primarykey_obj = null;
					try {
						primarykey_obj = propTABLE_REF.getProperty("primary");
						Enumeration primaryenum = new PropsEnum((String) primarykey_obj, ",");
						String primary_id = (String) primaryenum.nextElement();
						String primary_name = getName(primary_id);
							if (!reference_column.equals(primary_name))
								throw new GemException(
								"\nTable '" + reference_table + "' is refered to by '" +
								table_name + "."+ column_name + "' but has conflicting " +
								"primary key '"+ reference_table + "." + primary_name + "'.");
					}
					catch (NullPointerException e) {
						throw new GemException(
							"\nTable '" + reference_table + "' has no primary key but is " +
							"refered to by '" +
							table_name + "."+ column_name + "'");
					}
	
					// Stores both the names and the aliases of the target, together with the
					// cascade flag.
					tc.setReference(reference_table, reference_column, tbl.getAlias(), col.getAlias(), cascadedelete);
				} //reference
	
				curGemtbl.add(column_name, tc);
			}
		} //columns iteration

		// Marks every listed primary-key column with isReferenced(true). For "id, code", code is
		// marked in the loop and id is marked after it. An empty or absent primary entry leaves no
		// column marked.
		try {
			primarykey_obj = propTABLE.getProperty("primary");
			if (primarykey_obj != null) {
				primarykey_obj = ((String) primarykey_obj).trim();
				if (((String)primarykey_obj).length() <= 0) primarykey_obj = null;
			}
			if (primarykey_obj != null) {
				String primarykeys = (String) primarykey_obj;
				String pks;
				if (primarykeys.indexOf(",") >= 0) {
					PropsEnum penum = new PropsEnum(primarykeys, ",");
					pks = getName((String) penum.nextElement());
					while (penum.hasMoreElements()) {
						String pkn = (String) penum.nextElement();
						GemColumn pkc = curGemtbl.getColumn(getName(pkn));
						if (pkc == null) {
							throw new GemException("Column " + table_name + "." + pkn 
								+ " doesn't exist");
						}
						pkc.isReferenced(true);
					}
				}
				else { pks = getName(primarykeys); }
	
				GemColumn pkc = curGemtbl.getColumn(pks);
				if (pkc == null) {
					throw new GemException("Column " + table_name + "." + pks 
						+ " doesn't exist");
				}
				pkc.isReferenced(true);
			}
		}	catch (NullPointerException e) {}
	}	//table iteration

	//STR_SECT_ALLINDEXES
	IniProperties propAllIndexes = new IniProperties(STR_SECT_ALLINDEXES, STR_CLASSNAME);
	String indexes = propAllIndexes.getProperty("indexes");

	// Indexes are optional; each entry names a section Index.<table>.<index>.
	if (indexes != null) {
		Enumeration indexenum = new PropsEnum(indexes, ",");

		String fulltableindex_id;		
		boolean unique;
		while(indexenum.hasMoreElements()) {
			fulltableindex_id = (String)  indexenum.nextElement();

			IniProperties propIndex = new IniProperties(STR_SECT_INDEX + "." + fulltableindex_id, STR_CLASSNAME);
			if (propIndex == null) {
				throw new GemException("Index '" + fulltableindex_id + "' not found!");
			}

			//read columns
			Object obj = null;
			try {
				obj = propIndex.getProperty("columns");
				// columns must be present and non-blank.
				if (((String)obj).trim().equals("")) {
					throw new GemException("no columns specified for index '" + fulltableindex_id + "'");
				}
				
			}
			catch (NullPointerException e) {
				throw new GemException("Error reading 'columns' of '" + fulltableindex_id + "'");
			}

			//read unique
			try {
				// unique must be exactly "true" or "false", case-sensitively.
				String  s_obj = propIndex.getProperty("unique");
				if (s_obj.equals("true")) {
					unique = true;
				}
				else {
					if (s_obj.equals("false")) {
						unique = false;
					}
					else {
						throw new GemException("Invalid value for 'unique' of '" + fulltableindex_id + "'");
					}
				}
			}
			catch (NullPointerException e) {
				throw new GemException("Error reading 'unique' of '" + fulltableindex_id + "'");
			}

				// Splits at the first '.'. For example, "orders.ix_date" gives table "orders" and
				// index "ix_date".
				int pos = fulltableindex_id.indexOf(".");
				String table_name = fulltableindex_id.substring(0, pos);
				String index_name = fulltableindex_id.substring(pos+1);

				StringTokenizer st = new StringTokenizer((String) obj, ",");
				// A single-column index on a column already marked as a primary-key column is
				// rejected. The trimmed columns text is used as that column's name.
				if ((st.countTokens() == 1) && db.hasTable(table_name) && (db.getTable(table_name).getColumn(((String)obj).trim()).isReferenced())) {
					throw new GemException("Cannot create index '" + fulltableindex_id + "': already Primary Key defined for '" + table_name + "." + (String) obj + "'");
				}
				// Passes the columns text as read, without trimming.
				db.addIndex(index_name, table_name, (String) obj, unique);
			}
	}

	// STR_SECT_ALLVIEW
	IniProperties propAllViews = new IniProperties(STR_SECT_ALLVIEWS, STR_CLASSNAME);
	// Views are optional.
	String views = propAllViews.getProperty("views");

	Enumeration viewenum;
	String a_view;
	String currentview_body;
	if (views != null) {
		viewenum = new PropsEnum(views, ",");
		while(viewenum.hasMoreElements()) {
			a_view = (String) viewenum.nextElement();

			IniProperties propViews = new IniProperties(STR_SECT_VIEW + "." + a_view, STR_CLASSNAME);
			// @@REF keys in the body are looked up in the view's own section first and then in
			// Define.
			currentview_body = resolveString(propViews.getProperty("body"), propViews, propDefine, STR_SECT_VIEW + "." + a_view);
			
//			REPLACE STR_TAG's
			IniProperties sectreplace = new IniProperties(STR_SECT_REPLACE + "." + p_arg_variant, STR_CLASSNAME);
			Enumeration replacenum = sectreplace.propertyNames();
			while (replacenum.hasMoreElements()) {
				String replacefld = (String) replacenum.nextElement();
				String replacefld_val = sectreplace.getProperty(replacefld);
	
				int fromidx = 0;
				int pos = currentview_body.indexOf(replacefld, fromidx);
				int endpos = pos + replacefld.length();
	
				while (pos >= 0)
				{
					String prefix = currentview_body.substring(0, pos);
					String postfix = currentview_body.substring(endpos);
					currentview_body = prefix + replacefld_val + postfix;
	
				// Searching resumes after the inserted value, so a value that contains its own key
				// is not replaced again.
				pos = currentview_body.indexOf(replacefld, pos + replacefld_val.length());
				endpos = pos + replacefld.length();
				}
			}

			GemView newview = new GemView(a_view, currentview_body);  

			db.add(newview);
		}
	}

	//STR_SECT_ALLPROCS
	IniProperties propAllPROCS = new IniProperties(STR_SECT_ALLPROCS, STR_CLASSNAME);
	// Without an objects list there are no procedures, and the model is returned as it stands.
	String objects = propAllPROCS.getProperty("objects");

	if (objects == null) {
		return db;
	}

	String a_proc;
	Enumeration procenum = new PropsEnum(objects, ",");
	while(procenum.hasMoreElements()) {
		a_proc = (String) procenum.nextElement();
		IniProperties propPROC = new IniProperties(STR_SECT_PROC + "." + a_proc, STR_CLASSNAME);

		// The return type is mapped through DataType; a type missing there gives a null return
		// type.
		String proc_type = propPROC.getProperty("type");
		String return_val = propPROC.getProperty("return");
		String proc_return = null;
		if (return_val != null) {
			proc_return = propDataType.getProperty(return_val);
		}

		String proc_body = propPROC.getProperty("body");

		// Resolves @@REF keys against the procedure's own section, then Define, before any Replace
		// tokens are applied.
		proc_body = resolveString(proc_body, propPROC, propDefine, STR_SECT_PROC + "." + a_proc);

//			REPLACE STR_TAG's
		IniProperties sectreplace = new IniProperties(STR_SECT_REPLACE + "." + p_arg_variant, STR_CLASSNAME);
		Enumeration replacenum = sectreplace.propertyNames();
		while (replacenum.hasMoreElements()) {
			String replacefld = (String) replacenum.nextElement();
			String replacefld_val = sectreplace.getProperty(replacefld);

			int fromidx = 0;
			int pos = proc_body.indexOf(replacefld, fromidx);
			int endpos = pos + replacefld.length();

			while (pos >= 0)
			{
				String prefix = proc_body.substring(0, pos);
				String postfix = proc_body.substring(endpos);
				proc_body = prefix + replacefld_val + postfix;

				pos = proc_body.indexOf(replacefld, pos + replacefld_val.length());
				endpos = pos + replacefld.length();
			}
		}

		// The procedure is added first; parameters and locals are then attached to the same
		// object.
		GemProcedure tp = new GemProcedure(a_proc, proc_type, proc_return, proc_body);
		db.add(a_proc, tp);

//		PARAMETERS
		Enumeration parameterenum = null;
		Object parameter_obj = null;
		// If reading the parameter entry raises a NullPointerException, parameterenum stays null
		// and the procedure gets no parameters.
		try {
			parameter_obj = propPROC.getProperty("parameter");
			parameterenum = new PropsEnum((String) parameter_obj, ",");
		}
		catch (NullPointerException e) {
		}

		String parm_id;
		String parm_type;
		String parm_name;
		GemParameter tp2;
		if (parameterenum != null) {
			while(parameterenum.hasMoreElements()) {
				parm_id = (String) parameterenum.nextElement();
				if (parm_id != null) {
					parm_id = parm_id.trim();
					if (parm_id.length() <= 0) parm_id = null;
				}
				if (parm_id != null) {
					parm_name = getName(parm_id);
					// parm1=foo.bar
					// the datatype for this parameter is the datatype for column bar in table foo
					parm_type = parm_id.substring(parm_id.indexOf("=") + 1, parm_id.length());
					// A type written as table.column takes that column's stored type; any other
					// type text is used as written, without going through DataType.
					int pos = parm_type.indexOf(".");
					if (pos >= 0) {	//mss. parameter is gedeclareerd als verwijzing naar kolom?
						String tn = parm_type.substring(0, pos).trim();
						String cn = parm_type.substring(pos + 1, parm_type.length()).trim();
						int idx = cn.indexOf(" ");
						if (idx >= 0) cn = cn.substring(0, idx).trim();
						
						try {
							// A missing table or column surfaces as a NullPointerException, which
							// is reported as an unknown parameter type.
							parm_type = db.getTable(tn).getColumn(cn).getType();
						}
						catch (NullPointerException e) {
							throw new GemException("unknown parameter type '" + parm_type + "' for " 
								+ a_proc + "." + parm_name);
						}
						//WARNING: strip off ' NOT NULL'
						if (parm_type.indexOf(" not") >= 0) parm_type = parm_type.substring(0, parm_type.indexOf(" not"));
						// The cuts are made in order and match only lower case. For example,
						// "varchar(20) not null" becomes "varchar(20)" and then "varchar"; an
						// upper-case NOT NULL is left in place.
						if (parm_type.indexOf(" null") >= 0) parm_type = parm_type.substring(0, parm_type.indexOf(" null"));
						//data length are not appropriate for procedures 
						if (parm_type.indexOf("(") >= 0) parm_type = parm_type.substring(0, parm_type.indexOf("("));
					}			
					tp2 = new GemParameter(parm_name, parm_type);
					tp.addParameter(parm_name , tp2);
				}
			}
		}
		
//		LOCAL		
		Enumeration localenum = null;
		Object local_obj = null;
		try {
			// Locals are optional in the same way as parameters. Each type after '=' is mapped
			// through DataType, so an unknown type becomes null.
			local_obj = propPROC.getProperty("local");
			localenum = new PropsEnum((String) local_obj, ",");
		}
		catch (NullPointerException e) {
		}

		String local_id;
		String local_type;
		String local_name;
		if (localenum != null) {
			while(localenum.hasMoreElements()) {
				local_id = (String) localenum.nextElement();
				if (local_id != null) {
					local_id = local_id.trim();
					if (local_id.length() <= 0) local_id = null;
				}
				if (local_id != null) {
					local_name = getName(local_id);
					// Without an '=', indexOf gives -1, so the whole entry is used as the type.
					local_type = local_id.substring(local_id.indexOf("=") + 1, local_id.length());

					if (local_type != null) {
						local_type = propDataType.getProperty(local_type);
					}

					tp.addLocal(local_name , local_type);
				}
			}
		}
	}

	return db;
} //readgemdb()

/**
 * Reads the data file twice: through IniProperties for the AllBlocks list, and through IniFile for
 * the raw lines of each Block.<id> section. Each line has the form id=table,field,field,...
 */
public final static void readData(GemDb p_db, String p_arg_variant, String p_arg_data)
	throws GemException, FileNotFoundException, IOException, IniException
{
	// The whole file is parsed into datafromfile before the stream is closed.
	FileInputStream fis = new FileInputStream(p_arg_data);
	IniFile datafromfile = new IniFile(fis);
	fis.close();

	IniProperties.resetIniFile();
	IniProperties.setFilename(p_arg_data);
	IniProperties propALLBLOCK = new IniProperties(STR_SECT_ALLBLOCKS, STR_CLASSNAME);
	String blocks = propALLBLOCK.getProperty("blocks");
	String block_id;
	Enumeration blockenum = null;

	blockenum = new PropsEnum(blocks, ",");
	while(blockenum.hasMoreElements()) {
		block_id = (String) blockenum.nextElement();
		
		GemBlock curgemblock = new GemBlock(block_id);

		// A missing Block section leaves blockini null, and the call to lines() is turned into a
		// "Error reading block" exception.
		IniSection blockini = datafromfile.getSection(STR_SECT_BLOCK + "." + block_id);

		Iterator entrysenum = null;
		try {
			entrysenum = blockini.lines();
		}
		catch (NullPointerException e) {
			throw new GemException("Error reading block " + block_id);
		}

		String entry_id;
		String fromtable;
		String entrydata;
		int pos;
		GemTable table_obj;
		GemRecord entry_obj;
		while (entrysenum.hasNext()) {
			IniLine iniline = (IniLine) entrysenum.next();
			entry_id = iniline.name();

			//line format: <record id>=<table>,<data>,<data>,...
			Iterator valueiterator = iniline.values();
			// The first value is the table name, which must exist in p_db.
			fromtable = (String) valueiterator.next();

			if (p_db.hasTable(fromtable) == false)
				throw new GemException("unknown table " + fromtable + " in " + block_id + "." + entry_id);
			else
				table_obj = p_db.getTable(fromtable);

			// The remaining values are joined with ',' so that entrydata holds every field after
			// the table name as one string.
			entrydata = (String) valueiterator.next();
			if(valueiterator.hasNext()) {
				while(valueiterator.hasNext()) {
					entrydata = entrydata + "," + ((String) valueiterator.next());
				}
			}
				//check whether basic_id isn't defined twice in a blockfile
				if (curgemblock.hasRecord(entry_id)) {
						throw new GemException("Duplicate Record '" + entry_id + "'"
							+ " with data '" + entrydata + "'"
							+ " in block '" + block_id + "'");
				}

				//now test whether every row has exactly as many fields
				//as the table has columns
				StringTokenizer tokenizer = new StringTokenizer(entrydata, ",");
				int colcount = 0;
				while(tokenizer.hasMoreTokens()) {
					String currentfield = tokenizer.nextToken();
					colcount++;
					if (
					//field contains a single ' character, so the quoted data contains a ',' char
					(currentfield.indexOf("'") >=0 && currentfield.lastIndexOf("'") == currentfield.indexOf("'"))
				)
					//skip the rest of the quoted data, up to the field with the closing '
					while (tokenizer.hasMoreTokens() && tokenizer.nextToken().indexOf("'") < 0);
				}
				// The field count must equal the table's column count.
				if (table_obj.countColumn() != colcount) {
						throw new GemException(
							"\nColumn Count mismatch for " + fromtable + "(count=" + table_obj.countColumn() + ")" +
							" in " + block_id + "." + entry_id + "(count=" + colcount + ")");
				}

//				REPLACE STR_TAG's
				IniProperties replace = new IniProperties(STR_SECT_REPLACE + "." + p_arg_variant, STR_CLASSNAME);
				Enumeration replacenum = replace.propertyNames();
				while (replacenum.hasMoreElements()) {
					String replacefld = (String) replacenum.nextElement();
					String replacefld_val = replace.getProperty(replacefld);
		
					int fromidx = 0;
					pos = entrydata.indexOf(replacefld, fromidx);
					int endpos = pos + replacefld.length();
		
					while (pos >= 0)
					{
						String prefix = entrydata.substring(0, pos);
						String postfix = entrydata.substring(endpos);
						entrydata = prefix + replacefld_val + postfix;
		
						pos = entrydata.indexOf(replacefld, pos + replacefld_val.length());
						endpos = pos + replacefld.length();
					}
				}
				entry_obj = new GemRecord(fromtable, entrydata);

				curgemblock.add(entry_id, entry_obj);
		} //end-of-databloc

		// Duplicate block ids are only detected after the second block has been fully read.
		if (p_db.getBlock(block_id) != null) {
			throw new GemException("\nDuplicate Block: " + block_id);
		}
		//add block to the database
		p_db.add(curgemblock);
	}
}	//readData()
}
