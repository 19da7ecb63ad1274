package de.evmevik.survey;

import de.evmevik.gui.DatalistInputRenderer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Validates the questions on the current page against the submitted answers and the state in the
 * renderer's context, filling each question's FlowItem with quantity, sum, jump, screenout,
 * conditions and an error comment.
 */
public class QuestionValidator {

	private final Properties	answers;
	private boolean				valid		= true;
	private boolean				answered;
	private boolean				hasError;
	private boolean				answerFound;
	public String				errorMessage;
	private final DatalistInputRenderer	context;

	public QuestionValidator(final Properties answers) {
		this.answers = answers;
		this.context = SurveyConfig.getInstance().getRunner();

		this.errorMessage = "";
	}

	/**
	 * Returns false as soon as any question on the page fails; the later questions are still
	 * visited but only reset.
	 */
	boolean validate() {
		validateQuestions();
		return valid;
	}

	private void validateQuestions() {
		for (int i = 0; i < context.currentQuestions.size(); i++) {
			final int qIndex = context.currentQuestions.get(i);

			// Once a question has failed, every later question on the page is reset and never
			// validated, because the && below short-circuits.
			if (!valid) context.state.items.get(qIndex).reset();

			valid = valid && validateQuestion(qIndex);
		}
	}

	private boolean validateQuestion(final int qIndex) {
		final Question q = context.questionnaire.questions.get(qIndex);
		final FlowItem item = context.state.items.get(qIndex);

		// reset item
		item.reset();
		// The question-level jump and screenout target are applied first, so answer-level values set
		// further down are applied after them.
		item.updateJump(q.jump);
		item.setScreenout(q.screenoutTarget);

		if (!"".equals(q.conditionIf)) item.conditions.add(new Argument(q.conditionIf));

		// add SetActions from question level
		if (q.setActions != null && q.setActions.size() > 0) {
			for (int j = 0; j < q.setActions.size(); j++) {
				item.setActions.add(q.setActions.get(j));
			}
		}

		// real work starts here - validate & calculate, do the scoring, branching & error detection

		answered = false;
		hasError = false;

		if (q.type == QuestionType2.interviewer) {
			answered = true;
		}

		// Matrix-like types are evaluated as a whole by these helpers; the per-answer loop below
		// breaks at once for them.
		if (q.type == QuestionType2.inputmultiple) {
			loadMultipleInputs(q, item);
		}

		if (q.type == QuestionType2.inputsingle) {
			checkSingleInput(q);
		}

		if (q.type == QuestionType2.ratingmultiple) {
			checkRatingMultiple(q, item);
		}

		if (q.type == QuestionType2.table) sumTable(q, item);

		for (final int ix : q.answers.keySet()) {
			// iterate over all answers
			if (q.type == QuestionType2.inputsingle
					|| q.type == QuestionType2.inputmultiple
					|| q.type == QuestionType2.ratingmultiple
					|| q.type == QuestionType2.table) break;

			// reset found flag for evaluation of current answer
			answerFound = false;
			final Answer answer = q.answers.get(ix);
			// answer is not valid - skip from evaluation
			if (!item.shownAnswers.contains(ix)) continue;

			switch (answer.type) {
			case single:
			case single_dropdown:
				checkSingleChoice(q, item, answer);
				break;
			case multiple:
				checkMultipleChoice(q, item, answer);
				break;
			case ranking:
			case input:
				validateInput(q, item, answer);
				break;

			case rating:
				checkRating(q, item, answer);
				break;

			case interviewer:
				// nothing to do - already set
				break;
			default:
				// notify about unhandled answer types
				CommonUtils.logInfo("unhandled Answer-Type: " + answer.type.toString());
				break;
			}

			// answerFound is set only by the per-answer helpers, so quantity, jump and screenout
			// change only for answers that were actually chosen or filled.
			if (answerFound) {
				// we found an answer - lets put it to our item and do some action
				item.quantity++;
				item.updateJump(answer.jumpTarget);
				item.setScreenout(answer.screenoutTarget);

				if (answer.exclusive) {
					// If several exclusive answers are chosen, the one with the highest key in
					// iteration order wins; checkExclusive then fails because quantity exceeds 1.
					item.exclusiveAnswer = ix;
				}

				if (!"".equals(answer.conditionIf)) item.conditions.add(new Argument(answer.conditionIf, Integer.valueOf(ix)));

				// add SetActions from answer level
				if (answer.setActions != null && answer.setActions.size() > 0) {
					for (int j = 0; j < answer.setActions.size(); j++) {
						item.setActions.add(answer.setActions.get(j));
					}
				}
			}
		}

		// Order matters: each check returns early once hasError is set, so only the first failing
		// rule writes the comment.
		checkExclusive(q, item);
		checkQuantity(q, item);
		checkSum(q, item);
		checkConditions(q, item);

		if (answered && !hasError) {
			item.markEnd();
			return true;
		}

		else {
			// An earlier check may already have written a specific message; the question's text is
			// used only when none was set.
			if (item.comment.equals("")) item.comment = q.getErrorText(context.language);
			// personal error message from survey creator
			return false;
		}
	}

	/**
	 * Input cells are named "Q<id>_im<n>"; filled cells are renumbered densely in ascending n,
	 * e.g. cells _im2 and _im5 become Q<id>A1 and Q<id>A2.
	 */
	private void loadMultipleInputs(final Question q, final FlowItem item) {
		// collect the filled input cells of this question

		final int answersSize = q.answersByKey.size();
		final String qString = "Q" + q.questionNumber + "_im";
		item.selectedItems.clear();
		final List<Integer> tmpList = new ArrayList<>();
		String xval;

		for (final Object entry : answers.keySet()) {
			final String name = (String) entry;
			if (!name.startsWith(qString)) continue;

			xval = (String) answers.get(name);
			// A cell whose suffix after the prefix is no integer is skipped.
			final Integer cell = CommonUtils.parseIntOrNull(name.substring(qString.length()));
			if (cell != null && xval != null && !xval.trim().equals("")) {
				tmpList.add(cell);
				item.selectedItems.add(xval);
				item.quantity++;
				answered = true;
			}
		}

		// copy values in correct order to data
		Collections.sort(tmpList);

		for (int i = 0; i < tmpList.size(); i++) {
			// At most as many values as the question has keyed answers are copied; extra filled
			// cells still count in item.quantity.
			if (i >= answersSize) break;

			xval = "Q" + q.questionNumber + "A" + (i + 1);
			context.state.answers.put(xval, (String) answers.get(qString + tmpList.get(i)));
		}
	}

	private void checkSingleInput(final Question question) {
		// the input value must not be empty
		final String curAnswer = "Q" + question.questionNumber;
		final String xval = context.state.answers.get(curAnswer);

		if (xval == null) {
			hasError = true;
			return;
		}

		if ("".equals(xval)) {
			hasError = true;
			return;
		}

		answered = true;
	}

	/**
	 * Each answer row of the matrix is stored as a bit mask with bit (label - 1) for each checked
	 * label, e.g. labels 1 and 3 give 1 + 4 = 5.
	 */
	private void checkRatingMultiple(final Question curQuestion, final FlowItem item) {
		// Overwrites any hasError set earlier for this question.
		hasError = false; // reset error every time

		for (final int r : curQuestion.answers.keySet()) {
			// rating matrix (radio groups)
			if (!item.shownAnswers.contains(r) || curQuestion.answers.get(r).type != QuestionType.rating) continue;

			double sum = 0;
			boolean found = false;

			for (final int dim : curQuestion.ratingMap.keySet()) {
				// A dimension whose value in item.ratingMasks is 0 is skipped entirely.
				if (item.ratingMasks.get(dim) == 0) continue;

				sum = 0;
				final String answerKey = "Q" + curQuestion.questionNumber + "A" + r + "_" + dim;

				for (final int l : curQuestion.ratingMap.get(dim).getLabelKeys()) {
					final String answerName = answerKey + "_" + l;
					// now we re reading a single radiogroup
					if (!answers.containsKey(answerName)) continue;

					sum += Math.pow(2, (l - 1));
					// The individual checkbox entries are removed so that only the combined mask
					// stays in the state.
					context.state.answers.remove(answerName);
				}

				context.state.answers.put(answerKey, String.valueOf((int) sum));
				item.sum += sum;
				// An empty dimension makes the row invalid, but it is an error only when the
				// question has no quantity rule; otherwise checkQuantity decides.
				if (sum == 0) {
					found = true;
					item.invalidAnswers.add(r);
					continue;
				}

				// check for set bits and verify Count
				for (final int b : curQuestion.ratingMap.get(dim).getLabelKeys()) {
					final int i = (int) Math.pow(2, (b - 1));
					// A label whose bit is flagged must be the only label chosen; e.g. with that
					// label at bit 2, sum 2 passes but 3 fails.
					if (curQuestion.ratingMap.get(dim).isExclusiveColumn(b)) // label may only be chosen alone
						if (sum != i && (i & (int) sum) > 0) // if sum = only bit => ok
						{
							found = true;
							item.invalidAnswers.add(r);
						}
				}
			}

			if (found) {
				if (curQuestion.quantity == null || curQuestion.quantity.equals("")) {
					hasError = true;
				}
			} else {
				// quantity counts the rows where every dimension was valid.
				item.quantity++;
			}
		}

		if (hasError) return;
		answered = true;

	}

	/**
	 * Tables always count as answered; quantity counts the non-empty cells and sum adds their
	 * numeric values, with unparsable cells adding zero.
	 */
	private void sumTable(final Question question, final FlowItem item) {
		answered = true;
		for (final String key : question.answersByKey.keySet()) {
			final String answer = context.state.answers.get(key);

			if (answer == null || answer.equals("")) continue;
			item.quantity++;
			item.sum += CommonUtils.parseDoubleOrZero(answer);

		}
	}

	private void checkSingleChoice(final Question q, final FlowItem item, final Answer answer) {

		final String key = "Q" + q.questionNumber;
		final String answerId = context.state.answers.get(key);

		if (answerId == null || answerId.equals("")) return;
		final Integer answerIndex = CommonUtils.parseIntOrNull(answerId);
		// A non-numeric stored value gives null and matches no answer.
		if (answerIndex == null || answerIndex.intValue() != answer.answerNumber) return;

		answerFound = true;

		// The sum adds the chosen answer id itself, not a score.
		item.sum += CommonUtils.parseDoubleOrZero(answerId);
		answered = true;

	}

	private void checkMultipleChoice(final Question q, final FlowItem item, final Answer answer) {

		final String key = "Q" + q.questionNumber + "A" + answer.answerNumber;
		final String answerId = context.state.answers.get(key);

		// Any value other than "1" is normalised to "0" in the state so that unchecked boxes are
		// stored explicitly.
		if (answerId == null || !"1".equals(answerId)) {
			context.state.answers.put(key, "0");
			return;
		}
		answerFound = true;
		item.sum += CommonUtils.parseDoubleOrZero(answerId);
		answered = true;

	}

	public void validateInput(final Question question, final FlowItem item, final Answer answer) {

		// Table inputs are counted as found without any checks; their values are summed in
		// sumTable.
		if (question.type == QuestionType2.table) {
			answerFound = true;
			return;
		}
		final Translator t = Translator.getInstance();

		boolean answerSet = false;

		final String key = "Q" + question.questionNumber + "A" + answer.answerNumber;
		final String s = context.state.answers.get(key);

		String strError = null;
		String strLenError = null;
		int length = 0;

		if (s == null || s.equals("")) {
			// answer is empty - we need to check if mandatory
			if (answer.mandatory) {
				item.invalidAnswers.add(answer.answerNumber);
				hasError = true;
				item.comment = answer.getErrorText(context.language);
				if (item.comment.equals("")) {
					errorMessage = t.translateKey("errorInputMandatory");
					item.comment = errorMessage;
				}
			}
			// An empty optional input leaves answered unchanged, so a page of only empty optional
			// inputs is not answered unless another check sets it.
			return;
		}

		else {
			// answer has content
			answerSet = true;

			answerFound = true;

			if (answer.inputFormat != null && "email".equals(answer.inputFormat)) {
				// check for valid e-mail
				final EmailValidator ev = new EmailValidator(s);

				if (!ev.isValid()) {
					hasError = true;
					item.invalidAnswers.add(answer.answerNumber);
					item.comment = answer.getErrorText(context.language);
					if (item.comment.equals("")) {
						errorMessage = t.translateFormat("errorEmail", s);
						item.comment = errorMessage;
					}
					return;
				}
			}

			else if (answer.inputFormat != null && ("date".equals(answer.inputFormat)
					|| "datetime".equals(answer.inputFormat) || "time".equals(answer.inputFormat))) {
				if (!DateUtils.isValidDate(answer.inputFormat, s)) {
					hasError = true;
					item.invalidAnswers.add(answer.answerNumber);
					item.comment = answer.getErrorText(context.language);
					if (item.comment.equals("")) {
						errorMessage = t.translateFormat("errorDateTime", s);
						item.comment = errorMessage;
					}
					return;
				}
			}

			// Only the first failing rule records an error; length is checked before numeric, and
			// numeric before integer.
			if (!hasError) {
				if (answer.minLength != null && answer.minLength.intValue() > 0) {

					if (s.length() < answer.minLength.intValue()) {
						hasError = true;
						item.invalidAnswers.add(answer.answerNumber);
						strLenError = "errorMinLength";
						length = answer.minLength.intValue();
					}
				}
			}

			if (!hasError) {
				if (answer.maxLength != null && answer.maxLength.intValue() > 0) {
					if (s.length() > answer.maxLength.intValue()) {
						hasError = true;
						item.invalidAnswers.add(answer.answerNumber);
						strLenError = "errorMaxLength";
						length = answer.maxLength.intValue();
					}
				}
			}

			if (!hasError) {
				if (answer.inputNumeric)
					if (!Pattern.matches("[0-9.-]+", s)) {
						// not numeric at all
						hasError = true;
						item.invalidAnswers.add(answer.answerNumber);
						strError = "errorNumeric";
					} else {
						try {
							Double.valueOf(s);
						} catch (final NumberFormatException e) {
							// not a number at all
							hasError = true;
							item.invalidAnswers.add(answer.answerNumber);

							strError = "errorNumeric";
						}

						// number (decimal, float, integer, doesn't matter)

						if (answer.inputNumericExpression != null)
							if (!context.testCondition(
									answer.inputNumericExpression,
									question.questionNumber,
									CommandType.numeric,
									key)) {
								// but not our restrictions given

								hasError = true;
								item.invalidAnswers.add(answer.answerNumber);
								item.comment = answer.getErrorText(context.language);
								if (item.comment.equals("")) {
									errorMessage = t.translateFormat(
											"errorNumericExpression",
											s,
											CommonUtils.escapeXml(answer.inputNumericExpression.replace(key, "").trim()));
									item.comment = errorMessage;
								}
							}
					}

			}

			if (!hasError && answer.integer)
				try {
					Integer.valueOf(s);
				} catch (final NumberFormatException e) {
					// not a number at all

					hasError = true;
					item.invalidAnswers.add(answer.answerNumber);
					strError = "errorInteger";
				}

			// A custom error text from the answer takes precedence over the translated default
			// message.
			if (strError != null) {
				item.comment = answer.getErrorText(context.language);
				if (item.comment.equals("")) {
					errorMessage = t.translateFormat(strError, s);
					item.comment = errorMessage;
				}
			}
			if (strLenError != null) {
				item.comment = answer.getErrorText(context.language);
				if (item.comment.equals("")) {
					errorMessage = t.translatePlural(strLenError, length);
					item.comment = errorMessage;
				}
			}

			// The value is added even when an error was recorded; non-numeric text adds zero.
			item.sum += CommonUtils.parseDoubleOrZero(s);

			// An answer with an error still sets answered, but hasError keeps the question from
			// passing.
			if (answerSet) answered = true;
			return;

		}
	}

	private void checkRating(final Question curQuestion, final FlowItem item, final Answer answer) {

		boolean found = false;

		for (final int dim : curQuestion.ratingMap.keySet()) {
			if (item.ratingMasks.get(dim) == 0) continue;

			final String answerKey = "Q" + curQuestion.questionNumber + "A" + answer.answerNumber + "_" + dim;

			final String value = context.state.answers.get(answerKey);

			// rating unanswered
			if (value == null || value.equals("")) {
				found = true;
			} else { // check for answer in valid range
				final int labelCount = curQuestion.ratingMap.get(dim).getLabelCount();
				// With one label, any value is accepted without parsing; otherwise a non-numeric
				// value is out of range.
				if (labelCount != 1) { // avoid rating dimension with single label here
					final Integer i = CommonUtils.parseIntOrNull(value);
					if (i == null || i < 1 || i > labelCount) {
						found = true;
						// An out-of-range value is not added to the sum.
						continue;
					}
				}

				item.sum += CommonUtils.parseDoubleOrZero(value);
			}

		}

		if (found) {
			item.invalidAnswers.add(answer.answerNumber);
			if (curQuestion.quantity == null || curQuestion.quantity.equals("")) {
				hasError = true;
			}
		} else {
			answerFound = true;
			answered = true;
		}

	}

	private void checkExclusive(final Question curQuestion, final FlowItem item) {
		if (!answered || hasError) return;

		final Translator t = Translator.getInstance();

		// exclusiveAnswer is set only when an exclusive answer was chosen, so this fails when it was
		// combined with any other answer.
		if (item.exclusiveAnswer != null && item.quantity > 1) {
			// exclusive option cannot be selected, if more than one
			// quantity is given.

			item.comment = curQuestion.getErrorText(context.language);
			if (item.comment.equals("")) {
				final Answer a = curQuestion.answers.get(item.exclusiveAnswer);
				item.comment = t.translateFormat(
						"errorExclusive",
						context.replaceVariables(
								CommonUtils.stripHtml(context.renderQuestionText(a.getText(context.language), curQuestion.questionNumber))));
			}
			hasError = true;
		}
	}

	private void checkQuantity(final Question curQuestion, final FlowItem item) {
		if (hasError) return;

		if (curQuestion.quantity == null) return;

		// "$QUANTITY$" is replaced by the count, e.g. rule "$QUANTITY$ >= 2" with 3 answers is
		// tested as "3 >= 2".
		final String quantity = curQuestion.quantity.replace("$QUANTITY$", item.quantity.toString());

		final Translator t = Translator.getInstance();

		// special cases in case of "Rank ALL Answers" (QuestionType2.ranking) => evaluate number of selected answers
		if (!(curQuestion.type == QuestionType2.ranking && quantity.equals(item.quantity.toString() + " == " + curQuestion.getAnswerCount()))) {
			if (context.testCondition(
					quantity,
					curQuestion.questionNumber,
					CommandType.whatever,
					null)) {
				answered = true;
			} else {
				// quantity condition not met - display error and let user
				// retry
				hasError = true;
				item.comment = curQuestion.getErrorText(context.language);
				if (item.comment.equals("")) {

					item.comment = String.format("%s %s",
							t.translatePlural("answersGiven", item.quantity),
							t.translateFormat("errorQuantity", CommonUtils.escapeXml(curQuestion.quantity.replace("$QUANTITY$", "").trim())));
				}
			}
		} else {
			int answerMatches = 0;
			for (final int a : curQuestion.answers.keySet()) {
				if (curQuestion.answers.get(a).type != QuestionType.ranking) continue;
				if (context
						.testCondition(curQuestion.answers.get(a).showCondition, curQuestion.questionNumber, CommandType.whatever, null)) answerMatches++;
			}
			if (answerMatches == item.quantity.intValue()) {
				answered = true;
			} else {
				// rank all question type and we have got a unanswered but
				// required option
				hasError = true;
				item.comment = curQuestion.getErrorText(context.language);

				if (item.comment.equals("")) {
					item.comment = String.format("%s %s",
							t.translatePlural("answersGiven", item.quantity),
							t.translateFormat("errorQuantity", "== " + answerMatches));
				}
			}
		}
	}

	private void checkSum(final Question curQuestion, final FlowItem item) {

		if (hasError) return;
		if (curQuestion.sum == null) return;

		// Sum rules work like quantity rules, e.g. "$SUM$ == 100" with sum 100.0 is tested as
		// "100.0 == 100".
		final String sum = curQuestion.sum.replace("$SUM$", item.sum.toString());

		if (context.testCondition(
				sum,
				curQuestion.questionNumber,
				CommandType.whatever,
				null)) {
			// ok
		} else {
			// sum condition not met - display error and let user retry
			hasError = true;
			item.comment = curQuestion.getErrorText(context.language);
			if (item.comment.equals("")) {
				String convSum = item.sum.toString();
				// A whole-number sum such as 100.0 is shown as "100".
				if (convSum.endsWith(".0")) convSum = convSum.substring(0, convSum.length() - 2);
				item.comment = Translator.getInstance().translateFormat("errorSum", convSum, CommonUtils.escapeXml(curQuestion.sum.replace("$SUM$", "").trim()));
			}
		}
	}

	private void checkConditions(final Question q, final FlowItem item) {
		// check all conditions in current question item
		// if one fails - we need to display error message

		if (!answered || hasError) return;

		// Only the first failing condition is reported.
		for (int i = 0; i < item.conditions.size(); i++) {
			if (context.testCondition(item.conditions.get(i).getValue(), q.questionNumber, CommandType.iff, "Q" + q.questionNumber)) continue;

			// else: at least one condition failed. we need to display an error
			hasError = true;
			// An answer-level condition uses the answer's error text, falling back to the
			// question's text and then to a generic message.
			if (item.conditions.get(i).getIndex() != null) item.comment = q.answers.get(item.conditions.get(i).getIndex()).getErrorText(context.language);
			if (item.conditions.get(i).getIndex() == null || "".equals(item.comment)) {
				item.comment = q.getErrorText(context.language);
			}

			// failed - display default condition error
			if ("".equals(item.comment)) {
				final String cond = item.conditions.get(i).getValue();

				item.comment = Translator.getInstance().translateFormat(
						"errorCondition",
						context.replaceScriptTags(cond, q.questionNumber).toString());
			}
			return;
		}
	}
}
