/*
 * Card for one account that shows its sync time range and selected days, and switches its
 * scheduled alarms on or off. setAccount must run first: it stores the account, picks the side bar
 * and label from the account type, fills the time and day text from the account's own
 * SharedPreferences file, and sets the switch from the managed-account list. Turning the switch on
 * builds alarms for every syncable authority and every day and hands them to SaveAlarmTask;
 * turning it off runs DeleteAlarmTask. The edit and sync buttons are forwarded to the
 * CardClickListener given to setCardListener.
 */
package it.prinodor.syncmail.ui;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import it.prinodor.syncmail.R;
import it.prinodor.syncmail.bean.Alarm;
import it.prinodor.syncmail.bean.MyApp;
import it.prinodor.syncmail.bean.SyncManager;
import it.prinodor.syncmail.db.AlarmDbManager;
import it.prinodor.syncmail.interfaces.CardClickListener;
import it.prinodor.syncmail.task.DeleteAlarmTask;
import it.prinodor.syncmail.task.SaveAlarmTask;
import it.prinodor.syncmail.types.DayOfWeek;
import it.prinodor.syncmail.utils.FontUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CustomCardView extends RelativeLayout {
	/**
	 * Hour and minute of the single alarm built for a day that is not selected.
	 */
	public static final int MIDNIGHT_HOUR_DAY = 0;
	public static final int MIDNIGHT_MINUTE_DAY = 0;
	
	private Context context;
	private Account account;
	/**
	 * Authority-to-syncable map, replaced on each saveAlarms and emptied as its entries become
	 * alarms.
	 */
	private HashMap<String, Boolean> accountSyncableStatus = new HashMap<String, Boolean>();
	
	private Switch aSwitch;
	private Button editSettings;
	private Button syncNow;
	private TextView accountEmail;
	private TextView accountType;
	private TextView pickDays;
	private TextView timeInterval;
	private ImageView sidebar;
	
	private LinearLayout updatingGroup;
	private LinearLayout controlGroup;

	private CardClickListener myCardClickListener;
	/**
	 * Name of the per-account preferences file, "it.prinodor.syncmail." followed by the account
	 * name and type; it is set each time the preferences are read.
	 */
	public String sharedPref;

	public CustomCardView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public CustomCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	/**
	 * Inflates the card into this view, looks up its children and wires the three listeners. The
	 * listener fields are initialized before the constructor body runs, so they are non-null here.
	 */
	private void init() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_cardview, this, true);

		accountEmail = (TextView) findViewById(R.id.account_email);
		accountType = (TextView) findViewById(R.id.account_type);
		pickDays = (TextView) findViewById(R.id.pick_days);
		timeInterval = (TextView) findViewById(R.id.time_interval);
		aSwitch = (Switch) findViewById(R.id.toogle_switch);
		editSettings = (Button) findViewById(R.id.button_edit_settings);
		syncNow = (Button) findViewById(R.id.button_sync_now);
		sidebar = (ImageView) findViewById(R.id.left_bar);
		updatingGroup = (LinearLayout) findViewById(R.id.updating_group);
		controlGroup = (LinearLayout) findViewById(R.id.sync_control_group);

		editSettings.setOnClickListener(editSettingsListener);
		syncNow.setOnClickListener(syncNowClickListener);
		aSwitch.setOnClickListener(myToggleClickListener);

		initCustomFont();
	}

	private void initCustomFont() {
		styleTextView();
		styleButtons();
		initFontsTitle();
	}

	private void styleTextView() {
		FontUtils.useRobotoLight(context, accountEmail);
		FontUtils.useRobotoLight(context, accountType);
		FontUtils.useRobotoLight(context, pickDays);
		FontUtils.useRobotoLight(context, timeInterval);
	}

	private void styleButtons() {
		FontUtils.useRobotoLight(context, editSettings);
		FontUtils.useRobotoLight(context, syncNow);
	}

	private void initFontsTitle() {
		TextView title = (TextView) findViewById(R.id.title_pick_days);
		TextView titleInterval = (TextView) findViewById(R.id.title_pick_interval);
		TextView titleSyncControl = (TextView) findViewById(R.id.title_sync_control);
		// Loads the black-weight font from assets on each call; only these titles use it, while
		// the other text uses Roboto Light.
		Typeface typeFace = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Black.ttf");
		title.setTypeface(typeFace);
		titleInterval.setTypeface(typeFace);
		titleSyncControl.setTypeface(typeFace);
	}

	/**
	 * The listeners and saveAlarms read account, so this must be called first. setChecked does not
	 * fire the click listener, so setting the switch here neither saves nor deletes alarms.
	 */
	public void setAccount(Account aAccount) {
		this.account = aAccount;
		accountEmail.setText(account.name);
		reloadAccountInfos();
		ArrayList<Account> managedAccount = AlarmDbManager.getManagedAccount(context);
		// contains relies on Account.equals, which compares both name and type.
		if (managedAccount.contains(account)) {
			aSwitch.setChecked(true);
		} else {
			aSwitch.setChecked(false);
		}
	}

	/**
	 * Defaults when nothing is stored are 08:45 to 18:15, with Monday to Friday selected. Example:
	 * stored 9, 5, 17 and 30 show as "09:05 - 17:30".
	 */
	private void getAccountPrefs() {
		sharedPref = "it.prinodor.syncmail." + account.name + account.type;
		SharedPreferences prefs = context.getSharedPreferences(sharedPref, Context.MODE_PRIVATE);
		int startTimeHour = prefs.getInt(MyApp.SHARED_PREF_START_TIME_HOUR, 8);
		int startTimeMinute = prefs.getInt(MyApp.SHARED_PREF_START_TIME_MINUTE, 45);
		int endTimeHour = prefs.getInt(MyApp.SHARED_PREF_END_TIME_HOUR, 18);
		int endTimeMinute = prefs.getInt(MyApp.SHARED_PREF_END_TIME_MINUTE, 15);
		String time = formatTime(startTimeHour) + ":"
				+ formatTime(startTimeMinute) + " - " + formatTime(endTimeHour)
				+ ":" + formatTime(endTimeMinute);
		timeInterval.setText(time);
		HashMap<DayOfWeek, Boolean> toogleStatus = new HashMap<DayOfWeek, Boolean>();
		for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
			// Each day's flag is stored under its Calendar number as text, e.g. MONDAY under "2".
			String day = Integer.toString(dayOfWeek.getDay());
			Boolean defaultValue = getDayOfWeekDefault(dayOfWeek);
			Boolean status = prefs.getBoolean(day, defaultValue);
			toogleStatus.put(dayOfWeek, status);
		}
		String dayList = fromDayArrayToString(toogleStatus);
		pickDays.setText(dayList);
	}

	private void deleteAlarms() {
		DeleteAlarmTask deleteAlarmTask = new DeleteAlarmTask(getContext(), account);
		deleteAlarmTask.execute();
	}

	/**
	 * Reads the same keys with the same defaults as getAccountPrefs, so the saved alarms match
	 * what the card shows.
	 */
	private void saveAlarms() {
		sharedPref = "it.prinodor.syncmail." + account.name + account.type;
		SharedPreferences prefs = context.getSharedPreferences(sharedPref, Context.MODE_PRIVATE);
		int startTimeHour = prefs.getInt(MyApp.SHARED_PREF_START_TIME_HOUR, 8);
		int startTimeMinute = prefs.getInt(MyApp.SHARED_PREF_START_TIME_MINUTE, 45);
		int endTimeHour = prefs.getInt(MyApp.SHARED_PREF_END_TIME_HOUR, 18);
		int endTimeMinute = prefs.getInt(MyApp.SHARED_PREF_END_TIME_MINUTE, 15);
		HashMap<DayOfWeek, Boolean> toogleStatus = new HashMap<DayOfWeek, Boolean>();
		for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
			String day = Integer.toString(dayOfWeek.getDay());
			Boolean defaultValue = getDayOfWeekDefault(dayOfWeek);
			Boolean status = prefs.getBoolean(day, defaultValue);
			toogleStatus.put(dayOfWeek, status);
		}
		ArrayList<String> services = new ArrayList<String>();
		// A service counts as chosen unless its key is stored as false.
		for (String service : MyApp.SERVICES_TYPES) {
			Boolean readService = prefs.getBoolean(service, true);
			if (readService) {
				services.add(service);
			}
		}
		String[] serviceArray = new String[services.size()];
		int base = 0;
		for (String serviceName : services) {
			serviceArray[base] = serviceName;
			base++;
		}
		ArrayList<Alarm> result = new ArrayList<>();
		// Example: two authorities, with weekdays selected and the weekend not, give 5 × 2 + 2 =
		// 12 alarms each, 24 in total.
		accountSyncableStatus = SyncManager.getAccountSyncableStatus(account, serviceArray);
		Iterator<Map.Entry<String, Boolean>> it = accountSyncableStatus.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Boolean> pairs = it.next();
			String authority = pairs.getKey();
			for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
				// toogleStatus holds an entry for every day, filled above, so this lookup never
				// unboxes null.
				if (toogleStatus.get(dayOfWeek)) {
					// Start and end alarms differ only in their time and their last flag, true for
					// the start time and false for the end time.
					Alarm startAlarm = new Alarm(account, authority, dayOfWeek, startTimeHour,
							startTimeMinute, true);
					Alarm endAlarm = new Alarm(account, authority, dayOfWeek, endTimeHour,
							endTimeMinute, false);
					startAlarm.setActive(true);
					endAlarm.setActive(true);
					result.add(startAlarm);
					result.add(endAlarm);
				} else {
					// Day not selected: a single midnight alarm marked as inactive day
					Alarm alarm = new Alarm(account, authority, dayOfWeek, MIDNIGHT_HOUR_DAY,
							MIDNIGHT_MINUTE_DAY, false);
					// An unselected day gets one midnight alarm with the end-alarm flag, and it is
					// marked as not an active day.
					alarm.setActiveDay(false);
					alarm.setActive(true);
					result.add(alarm);
				}
			}
			// Each entry is removed through the iterator once processed, so accountSyncableStatus
			// is empty after the loop.
			it.remove();
		}
		SaveAlarmTask saveAlarmTask = new SaveAlarmTask(getContext(), account, result);
		saveAlarmTask.execute();
	}

	/**
	 * Joins the resource names of the selected days in enum order, from Monday to Sunday, with " -
	 * " between them. For example, Monday, Wednesday and Sunday give text_mon - text_wed -
	 * text_sun, and no selected day gives "".
	 */
	private String fromDayArrayToString(HashMap<DayOfWeek, Boolean> toogleStatus) {
		String result = "";
		for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
			// Every day needs an entry, since a missing one would throw on unboxing.
			boolean status = toogleStatus.get(dayOfWeek);
			if (status) {
				if (result.length() == 0) {
					result += dayToString(dayOfWeek);
				} else {
					result += " - " + dayToString(dayOfWeek);
				}
			}
		}
		return result;
	}

	private OnClickListener myToggleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The switch has already toggled when the click listener runs, so checked means
			// syncing was just turned on.
			if (aSwitch.isChecked()) {
				saveAlarms();
			} else {
				deleteAlarms();
			}
		}
	};

	private OnClickListener editSettingsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without an account, only a toast is shown. With one, the event is tracked and the
			// modify action goes to the card listener.
			if (account!=null) {
				MyApp app = (MyApp) context.getApplicationContext();
				// The cast requires the card to be created with an Activity context.
				Activity act = (Activity) getContext();
				app.trackEvent(act, "ModifySettingsButton", null);
				if (myCardClickListener!=null) {
					myCardClickListener.onCardButtonPressed(account, CardClickListener.ACTION_MODIFY);
				} else {
					Log.e("CardView", "CardListener non definito");
				}
			} else {
				Toast.makeText(context, "Clicked on Edit settings", Toast.LENGTH_LONG).show();
			}
		}
	};

	private OnClickListener syncNowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MyApp app = (MyApp) context.getApplicationContext();
			Activity act = (Activity) getContext();
			// Unlike edit, the event is tracked before the account check.
			app.trackEvent(act, "SyncNowButton", null);
			if (account!=null) {
				// myCardClickListener is used without a check here, so setCardListener must have
				// been called before this button is pressed.
				myCardClickListener.onCardButtonPressed(account, CardClickListener.ACTION_SYNC_NOW);
			} else {
				Toast.makeText(context, "Clicked on syncNow Click Listener", Toast.LENGTH_LONG).show();
			}
		}
	};

	public void setCardListener(CardClickListener cardListener) {
		myCardClickListener = cardListener;
	}

	private String dayToString(DayOfWeek dayOfWeek) {
		String result = "";
		switch (dayOfWeek) {
		case MONDAY:
			result = context.getResources().getString(R.string.text_mon);
			break;
		case TUESDAY:
            result = context.getResources().getString(R.string.text_tue);
            break;
		case WEDNESDAY:
            result = context.getResources().getString(R.string.text_wed);
            break;
		case THURSDAY:
            result = context.getResources().getString(R.string.text_thu);
            break;
		case FRIDAY:
            result = context.getResources().getString(R.string.text_fri);
            break;
		case SATURDAY:
            result = context.getResources().getString(R.string.text_sat);
            break;
		case SUNDAY:
            result = context.getResources().getString(R.string.text_sun);
            break;
		}
		return result;
	}

	/**
	 * Saturday and Sunday default to unselected, and every other day to selected, when no flag is
	 * stored.
	 */
	private boolean getDayOfWeekDefault(DayOfWeek dayOfWeek) {
		boolean isDefault;
		switch (dayOfWeek) {
			case SATURDAY:
			case SUNDAY:
				isDefault = false;
				break;
			default:
				isDefault = true;
				break;
		}
		return isDefault;
	}
	
	/**
	 * Swaps the control buttons for the updating group; setUpdateFinished reverses the swap.
	 */
	public void setUpdateWorking() {
		controlGroup.setVisibility(GONE);
		updatingGroup.setVisibility(VISIBLE);
	}
	
	public void setUpdateFinished() {
		updatingGroup.setVisibility(GONE);
		controlGroup.setVisibility(VISIBLE);
	}

	/**
	 * Pads 0 to 9 with a leading zero; any other value, including a negative one, is printed as
	 * is. For example, 7 gives "07" and 15 gives "15".
	 */
	private String formatTime(int number) {
		String text = Integer.toString(number);
		switch (number) {
		case 0:
			text = "00";
			break;
		case 1:
			text = "01";
			break;
		case 2:
			text = "02";
			break;
		case 3:
			text = "03";
			break;
		case 4:
			text = "04";
			break;
		case 5:
			text = "05";
			break;
		case 6:
			text = "06";
			break;
		case 7:
			text = "07";
			break;
		case 8:
			text = "08";
			break;
		case 9:
			text = "09";
			break;
		default:
			break;
		}
		return text;
	}

	/**
	 * The type is matched by substring, with "exchange" tested first. A type containing neither
	 * leaves the side bar and label unchanged, and the preferences are read in either case.
	 */
	private void reloadAccountInfos() {
		if (account.type.contains("exchange")) {
            Drawable myIcon = getResources().getDrawable(R.drawable.leftbar_yellow_background);
            sidebar.setBackgroundDrawable(myIcon);
            String titleText = getResources().getString(R.string.cardview_account_exchange);
            accountType.setText(titleText);
        } else if (account.type.contains("google")) {
			Drawable myIcon = getResources().getDrawable(R.drawable.leftbar_blue_background);
			sidebar.setBackgroundDrawable(myIcon);
            String titleText = getResources().getString(R.string.cardview_account_google);
			accountType.setText(titleText);
		}
		getAccountPrefs();
	}
}
