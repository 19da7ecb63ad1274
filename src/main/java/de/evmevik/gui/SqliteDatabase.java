/*
 * Singleton SQLite implementation of DatabaseSchema over the file commons_3.2.bin in the
 * configured base URL. The constructor opens one connection and one Statement that every method
 * shares, then calls createSchema. Queries hand their ResultSet out as a plain Object, which
 * callers read through the get*Value, nextRow and isResultClosed methods and close with
 * releaseResult. By JDBC rules, running another SQL command on the same Statement closes the
 * ResultSet it returned before, so a result must be fully read before the next call. SQL errors
 * are mostly printed and swallowed, and the methods then return defaults such as "", 0, false or
 * null.
 */
package de.evmevik.gui;

import de.evmevik.survey.CommonUtils;
import de.evmevik.survey.DatabaseSchema;
import de.evmevik.survey.SurveyConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class SqliteDatabase extends DatabaseSchema {

	private Connection connection = null;
	/**
	 * This one Statement runs all SQL for the instance, both directly and through createSchema's
	 * later work.
	 */
	private Statement statement = null;
	/**
	 * Set once by getInstance; the constructor is private, so getInstance is the only way to get
	 * an instance.
	 */
	private static SqliteDatabase instance; 
	
	private SqliteDatabase() {
		CommonUtils.logInfo("MyDatabase initiated");
		// With the base URL "/data", the path is "/data/commons_3.2.bin", and the JDBC URL is
		// "jdbc:sqlite:/data/commons_3.2.bin".
		String dbPath = String.format("%s/%s", SurveyConfig.getInstance().getBaseUrl(), "commons_3.2.bin");

        try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
			statement = connection.createStatement();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			System.out.println("MyDatabase Constructor SQLException");
			e.printStackTrace();
		}
		
		createSchema();
		
	}
	
	/**
	 * The first call builds the instance, which opens the database and creates the schema; every
	 * later call returns that same object.
	 */
	public static synchronized SqliteDatabase getInstance() {
		// thread safe lazy initialization
		if (instance == null) {
			synchronized (SqliteDatabase.class) {
				if (instance == null) {
					instance = new SqliteDatabase();
				}
			}
		}
		return instance;		
	}
	
	/**
	 * Runs the inherited statements queue as one batch, with autocommit off. A statement that
	 * fails is skipped, and its trace is printed only when verbose is set, while the rest still
	 * run. The queue is cleared at the end whatever happened, so failed statements are not
	 * retried.
	 */
	@Override
	public synchronized void executeStatements(Boolean verbose) 
	{	
		try {
			connection.setAutoCommit(false);
		} catch (SQLException e2) {
			if (verbose)
				e2.printStackTrace();
		}
		
		for(String sqlStatement : statements) 
		{
			if (this.printSql)
			{
				System.out.println(sqlStatement);
			}
			try {
				statement.execute(sqlStatement);
			} catch (SQLException e) {
				if (verbose)
					e.printStackTrace();
			}
		}
		try {
			// In JDBC, turning autocommit back on commits the open transaction, so this line
			// writes all statements that succeeded.
			connection.setAutoCommit(true);
		} catch (SQLException e1) {
			if (verbose)
				e1.printStackTrace();
		}
		statements.clear();
	}
	
	public void release()
	{
		
	}
	
	
	/**
	 * Reads a column by label from the current row; query() has already moved onto the first row.
	 * Returns "" on SQLException.
	 */
	@Override
	public String getStringValue(Object result, String key) 
	{
		try {
			ResultSet resultSet = (ResultSet)result;
			return resultSet.getString(key);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Advances the cursor; returns false both at the end of the rows and on SQLException.
	 */
	public boolean nextRow(Object result) {
		ResultSet resultSet = (ResultSet)result;
		boolean retval;
		
		try {
			if (resultSet.next())
				retval = true;
			else
				retval = false;
		} catch (SQLException e) {
			e.printStackTrace();
			retval = false;
		}
		
		return retval;
	}
	
	/**
	 * Counts a result as closed when it is closed or getRow() is 0, which is when there is no
	 * current row. For example, a query on an empty table leaves the cursor past the end, so this
	 * returns true.
	 */
	public boolean isResultClosed(Object result) {
		ResultSet resultSet = (ResultSet)result;
		boolean retval;
		
		try {
			if (resultSet.isClosed() || resultSet.getRow() == 0)
				retval = true;
			else
				retval = false;
		} catch (SQLException e) {
			e.printStackTrace();
			retval = false;
		}
		
		return retval;
	}
	
	/**
	 * Returns 0 on SQLException; JDBC getLong also gives 0 for an SQL NULL.
	 */
	public Long getLongValue(Object result, String key) 
	{
		try {
			ResultSet resultSet = (ResultSet)result;
			return resultSet.getLong(key);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		return (long) 0;
	}
	
	/**
	 * Collects column names in column order, using JDBC's 1-based indices. Returns null, not an
	 * empty list, when the metadata cannot be read.
	 */
	public ArrayList getColumnNames(Object result)
	{
		ArrayList columnNames = new ArrayList();
		try{
			ResultSet resultSet = (ResultSet)result;
			ResultSetMetaData md = resultSet.getMetaData();
			 int columns = md.getColumnCount();
			 for (int i=1; i<=columns; ++i){           
			        columnNames.add(md.getColumnName(i));
			 }
		} catch (SQLException e1) {
			e1.printStackTrace();
			return null;
		}
		
		return columnNames;
	}
	
	/**
	 * The update count that executeUpdate returns is thrown away.
	 */
	public void executeUpdate(String sql) {
		if ( this.printSql)
			System.out.println(sql);
		try {
			this.statement.executeUpdate(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	
	@Override
	public void reset() {
	}
	

	/**
	 * Counts non-null values of a column, optionally filtered, and returns 0 if the query fails.
	 */
	@Override
	public int countMatching(String table, String column, String filter)
	{
		// Table "answers", column "id" and filter "done=1" give "SELECT COUNT(id) AS CNT FROM
		// answers WHERE done=1;"; with a null filter, the WHERE clause is left out.
		String sql = "SELECT COUNT(" + column + ") AS CNT FROM " + table;
		if(filter != null)
			sql += " WHERE " + filter;
		sql += ";";
		
		if ( this.printSql)
			System.out.println(sql);
		int res = 0;
		try {
			ResultSet rs = this.statement.executeQuery(sql);
			rs.next();
			res = rs.getInt(1);
			releaseResult(rs);
		} catch (SQLException e)  {
			// count stays 0 on failure
		}
		return res;
	}
	
	/**
	 * Returns the ResultSet already on its first row, so callers read values at once and call
	 * nextRow for the rows after it. Returns null on SQLException.
	 */
	@Override
	public Object query(String sql) 
	{
		if ( printSql )
		{
			System.out.println(sql);
		}
		try {
			ResultSet result = statement.executeQuery(sql);	
			result.next(); // set cursor on first position
			return result;
		}
		catch(java.sql.SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public int getIntValue(Object result, String key) 
	{
		try {
			ResultSet resultSet = (ResultSet)result;
			return resultSet.getInt(key);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		return 0;
	}

	/**
	 * Closes the ResultSet; every result from query() should pass through here once it has been
	 * read.
	 */
	@Override
	public void releaseResult(Object result)
	{
		try {
			ResultSet resultSet = (ResultSet)result;
			resultSet.close();					
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Runs any SQL without reading its results; errors are only printed.
	 */
	@Override
	public void execute(String sql) 
	{
		if ( this.printSql)
			System.out.println(sql);
		try {
			statement.execute(sql);
		} catch (java.sql.SQLException e1) {
			e1.printStackTrace();
		}
	}
}
