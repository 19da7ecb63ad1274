/*
 * Evaluates a survey condition into a MixedResult. SurveyCondition simplifies the text, and the
 * runner's replaceScriptTags fills in values for currentQuestion. Literal true and false return at
 * once as "0" or "1". Anything else is normalized and handed to the subclass's evalScript after
 * initEvaluator. A parse failure or a missing initialization gives text "0" with flag false, while
 * an evaluation error gives text "1" with flag true and keeps the message in lastError.
 */
package de.evmevik.survey;

import de.evmevik.gui.DatalistInputRenderer;
import java.sql.SQLException;

public abstract class ExpressionEvaluator {


	private String lastError = "";
	private CharSequence expression;
	protected boolean initiated;

	protected Integer currentQuestion;
	/**
	 * Captured once at construction, so a runner set later in SurveyConfig is not seen by this
	 * evaluator.
	 */
	private final DatalistInputRenderer context;

	
	protected ExpressionEvaluator() {
		this.initiated = false;
		this.currentQuestion = null;
		context = SurveyConfig.getInstance().getRunner();		
	}
 
	public MixedResult evaluate(CharSequence exp) {
        MixedResult result = new MixedResult();
		lastError = "";
		SurveyCondition parser = new SurveyCondition(exp);
		
		TextBuilder tmp;
		parser.setSimplifyValues(true);
		try {
			tmp = new TextBuilder( parser.evaluate() );
			result.note = tmp.toString();
		}
		catch (Exception e) {
			result.text = "0";
			result.flag = false;
			result.error = "Fehler beim Parsen des Befehls " + exp;
			result.note = result.error;
			return result;
		}
		
		// replace script tags for the current question
		this.context.replaceScriptTags(tmp, currentQuestion);
		
		result.note = tmp.toString();
		
		// shortcut for constant results
		if (tmp.contentEquals("false")) {
			result.flag = true;
			result.text = "0";
			return result;
		}
		if (tmp.contentEquals("true")) {
			result.flag = true;
			result.text = "1";
			return result;
		}

		// pad with spaces
		tmp.prepend(" ");
		// The padding lets an empty-string token at the very start or end match the
		// space-delimited replacement below.
		tmp.append(" ");
		
		//  "" to mark string is to replace to 0 
		if (!parser.hasZeroLiteral)
			tmp.replace(" \"\" ", " 0 ");
		
		// the remaining \" gets replaced
		tmp.replace("\\\"", "\"\""); 

		expression = tmp;
		
		initEvaluator();

		if (!initiated) {
			result.flag = false;
			result.text = "0";
			result.error = "eval is not initiated";
			return result;
		}
		
		try {
			result.text = evalScript(tmp.toString());
			result.flag = true;
		}
		catch (Exception e) {
			lastError = e.getMessage();
			result.flag = true;
			result.text = "1";
			result.error = (lastError + " " + exp);
			System.err.println("GMyEval-Error: " + lastError);
		}
		return result;
	}


	protected abstract String evalScript(String simplified) throws SQLException;

	public String getLastError() {
		return lastError;
	}

	public abstract void initEvaluator();
	

}
