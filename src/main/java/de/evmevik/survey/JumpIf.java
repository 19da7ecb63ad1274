/*
 * Holds a jump rule's expression and targets; toString shows the screenout target when set,
 * otherwise the jump target.
 */
package de.evmevik.survey;

class JumpIf {

	int questionNumber;
	String expression;
	Integer jumpTarget;
	Integer screenoutTarget;
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("   Jumpif:");
		result.append("\n   - Expression: ").append(expression);
		if (screenoutTarget!=null) {
			result.append("\n   - Screenout: ").append(screenoutTarget);
		} else {
			result.append("\n   - Jump: ").append(jumpTarget);
		}
		return result.toString();		
	}

}
