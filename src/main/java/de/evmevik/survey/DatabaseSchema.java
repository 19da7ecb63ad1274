/*
 * Builds SQL text and queues it in statements, while subclasses supply execution, queries and
 * result access through the abstract methods. createSchema queues the table scripts read by
 * readAsset and commits them. It then reads the stored version through getVersion and, when that
 * is below 2, queues each semicolon-separated piece of the update script and records version 2.
 * The formatted helpers pass string arguments through formatQuoted before queuing, querying or
 * executing. deleteSurvey queues its deletes, commits them and then calls reset.
 */
package de.evmevik.survey;

import de.evmevik.gui.Utils;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Collects SQL statements in a list; subclasses decide when executeStatements actually runs them.
 */
public abstract class DatabaseSchema {


	/**
	 * Pending SQL text, kept in insertion order until a subclass's executeStatements handles it.
	 */
	protected final ArrayList<String> statements;
	protected boolean printSql;


	protected DatabaseSchema() {
		statements = new ArrayList();
		printSql = false;
	}

	/**
	 * When an asset named by the md5 of the filename exists, that asset is read through
	 * XorInputStream with key 0x5; otherwise the plain file is read. Any failure becomes a
	 * RuntimeException that names the file.
	 */
	private static String readAsset(String filename) {
		String file = CommonUtils.md5(filename);
		boolean crypted = CommonUtils.assetExists(String.format("install/%s", file));
		String result;
		try {
			InputStream s;
			if (crypted) {
				s = new XorInputStream(Utils.getResourceStream(
						String.format("install/%s", file)), (byte) 0x5);				
			}
			else {
				s = Utils.getResourceStream(String.format("install/%s", filename));
			}
			result = CommonUtils.readStream( s );
		}
		catch (Exception e) {
			throw new RuntimeException(String.format(
					"Error reading Asset-File install/%s", filename), e);
		}
		return result;
	}
	
	/** create database from scratch */
    protected final void createSchema() {
		addSql( readAsset( "info.sql") );
		addSql( readAsset( "surveys.sql") );
		addSql( readAsset( "results.sql") );
		addSql( readAsset( "quotations.sql") );
		addSql( readAsset( "quotation_count.sql") );
		addSql( readAsset( "error_log.sql") );
        // Committing here runs the six table scripts before getVersion counts rows in info, so
        // that table is created first.
        commit();
		// An empty info table is seeded with version 2 and reported as 2, so a fresh database
		// never runs the update script; only an existing version below 2 does.
		if(getVersion()<2) {
			// Each semicolon-separated piece is queued as its own statement, e.g. "A; B" becomes
			// "A" and " B".
			String[] updates2 = readAsset("zz_updates_002.sql").split(";");
			for(String u : updates2) {
				addSql(u);
			}
			executeStatements(true);
			setVersion(2);
		}
	}

    /**
     * Wraps each String argument in double quotes and doubles any inner quotes, so a"b becomes
     * "a""b"; other argument types reach String.format unchanged. The replacement is written back
     * into the args array.
     */
    private String formatQuoted(String format, Object... args) {
		for(int i=0; i<args.length; i++) {
            if(args[i] instanceof String) {
                String s = (String)args[i];
                s = s.replace("\"", "\"\"");
                args[i] = "\"" + s + "\"";
            }
        }
		return String.format(format, args);
	}
	
	public final void addFormatted(String format, Object... args) {
		addSql(formatQuoted(format, args));
	}

	private void addSql(String sql) {
	    statements.add(sql);
    }

	public abstract void executeStatements(Boolean verbose);

	public final void commit() {
		executeStatements(true);
    }

	/**
	 * A null from getStringValue becomes an empty string.
	 */
	public final String getStringValueOrEmpty(Object result, String field) {
		String value = getStringValue(result, field);
		if(value==null)
			value="";
		return value;
	}

	public abstract String getStringValue(Object result, String field);

	public abstract void reset();

    public abstract int countMatching(
			final String tableName, final String fieldName, final String fieldValue);

	/**
	 * Uses "*" as the field name.
	 */
	public final int countMatching(final String table, final String value) {
		return countMatching(table, "*", value);
    }

	public final int countRows(final String table, final String value) {
		return countMatching(table, value);
	}

	/**
	 * Passes a null value to the subclass's countMatching; getVersion relies on this to test
	 * whether info has any rows.
	 */
	public final int countAll(final String table) {
		return countMatching(table, null);
    }

	public final Object queryFormatted(String format,Object... args) {
		return query(formatQuoted(format,args));
	}

	/**
	 * A call with only a string resolves to the abstract query(String), not this varargs overload,
	 * so only calls with arguments are routed through formatQuoted.
	 */
	public final Object query(String format, Object... args) {
		return queryFormatted(format, args);
	}

	public abstract Object query(String sql);
	

	public abstract int getIntValue(Object result, String name);
	
	public abstract void releaseResult(Object result);

	/**
	 * Reads version from info. When info has no rows, it first queues and executes an insert of
	 * version 2.
	 */
	private int getVersion() {
		int count=countAll("info");
		if(count==0) {
			addSql(String.format(Locale.US, "INSERT INTO info (version) VALUES (%d)", Integer.valueOf(2)));
			executeStatements(true);
			return 2;
		}
		else {
			Object result = this.query("SELECT version FROM info");
			int version=getIntValue(result, "version");
			this.releaseResult(result);
			return version;
		}
	}

	/**
	 * Executes with verbose false, unlike the other executions in this class.
	 */
	private void setVersion(int version) {
		addSql("UPDATE info SET version = "+version);
		executeStatements(false);
	}

	public final void executeFormatted(String format,Object... args) {
		execute(formatQuoted(format,args));
	}

	public abstract void execute(String sql);
	
	/**
	 * Only queues the delete. It selects ids through quotations, so it has to run before that
	 * survey's quotations rows are deleted, which is the order deleteSurvey uses.
	 */
	public void deleteQuotationCounts(String project, String survey) {
		addFormatted(
				"DELETE FROM quotation_count WHERE id IN (SELECT id FROM quotations WHERE P_ID=%s AND S_ID=%s)",
						project, survey);
	}
	
	public final void deleteSurvey(String project, String survey) {
		deleteQuotationCounts(project, survey);
		addFormatted("DELETE FROM quotations WHERE P_ID=%s AND S_ID=%s", project, survey);
		addFormatted("DELETE FROM results WHERE P_ID=%s AND S_ID=%s", project, survey);
		// Commit runs the three queued deletes before reset is called.
		commit();
		reset();
	}

	
}
