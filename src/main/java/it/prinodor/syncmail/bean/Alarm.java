/*
 * Holds one alarm of the schedule in memory: which account and authority it acts on, when it
 * fires, and whether it starts or stops sync. The pendingIntent field is not a PendingIntent but
 * the request code that AlarmReceiver.setAlarm returns; cancelAlarm rebuilds the PendingIntent
 * from it. The id and the active flags are changed through setters after construction.
 */
package it.prinodor.syncmail.bean;

import android.accounts.Account;

import it.prinodor.syncmail.types.DayOfWeek;

/**
 * One scheduled start (action true) or stop (action false) of an account's authority on a weekday.
 * Active day and active default to true, as the alarm table's columns do.
 */
public class Alarm {

    private Account account;
    private String authority;
    private DayOfWeek dayOfWeek;
    /**
     * Used as Calendar.HOUR_OF_DAY and MINUTE by AlarmReceiver.setAlarm; no range is checked here.
     */
    private int hourDay;
    private int minuteDay;
    private boolean action;
    /**
     * A request code; 0 means no system alarm is set.
     */
    private int pendingIntent;
    /**
     * Stays 0 until setIdAlarm is called.
     */
    private long idAlarm;
    private boolean activeDay = true;
    private boolean active = true;

    /**
     * Leaves pendingIntent and idAlarm at 0; use the other constructor when a request code is
     * already known.
     */
    public Alarm(Account aAccount, String aAuthority, DayOfWeek aDayOfWeek, int aHourDay, int aMinuteDay, boolean aAction) {
        account = aAccount;
        authority = aAuthority;
        dayOfWeek = aDayOfWeek;
        hourDay = aHourDay;
        minuteDay = aMinuteDay;
        action = aAction;
    }

    public Alarm(Account aAccount, String aAuthority, DayOfWeek aDayOfWeek, int aHourDay, int aMinuteDay, boolean aAction, int aPendingIntent) {
        this(aAccount, aAuthority, aDayOfWeek, aHourDay, aMinuteDay, aAction);
        pendingIntent = aPendingIntent;
    }

    /**
     * Both account getters read the Account directly, so an alarm built with a null account throws
     * here.
     */
    public String getAccountName() {
        return account.name;
    }

    public String getAccountType() {
        return account.type;
    }

    public String getAuthority() {
        return authority;
    }

    public boolean getAction() {
        return action;
    }

    public DayOfWeek getDayOfWeek() {
        return dayOfWeek;
    }

    public int getHourDay() {
        return hourDay;
    }

    public int getMinuteDay() {
        return minuteDay;
    }

    public int getPendingIntent() {
        return pendingIntent;
    }

    public void setPendingIntent(int aPendingIntent) {
        pendingIntent = aPendingIntent;
    }

    public long getIdAlarm() {
        return idAlarm;
    }

    public void setIdAlarm(long aIdAlarm) {
        idAlarm = aIdAlarm;
    }

    public boolean getActiveDay() {
        return activeDay;
    }

    public void setActiveDay(boolean aActiveDay) {
        activeDay = aActiveDay;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean aActive) {
        active = aActive;
    }
}
