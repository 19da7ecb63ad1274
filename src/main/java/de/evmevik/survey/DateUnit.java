/*
 * Lists the units accepted by DateDiff.diffInUnit, matched by exact constant name.
 */
package de.evmevik.survey;

public enum DateUnit {
	second, minute, hour, day, week, month, quarter, year
}
