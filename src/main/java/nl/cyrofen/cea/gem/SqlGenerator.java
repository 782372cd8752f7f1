/*
 * Command-line tool that turns a GEM database definition into SQL scripts or control files, and
 * can also run the generated statements on a live connection. main hands the arguments to
 * generate, which calls commandLineParser to check them and collect them into a map. generate then
 * fills the static fields s_dbs, s_dir, s_gemdb and s_strFilePrefix, reads the definition through
 * Reader, and passes visitors over the GemDb so that they fill QueryStorage objects. Generated
 * storages and script names are appended to two parallel lists, which execute and write consume by
 * index. Only s_gemdb is reset per call, so s_dir and the prefix carry over between calls in one
 * JVM.
 */
package nl.cyrofen.cea.gem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import nl.cyrofen.rdbms.RdbmsException;
import nl.cyrofen.util.IniProperties;

/**
 * This class is the main class for generating SQL scripts from a GEM database definition.
 */
public class SqlGenerator {

	/*-----------Command Line Arguments-------------*/
	private static final String STR_RDBMS = "-DBS";
	/**
	 * Each option is compared with the upper-cased argument, so "-dbs" and "-DBS" both match; the
	 * same constants are the keys of the parsed map.
	 */
	private static final String STR_INIFILE = "-INI";
	private static final String STR_TYPEFILE = "-TYPE";
	private static final String STR_CONNECT = "-CON";
	private static final String STR_DIR = "-DIR";
	private static final String STR_DATEMASK = "-DATE";

	//Target Ouput
	private static final String STR_CREATEFILE = "-FILE";
	/**
	 * Output targets; at least one is required, and -CTL consumes the next argument as a schema
	 * name.
	 */
	private static final String STR_CREATEDBO = "-DBO";
	private static final String STR_CREATECTL = "-CTL";
	private static final String STR_INSERT = "-INSERT";

	//Action
	private static final String STR_CLEANSQL = "-CLEAN";
	/**
	 * Actions; at least one of these, or -INSERT or -UPDATE, is required whenever -FILE or -DBO is
	 * given.
	 */
	private static final String STR_CREATESQL = "-CREATE";
	private static final String STR_DROPSQL = "-DROP";
	private static final String STR_GRANTSQL = "-GRANT";

	//Options
	private static final String STR_PK_INLINE = "-INLINE";
	/**
	 * -UPDATE is accepted as an action by the parser and yields the single script named by
	 * STR_UPD_TABLE_SQL.
	 */
	private static final String STR_UPDATE = "-UPDATE";

	/*----------Class variables---------------*/
	// configuration elements
	// name of the rdbms system ini-file
	protected static final String STR_RDBMSINIFILE = "./gensql.ini";
	// names for the created sql files
	public static final String STR_CRT_TABLE_SQL = "crttable.sql";
	/**
	 * Every script name gets s_strFilePrefix put in front of it before it is written, for example
	 * "x_" gives "x_crtindex.sql".
	 */
	public static final String STR_CRT_INDEX_SQL = "crtindex.sql";
	public static final String STR_CRT_CONSTR_SQL = "crtcons.sql";
	public static final String STR_CRT_VIEW_SQL = "crtview.sql";
	public static final String STR_CRT_PROC_SQL = "crtproc.sql";
	public static final String STR_DRP_TABLE_SQL = "drptable.sql";
	public static final String STR_DRP_INDEX_SQL = "drpindex.sql";
	public static final String STR_DRP_CONSTR_SQL = "drpcons.sql";
	public static final String STR_DRP_VIEW_SQL = "drpview.sql";
	public static final String STR_DRP_PROC_SQL = "drpproc.sql";
	public static final String STR_GRANT_TABLE_SQL = "tblgrant.sql";
	public static final String STR_GRANT_VIEW_SQL = "vwgrant.sql";
	public static final String STR_GRANT_PROC_SQL = "procgrant.sql";
	public static final String STR_DB_CLEAN_SQL = "dbclean.sql";
	public static final String STR_INSERT_SQL = "insert.sql";

	// for messaging
	protected static final String STR_CLASSNAME = SqlGenerator.class.getName();

	// current output directory
	private static String s_dir = "./";
	// prefix for the scriptfilenames
	private static String s_strFilePrefix = "";
	// the current rdbms
	private static ExtRdbms s_dbs = null;
	// current gem database
	private static GemDb s_gemdb = null;

	// default name of typeconversion ini-file 
	private static final String TYPE_INI = "datatype.ini";

	// filename for the update statements
	private static final String STR_UPD_TABLE_SQL = "updtable.sql";

	/**
	 * Prints the arguments to the console.
	 */
	private static void argumentMessage() {

		// Printed before every exit with status 1 caused by bad input, so the user always sees the
		// valid options.
		System.out.println("Error found in arguments");
		System.out.println("");
		System.out.println("Valid arguments are:");
		System.out.println("-DBS <rdbms>                : specify database system. Mandatory!");
		System.out.println("-INI <inifile>              : Inifile with the database definition. Mandatory! ");
		System.out.println("-CON <user/password/schema> : specify database system and schema to execute the SQL statements in");
		System.out.println("-DIR <directory>            : specify output directory (directory must exist)");
		System.out.println(" ");
		System.out.println("Target Ouput");
		System.out.println("============");
		System.out.println("NB: You must always specifiy at least one output source.");
		System.out.println("-FILE                     : create SQL-scripts to create the objects ");
		System.out.println("-DBO                      : create the objects with a database ( needs -CON )");
		System.out.println("-CTL <schema>             : create ctl-files ");
		System.out.println("-INSERT                          : use ini-file to create insert statements");
		System.out.println(" ");
		System.out.println("Action");
		System.out.println("======");
		System.out.println("NB: You must always specify at least one action to perform.");
		System.out.println("-CREATE                   : generate SQL-creation commands");
		System.out.println("-DROP                     : generate SQL-drop commands");
		System.out.println("-CLEAN                    : gernerate SQL 'cleaning' commands");
		System.out.println("-GRANT                    : generate SQL granting commands");
		System.out.println(" ");
		System.out.println("Options");
		System.out.println("========");
		System.out.println("-DATE <datemask>          : set datemask. Only valid with -CTL");
		System.out.println("-INLINE                   : Incorporate the primary key creation inline with the table creation script. Only valid with -CREATE");
		System.out.println(" ");
		System.out.println("Examples");
		System.out.println("========");
		System.out.println("  go.bat -DBS oracle -INI ./mydb.ini -FILE -CREATE");
		System.out.println("  go.bat -DBS sybase -DBO -CON sa/''/GEM1 -INI gem_tng.ini");
		System.out.println(" ");

	}

	/**
	 * Evaluates the arguments and returns the result in a map.
	 * @param args
	 *			The arguments as passed from the main method. 
	 * @return
	 *			The result Map.
	 */
	public static Map commandLineParser(String[] args) {

		// Switches are stored with a null value, so later code tests for them with containsKey
		// rather than get.
		Map map = new HashMap(args.length);

		try {

			for (int i = 0;i < args.length;i++) {

				// Options that take a value do i++ and read args[i]; if such an option is the last
				// argument, the read throws ArrayIndexOutOfBoundsException, handled in the catch
				// below.
				if (args[i].toUpperCase().equals(STR_RDBMS)) {
					//	Name of used RDBMS
					i++;
					map.put(STR_RDBMS, args[i].toLowerCase());
				}

				else if (args[i].toUpperCase().equals(STR_CONNECT)) {
					//	Connect string
					i++;

					// StringTokenizer skips empty tokens, so "sa//GEM1" gives only two tokens and
					// is rejected; the usage example writes an empty password as "sa/''/GEM1" to
					// keep three tokens.
					StringTokenizer tok = new StringTokenizer(args[i], "/");
					if (tok.countTokens() != 3) {
						System.out.println("Incorrect connectstring. Use -CON <user/<password>/<schema>");
						argumentMessage();
						System.exit(1);
					}

					// The tokenizer itself is stored, with no token read yet; generate later takes
					// user, password and schema from it with nextToken, so it can be read only
					// once.
					map.put(STR_CONNECT, tok);
				}

				else if (args[i].toUpperCase().equals(STR_INIFILE)) {
					//	Ini File
					i++;

					// Existence is checked at parse time; a missing file ends the program rather
					// than raising an exception.
					File inifile = new File(args[i]);
					if (inifile.exists() == false) {
						System.out.println("Inifile " + args[i] + " does not exist.");
						argumentMessage();
						System.exit(1);
					}
					map.put(STR_INIFILE, args[i]);
				}

				else if(args[i].toUpperCase().equals(STR_TYPEFILE)) {
					//	Type File
					i++;

					File typefile = new File(args[i]);
					if(typefile.exists() == false) {
						System.out.println("Type file " + args[i] + " does not exist.");
						argumentMessage();
						System.exit(1);
					}

					map.put(STR_TYPEFILE, args[i]);
				}

				else if (args[i].toUpperCase().equals(STR_DIR)) {
					//	Output directory
					i++;

					// Unlike the ini and type files, the directory is not checked here; a missing
					// directory shows up only when write opens the files.
					map.put(STR_DIR, args[i]);
				}

				else if (args[i].toUpperCase().equals(STR_CREATEFILE)) {
					// Presence alone matters for this switch.
					map.put(STR_CREATEFILE, null);
				}

				else if (args[i].toUpperCase().equals(STR_CREATEDBO)) {
					map.put(STR_CREATEDBO, null);
				}

				else if (args[i].toUpperCase().equals(STR_CREATECTL)) {
					// -CTL takes the schema name as its value; generate passes it to
					// ControlFileVisitor.
					i++;
					map.put(STR_CREATECTL, args[i]);
				}

				else if (args[i].toUpperCase().equals(STR_INSERT)) {
					map.put(STR_INSERT, null);
				}

				else if (args[i].toUpperCase().equals(STR_CLEANSQL)) {
					map.put(STR_CLEANSQL, null);
				}

				else if (args[i].toUpperCase().equals(STR_CREATESQL)) {
					map.put(STR_CREATESQL, null);
				}

				else if (args[i].toUpperCase().equals(STR_DROPSQL)) {
					map.put(STR_DROPSQL, null);
				}

				else if (args[i].toUpperCase().equals(STR_GRANTSQL)) {
					map.put(STR_GRANTSQL, null);
				}
				
				else if (args[i].toUpperCase().equals(STR_UPDATE)) {
					map.put(STR_UPDATE, null);
				}

				else if (args[i].toUpperCase().equals(STR_DATEMASK)) {
					i++;
					// The mask is stored unchecked and reaches ControlFileVisitor as given.
					map.put(STR_DATEMASK, args[i]);
				}

				else if (args[i].toUpperCase().equals(STR_PK_INLINE)) {
					map.put(STR_PK_INLINE, null);
				}

				else {
					// Unkown arguments

					System.out.println(" ");
					// Any unrecognised token ends the program, including a stray value placed
					// after a switch, as in "-FILE out".
					System.out.println("INVALID ARGUMENT : " + args[i]);
					System.out.println(" ");

					argumentMessage();
					System.exit(1);
				}

			}
		}
		catch (ArrayIndexOutOfBoundsException e) {
			// Not enough arguments

			for (int i = 0; i < args.length; i++) {
				// Lists every argument so the user can find the option whose value is missing.
				System.out.println("args[i] = " + args[i]);
			}

			argumentMessage();
			System.exit(1);
		}

		// The map can only be empty here when args is empty, because any argument either adds a
		// key or exits.
		if (map.isEmpty()) {
			// No arguments
			argumentMessage();
			System.exit(1);
		}

		// The checks run in a fixed order: mandatory options, then target, then action, then the
		// options that depend on others; the first failing check exits with status 1.
		if (!map.containsKey(STR_RDBMS) || !map.containsKey(STR_INIFILE)) {
			System.out.println("You must ALWAYS specify '-DBS' and '-INI' when using this tool");
			System.exit(1);

		}

		// -INSERT and -UPDATE are not targets, so on their own they fail this check.
		if (!map.containsKey(STR_CREATEFILE) && !map.containsKey(STR_CREATEDBO) && !map.containsKey(STR_CREATECTL)) {
			System.out.println("You must specify at least one of the following: " +
				STR_CREATEFILE + ", " +
				STR_CREATEDBO + ", " +
				STR_CREATECTL);
			System.exit(1);
		}

		if (map.containsKey(STR_CREATEFILE) || map.containsKey(STR_CREATEDBO)) {
			// An action is required only for -FILE or -DBO; "-CTL schema" alone passes because the
			// control-file branch needs none.
			if (!map.containsKey(STR_CREATESQL) &&
				!map.containsKey(STR_DROPSQL) &&
				!map.containsKey(STR_CLEANSQL) &&
				!map.containsKey(STR_GRANTSQL) &&
				!map.containsKey(STR_INSERT) &&
				!map.containsKey(STR_UPDATE) ) {
				System.out.println("You must specify at least one of the following: " +
					STR_CREATESQL + ", " +
					STR_DROPSQL + ", " +
					STR_CLEANSQL + ", " +
					STR_GRANTSQL + ", " + 
					STR_UPDATE + ", " +
					STR_INSERT + " when using " +
					STR_CREATEFILE + " or " +
					STR_CREATEDBO);
				System.exit(1);
			}
		}


		// -DATE is only used by the -CTL branch of generate, so it is rejected elsewhere.
		if (map.containsKey(STR_DATEMASK) && !map.containsKey(STR_CREATECTL)) {
			System.out.println("You can only specify '-DATE' when using -CTL");
			System.exit(1);
		}

		// -INLINE changes only the creation and drop visitors and is allowed only with -CREATE.
		if (map.containsKey(STR_PK_INLINE) && !map.containsKey(STR_CREATESQL)) {
			System.out.println("You can only specify '-INLINE' when using -CREATE");
			System.exit(1);
		}


		// -DBO and -CON must appear together: either one without the other is rejected.
		if ((map.containsKey(STR_CREATEDBO) && !map.containsKey(STR_CONNECT)) ||
			(!map.containsKey(STR_CREATEDBO) && map.containsKey(STR_CONNECT))) {
			System.out.println("You must specify '-CON' when using -DBO and vice versa");
			System.exit(1);
		}
		

		// The directory is used only when writing files, so -DIR requires -FILE.
		if (map.containsKey(STR_DIR) && ! map.containsKey(STR_CREATEFILE)) {
			System.out.println("You must specify '-FILE' when using -DIR.");
			System.exit(1);
		}

		// Returned only when every check has passed; every failure has already called System.exit.
		return map;
	}
	
	/**
	 * Executes the provided statements.
	 * 
	 * @param queries
	 *			List providing the statements.
	 * @throws RdbmsException
	 */
	private static void execute(List queries) throws RdbmsException {

		// Runs each storage in list order against s_dbs, which generate must already have
		// connected; order matters, for example the drop lists put procedures before tables.
		for (int i = 0;i < queries.size();i++) {
			((QueryStorage)queries.get(i)).execute(s_dbs);
		}

	}
	
	/**
	 * Writes the provided statements into the provided filenames.
	 * 
	 * @param queries
	 *			List providing the statements.
	 * @param dir
	 *			The output directory, prepended to each filename.
	 * @param fileNames
	 *			List providing the filenames.
	 * @throws GemException
	 *			Thrown if the number of queries differes from the number of filenames.
	 * @throws IOException
	 */
	private static void write(List queries, String dir, List fileNames) throws GemException, IOException {
	
		PrintWriter out;
		
		// Query i is written to file name i, so both lists must have been filled in step by step.
		if(queries.size() != fileNames.size()) {
			throw new GemException("incorrect number of outputscripts specified");
		}

		for(int i = 0;i < queries.size();i++) {
			// FileWriter replaces any existing file of the same name; dir is prepended unchanged,
			// so it must end with a separator.
			out = new PrintWriter(
				new FileWriter(
					dir + fileNames.get(i)
				)
			);

			((QueryStorage)queries.get(i)).write(out,s_dbs.getTerminator());
			// Closing the writer flushes the PrintWriter buffer to disk before the next file is
			// opened.
			out.close();
		}		

	}

	/**
	 * Generates the script files for the provided arguments.
	 * 
	 * @param args
	 *			The command line arguments.
	 * @return 
	 *			0 on success, 1 on failure.
	 */
	public static final int generate(String[] args) {
		
	
		// Only the database model is cleared here; the directory and file prefix keep values set
		// by earlier calls.
		s_gemdb = null;

		System.out.println("GEM the Next Generation");

		try {
			Map map = commandLineParser(args);

			// set the rdbms
			if(map.containsKey(STR_RDBMS)) {
				System.out.println("Getting Rdbms : " + map.get(STR_RDBMS));

				// The rdbms ini file is selected before the factory call.
				IniProperties.setFilename(STR_RDBMSINIFILE);
				s_dbs = (ExtRdbms)ExtRdbmsFactory.getRdbms((String)map.get(STR_RDBMS));
			}


			// set the output directory
			if(map.containsKey(STR_DIR)) {
				System.out.println("Setting output directory : " + map.get(STR_DIR));

				s_dir = (String)map.get(STR_DIR);
				// write joins s_dir and the file name directly, so a "/" is appended here.
				if(s_dir.lastIndexOf('/') != s_dir.length() - 1 ||
					s_dir.lastIndexOf('\\') != s_dir.length() - 1) {
					s_dir += "/";
				}
			}

			// read the ini and type-files
			if(map.containsKey(STR_INIFILE)) {
				String strIniFile = (String)map.get(STR_INIFILE);

				System.out.println("Reading inifile : " + strIniFile);

				// When -TYPE is absent the definition ini file is used as the type file, replacing
				// this default.
				String strTypeFile = TYPE_INI;

				if(map.containsKey(STR_TYPEFILE)) {
					strTypeFile = (String)map.get(STR_TYPEFILE);
				}
				else {
					// read the typeconversions spec 
					strTypeFile = strIniFile;	
				}

				// prepare and fill the gemdatabase
				if(map.containsKey(STR_INSERT)) {
					// With -INSERT the definition ini is selected for IniProperties; the "tables"
					// value from its AllBlocks section is passed to readGemDb in place of the ini
					// file name.
					IniProperties.resetIniFile();
					IniProperties.setFilename(strIniFile);

					IniProperties p_ini = new IniProperties("AllBlocks", STR_CLASSNAME);
					String incl_excl = p_ini.getProperty("tables");

					// The model is built first, so readData has tables to attach the data queries
					// to.
					s_gemdb = Reader.readGemDb(s_dbs.getServerType(), incl_excl, strTypeFile);

					// read the data-query's and add them to the gemdatabase
					Reader.readData(s_gemdb, s_dbs.getServerType(), strIniFile);

					// read additional data-queries and add them to the gemdatabase.
					String incl = p_ini.getProperty("include");
					// "include" holds a comma-separated list of more data files; each is read in
					// turn into the same model.
					if(incl != null) {
						Enumeration includes = new PropsEnum(incl, ",");
						while(includes.hasMoreElements()) {
							String strFile = (String)includes.nextElement();
							try {
								Reader.readData(s_gemdb, s_dbs.getServerType(), strFile);
							}
							catch(FileNotFoundException e) {
								// A missing include file only prints a warning, and the remaining
								// files are still read.
								System.out.println("WARNING: " + e.getMessage() );
							}
						}	
					}

				}
				else {
					// no inserts are necessary, read the structure from the ini-file
					s_gemdb = Reader.readGemDb(s_dbs.getServerType(), strIniFile, strTypeFile);
				}
			}

			// prefix for the sql scriptfiles
			IniProperties p_ini = new IniProperties("Output", STR_CLASSNAME);
			// When the Output section gives a FilePrefix, it replaces the default empty prefix for
			// every script name.
			String file_prefix = p_ini.getProperty("FilePrefix");
			
			if(file_prefix != null) s_strFilePrefix = file_prefix;

			// Or via the commandline
			file_prefix = (String)map.get("FilePrefix");
			if(file_prefix != null) s_strFilePrefix = file_prefix;
				

			// creating database objects
			if(map.containsKey(STR_CREATEDBO)) {
				System.out.print("Creating database objects");

				// connect string: user/password/schema
				StringTokenizer tok = (StringTokenizer)map.get(STR_CONNECT);
		
				// Tokens come out in the order they were typed: user, password, schema; only user
				// and schema are printed.
				String strUser = tok.nextToken();
				String strPassword = tok.nextToken();
				String strSchema = tok.nextToken();
				System.out.println(" using User=" + strUser + ", Schema=" + strSchema);

				// The connection is opened before any visitor runs and is closed in the finally
				// block, on success or failure.
				s_dbs.openConnection(strUser,strPassword);
				s_dbs.changeDatabase(strSchema);
			}

			// Creating control files
			if(map.containsKey(STR_CREATECTL)) {
				// create the control files for SqlLdr
				System.out.println("Creating *.ctl files for " + map.get(STR_CREATECTL));

				// With -CTL only control files are made; the else branch below, and so every SQL
				// script, is skipped even when -FILE or -DBO is given.
				s_gemdb.accept(new ControlFileVisitor(s_dbs, (String)map.get(STR_CREATECTL), (String)map.get(STR_DATEMASK)));
			}
			else {
				// Read by the creation and drop visitors.
				boolean blnInline = (map.containsKey(STR_PK_INLINE))?true:false;

				//	creating storage
				QueryStorage crtTable = new QueryStorage();
				QueryStorage crtIndex = new QueryStorage();
				QueryStorage crtConstraint = new QueryStorage();
				QueryStorage crtView = new QueryStorage();
				QueryStorage crtProcedure = new QueryStorage();

				// List with the to execute QueryStorage's
				List listQueries = new Vector();

				// list with the filenames for the scriptfiles
				List listFileNames = new Vector();

				// Scripts are queued in a fixed order: insert, clean, create, update, drop, grant;
				// execute runs them in that order.
				if(map.containsKey(STR_INSERT)) {
					System.out.println("Creating *.sql files for database inserts");

					QueryStorage insQueries = new QueryStorage();
					s_gemdb.accept(new InsertVisitor(s_dbs, insQueries));

					listQueries.add(insQueries);
					listFileNames.add(s_strFilePrefix + STR_INSERT_SQL);

				}

				//	create cleaning sql statements
				if(map.containsKey(STR_CLEANSQL)) {
					System.out.println("Creating *.sql files for database clean");

					// The clean statements are merged into one script in the order constraints,
					// indexes, tables.
					s_gemdb.accept(new CleanVisitor(s_dbs, crtTable, crtIndex, crtConstraint, crtView, crtProcedure));

					// combine the clean statements into a single script
					QueryStorage dbclean = new QueryStorage();
					crtConstraint.moveTo(dbclean);
					crtIndex.moveTo(dbclean);
					crtTable.moveTo(dbclean);

					listQueries.add(dbclean);
					listFileNames.add(s_strFilePrefix + STR_DB_CLEAN_SQL);
				}

				//create database objects
				if(map.containsKey(STR_CREATESQL)) {
					System.out.println("Creating *.sql files for table creation");

					// Fresh storages keep each action's statements apart from those of the
					// previous action.
					crtTable = new QueryStorage(); crtIndex = new QueryStorage(); crtConstraint = new QueryStorage(); crtView = new QueryStorage(); crtProcedure = new QueryStorage();
					s_gemdb.accept(new CreationVisitor(s_dbs, blnInline, crtTable, crtIndex, crtConstraint, crtView, crtProcedure));

					// The list positions pair each storage with the file name appended at the same
					// step below.
					listQueries.add(crtTable);
					listQueries.add(crtIndex);
					listQueries.add(crtConstraint);
					listQueries.add(crtView);
					listQueries.add(crtProcedure);

					listFileNames.add(s_strFilePrefix + STR_CRT_TABLE_SQL);
					listFileNames.add(s_strFilePrefix + STR_CRT_INDEX_SQL);
					listFileNames.add(s_strFilePrefix + STR_CRT_CONSTR_SQL);
					listFileNames.add(s_strFilePrefix + STR_CRT_VIEW_SQL);
					listFileNames.add(s_strFilePrefix + STR_CRT_PROC_SQL);
				}

				//Create the update statements on the table level(alter table modify)
				if(map.containsKey(STR_UPDATE)) {
					// UpdateVisitor writes one PL/SQL block per column into the table storage, and
					// only that storage is queued.
					crtTable = new QueryStorage(); crtIndex = new QueryStorage(); crtConstraint = new QueryStorage(); crtView = new QueryStorage(); crtProcedure = new QueryStorage();
					s_gemdb.accept(new UpdateVisitor(s_dbs, crtTable, crtIndex, crtConstraint, crtView, crtProcedure));

					listQueries.add(crtTable);

					listFileNames.add(s_strFilePrefix + STR_UPD_TABLE_SQL);
				}

				//	create drop statements
				if(map.containsKey(STR_DROPSQL)) {
					System.out.println("Creating *.sql files for object drop");

					crtTable = new QueryStorage(); crtIndex = new QueryStorage(); crtConstraint = new QueryStorage(); crtView = new QueryStorage(); crtProcedure = new QueryStorage();
					s_gemdb.accept(new DropVisitor(s_dbs, blnInline, crtTable, crtIndex, crtConstraint, crtView, crtProcedure));

					// Drops are queued in the reverse of creation order: procedures, views,
					// constraints, indexes, then tables.
					listQueries.add(crtProcedure);
					listQueries.add(crtView);
					listQueries.add(crtConstraint);
					listQueries.add(crtIndex);
					listQueries.add(crtTable);

					listFileNames.add(s_strFilePrefix + STR_DRP_PROC_SQL);
					listFileNames.add(s_strFilePrefix + STR_DRP_VIEW_SQL);
					listFileNames.add(s_strFilePrefix + STR_DRP_CONSTR_SQL);
					listFileNames.add(s_strFilePrefix + STR_DRP_INDEX_SQL);
					listFileNames.add(s_strFilePrefix + STR_DRP_TABLE_SQL);
				}

				//	create grants
				if(map.containsKey(STR_GRANTSQL)) {
					System.out.println("Creating *.sql files for grants");

					crtTable = new QueryStorage(); crtIndex = new QueryStorage(); crtConstraint = new QueryStorage(); crtView = new QueryStorage(); crtProcedure = new QueryStorage();
					// GrantVisitor receives only the table, view and procedure storages, giving
					// three grant scripts.
					s_gemdb.accept(new GrantVisitor(s_dbs, crtTable, crtView, crtProcedure));

					listQueries.add(crtTable);
					listQueries.add(crtView);
					listQueries.add(crtProcedure);

					listFileNames.add(s_strFilePrefix + STR_GRANT_TABLE_SQL);
					listFileNames.add(s_strFilePrefix + STR_GRANT_VIEW_SQL);
					listFileNames.add(s_strFilePrefix + STR_GRANT_PROC_SQL);
				}

				// create database object with the dbms
				if(map.containsKey(STR_CREATEDBO)) {
					// Execution happens before writing; if a statement fails, the catch returns 1
					// and no script files are written.
					execute(listQueries);
				}

				// write the queries to a file
				if(map.containsKey(STR_CREATEFILE)) {
					// s_dir ends with "/" here, as set above or by its default "./".
					write(listQueries, s_dir, listFileNames);

				}
			}
		}
		catch (Throwable e) {
			// Any failure after parsing, including from visitors or file output, gives exit status
			// 1; parsing errors have already exited inside commandLineParser.
			e.printStackTrace();
			return 1;
		}
		finally {
			// the connection of -DBO
			if (s_dbs != null && s_dbs.getConnection() != null) {
				// Runs after the catch as well, so a connection opened for -DBO is closed even
				// when generation fails.
				try { s_dbs.closeConnection(); } catch (RdbmsException e) { e.printStackTrace(); }
			}
		}

		// Reached only when no Throwable was caught.
		return 0;
	}

	/**
	 * Exception safe generation of control files for the given schema.
	 * 
	 * @param tables the GEM tables structure.
	 * @param server the database server type
	 * @param schema the database schema name
	 */
	public static void generate (GemDb tables, String server, String schema)
	{
		// This variant takes an already built model and makes only control files, using its own
		// ini file.
		IniProperties.setFilename("gensub.ini");

		// database structure SQL generation
		try {
			// The server types are reset before and after the factory call.
			ExtRdbmsFactory.resetServerTypes();
			ExtRdbms dbs = (ExtRdbms)ExtRdbmsFactory.getRdbms(server);

			ExtRdbmsFactory.resetServerTypes();

			// A null or empty prefix type is replaced by "gem" before the visitor reads it.
			if (tables.prefixType() == null || 
                tables.prefixType().length() == 0)
            {
				tables.setPrefixType("gem");
			}
			
			// Output goes to a directory named after the schema below the working directory; for
			// schema "SALES" on Unix the path is "./SALES/".
			tables.accept(new ControlFileVisitor(dbs, schema, 
					ControlFileVisitor.d_datemask_gem,
					".".concat(File.separator).concat(schema).
                        concat(File.separator)));
		}
		catch (Throwable e) 
        {
			// Errors are printed and not passed on, so the caller cannot tell that generation
			// failed.
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		// The status from generate, 0 or 1, becomes the process exit code.
		System.exit(generate(args));
	}
}
