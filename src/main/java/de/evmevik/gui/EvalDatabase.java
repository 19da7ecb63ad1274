/*
 * Evaluates an expression by running it as "select <expr>" against a SQLite file named eval.db in
 * the configured base URL, and returns the first column as a string. initEvaluator must succeed
 * before evalScript is called, because it opens the connection and the shared statement. If
 * opening fails, the stack trace is printed and the initiated flag stays false.
 */
package de.evmevik.gui;

import de.evmevik.survey.ExpressionEvaluator;
import de.evmevik.survey.SurveyConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class EvalDatabase extends ExpressionEvaluator {

	private Connection connection;
	private Statement statement;
	private final String evalDbPath = String.format("%s/eval.db", 
			SurveyConfig.getInstance().getBaseUrl());
	
	@Override
	public void initEvaluator() {
		// After the first successful open, later calls return here, so the connection is opened
		// only once.
		if(initiated) {
			return;
		}
		try {
			Class.forName("org.sqlite.JDBC");
			this.connection = DriverManager.getConnection("jdbc:sqlite:" + this.evalDbPath);
			this.statement = this.connection.createStatement();
			super.initiated = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected String evalScript(String expr) throws SQLException {
		// For example, the expression "1+2" is sent as "select 1+2", and its single row holds 3,
		// which is read back as "3".
		ResultSet result = statement.executeQuery("select " + expr);
		// A bare select gives one row, so one call to next() puts the cursor on it.
		result.next();
		String res = result.getString(1);
		result.close();
		return res;
	}

}
