/*
 * Calls DateDiff.formatDiff with a unit and two date texts in several formats (ISO date, date with
 * time, dd.MM.yyyy, bare time). It checks the returned text: a signed count of whole units, or
 * "false" for an unknown unit.
 */
package de.evmevik.survey;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The timedifference(unit, start, end) of survey conditions: a difference counts whole units, the same either way round. */
class DateDiffTest {

    @Test
    void aDifferenceHasTheSameSizeInBothDirections() {
        assertEquals("1", DateDiff.formatDiff("day", "2024-01-01", "2024-01-02 12:00"));
        assertEquals("-1", DateDiff.formatDiff("day", "2024-01-02 12:00", "2024-01-01"));
        assertEquals("-1", DateDiff.formatDiff("week", "15.01.2024", "2024-01-05"));
        assertEquals("-1", DateDiff.formatDiff("hour", "10:30", "09:00"));
    }

    @Test
    void monthsAndYearsCountOnlyCompletedOnes() {
        // Jan 15 to the next Jan 10 is 11 completed months but 0 years, since the twelfth month
        // ends only on Jan 15.
        assertEquals("11", DateDiff.formatDiff("month", "2024-01-15", "2025-01-10"));
        // This falls one hour short of a full month, so it gives 0.
        assertEquals("0", DateDiff.formatDiff("month", "2024-01-15 10:00", "2024-02-15 09:00"));
        assertEquals("-3", DateDiff.formatDiff("quarter", "2025-01-10", "2024-01-15"));
        assertEquals("0", DateDiff.formatDiff("year", "2024-01-15", "2025-01-10"));
        assertEquals("false", DateDiff.formatDiff("fortnight", "2024-01-01", "2024-01-02"));
    }
}
