/*
 * Maps each weekday to its java.util.Calendar day constant and back. getDay gives the Calendar
 * number, and getName gives the reverse lookup.
 */
package it.prinodor.syncmail.types;

import java.util.Calendar;

public enum DayOfWeek {
	MONDAY(Calendar.MONDAY),
	TUESDAY(Calendar.TUESDAY),
	WEDNESDAY(Calendar.WEDNESDAY),
	THURSDAY(Calendar.THURSDAY),
	FRIDAY(Calendar.FRIDAY),
	SATURDAY(Calendar.SATURDAY),
	SUNDAY(Calendar.SUNDAY);

	private int dayId;
	
	private DayOfWeek(int id) {
		dayId = id;
	}
	
	public int getDay() {
		return dayId;
	}
	
	/**
	 * Reverse of getDay: a value outside Calendar.SUNDAY (1) to Calendar.SATURDAY (7) matches no
	 * case and returns null.
	 */
	public static DayOfWeek getName(int value) {
		DayOfWeek day = null;
		switch (value) {
		case Calendar.SUNDAY:
			day = SUNDAY;
			break;
		case Calendar.MONDAY:
			day = MONDAY;
			break;
		case Calendar.TUESDAY:
            day = TUESDAY;
            break;
		case Calendar.WEDNESDAY:
            day = WEDNESDAY;
            break;
        case Calendar.THURSDAY:
            day = THURSDAY;
            break;
        case Calendar.FRIDAY:
            day = FRIDAY;
            break;
        case Calendar.SATURDAY:
            day = SATURDAY;
            break;
		}
		return day;
	}
}
