/*
 * Stores sync schedule alarms in an SQLite table named alarm and converts its rows to and from
 * Alarm objects. Each row ties an account (name and type) and an authority to a day of week, an
 * hour and minute, an action where 1 starts and 0 stops, and active-day and enabled flags. Readers
 * build a SQL string, run it through the ConnectionManager singleton taken from the Context, walk
 * the Cursor and close it. Writers fill ContentValues from an Alarm's getters and call insert,
 * update or delete helpers keyed on idalarm. onCreate and onUpgrade get a SQLiteDatabase, and
 * onUpgrade rewrites rows through the same reader and writer methods.
 */
package it.prinodor.syncmail.db;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import it.prinodor.syncmail.bean.Alarm;
import it.prinodor.syncmail.bean.SyncManager;
import it.prinodor.syncmail.types.DayOfWeek;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds only static members and is never instantiated here; every method looks up its own
 * ConnectionManager instead of sharing state between calls.
 */
public class AlarmDbManager
{
	private static final String TAG = "MYSQL_AlarmManager";

	/**
	 * The same name is written literally inside CREATE_QUERY and DROP_QUERY, so renaming the table
	 * means changing those strings too.
	 */
	private static final String TABLE_NAME = "alarm";
	/**
	 * Column names serve as SQL text, ContentValues keys and Cursor lookups; CREATE_QUERY is built
	 * from them when the class loads, so changing one renames the created column.
	 */
	public static String ID_ALARM = "idalarm";
	public static String ACCOUNT_NAME = "account_name";
	public static String ACCOUNT_TYPE = "account_type";
	public static String AUTHORITY = "authority";
	public static String ACTION = "action"; // 1=> START 0=> STOP
	/**
	 * Holds the int from DayOfWeek.getDay(), which the readers turn back into a DayOfWeek with
	 * DayOfWeek.getName.
	 */
	public static String DAY_OF_WEEK = "day_of_week";
	public static String HOUR_OF_DAY = "hour_of_day";
	public static String MINUTE_OF_DAY = "minute_of_day";
	public static String PENDING_INTENT = "pending_intent";
	/**
	 * Defaults to 1 in the schema; readers map 1 to true and any other value to false.
	 */
	public static String ACTIVE_DAY = "active_day";
	/**
	 * Defaults to 1 in the schema; account readers select on ENABLED = 1 or ENABLED = 0 to split
	 * enabled from disabled rows.
	 */
	public static String ENABLED = "enabled";
	// SQL to create table
	private static final String CREATE_QUERY = "create table if not exists alarm (" + ID_ALARM
												+ " INTEGER PRIMARY KEY AUTOINCREMENT                           NOT NULL, "
			+ ACCOUNT_NAME + " VARCHAR NOT NULL, " + ACCOUNT_TYPE + " VARCHAR NOT NULL, " + AUTHORITY
			+ " VARCHAR NOT NULL, " + ACTION + " INTEGER NOT NULL, " + DAY_OF_WEEK + " INTEGER NOT NULL,"
			+ HOUR_OF_DAY + " INTEGER NOT NULL DEFAULT 0, " + MINUTE_OF_DAY + " INTEGER NOT NULL DEFAULT 0,"
			+ PENDING_INTENT + " INTEGER NOT NULL DEFAULT 0," + ACTIVE_DAY + " INTEGER NOT NULL DEFAULT 1," +
			ENABLED + " INTEGER NOT NULL DEFAULT 1,"
			+ "CONSTRAINT 'unique' UNIQUE  (" + ACCOUNT_NAME + ", " + ACCOUNT_TYPE + ", " + AUTHORITY + ", " + ACTION
			+ ", " + DAY_OF_WEEK + ") );";
	/**
	 * Projection that getAlarm passes to getSingleRow; every column read back there by name has to
	 * be listed here, or getColumnIndex finds nothing.
	 */
	private static final String[] COLUMNS =
	{
		ID_ALARM,
			ACCOUNT_NAME,
			ACCOUNT_TYPE,
			AUTHORITY,
			ACTION,
			DAY_OF_WEEK,
			HOUR_OF_DAY,
			MINUTE_OF_DAY,
			PENDING_INTENT,
			ACTIVE_DAY,
			ENABLED
	};
	// SQL to drop table
	private static final String DROP_QUERY = "DROP TABLE IF EXISTS alarm";

	// Raddoppia gli apici per poter usare il valore dentro un letterale SQL
	private static String escape(String value)
	{
		// Doubling quotes keeps a value inside its SQL literal: O'Neil becomes O''Neil, which
		// SQLite reads as O'Neil within the quotes. A null passes through, and the callers' string
		// concatenation then writes the word null into the query.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Runs CREATE_QUERY, whose UNIQUE constraint allows one row per account name, type, authority,
	 * action and day, so an account and authority have at most one start and one stop row per day;
	 * a second insert with the same five values fails. A failure is only logged, and later queries
	 * then end in their own catch branches.
	 */
	public static void onCreate(SQLiteDatabase db)
	{
		try
		{
			db.execSQL(CREATE_QUERY);
			Log.d(TAG, "onCreate() -> Tabella allarmi creata correttamente");
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			Log.e(TAG, "onCreate() -> ERRORE creazione tabella Allarmi -> " + e.getMessage());
		}
	}

	/**
	 * Reads every row whatever its ENABLED value, unlike the per-account readers. Returns null if
	 * the query throws, an empty list if the table is empty, and skips rows whose stored day does
	 * not map to a DayOfWeek.
	 */
	public static ArrayList<Alarm> getAllAlarms(Context context)
	{
		ArrayList<Alarm> result = new ArrayList<Alarm>();
		Alarm currentAlarm = null;
		String query = "Select * from " + TABLE_NAME + ";";
		Cursor fetchedResult;
		ConnectionManager connectionManager = ConnectionManager.getInstance(context);
		try
		{
			fetchedResult = connectionManager.executeQuery(query);
		}
		catch (Exception sqle)
		{
			Log.e(TAG, "Tabella " + TABLE_NAME + " seems to be not defined -> " + sqle.getMessage());
			return null;
		}
		// moveToFirst is false on an empty cursor, so the do-while body runs only when at least
		// one row exists.
		if (fetchedResult != null && fetchedResult.moveToFirst())
		{
			do
			{
				// recupero tutte le informazioni dalla riga del DB
				int id = fetchedResult.getInt(fetchedResult.getColumnIndex(ID_ALARM));
				String accountName = fetchedResult.getString(fetchedResult.getColumnIndex(ACCOUNT_NAME));
				String accountType = fetchedResult.getString(fetchedResult.getColumnIndex(ACCOUNT_TYPE));
				String authority = fetchedResult.getString(fetchedResult.getColumnIndex(AUTHORITY));
				int action = fetchedResult.getInt(fetchedResult.getColumnIndex(ACTION));
				int dayOfWeek = fetchedResult.getInt(fetchedResult.getColumnIndex(DAY_OF_WEEK));
				int hourOfDay = fetchedResult.getInt(fetchedResult.getColumnIndex(HOUR_OF_DAY));
				int minuteOfDay = fetchedResult.getInt(fetchedResult.getColumnIndex(MINUTE_OF_DAY));
				int pendingIntent = fetchedResult.getInt(fetchedResult.getColumnIndex(PENDING_INTENT));
				int activeDayInt = fetchedResult.getInt(fetchedResult.getColumnIndex(ACTIVE_DAY));
				int isActiveInt = fetchedResult.getInt(fetchedResult.getColumnIndex(ENABLED));
				boolean activeDay;
				boolean isActive;
				if (activeDayInt == 1)
					activeDay = true;
				else
					activeDay = false;
				// A stored -1 counts as enabled; after this mapping only 1 gives true. For example
				// -1 becomes 1 and true, 0 gives false, 2 gives false.
				if (isActiveInt == -1 /* DEFAULT */)
					isActiveInt = 1;
				if (isActiveInt == 1)
					isActive = true;
				else
					isActive = false;

				Account account = new Account(accountName, accountType);
				boolean actionBool;
				if (action == 1)
					actionBool = true;
				else
					actionBool = false;

				// An unknown day number makes getName return null; that row is logged and left
				// out, and the loop carries on with the next row despite the log text.
				DayOfWeek day = DayOfWeek.getName(dayOfWeek);
				if (day == null)
					Log.d(TAG, "The DAY acquired from DB is not valid -> ABORTING");
				else
				{
					// This constructor takes the pending-intent value directly; the per-account
					// readers use the six-argument constructor and set it afterwards.
					currentAlarm = new Alarm(account, authority, day, hourOfDay, minuteOfDay, actionBool, pendingIntent);
					currentAlarm.setIdAlarm(id);
					currentAlarm.setActiveDay(activeDay);
					currentAlarm.setActive(isActive);
					result.add(currentAlarm);
				}
			}
			while (fetchedResult.moveToNext());
		}
		// The cursor is closed once all rows are read; a null cursor is returned as an empty list
		// rather than null.
		if (fetchedResult != null)
			fetchedResult.close();
		return result;
	}

	/**
	 * Returns only enabled rows of one account. It does not call setActive, so the returned
	 * objects carry whatever active state Alarm's constructor gives them.
	 */
	public static ArrayList<Alarm> getAllAccountAlarms(Context context, Account aAccount)
	{
		ArrayList<Alarm> result = new ArrayList<Alarm>();
		Alarm currentAlarm = null;
		// LIKE in SQLite treats % and _ in the escaped name or type as wildcards and compares
		// ASCII letters without regard to case, so this match is looser than equality.
		String query = "Select * from " + TABLE_NAME + " WHERE " + ACCOUNT_NAME + " like '" + escape(aAccount.name) + "' AND "
												+ ACCOUNT_TYPE + " like '" + escape(aAccount.type) + "' AND " +
												ENABLED + " = 1;";
		Cursor fetchedResult;
		ConnectionManager connectionManager = ConnectionManager.getInstance(context);
		try
		{
			fetchedResult = connectionManager.executeQuery(query);
		}
		catch (Exception sqle)
		{
			Log.e(TAG, "Tabella " + TABLE_NAME + " seems to be not defined -> " + sqle.getMessage());
			return null;
		}
		if (fetchedResult != null && fetchedResult.moveToFirst())
		{
			do
			{
				// recupero tutte le informazioni dalla riga del DB
				int id = fetchedResult.getInt(fetchedResult.getColumnIndex(ID_ALARM));
				String accountName = fetchedResult.getString(fetchedResult.getColumnIndex(ACCOUNT_NAME));
				String accountType = fetchedResult.getString(fetchedResult.getColumnIndex(ACCOUNT_TYPE));
				String authority = fetchedResult.getString(fetchedResult.getColumnIndex(AUTHORITY));
				int action = fetchedResult.getInt(fetchedResult.getColumnIndex(ACTION));
				int dayOfWeek = fetchedResult.getInt(fetchedResult.getColumnIndex(DAY_OF_WEEK));
				int hourOfDay = fetchedResult.getInt(fetchedResult.getColumnIndex(HOUR_OF_DAY));
				int minuteOfDay = fetchedResult.getInt(fetchedResult.getColumnIndex(MINUTE_OF_DAY));
				int pendingIntent = fetchedResult.getInt(fetchedResult.getColumnIndex(PENDING_INTENT));
				int activeDayInt = fetchedResult.getInt(fetchedResult.getColumnIndex(ACTIVE_DAY));
				boolean activeDay;
				if (activeDayInt == 1)
					activeDay = true;
				else
					activeDay = false;

				Account account = new Account(accountName, accountType);
				boolean actionBool;
				if (action == 1)
					actionBool = true;
				else
					actionBool = false;
				DayOfWeek day = DayOfWeek.getName(dayOfWeek);
				if (day == null)
					Log.d(TAG, "The DAY acquired from DB is not valid -> ABORTING");
				else
				{
					// The six-argument constructor leaves out the pending-intent value, so
					// setPendingIntent below must follow for the stored value to reach the object.
					currentAlarm = new Alarm(account, authority, day, hourOfDay, minuteOfDay, actionBool);
					// Setto le restanti variabili non passate al costruttore
					currentAlarm.setIdAlarm(id);
					currentAlarm.setPendingIntent(pendingIntent);
					currentAlarm.setActiveDay(activeDay);
					result.add(currentAlarm);
				}
			}
			while (fetchedResult.moveToNext());
		}
		if (fetchedResult != null)
			fetchedResult.close();
		return result;
	}

	// Metodo per ottenere la lista aggiornata degli allarmi disabilitati per un account
	public static ArrayList<Alarm> getAllAccountDisabledAlarms(Context context, Account aAccount)
	{
		// Differs from getAllAccountAlarms only in selecting ENABLED = 0; deleteAllAccountAlarm
		// runs both so that rows with either flag value are removed.
		ArrayList<Alarm> result = new ArrayList<Alarm>();
		Alarm currentAlarm = null;
		String query = "Select * from " + TABLE_NAME + " WHERE " + ACCOUNT_NAME + " like '" + escape(aAccount.name) + "' AND "
												+ ACCOUNT_TYPE + " like '" + escape(aAccount.type) + "' AND " + ENABLED + " = 0;";
		Cursor fetchedResult;
		ConnectionManager connectionManager = ConnectionManager.getInstance(context);
		try
		{
			fetchedResult = connectionManager.executeQuery(query);
		}
		catch (Exception sqle)
		{
			Log.e(TAG, "Tabella " + TABLE_NAME + " seems to be not defined -> " + sqle.getMessage());
			return null;
		}
		if (fetchedResult != null && fetchedResult.moveToFirst())
		{
			do
			{
				// recupero tutte le informazioni dalla riga del DB
				int id = fetchedResult.getInt(fetchedResult.getColumnIndex(ID_ALARM));
				String accountName = fetchedResult.getString(fetchedResult.getColumnIndex(ACCOUNT_NAME));
				String accountType = fetchedResult.getString(fetchedResult.getColumnIndex(ACCOUNT_TYPE));
				String authority = fetchedResult.getString(fetchedResult.getColumnIndex(AUTHORITY));
				int action = fetchedResult.getInt(fetchedResult.getColumnIndex(ACTION));
				int dayOfWeek = fetchedResult.getInt(fetchedResult.getColumnIndex(DAY_OF_WEEK));
				int hourOfDay = fetchedResult.getInt(fetchedResult.getColumnIndex(HOUR_OF_DAY));
				int minuteOfDay = fetchedResult.getInt(fetchedResult.getColumnIndex(MINUTE_OF_DAY));
				int pendingIntent = fetchedResult.getInt(fetchedResult.getColumnIndex(PENDING_INTENT));
				int activeDayInt = fetchedResult.getInt(fetchedResult.getColumnIndex(ACTIVE_DAY));
				boolean activeDay;
				if (activeDayInt == 1)
					activeDay = true;
				else
					activeDay = false;

				Account account = new Account(accountName, accountType);
				boolean actionBool;
				if (action == 1)
					actionBool = true;
				else
					actionBool = false;
				DayOfWeek day = DayOfWeek.getName(dayOfWeek);
				if (day == null)
					Log.d(TAG, "The DAY acquired from DB is not valid -> ABORTING");
				else
				{
					currentAlarm = new Alarm(account, authority, day, hourOfDay, minuteOfDay, actionBool);
					// Setto le restanti variabili non passate al costruttore
					currentAlarm.setIdAlarm(id);
					currentAlarm.setPendingIntent(pendingIntent);
					currentAlarm.setActiveDay(activeDay);
					result.add(currentAlarm);
				}
			}
			while (fetchedResult.moveToNext());
		}
		if (fetchedResult != null)
			fetchedResult.close();
		return result;
	}

	/**
	 * Collects the distinct days on which the account has rows with ACTIVE_DAY = 1, for any
	 * authority, action or enabled state; the query sets no ORDER BY, so the order is whatever
	 * SQLite returns.
	 */
	public static ArrayList<DayOfWeek> getAccountDayList(Context context, Account aAccount)
	{
		ArrayList<DayOfWeek> result = new ArrayList<DayOfWeek>();
		// DISTINCT over the day column alone means a day that has both a start and a stop row
		// appears once.
		String query = "Select DISTINCT " + DAY_OF_WEEK + " from " + TABLE_NAME + " WHERE " + ACCOUNT_NAME + " like '"
												+ escape(aAccount.name) + "' AND " + ACCOUNT_TYPE + " like '" + escape(aAccount.type) + "' AND "
												+ ACTIVE_DAY + " = 1;";
		Cursor fetchedResult;
		ConnectionManager connectionManager = ConnectionManager.getInstance(context);
		try
		{
			fetchedResult = connectionManager.executeQuery(query);
		}
		catch (Exception sqle)
		{
			Log.e(TAG, "Tabella " + TABLE_NAME + " seems to be not defined -> " + sqle.getMessage());
			return null;
		}
		if (fetchedResult != null && fetchedResult.moveToFirst())
		{
			do
			{
				int dayOfWeek = fetchedResult.getInt(fetchedResult.getColumnIndex(DAY_OF_WEEK));
				DayOfWeek day = DayOfWeek.getName(dayOfWeek);
				if (day == null)
					Log.d(TAG, "Impossibile reperire la lista dei GIORNI -> ABORTING");
				else
					result.add(day);
			}
			while (fetchedResult.moveToNext());
		}
		if (fetchedResult != null)
			fetchedResult.close();
		return result;
	}

	/**
	 * Earliest hour among the account's enabled start rows (ACTION = 1) for one authority on
	 * active days; the minutes are ignored, so 8:45 and 9:10 give 8. Returns 0 if the query throws
	 * and -1 only if no cursor row is read.
	 */
	public static int getAccountStartHour(Context context, Account aAccount, String authority)
	{
		int result = -1;
		String query = "Select MIN(" + HOUR_OF_DAY + ") from " + TABLE_NAME + " WHERE " + ACCOUNT_NAME + " like '"
												+ escape(aAccount.name) + "' AND " + ACCOUNT_TYPE + " like '" + escape(aAccount.type) + "' AND "
												+ AUTHORITY + " like '" + escape(authority) + "' AND " + ACTION + " = 1 AND "
												+ ACTIVE_DAY + " = 1 AND " + ENABLED + " = 1;";
		Cursor fetchedResult;
		ConnectionManager connectionManager = ConnectionManager.getInstance(context);
		try
		{
			fetchedResult = connectionManager.executeQuery(query);
		}
		catch (Exception sqle)
		{
			Log.e(TAG, "Tabella " + TABLE_NAME + " seems to be not defined -> " + sqle.getMessage());
			return 0;
		}
		if (fetchedResult != null && fetchedResult.moveToFirst())
		{
			do
			{
				// An aggregate query with no GROUP BY yields exactly one row in SQLite, so this
				// loop runs once and the last value read is the result.
				result = fetchedResult.getInt(0);
			}
			while (fetchedResult.moveToNext());
		}
		if (fetchedResult != null)
			fetchedResult.close();
		return result;
	}

	// Metodo per chiedere al DB quali account hanno allarmi attivi
	public static ArrayList<Account> getManagedAccount(Context context)
	{
		// Returns the distinct name and type pairs that have at least one enabled row. On a query
		// exception it returns the empty list rather than null, so onUpgrade can call contains on
		// it directly.
		ArrayList<Account> accounts = new ArrayList<Account>();
		Account account;
		String query = "SELECT DISTINCT " + ACCOUNT_NAME + ", " + ACCOUNT_TYPE + " FROM " + TABLE_NAME + " WHERE "
		+ ENABLED + " = 1;";
		Cursor fetchedResult;
		ConnectionManager connectionManager = ConnectionManager.getInstance(context);
		try
		{
			fetchedResult = connectionManager.executeQuery(query);
		}
		catch (Exception sqle)
		{
			Log.e(TAG, "Tabella " + TABLE_NAME + " seems to be not defined -> " + sqle.getMessage());
			return accounts;
		}
		if (fetchedResult != null && fetchedResult.moveToFirst())
		{
			do
			{
				String accountName = fetchedResult.getString(fetchedResult.getColumnIndex(ACCOUNT_NAME));
				String accountType = fetchedResult.getString(fetchedResult.getColumnIndex(ACCOUNT_TYPE));
				account = new Account(accountName, accountType);
				accounts.add(account);
			}
			while (fetchedResult.moveToNext());
		}
		if (fetchedResult != null)
			fetchedResult.close();
		return accounts;
	}

	/**
	 * Same as the three-argument form but over every authority and without the ENABLED filter;
	 * only ACTION = 1 and ACTIVE_DAY = 1 restrict the rows.
	 */
	public static int getAccountStartHour(Context context, Account aAccount)
	{
		int result = -1;
		String query = "Select MIN(" + HOUR_OF_DAY + ") from " + TABLE_NAME + " WHERE " + ACCOUNT_NAME + " like '"
												+ escape(aAccount.name) + "' AND " + ACCOUNT_TYPE + " like '" + escape(aAccount.type)
												+ "' AND " + ACTION + " = 1 AND " + ACTIVE_DAY + " = 1;";
		Cursor fetchedResult;
		ConnectionManager connectionManager = ConnectionManager.getInstance(context);
		try
		{
			fetchedResult = connectionManager.executeQuery(query);
		}
		catch (Exception sqle)
		{
			Log.e(TAG, "Tabella " + TABLE_NAME + " seems to be not defined -> " + sqle.getMessage());
			return 0;
		}
		if (fetchedResult != null && fetchedResult.moveToFirst())
		{
			do
			{
				result = fetchedResult.getInt(0);
			}
			while (fetchedResult.moveToNext());
		}
		if (fetchedResult != null)
			fetchedResult.close();
		return result;
	}

	/**
	 * The minute of the earliest start time, over the rows that getAccountStartHour reads. For
	 * example, start alarms at 8:45 and 9:10 give hour 8 there and minute 45 here.
	 */
	public static int getAccountStartMinute(Context context, Account aAccount, String aAuthority)
	{
		int result = -1;
		// Turning each time into minutes since midnight lets MIN pick the earliest full time
		// before taking the minute. Start rows at 9:10 and 8:45 give 550 and 525, MIN is 525, and
		// 525 % 60 is 45; MIN over the minute column alone would give 10 instead.
		String query = "Select MIN(" + HOUR_OF_DAY + " * 60 + " + MINUTE_OF_DAY + ") % 60 from " + TABLE_NAME + " WHERE " + ACCOUNT_NAME + " like '"
												+ escape(aAccount.name) + "' AND " + ACCOUNT_TYPE + " like '" + escape(aAccount.type) + "' AND "
												+ AUTHORITY + " like '" + escape(aAuthority) + "' AND " + ACTION + " = 1 AND "
												+ ACTIVE_DAY + " = 1 AND " + ENABLED + " = 1;";
		Cursor fetchedResult;
		ConnectionManager connectionManager = ConnectionManager.getInstance(context);
		try
		{
			fetchedResult = connectionManager.executeQuery(query);
		}
		catch (Exception sqle)
		{
			Log.e(TAG, "Tabella " + TABLE_NAME + " seems to be not defined -> " + sqle.getMessage());
			return 0;
		}
		if (fetchedResult != null && fetchedResult.moveToFirst())
		{
			do
			{
				result = fetchedResult.getInt(0);
			}
			while (fetchedResult.moveToNext());
		}
		if (fetchedResult != null)
			fetchedResult.close();
		return result;
	}

	/**
	 * Minute of the earliest start time over all authorities, active days only, enabled or not.
	 */
	public static int getAccountStartMinute(Context context, Account aAccount)
	{
		int result = -1;
		// Uses the same minutes-since-midnight formula as the three-argument form, but with the
		// filters of the two-argument getAccountStartHour, so both halves of a start time come
		// from the same row set.
		String query = "Select MIN(" + HOUR_OF_DAY + " * 60 + " + MINUTE_OF_DAY + ") % 60 from " + TABLE_NAME + " WHERE " + ACCOUNT_NAME + " like '"
												+ escape(aAccount.name) + "' AND " + ACCOUNT_TYPE + " like '" + escape(aAccount.type)
												+ "' AND " + ACTION + " = 1 AND " + ACTIVE_DAY + " = 1;";
		Cursor fetchedResult;
		ConnectionManager connectionManager = ConnectionManager.getInstance(context);
		try
		{
			fetchedResult = connectionManager.executeQuery(query);
		}
		catch (Exception sqle)
		{
			Log.e(TAG, "Tabella " + TABLE_NAME + " seems to be not defined -> " + sqle.getMessage());
			return 0;
		}
		if (fetchedResult != null && fetchedResult.moveToFirst())
		{
			do
			{
				result = fetchedResult.getInt(0);
			}
			while (fetchedResult.moveToNext());
		}
		if (fetchedResult != null)
			fetchedResult.close();
		return result;
	}

	/**
	 * Earliest hour among stop rows (ACTION = 0) for one authority, with no ACTIVE_DAY or ENABLED
	 * filter. Like the start methods it returns 0 when the query throws and -1 only if no row is
	 * read.
	 */
	public static int getAccountEndHour(Context context, Account aAccount, String authority)
	{
		int result = -1;
		String query = "Select MIN(" + HOUR_OF_DAY + ") from " + TABLE_NAME + " WHERE " + ACCOUNT_NAME + " like '"
												+ escape(aAccount.name) + "' AND " + ACCOUNT_TYPE + " like '" + escape(aAccount.type) + "' AND "
												+ AUTHORITY + " like '" + escape(authority) + "' AND " + ACTION + " = 0;";
		Cursor fetchedResult;
		ConnectionManager connectionManager = ConnectionManager.getInstance(context);
		try
		{
			fetchedResult = connectionManager.executeQuery(query);
		}
		catch (Exception sqle)
		{
			Log.e(TAG, "Tabella " + TABLE_NAME + " seems to be not defined -> " + sqle.getMessage());
			return 0;
		}
		if (fetchedResult != null && fetchedResult.moveToFirst())
		{
			do
			{
				result = fetchedResult.getInt(0);
			}
			while (fetchedResult.moveToNext());
		}
		if (fetchedResult != null)
			fetchedResult.close();
		return result;
	}

	public static int getAccountEndHour(Context context, Account aAccount)
	{
		int result = -1;
		// Adds ACTIVE_DAY = 1 to the two-argument stop query, covering all authorities of the
		// account.
		String query = "Select MIN(" + HOUR_OF_DAY + ") from " + TABLE_NAME + " WHERE " + ACCOUNT_NAME + " like '"
												+ escape(aAccount.name) + "' AND " + ACCOUNT_TYPE + " like '" + escape(aAccount.type)
												+ "' AND " + ACTION + " = 0 AND " + ACTIVE_DAY + " = 1;";
		Cursor fetchedResult;
		ConnectionManager connectionManager = ConnectionManager.getInstance(context);
		try
		{
			fetchedResult = connectionManager.executeQuery(query);
		}
		catch (Exception sqle)
		{
			Log.e(TAG, "Tabella " + TABLE_NAME + " seems to be not defined -> " + sqle.getMessage());
			return 0;
		}
		if (fetchedResult != null && fetchedResult.moveToFirst())
		{
			do
			{
				result = fetchedResult.getInt(0);
			}
			while (fetchedResult.moveToNext());
		}
		if (fetchedResult != null)
			fetchedResult.close();
		return result;
	}

	/**
	 * The minute of the earliest stop time. For example, stops at 17:30 and 18:05 give hour 17 and
	 * minute 30. There is no ACTIVE_DAY or ENABLED filter here.
	 */
	public static int getAccountEndMinute(Context context, Account aAccount, String aAuthority)
	{
		int result = -1;
		// Stop rows at 17:30 and 18:05 become 1050 and 1085 minutes; MIN is 1050 and 1050 % 60 is
		// 30, which pairs with hour 17 from getAccountEndHour.
		String query = "Select MIN(" + HOUR_OF_DAY + " * 60 + " + MINUTE_OF_DAY + ") % 60 from " + TABLE_NAME + " WHERE " + ACCOUNT_NAME + " like '"
												+ escape(aAccount.name) + "' AND " + ACCOUNT_TYPE + " like '" + escape(aAccount.type) + "' AND "
												+ AUTHORITY + " like '" + escape(aAuthority) + "' AND " + ACTION + " = 0;";
		Cursor fetchedResult;
		ConnectionManager connectionManager = ConnectionManager.getInstance(context);
		try
		{
			fetchedResult = connectionManager.executeQuery(query);
		}
		catch (Exception sqle)
		{
			Log.e(TAG, "Tabella " + TABLE_NAME + " seems to be not defined -> " + sqle.getMessage());
			return 0;
		}
		if (fetchedResult != null && fetchedResult.moveToFirst())
		{
			do
			{
				result = fetchedResult.getInt(0);
			}
			while (fetchedResult.moveToNext());
		}
		if (fetchedResult != null)
			fetchedResult.close();
		return result;
	}

	/**
	 * Minute of the earliest stop time over all authorities, active days only.
	 */
	public static int getAccountEndMinute(Context context, Account aAccount)
	{
		int result = -1;
		// Filters match the two-argument getAccountEndHour, so hour and minute describe the same
		// earliest stop.
		String query = "Select MIN(" + HOUR_OF_DAY + " * 60 + " + MINUTE_OF_DAY + ") % 60 from " + TABLE_NAME + " WHERE " + ACCOUNT_NAME + " like '"
												+ escape(aAccount.name) + "' AND " + ACCOUNT_TYPE + " like '" + escape(aAccount.type)
												+ "' AND " + ACTION + " = 0 AND " + ACTIVE_DAY + " = 1;";
		Cursor fetchedResult;
		ConnectionManager connectionManager = ConnectionManager.getInstance(context);
		try
		{
			fetchedResult = connectionManager.executeQuery(query);
		}
		catch (Exception sqle)
		{
			Log.e(TAG, "Tabella " + TABLE_NAME + " seems to be not defined -> " + sqle.getMessage());
			return 0;
		}
		if (fetchedResult != null && fetchedResult.moveToFirst())
		{
			do
			{
				result = fetchedResult.getInt(0);
			}
			while (fetchedResult.moveToNext());
		}
		if (fetchedResult != null)
			fetchedResult.close();
		return result;
	}

	/**
	 * Counts the enabled rows of one account and authority, start and stop together; COUNT returns
	 * a single row, so an account with no such rows gives 0, the same value a query exception
	 * gives.
	 */
	public static int getAccountAlarmCount(Context context, Account aAccount, String aAuthority)
	{
		int result = -1;
		String query = "Select COUNT(*) from " + TABLE_NAME + " WHERE " + ACCOUNT_NAME + " like '" + escape(aAccount.name)
												+ "' AND " + ACCOUNT_TYPE + " like '" + escape(aAccount.type) + "' AND " + AUTHORITY
												+ " like '" + escape(aAuthority) + "' AND " +
												ENABLED + " = 1;";
		Cursor fetchedResult;
		ConnectionManager connectionManager = ConnectionManager.getInstance(context);
		try
		{
			fetchedResult = connectionManager.executeQuery(query);
		}
		catch (Exception sqle)
		{
			Log.e(TAG, "Tabella " + TABLE_NAME + " seems to be not defined -> " + sqle.getMessage());
			return 0;
		}
		if (fetchedResult != null && fetchedResult.moveToFirst())
		{
			do
			{
				result = fetchedResult.getInt(0);
			}
			while (fetchedResult.moveToNext());
		}
		if (fetchedResult != null)
			fetchedResult.close();
		return result;
	}

	/**
	 * Counts enabled rows over all authorities of the account.
	 */
	public static int getAccountAlarmCount(Context context, Account aAccount)
	{
		int result = -1;
		String query = "Select COUNT(*) from " + TABLE_NAME + " WHERE " + ACCOUNT_NAME + " like '" + escape(aAccount.name)
												+ "' AND " + ACCOUNT_TYPE + " like '" + escape(aAccount.type) + "' AND "
												+ ENABLED + " = 1;";
		Cursor fetchedResult;
		ConnectionManager connectionManager = ConnectionManager.getInstance(context);
		try
		{
			fetchedResult = connectionManager.executeQuery(query);
		}
		catch (Exception sqle)
		{
			Log.e(TAG, "Tabella " + TABLE_NAME + " seems to be not defined -> " + sqle.getMessage());
			return 0;
		}
		if (fetchedResult != null && fetchedResult.moveToFirst())
		{
			do
			{
				result = fetchedResult.getInt(0);
			}
			while (fetchedResult.moveToNext());
		}
		if (fetchedResult != null)
			fetchedResult.close();
		return result;
	}

	/**
	 * Distinct authorities across all the account's rows, whether enabled or not and whatever
	 * their action or day. Returns null when the query throws.
	 */
	public static ArrayList<String> getAccountAuthorityList(Context context, Account aAccount)
	{
		ArrayList<String> result = new ArrayList<String>();
		String query = "Select DISTINCT " + AUTHORITY + " from " + TABLE_NAME + " WHERE " + ACCOUNT_NAME + " like '"
												+ escape(aAccount.name) + "' AND " + ACCOUNT_TYPE + " like '" + escape(aAccount.type) + "';";
		Cursor fetchedResult;
		ConnectionManager connectionManager = ConnectionManager.getInstance(context);
		try
		{
			fetchedResult = connectionManager.executeQuery(query);
		}
		catch (Exception sqle)
		{
			Log.e(TAG, "Tabella " + TABLE_NAME + " seems to be not defined -> " + sqle.getMessage());
			return null;
		}
		if (fetchedResult != null && fetchedResult.moveToFirst())
		{
			do
			{
				String authority = fetchedResult.getString(fetchedResult.getColumnIndex(AUTHORITY));
				// The schema declares AUTHORITY NOT NULL, so a null value is logged and left out
				// of the list.
				if (authority == null)
					Log.d(TAG, "Impossibile reperire la lista dei GIORNI -> ABORTING");
				else
					result.add(authority);
			}
			while (fetchedResult.moveToNext());
		}
		if (fetchedResult != null)
			fetchedResult.close();
		return result;
	}

	/**
	 * Overwrites every stored column, account and day included, of the row whose id matches the
	 * alarm's id, so the Alarm must carry an id read from the table. Returns true only if exactly
	 * one row changed; zero rows, another count or a caught SQLiteException all give false.
	 */
	public static boolean updateAlarm(Alarm alarm, Context context)
	{
		boolean result = false;

		long alarmId = alarm.getIdAlarm();
		String accountName = alarm.getAccountName();
		String accountType = alarm.getAccountType();
		String authority = alarm.getAuthority();
		int action;
		if (alarm.getAction())
			action = 1;
		else
			action = 0;
		// getDayOfWeek() is dereferenced here, so an Alarm without a day throws
		// NullPointerException before anything is written.
		int day = alarm.getDayOfWeek().getDay();
		int hourDay = alarm.getHourDay();
		int minuteDay = alarm.getMinuteDay();
		long pendingIntent = alarm.getPendingIntent();
		int activeDay;
		if (alarm.getActiveDay())
			activeDay = 1;
		else
			activeDay = 0;
		int isActive;
		if (alarm.isActive())
			isActive = 1;
		else
			isActive = 0;
		ConnectionManager connectionManager = ConnectionManager.getInstance(context);
		ContentValues contentValues = new ContentValues();
		contentValues.put(ACCOUNT_NAME, accountName);
		contentValues.put(ACCOUNT_TYPE, accountType);
		contentValues.put(AUTHORITY, authority);
		contentValues.put(ACTION, action);
		contentValues.put(DAY_OF_WEEK, day);
		contentValues.put(HOUR_OF_DAY, hourDay);
		contentValues.put(MINUTE_OF_DAY, minuteDay);
		contentValues.put(PENDING_INTENT, pendingIntent);
		contentValues.put(ACTIVE_DAY, activeDay);
		contentValues.put(ENABLED, isActive);
		int nRow = -1;
		try
		{
			// nRow keeps its initial -1 when the call throws, which turns the result into false.
			nRow = connectionManager.updateSingleRow(TABLE_NAME, ID_ALARM, alarmId, contentValues);
		}
		catch (SQLiteException sqle)
		{
			Log.e(TAG, sqle.getMessage());
		}
		if (nRow == 1)
			result = true;

		return result;
	}

	/**
	 * Loads one row by id, or returns null when no row matches or the lookup throws. Unlike
	 * getAllAlarms, ENABLED is tested with == 1 only, so a stored -1 gives an inactive alarm here.
	 */
	public static Alarm getAlarm(int id, Context context)
	{
		Alarm result = null;

		ConnectionManager connectionManager = ConnectionManager.getInstance(context);
		Cursor cursor = null;
		try
		{
			// The trailing nulls leave out any extra selection, grouping, having and ordering, so
			// the id match alone picks the row.
			cursor = connectionManager.getSingleRow(TABLE_NAME, COLUMNS, ID_ALARM, id, null, null, null, null);
		}
		catch (Exception e)
		{
			Log.d("MYSQL_AlarmManagergetContact", "Impossibile reperire il contatto con ID = " + id);
		}

		if (cursor != null && cursor.moveToFirst())
		{
			int alarmId = cursor.getInt(cursor.getColumnIndex(ID_ALARM));
			String accountName = cursor.getString(cursor.getColumnIndex(ACCOUNT_NAME));
			String accountType = cursor.getString(cursor.getColumnIndex(ACCOUNT_TYPE));
			String authority = cursor.getString(cursor.getColumnIndex(AUTHORITY));
			int action = cursor.getInt(cursor.getColumnIndex(ACTION));
			int dayOfWeek = cursor.getInt(cursor.getColumnIndex(DAY_OF_WEEK));
			int hourOfDay = cursor.getInt(cursor.getColumnIndex(HOUR_OF_DAY));
			int minute = cursor.getInt(cursor.getColumnIndex(MINUTE_OF_DAY));
			int pendingIntent = cursor.getInt(cursor.getColumnIndex(PENDING_INTENT));
			int activeDayInt = cursor.getInt(cursor.getColumnIndex(ACTIVE_DAY));
			boolean activeDay;
			int isActive = cursor.getInt(cursor.getColumnIndex(ENABLED));
			if (activeDayInt == 1)
				activeDay = true;
			else
				activeDay = false;

			Log.d(TAG, "SQLITE READ: accountName = " + accountName + ", accountType = "
													+ accountType + ", authority = " + authority + ", action = " + action
													+ ", dayofweek = " + dayOfWeek + ", hour= " + hourOfDay + ", minute = "
													+ minute);
			// Unlike the list readers, the day is not checked for null before building the Alarm.
			DayOfWeek day = DayOfWeek.getName(dayOfWeek);
			Account account = new Account(accountName, accountType);
			boolean actionBool;
			if (action == 1)
				actionBool = true;
			else
				actionBool = false;

			// The id is set after construction because no constructor takes it.
			result = new Alarm(account, authority, day, hourOfDay, minute, actionBool, pendingIntent);
			result.setActiveDay(activeDay);
			result.setActive(isActive == 1);
			result.setIdAlarm(alarmId);
			Log.d("MYSQL_AlarmManager getAlarm", "Recuperato Alarm con ID = " + id);
		}
		else
		{
			Log.d("MYSQL_AlarmManager getAlarm", "Impossibile trovare alarm con ID = " + id);
		}
		if (cursor != null)
			cursor.close();

		return result;
	}

	/**
	 * Inserts a new row without an id, so AUTOINCREMENT assigns one; the Alarm object is not
	 * updated, and a caller that wants to update or delete it later must store the returned id
	 * with setIdAlarm. Returns -1 if the insert throws.
	 */
	public static long insertAlarm(Alarm alarm, Context context)
	{
		long result = -1;
		String accountName = alarm.getAccountName();
		String accountType = alarm.getAccountType();
		String authority = alarm.getAuthority();
		int action;
		if (alarm.getAction())
			action = 1;
		else
			action = 0;
		int day = alarm.getDayOfWeek().getDay();
		int hourDay = alarm.getHourDay();
		int minuteDay = alarm.getMinuteDay();
		long pendingIntent = alarm.getPendingIntent();
		int activeDay;
		if (alarm.getActiveDay())
			activeDay = 1;
		else
			activeDay = 0;
		int isActive;
		if (alarm.isActive())
			isActive = 1;
		else
			isActive = 0;
		ConnectionManager connectionManager = ConnectionManager.getInstance(context);
		ContentValues contentValues = new ContentValues();
		contentValues.put(ACCOUNT_NAME, accountName);
		contentValues.put(ACCOUNT_TYPE, accountType);
		contentValues.put(AUTHORITY, authority);
		contentValues.put(ACTION, action);
		contentValues.put(DAY_OF_WEEK, day);
		contentValues.put(HOUR_OF_DAY, hourDay);
		contentValues.put(MINUTE_OF_DAY, minuteDay);
		contentValues.put(PENDING_INTENT, pendingIntent);
		contentValues.put(ACTIVE_DAY, activeDay);
		contentValues.put(ENABLED, isActive);
		try
		{
			result = connectionManager.insertSingleObject(TABLE_NAME, contentValues);
		}
		catch (Exception sqle)
		{
			// A row repeating the account, type, authority, action and day of an existing row
			// breaks the UNIQUE constraint, which is the case this log names; any other exception
			// lands here too.
			Log.d(TAG, "ERRORE INSERIMENTO -> ALLARME DUPLICATO -> " + sqle.getMessage());
		}

		return result;
	}

	/**
	 * Deletes each row one at a time by id, first the enabled rows and then the disabled ones; a
	 * null list from a failed query just skips that pass.
	 */
	public static void deleteAllAccountAlarm(Context context, Account account)
	{
		// Recupero la lista di tutti gli allarmi per l'account in oggetto
		// (l'account è specificato dal nome e tipo)
		ArrayList<Alarm> alarmList = getAllAccountAlarms(context, account);
		if (alarmList != null)
		{
			for (Alarm alarm : alarmList)
			{
				deleteAlarm(context, alarm);
			}
		}
		// Recupero la lista di tutti gli allarmi disabilitati per l'account in oggetto
		// (l'account è specificato dal nome e tipo)
		ArrayList<Alarm> disabled = getAllAccountDisabledAlarms(context, account);
		if (disabled != null)
		{
			for (Alarm dAlarm : disabled)
			{
				deleteAlarm(context, dAlarm);
			}
		}
	}

	/**
	 * getAllAlarms returns enabled and disabled rows alike, so this removes every row it can read,
	 * one id at a time.
	 */
	public static void deleteAllAlarm(Context context)
	{
		Alarm alarm;
		ArrayList<Alarm> alarmList = getAllAlarms(context);
		for (Iterator<Alarm> iterator = alarmList.iterator(); iterator.hasNext();)
		{
			alarm = iterator.next();
			deleteAlarm(context, alarm);
		}
	}

	/**
	 * Deletes by id only; a SQLiteException is logged and swallowed, so the caller gets no sign of
	 * failure.
	 */
	public static void deleteAlarm(Context context, Alarm alarm)
	{
		ConnectionManager connectionManager = ConnectionManager.getInstance(context);
		long id = alarm.getIdAlarm();
		try
		{
			connectionManager.deleteSingleRow(TABLE_NAME, ID_ALARM, id);
		}
		catch (SQLiteException e)
		{
			Log.e(TAG, "Errore durante la cancellazione di alarm con ID = " + id);
		}
	}

	// Aggiornamento della tabella alarm
	public static void onUpgrade(Context contex, SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Versions up to 2 rebuild the table. Rows are read into memory, the table is dropped and
		// recreated from CREATE_QUERY, and the rows are inserted again.
		if (oldVersion <= 2)
		{
			Log.w(TAG, "Aggiornamento del database dalla versione " + oldVersion + " alla " + newVersion
														+ ", tutti i dati verranno persi");
			// The rows must be read before DROP_QUERY runs, since the drop removes them. They are
			// read through ConnectionManager rather than through the db argument.
			ArrayList<Alarm> oldAlarms = getAllAlarms(contex);
			db.execSQL(DROP_QUERY);
			db.execSQL(CREATE_QUERY);
			if (oldAlarms != null)
			{
				for (Alarm a : oldAlarms)
				{
					// Every carried-over alarm is marked enabled, so its ENABLED column is written
					// as 1 whatever it held before.
					a.setActive(true);
					// insertAlarm leaves the id out, so each reinserted row gets a new id from
					// AUTOINCREMENT.
					insertAlarm(a, contex);
				}
			}
		}
		else
		{
			Log.w(TAG, "Aggiornamento del database dalla versione " + oldVersion + " alla " + newVersion
														+ ", tutti i dati verranno persi");
			// Later versions keep the table and rewrite rows per account, covering only accounts
			// returned by SyncManager.getAccountList; rows of other accounts are left as they are.
			ArrayList<Account> allAccounts = SyncManager.getAccountList(contex);
			ArrayList<Account> managedAccounts = getManagedAccount(contex);
			for (Account account : allAccounts)
			{
				// contains relies on Account equality, which compares both name and type.
				if (managedAccounts.contains(account))
				{
					// The enabled rows are read before deleteAllAccountAlarm runs, otherwise
					// nothing would be left to reinsert. Disabled rows are deleted and not put
					// back, and the reinserted rows get new ids.
					ArrayList<Alarm> alarmList = getAllAccountAlarms(contex, account);
					deleteAllAccountAlarm(contex, account);
					for (Alarm alarm : alarmList)
						insertAlarm(alarm, contex);
				}
				else
					deleteAllAccountAlarm(contex, account);
			}
		}
		Log.d(TAG, "Aggiornamento tabella alarm completato correttamente");
	}
}
