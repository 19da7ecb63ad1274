/*
 * Turns a survey condition written in JavaScript-like syntax into an SQL expression string.
 * setSource substitutes placeholders and variables, then masks string literals so that later text
 * rewriting cannot touch them. evaluate must come after setSource, because the no-argument
 * constructor leaves the masker null. evaluate translates the space-separated tokens and the saved
 * literals, rewrites IF, bitcheck, timedifference, in_datalist and RAND into SQL or fixed values,
 * and finally puts the literals back. hasZeroLiteral and simplifyValues decide which quoted
 * numbers lose their quotes.
 */
package de.evmevik.survey;

import de.evmevik.gui.DatalistInputRenderer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** JavaScript-Bedingungen in SQL umwandeln. */
class SurveyCondition {

	private final DatalistInputRenderer renderer;
	/**
	 * Recomputed on each evaluation. It is true when the condition holds an empty or "0" literal
	 * in either quote style; a 0 then keeps its quotes so that it still compares as text.
	 */
	boolean hasZeroLiteral;

	/** Literale aus dem Ausdruck abtrennen */
	private StringLiteralMasker tokenizer;
	private String expression;

	/**
	 * Off by default. Only when it is set does normalizeLiterals replace tokens with current
	 * answer values.
	 */
	private boolean simplifyValues = false;
	private ArrayList<String> tokens;

	SurveyCondition() {
		this.renderer = SurveyConfig.getInstance().getRunner();
	}

	/** Bedingung aus dem gesamten Kontext erstellen */
	SurveyCondition(CharSequence condition) {
		this();
		setSource(condition);
	}
	void setSource(CharSequence condition) {
		TextBuilder content = TextBuilder.of(condition);
		content.replace("%SURVEY_TYPE%", "\"mobil\"");
		SurveyConfig ctx = SurveyConfig.getInstance();
		content.replace("%DEVICE%", "\"" + ctx.systemInfo.getDeviceName() + "\"");

		String prepared = renderer.replaceVariables(content);

		// Masking runs on the substituted text, so the quoted device name inserted above also
		// becomes a masked literal.
		tokenizer = new StringLiteralMasker(prepared, false);
		expression = tokenizer.getText().toString();
	}

	/** Ausdruck auswerten */
	CharSequence evaluate() {
		return this.evaluateWithLog(false);
	}


	/** Ausdruck auswerten */
	CharSequence evaluateWithLog(boolean printTokens) {
		// leere und "0"-Literale merken
		hasZeroLiteral = false;
		// These checks must come before token translation, because translateToken reads the flag.
		if (tokenizer.literals.contains("\"\"")) hasZeroLiteral = true;
		if (tokenizer.literals.contains("\"0\"")) hasZeroLiteral= true;
		if (tokenizer.literals.contains("''")) hasZeroLiteral = true;
		if (tokenizer.literals.contains("'0'")) hasZeroLiteral = true;

		// Runs of spaces produce empty tokens; the join loop below skips them and rejoins the rest
		// with single spaces.
		tokens = new ArrayList<String>(Arrays.asList(expression.split(" ")));

		for (int i = 0; i < tokens.size(); i++) {
			tokens.set(i, translateToken(tokens.get(i)));
		}

		normalizeLiterals();


		TextBuilder buff = new TextBuilder();
		boolean firstToken = true;
		for (String token : tokens) {
			if ("".equals(token.trim())) {
				// skip space(s) only token
				continue;
			}
			if (!firstToken) {
				buff.append(" ");
			}
			if (printTokens) {
				CommonUtils.logInfo(token);
			}
			buff.append(token);
			firstToken = false;
		}

		// restore literals

		for (int i  = 0; i < tokenizer.literals.size(); i++) {
			// Saved literals get the same translation as tokens, so restore later writes "5" as
			// the bare number 5, while text and single-quoted literals keep their quotes.
			String literal = (String) tokenizer.literals.get(i);
			String translated = translateToken(literal);
			tokenizer.literals.set(i, translated);
		}

		// IF is unfolded first. The rewrites after it work on calls anywhere inside the generated
		// CASE WHEN text.
		TextBuilder g = replaceIf(buff);

		replaceBitCheck(g); // entfaltet bitcheck(x,y)

		replaceTimeDifference(g); // entfaltet timedifference(einheit,start,ende)

		replaceInDatalist(g);
		// The divisor is 2^63, which scales ABS(RANDOM()) to a fraction from 0 to 1 when RANDOM()
		// yields a signed 64-bit integer. The three replacements cover the spacings that token
		// joining can produce.
		final String randExpression = "ABS(RANDOM())/9223372036854775808"; 
		g.replace("RAND()", randExpression);
		g.replace("RAND ( )", randExpression);
		g.replace("RAND( )", randExpression);
		// Tokens were rejoined with single spaces, so a negated group appears as "! (" and becomes
		// NOT(.
		g.replace("! (", "NOT(");
		return tokenizer.restore(g);
	}

	/**
	 * Replaces each in_datalist(list, question, value) call with true or false, depending on
	 * whether the named datalist contains that value for that question. The inner group lets the
	 * captured arguments contain parentheses.
	 */
	private void replaceInDatalist(TextBuilder g) {
		final String name = "(in_datalist)\\s?\\(((?:\\(.*\\)|[^\\(])*)\\)";
		// The contains check is case-sensitive, so the case-insensitive pattern is only tried when
		// the lower-case name appears.
		if (!g.contains("in_datalist")) {
			return;
		} else if (!g.matches("(?i:.*" + name + ".*)")) {
			return;
		}

		Pattern t = Pattern.compile(name, Pattern.CASE_INSENSITIVE);
		Matcher matcher = t.matcher(g.toString());
		while (matcher.find()) {
			String found = "false";
			String parmStr = matcher.group(2);
			// Arguments are masked again so that commas inside quoted text do not split them. Each
			// argument is then restored through this masker and the outer one, then unquoted.
			final StringLiteralMasker maskerWithoutRestore = new StringLiteralMasker(parmStr); 
			parmStr = maskerWithoutRestore.getText().toString();
			String[] parms = parmStr.split(",");
			// A call that does not have exactly three arguments, or that names no known datalist,
			// is left as written.
			if (parms.length != 3) {
				continue;
			}
			String listName = tokenizer.restoreLiterals(maskerWithoutRestore.restoreLiterals(parms[0], false), false).toString();
			listName = unquote(listName);
			String questionId = unquote(tokenizer.restoreLiterals(maskerWithoutRestore.restoreLiterals(parms[1], false), false).toString());
			String value = unquote(tokenizer.restoreLiterals(maskerWithoutRestore.restoreLiterals(parms[2], false), false).toString());
			Datalist datalist = null;
			// All datalists are scanned, and the last one whose name matches wins.
			for(int id : (Set<Integer>) this.renderer.datalists.keySet()) {
				if (((Datalist) this.renderer.datalists.get(id)).name.equals(listName)) {
					datalist = (Datalist) this.renderer.datalists.get(id);
				}
			}
			if (datalist == null) {
				continue;
			}
			if (datalist.containsItem(questionId, value)) {
				found = "true";
			}
			// The matcher runs on a string taken before the loop, so replacing text in g does not
			// shift it.
			g.replace(matcher.group(0), found);
		}
	}

	/**
	 * Replaces each timedifference(unit, start, end) call with DateDiff's result. For example,
	 * timedifference('hour', '08:00', '10:30') parses both times as HH:mm, giving 9000 s, and
	 * floor(9000 / 3600) yields 2.
	 */
	private void replaceTimeDifference(TextBuilder g) {
		final String name = "(timedifference)\\s?\\(((?:\\(.*\\)|[^\\(])*)\\)";
		if (!g.contains("timedifference")) {
			return;
		} 

		Pattern t = Pattern.compile(name, Pattern.CASE_INSENSITIVE);
		Matcher matcher = t.matcher(g.toString());
		while (matcher.find()) {
			String found = "false";
			String parmStr = matcher.group(2);
			String[] parms = this.tokenizer.restoreLiterals(parmStr, false).toString().split(",");
			// Any other argument count gives false; formatDiff also returns false for an unknown
			// unit.
			if (parms.length == 3) {
				found = DateDiff.formatDiff(/* unit */unquote(parms[0]), /* Start */unquote(parms[1]), /* Ende */unquote(parms[2]));
			}
			g.replace(matcher.group(0), found);
		}
	}

	/**
	 * Trims, then drops the first and last characters when the text starts with a quote, so "
	 * 'day' " becomes day. The closing character is not checked.
	 */
	private String unquote(String operand) {
		operand = operand.trim();

		if (operand.startsWith("'") || operand.startsWith("\"")) { 
			operand = operand.substring(1, operand.length() - 1);
		}
		return operand;
	}

	/**
	 * Replaces each bitcheck(position, value) with 1 when that bit is set in value, and with 0
	 * otherwise.
	 */
	private void replaceBitCheck(TextBuilder g) {
		final String name = "(bitcheck)\\s?\\(((?:\\(.*\\)|[^\\(])*)\\)";
		if (!g.matches("(?i:.*" + name + ".*)")) {
			return;
		}

		Pattern t = Pattern.compile(name, Pattern.CASE_INSENSITIVE);

		Matcher matcher = t.matcher(g.toString());
		while (matcher.find()) {
			String found = "0";
			try {
				String parmStr = matcher.group(2);
				String[] parms = parmStr.split(",");
				// Bit positions count from zero: bitcheck(1, 6) tests 2 & 6 = 2 and gives 1, while
				// bitcheck(0, 6) tests 1 & 6 = 0 and gives 0. Non-numeric arguments end in the
				// catch and give 0.
				int bit = (int) Math.pow(2, Double.valueOf(parms[0].trim()));
				int val = Integer.valueOf(parms[1].trim());
				if ((bit & val) > 0) found = "1"; 
			} catch(Exception e) {
				System.err.println("bitcheck-Error");
				System.err.println(matcher.group(0));
				e.printStackTrace();
			}
			g.replace(matcher.group(0), found);
		}
	}

	/** Literale normalisieren */
	private void normalizeLiterals() {
		// disable
		if (!simplifyValues) return;

		// An answer-field token takes its stored answer. Under hasRatingMultiple, a Q token with
		// an item number becomes 1 or 0 from bit itemNumber-1 of the combined answer, so item 3
		// tests 4.
		for (int i = 0; i < tokens.size(); i++) {
			boolean useQuotes = true;
			String value = null;
			if (renderer.questionnaire.answerFields.containsKey(tokens.get(i))) {
				value = (String) renderer.state.answers.get(tokens.get(i));
			} else if (tokens.get(i).startsWith("Q") && renderer.hasRatingMultiple) {
				QuestionId qi = new QuestionId(tokens.get(i));
				if (qi.itemNumber != null) {
					Integer q = CommonUtils.parseIntOrZero((String) renderer.state.answers.get(qi.combinedId));

					value = "0";
					if ((q & (int)Math.pow(2, qi.itemNumber - 1)) > 0) {
						value = "1";
					}
				}
			}

			if (value != null) {

				// A 0 under hasZeroLiteral keeps useQuotes true and is written as a quoted string.
				if (hasZeroLiteral && value.equals("0")) {
					// do nothing
				} else {		
					Integer intVal = CommonUtils.parseIntOrNull(value);

					if (intVal != null && value.equals(intVal.toString())) {
						// value is integer
						useQuotes = false;
					} else {
						Double doubleVal = CommonUtils.parseDoubleOrNull(value);

						if (doubleVal != null && value.equals(doubleVal.toString())){
							useQuotes = false;
						} else {
							// Integers with leading zeros stay bare when the zeros plus intVal
							// rebuild the text, as for 007 when parseIntOrNull gives 7.
							if (intVal != null && value.startsWith("0")) {

								int leadingCount = 0;

								String work = value;

								while (work.startsWith("0")) {
									leadingCount += 1;
									work = work.substring(1);
								}

								StringBuilder newValue = new StringBuilder();
								for(int j = 0; j < leadingCount; j++) {
									newValue.append("0");
								}
								newValue.append(intVal.toString());

								if (value.equals(newValue.toString())) {
									useQuotes = false;
								}
							}
							// Trailing zeros are rebuilt the same way: for 2.00, toString gives
							// 2.0, which is cut to 2., and two zeros are appended to give 2.00, so
							// the value stays bare.
							if (doubleVal != null && value.contains(".") && value.endsWith("0")) {

								int leadingCount = 0;

								String work = value;

								while (work.endsWith("0")) {
									leadingCount += 1;
									work = CommonUtils.dropLastChar(work);
								}
								String dropped = doubleVal.toString();
								if(dropped.endsWith("0")) dropped = CommonUtils.dropLastChar(dropped);

								StringBuilder newValue = new StringBuilder(dropped);
								for(int j = 0; j < leadingCount; j++) {
									newValue.append("0");
								}

								if (value.equals(newValue.toString())) {
									useQuotes = false;
								}
							}
						}
					}
				}

				if (useQuotes) {
					// Inner double quotes are backslash-escaped before the value is wrapped.
					tokens.set(i, "\"" + value.replace("\"", "\\\"") + "\"");
				} else {
					tokens.set(i, value);
				}
			}
		}
	}

	/**
	 * Recursively rewrites IF(a > 1, 2, 3) into " CASE WHEN a > 1 THEN 2 ELSE 3 END ", replacing
	 * inner IF calls in the arguments first.
	 */
	private TextBuilder replaceIf(CharSequence toBePreparedCheckCondition) {

		TextBuilder g = new TextBuilder(toBePreparedCheckCondition);

		final String name = "(IF)\\s?\\(((?:\\(.*\\)|[^\\(])*)\\)";
		if (!g.matches("(?i:.*" + name + ".*)")) {
			return g;
		}

		Pattern t = Pattern.compile(name, Pattern.CASE_INSENSITIVE);

		Matcher matcher = t.matcher(g.toString());
		while (matcher.find()) {
			String parmStr = matcher.group(2);
			// verschachtelte IF zuerst ersetzen; Kommas in Klammern, z.B. bitcheck(1,Q2), trennen nicht
			String[] parms = replaceIf(parmStr).toString().split(",(?![^(]*\\))");
			// Needs three top-level arguments; with fewer, parms[2] is out of range and throws.
			String found = String.format(" CASE WHEN %s THEN %s ELSE %s END ", parms[0].trim(), parms[1].trim(), parms[2].trim());
			g.replace(matcher.group(0), found);
		}
		return g;
	}

	/**
	 * Maps && and || to AND and OR, and unquotes double-quoted numbers only in canonical form.
	 * "42" becomes 42 and "2.5" becomes 2.5, while "2.50", "abc" and single-quoted text stay as
	 * they are.
	 */
	private String translateToken(String token) {

		if (token.equals("&&")) {
			return "AND";
		}

		if (token.equals("||")) {
			return "OR";
		}

		// Remove quotes from all integer literals.
		if (!token.startsWith("\"")) return token;
		if (!token.endsWith("\"")) return token;
		String content = token.substring(1, token.length() - 1);
		// A quoted 0 stays quoted whenever the condition also compares against an empty or zero
		// string.
		if (hasZeroLiteral && content.equals("0")) {
			// forget integer simplification
			return token;
		}
		Integer intVal = CommonUtils.parseIntOrNull(content);
		if (intVal != null && content.equals(intVal.toString())) {
			// value is integer
			return content;
		}
		Double doubleVal = CommonUtils.parseDoubleOrNull(content);
		if (doubleVal != null && content.equals(doubleVal.toString())) {
			// value is float/double
			return content;
		}
		return token;
	}

	/**
	 * Must be set before evaluate; normalizeLiterals reads it on every evaluation.
	 */
	void setSimplifyValues(boolean value) {
		this.simplifyValues = value;
	}


}
