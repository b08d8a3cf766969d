/*
 * Builds a per-account sync schedule editor that lets the user pick syncable services (mail,
 * calendar, contacts), days of the week and a start and end time, then turns those choices into
 * Alarm objects. onCreate builds the Account from the fragment arguments, and onCreateView
 * inflates the layout and wires every widget in initLayout. Every user click on a toggle, checkbox
 * or time container sets the shared isModified flag and enables the save button. Chosen times
 * reach this fragment only through updateStartTime and updateEndTime, because TimePickerFragment
 * reports to the hosting activity. generateAlarmsFromLayout reads the toggles, the checkboxes and
 * the stored times together and builds the alarm list.
 */
package it.prinodor.syncmail.fragment;

import android.accounts.Account;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.prinodor.syncmail.R;
import it.prinodor.syncmail.bean.Alarm;
import it.prinodor.syncmail.bean.MyApp;
import it.prinodor.syncmail.bean.SyncManager;
import it.prinodor.syncmail.services.SyncService;
import it.prinodor.syncmail.types.DayOfWeek;
import it.prinodor.syncmail.utils.FontUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DetailSettingsFragmentSimple extends Fragment {

    private static final String TAG = "PickIntervalFragment";
    /**
     * Keys for the account name and type stored in the arguments by newInstance and read back in
     * onCreate.
     */
    public static final String ACCOUNT_TYPE = "accountType";
    public static final String ACCOUNT_NAME = "accountName";
    /**
     * The service keys are used three ways: as map keys in getServices and setServices, as names
     * matched case-insensitively in enableService and disableService, and as case-sensitive
     * substrings searched for in authority names by showCheckbox.
     */
    public static final String CONTACTS = "contacts";
    public static final String CALENDAR = "calendar";
    public static final String MAIL = "mail";

    /**
     * Hour and minute for the placeholder alarm on unselected days.
     */
    public static final int MIDNIGHT_HOUR_DAY = 0;
    public static final int MIDNIGHT_MINUTE_DAY = 0;

    // Elementi di timePicker
    public static final int PICKER_START = 0;
    /**
     * Picker ids passed to TimePickerFragment, which uses them to pick the dialog title and
     * returns them with the chosen time so the two pickers can be told apart.
     */
    public static final int PICKER_END = 1;

    private RelativeLayout pickerStartContainer;
    private RelativeLayout pickerEndContainer;

    /**
     * Default window is 08:30 to 18:30, kept until updateStartTime or updateEndTime stores a new
     * time; these values seed the pickers and every generated alarm.
     */
    private int startTimeHour = 8;
    private int startTimeMinute = 30;
    private int endTimeHour = 18;
    private int endTimeMinute = 30;

    // Text and Toggles
    private TextView startTime;
    private TextView endTime;

    private TextView timepickerTitleStart;
    private TextView timepickerTitleEnd;
    private TextView hour;
    private TextView hour1;
    private TextView pickDaysTitle;
    private TextView accountNameTitle;
    private TextView serviceTitle;

    private ToggleButton sun;
    private ToggleButton mon;
    private ToggleButton tue;
    private ToggleButton wed;
    private ToggleButton thu;
    private ToggleButton fri;
    private ToggleButton sat;

    // Services
    private CheckBox emailCheckbox;
    private CheckBox calendarCheckbox;
    private CheckBox contactsCheckbox;

    // Button
    private Button saveButton;
    private Button advancedButtonSettings;

    // Data
    private Account account;
    private String sharedPref;
    private boolean debug;
    /**
     * Replaced by the map SyncManager returns on each generateAlarmsFromLayout call, then emptied
     * entry by entry during that call.
     */
    private HashMap<String, Boolean> accountSyncableStatus = new HashMap<String, Boolean>();
    /**
     * Set only by user clicks or setModified; programmatic setChecked calls in setToggleStatus and
     * setServices do not fire OnClickListener, so they leave it unchanged.
     */
    private boolean isModified = false;


    /**
     * Stores only the name and type; onCreate needs both arguments, because it reads them with no
     * null check on the Bundle.
     */
    public static DetailSettingsFragmentSimple newInstance(String accountName, String accountType) {
        DetailSettingsFragmentSimple f = new DetailSettingsFragmentSimple();
        Bundle args = new Bundle();
        args.putString(ACCOUNT_NAME, accountName);
        args.putString(ACCOUNT_TYPE, accountType);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Account is rebuilt here on each creation from the stored arguments, so it exists
        // before onCreateView runs showCheckbox, which queries authorities for it.
        String accountName = getArguments().getString(ACCOUNT_NAME);
        String accountType = getArguments().getString(ACCOUNT_TYPE);
        account = new Account(accountName, accountType);
        // Name and type are joined with no separator, so the key for name "ab" and type "c" equals
        // the key for name "a" and type "bc".
        sharedPref = "it.prinodor.syncmail." + account.name + account.type;

        // Debug mode
        MyApp application = (MyApp) getActivity().getApplicationContext();
        this.debug = application.isDebugEnabled();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_detail_settings_fragment_simple, container, false);

        initLayout(view);
        return view;
    }

    private void initLayout(View v) {
        // Time picker set-up
        pickerStartContainer = (RelativeLayout) v.findViewById(R.id.container_start_picktime);
        pickerEndContainer = (RelativeLayout) v.findViewById(R.id.container_end_picktime);
        startTime = (TextView) v.findViewById(R.id.text_pick_start_time);
        endTime = (TextView) v.findViewById(R.id.text_pick_end_time);
        FontUtils.useRobotoLight(getActivity(), startTime);
        FontUtils.useRobotoLight(getActivity(), endTime);
        pickerStartContainer.setOnClickListener(clickTimePicker);
        pickerEndContainer.setOnClickListener(clickTimePicker);


        // Toggle Set-up
        mon = (ToggleButton) v.findViewById(R.id.monday_toggle);
        tue = (ToggleButton) v.findViewById(R.id.tuesday_toggle);
        wed = (ToggleButton) v.findViewById(R.id.wednesday_toggle);
        thu = (ToggleButton) v.findViewById(R.id.thursday_toggle);
        fri = (ToggleButton) v.findViewById(R.id.friday_toggle);
        sat = (ToggleButton) v.findViewById(R.id.saturday_toggle);
        sun = (ToggleButton) v.findViewById(R.id.sunday_toggle);
        FontUtils.useRobotoLight(getActivity(), mon);
        FontUtils.useRobotoLight(getActivity(), tue);
        FontUtils.useRobotoLight(getActivity(), wed);
        FontUtils.useRobotoLight(getActivity(), thu);
        FontUtils.useRobotoLight(getActivity(), fri);
        FontUtils.useRobotoLight(getActivity(), sat);
        FontUtils.useRobotoLight(getActivity(), sun);

        mon.setOnClickListener(toogleListener);
        tue.setOnClickListener(toogleListener);
        wed.setOnClickListener(toogleListener);
        thu.setOnClickListener(toogleListener);
        fri.setOnClickListener(toogleListener);
        sat.setOnClickListener(toogleListener);
        sun.setOnClickListener(toogleListener);


        // CheckBox Set-up
        emailCheckbox = (CheckBox) v.findViewById(R.id.checkbox_email);
        calendarCheckbox = (CheckBox) v.findViewById(R.id.checkbox_calendar);
        contactsCheckbox = (CheckBox) v.findViewById(R.id.checkbox_contacts);
        FontUtils.useRobotoLight(getActivity(), emailCheckbox);
        FontUtils.useRobotoLight(getActivity(), calendarCheckbox);
        FontUtils.useRobotoLight(getActivity(), contactsCheckbox);

        emailCheckbox.setOnClickListener(checkboxListener);
        calendarCheckbox.setOnClickListener(checkboxListener);
        contactsCheckbox.setOnClickListener(checkboxListener);

        // Must run after the three checkboxes are assigned above, since it sets their visibility
        // and checked state.
        showCheckbox();


        // Title fields
        accountNameTitle = (TextView) v.findViewById(R.id.title_account_name);
        accountNameTitle.setText(getResources().getString(R.string.title_activity_detail_activity_new));
        serviceTitle = (TextView) v.findViewById(R.id.service_title);
        pickDaysTitle = (TextView) v.findViewById(R.id.title_pick_days);
        timepickerTitleStart = (TextView) v.findViewById(R.id.timepicker_title_start);
        timepickerTitleEnd = (TextView) v.findViewById(R.id.timepicker_title_end);
        hour = (TextView) v.findViewById(R.id.ora);
        hour1 = (TextView) v.findViewById(R.id.ora1);
        FontUtils.useRobotoLight(getActivity(), accountNameTitle);
        FontUtils.useRobotoLight(getActivity(), serviceTitle);
        FontUtils.useRobotoLight(getActivity(), pickDaysTitle);
        FontUtils.useRobotoLight(getActivity(), hour);
        FontUtils.useRobotoLight(getActivity(), hour1);
        FontUtils.useRobotoLight(getActivity(), timepickerTitleStart);
        FontUtils.useRobotoLight(getActivity(), timepickerTitleEnd);

        // Button save, and advanced option button
        saveButton = (Button) v.findViewById(R.id.button_save);
        // The save button starts disabled and becomes usable only after the first user click on a
        // day toggle, service checkbox or time container.
        saveButton.setClickable(false);
        saveButton.setEnabled(false);
        advancedButtonSettings = (Button) v.findViewById(R.id.button_advanced);

        FontUtils.useRobotoLight(getActivity(), saveButton);
    }

    // Click management: toggleButton listener and checkbox listener
    private View.OnClickListener toogleListener = new View.OnClickListener() {
        public void onClick(View v) {

            isModified = true;
            saveButton.setClickable(true);
            saveButton.setEnabled(true);


            MyApp application = (MyApp) getActivity().getApplicationContext();
            application.trackEvent(getActivity(), "AccountDetailDaySelected", null);
        }
    };

    private View.OnClickListener checkboxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isModified = true;
            saveButton.setClickable(true);
            saveButton.setEnabled(true);
            MyApp application = (MyApp) getActivity().getApplicationContext();
            application.trackEvent(getActivity(), "AccountDetailServiceSelected", null);

        }
    };


    /**
     * Pads 0 to 9 to two digits and leaves other values as Integer.toString gives them, so 5
     * becomes "05", 30 stays "30" and -1 becomes "-1".
     */
    private String formatTime(int number) {
        String formattedTime;
        switch (number) {
            case 0:
                formattedTime = "00";
                break;
            case 1:
                formattedTime = "01";
                break;
            case 2:
                formattedTime = "02";
                break;
            case 3:
                formattedTime = "03";
                break;
            case 4:
                formattedTime = "04";
                break;
            case 5:
                formattedTime = "05";
                break;
            case 6:
                formattedTime = "06";
                break;
            case 7:
                formattedTime = "07";
                break;
            case 8:
                formattedTime = "08";
                break;
            case 9:
                formattedTime = "09";
                break;
            default:
                formattedTime = Integer.toString(number);
                break;
        }
        return formattedTime;
    }

    /**
     * Updates the label and the stored time together; for example updateStartTime(7, 5) shows
     * "07:05" and sets the next alarms to 07:05. It does not set isModified.
     */
    public void updateStartTime(int hour, int minutes) {
        startTime.setText(formatTime(hour) + ":" + formatTime(minutes));
        startTimeHour = hour;
        startTimeMinute = minutes;
    }

    public void updateEndTime(int hour, int minutes) {
        endTime.setText(formatTime(hour) + ":" + formatTime(minutes));
        endTimeHour = hour;
        endTimeMinute = minutes;
    }

    /**
     * Returns a new map with all seven days, each taken from its toggle's current checked state.
     */
    public HashMap<DayOfWeek, Boolean> getTogglesStatus() {
        HashMap<DayOfWeek, Boolean> dayValue = new HashMap<DayOfWeek, Boolean>();
        dayValue.put(DayOfWeek.MONDAY, mon.isChecked());
        dayValue.put(DayOfWeek.TUESDAY, tue.isChecked());
        dayValue.put(DayOfWeek.WEDNESDAY, wed.isChecked());
        dayValue.put(DayOfWeek.THURSDAY, thu.isChecked());
        dayValue.put(DayOfWeek.FRIDAY, fri.isChecked());
        dayValue.put(DayOfWeek.SATURDAY, sat.isChecked());
        dayValue.put(DayOfWeek.SUNDAY, sun.isChecked());

        return dayValue;
    }

    /**
     * The map must hold every DayOfWeek value; a missing key yields null, and unboxing it into the
     * boolean below throws NullPointerException.
     */
    public void setToggleStatus(HashMap<DayOfWeek, Boolean> toggleStatus) {

        for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
            boolean status = toggleStatus.get(dayOfWeek);
            if (status) {
                enableDayToggle(dayOfWeek);
            } else {
                disableDayToggle(dayOfWeek);
            }
        }
    }

    /**
     * Matches getDay() against the java.util.Calendar day constants, so a DayOfWeek whose getDay
     * returns any other value leaves every toggle unchanged.
     */
    private void enableDayToggle(DayOfWeek dayOfWeek) {
        int day = dayOfWeek.getDay();
        switch (day) {

            case Calendar.SUNDAY:
                sun.setChecked(true);
                break;
            case Calendar.MONDAY:
                mon.setChecked(true);
                break;
            case Calendar.TUESDAY:
                tue.setChecked(true);
                break;
            case Calendar.WEDNESDAY:
                wed.setChecked(true);
                break;
            case Calendar.THURSDAY:
                thu.setChecked(true);
                break;
            case Calendar.FRIDAY:
                fri.setChecked(true);
                break;
            case Calendar.SATURDAY:
                sat.setChecked(true);
                break;
        }
    }


    private void disableDayToggle(DayOfWeek dayOfWeek) {
        int day = dayOfWeek.getDay();
        switch (day) {
            case Calendar.SUNDAY:
                sun.setChecked(false);
                break;
            case Calendar.MONDAY:
                mon.setChecked(false);
                break;
            case Calendar.TUESDAY:
                tue.setChecked(false);
                break;
            case Calendar.WEDNESDAY:
                wed.setChecked(false);
                break;
            case Calendar.THURSDAY:
                thu.setChecked(false);
                break;
            case Calendar.FRIDAY:
                fri.setChecked(false);
                break;
            case Calendar.SATURDAY:
                sat.setChecked(false);
                break;
        }
    }


    /**
     * Names are compared with equalsIgnoreCase, so "Mail" checks the email box; an unknown name
     * only logs at debug level.
     */
    private void enableService(String serviceName) {
        if (serviceName.equalsIgnoreCase(MAIL)) {
            emailCheckbox.setChecked(true);
        } else if (serviceName.equalsIgnoreCase(CALENDAR)) {
            calendarCheckbox.setChecked(true);
        } else if (serviceName.equalsIgnoreCase(CONTACTS)) {
            contactsCheckbox.setChecked(true);
        } else {
            Log.d(TAG, "Tried to enable unexisting service");
        }
    }

    private void disableService(String serviceName) {
        if (serviceName.equalsIgnoreCase(MAIL)) {
            emailCheckbox.setChecked(false);
        } else if (serviceName.equalsIgnoreCase(CALENDAR)) {
            calendarCheckbox.setChecked(false);
        } else if (serviceName.equalsIgnoreCase(CONTACTS)) {
            contactsCheckbox.setChecked(false);
        } else {
            Log.d(TAG, "Tried to enable unexisting service");
        }
    }


    /**
     * A checkbox is shown when any syncable authority of the account contains its service name as
     * a substring; for example an authority containing "calendar" shows the calendar box. A hidden
     * box is also unchecked, so getServices reports false for it.
     */
    public void showCheckbox() {

        ArrayList<String> authorityList = SyncService.getSyncableAuthorities(this.account);

        boolean isMailVisible = false;
        boolean isCalendarVisible = false;
        boolean isContactsVisibile = false;

        // Each scan stops at its first match; an empty authority list hides and unchecks all three
        // boxes.
        for (String s : authorityList) {
            if (s.contains(MAIL)) {
                isMailVisible = true;
                break;
            }
        }

        for (String s : authorityList) {
            if (s.contains(CALENDAR)) {
                isCalendarVisible = true;
                break;
            }
        }

        for (String s : authorityList) {
            if (s.contains(CONTACTS)) {
                isContactsVisibile = true;
                break;
            }
        }

        if (isMailVisible) {
            this.emailCheckbox.setVisibility(View.VISIBLE);
        } else {
            this.emailCheckbox.setVisibility(View.GONE);
            emailCheckbox.setChecked(false);
        }

        if (isCalendarVisible) {
            this.calendarCheckbox.setVisibility(View.VISIBLE);
        } else {
            this.calendarCheckbox.setVisibility(View.GONE);
            calendarCheckbox.setChecked(false);
        }

        if (isContactsVisibile) {
            this.contactsCheckbox.setVisibility(View.VISIBLE);
        } else {
            this.contactsCheckbox.setVisibility(View.GONE);
            contactsCheckbox.setChecked(false);
        }


    }


    // Returns service as HashMap<STRING,BOOL>
    public HashMap<String, Boolean> getServices() {

        // Always holds exactly the three keys, with hidden boxes reported as false because
        // showCheckbox unchecks them.
        HashMap<String, Boolean> services = new HashMap<String, Boolean>();
        services.put(MAIL, emailCheckbox.isChecked());
        services.put(CALENDAR, calendarCheckbox.isChecked());
        services.put(CONTACTS, contactsCheckbox.isChecked());

        return services;
    }

    /**
     * All three keys must be present, since each get is unboxed into a boolean and a missing key
     * throws NullPointerException.
     */
    public void setServices(HashMap<String, Boolean> servicesStatus) {
        boolean emailStatus = servicesStatus.get(MAIL);
        if (emailStatus) {
            this.enableService(MAIL);
        } else {
            this.disableService(MAIL);
        }
        boolean calendarStatus = servicesStatus.get(CALENDAR);

        if (calendarStatus) {
            this.enableService(CALENDAR);
        } else {
            this.disableService(CALENDAR);
        }

        boolean contactStatus = servicesStatus.get(CONTACTS);
        if (contactStatus) {
            this.enableService(CONTACTS);
        } else {
            this.disableService(CONTACTS);
        }

    }

    /**
     * Keeps the services whose checkbox is checked, in the order of MyApp.SERVICES_TYPES; for
     * example, with only mail and contacts checked the result holds those two names.
     */
    private String[] servicesToArray() {
        HashMap<String, Boolean> servicesStatus = this.getServices();
        ArrayList<String> servicesList = new ArrayList<String>();

        for (String service : MyApp.SERVICES_TYPES) {

            // Any entry of SERVICES_TYPES other than the three keys from getServices gives null
            // here and throws NullPointerException on unboxing.
            boolean managed = servicesStatus.get(service);

            if (managed) {
                servicesList.add(service);
            }
        }

        // Copies the list into an array of exactly its size, keeping list order.
        int base = 0;
        String[] result = new String[servicesList.size()];
        for (String service : servicesList) {
            result[base] = service;
            base++;
        }

        return result;
    }

    /**
     * For each authority returned by SyncManager, loops over all DayOfWeek values. A selected day
     * gets a start alarm and an end alarm, and an unselected day gets one inactive-day alarm at
     * 00:00. For example, two authorities with three days selected give 2 × (3 × 2 + 4) = 20
     * alarms. All alarms are marked active.
     */
    public ArrayList<Alarm> generateAlarmsFromLayout() {

        ArrayList<Alarm> result = new ArrayList<Alarm>();
        HashMap<DayOfWeek, Boolean> togglesStatus = this.getTogglesStatus();
        String[] targetServices = this.servicesToArray();
        // Only the checked services are passed in, so the authorities iterated below come from
        // this call, not from the checkbox map itself.
        accountSyncableStatus = SyncManager.getAccountSyncableStatus(this.account, targetServices);

        Iterator<Map.Entry<String, Boolean>> iterator = accountSyncableStatus.entrySet().iterator();
        while (iterator.hasNext()) {

            Map.Entry<String, Boolean> entry = iterator.next();
            String authority = entry.getKey();

            for (DayOfWeek dayOfWeek : DayOfWeek.values()) {

                // The start alarm is the only one built with true as its last constructor
                // argument; the end alarm and the placeholder both pass false.
                if (togglesStatus.get(dayOfWeek)) {

                    Alarm startAlarm = new Alarm(this.account, authority, dayOfWeek, startTimeHour, startTimeMinute, true);
                    Alarm endAlarm = new Alarm(this.account, authority, dayOfWeek, endTimeHour, endTimeMinute, false);

                    startAlarm.setActive(true);
                    endAlarm.setActive(true);

                    result.add(startAlarm);
                    result.add(endAlarm);

                } else {
                    // Create 'fake' alarm for an unselected day
                    Alarm empty = new Alarm(this.account, authority, dayOfWeek, MIDNIGHT_HOUR_DAY,
                            MIDNIGHT_MINUTE_DAY, false);

                    // Mark the day as inactive
                    empty.setActiveDay(false);
                    // The placeholder is set active while its day is marked inactive, so it still
                    // appears in the list but stands for a day with no sync window.
                    empty.setActive(true);
                    result.add(empty);
                }
            }
            // Removes each entry once it is processed, so the accountSyncableStatus field is empty
            // when the method returns.
            iterator.remove();
        }

        return result;
    }

    /**
     * Lets a host clear or set the flag, for example after saving; it does not change the save
     * button's state.
     */
    public void setModified(boolean modified) {
        this.isModified = modified;
    }

    public boolean isConfigurationModified() {
        return isModified;
    }


    // Time Picker configuration
    private View.OnClickListener clickTimePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any tap on either container marks the configuration modified and enables saving
            // before a time is chosen, even if the dialog is then cancelled.
            TimePickerFragment newFragment;
            int viewId = v.getId();
            isModified = true;
            saveButton.setClickable(true);
            saveButton.setEnabled(true);
            MyApp application = (MyApp) getActivity().getApplicationContext();

            switch (viewId) {
                case R.id.container_start_picktime:
                    newFragment = TimePickerFragment.newInstance(PICKER_START, startTimeHour, startTimeMinute);
                    // TimePickerFragment is a platform DialogFragment, so it is shown with the
                    // activity's platform FragmentManager rather than this support fragment's
                    // manager; both pickers share the same tag.
                    newFragment.show(getActivity().getFragmentManager(), "buttonStartTime");

                    application.trackEvent(getActivity(), "StartPickTimeSelected", null);

                    break;

                case R.id.container_end_picktime:
                    newFragment = TimePickerFragment.newInstance(PICKER_END, endTimeHour, endTimeMinute);
                    newFragment.show(getActivity().getFragmentManager(), "buttonStartTime");

                    application.trackEvent(getActivity(), "EndPickTimeSelected", null);
                    break;

                default:
                    // With no arguments the picker keeps pickerId -1 and hourOfDay 0, so it opens
                    // at 00:00 with the generic title instead of the current time.
                    newFragment = new TimePickerFragment();
                    newFragment.show(getActivity().getFragmentManager(), "buttonStartTime");
                    break;
            }
        }
    };

}
