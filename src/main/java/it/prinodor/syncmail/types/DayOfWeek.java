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
	 * Inverse of getDay: maps a Calendar day number (1 = Sunday through 7 = Saturday) to its
	 * constant. Any other value returns null.
	 */
	public static DayOfWeek getName(int value) {
		DayOfWeek day = null;
		switch (value) {
		case 1:
			day = SUNDAY;
			break;
		case 2:
			day = MONDAY;
			break;
		case 3:
            day = TUESDAY;
            break;
		case 4:
            day = WEDNESDAY;
            break;
        case 5:
            day = THURSDAY;
            break;
        case 6:
            day = FRIDAY;
            break;
        case 7:
            day = SATURDAY;
            break;
		}
		return day;
	}
}
