/*
 * Backs a RecyclerView of account cards. Each card shows the account's address, a side bar
 * coloured by account type, and its sync hours and active days, read from a per-account
 * SharedPreferences file named from the account's name and type. The card's switch turns managed
 * syncing on or off: on builds a week of Alarm records from the same preferences and the
 * authorities SyncManager reports, then hands them to SaveAlarmTask; off hands the account to
 * DeleteAlarmTask. While MyApp reports the account as updating, the card hides its controls and
 * shows the updating group. The edit and sync-now buttons report back through the adapter to one
 * AdapterView.OnItemClickListener.
 */
package it.prinodor.syncmail.adapter;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.prinodor.syncmail.R;
import it.prinodor.syncmail.bean.Alarm;
import it.prinodor.syncmail.bean.MyApp;
import it.prinodor.syncmail.bean.SyncManager;
import it.prinodor.syncmail.db.AlarmDbManager;
import it.prinodor.syncmail.task.DeleteAlarmTask;
import it.prinodor.syncmail.task.SaveAlarmTask;
import it.prinodor.syncmail.types.DayOfWeek;
import it.prinodor.syncmail.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.ViewHolder> {
    /**
     * Stored by reference, not copied, so a caller that changes this list must notify the adapter
     * for the cards to match.
     */
    private ArrayList<Account> mAccountList;
    private Context mContex;
    // item clicks are reported through an AdapterView.OnItemClickListener, as in ListView
    public AdapterView.OnItemClickListener mOnItemClickListener;

    /**
     * Passed as the id argument of onItemClick so a single listener can tell which card button was
     * pressed; kept distinct from BUTTON_EDIT.
     */
    public static final int BUTTON_SYNC_NOW = 0;

    public static final int BUTTON_EDIT = 1;

    /**
     * Together with MIDNIGHT_MINUTE_DAY, gives the 00:00 time of the single placeholder alarm that
     * saveAlarms writes for each day switched off.
     */
    public static final int MIDNIGHT_HOUR_DAY = 0;

    public static final int MIDNIGHT_MINUTE_DAY = 0;


    /**
     * Replaced on every saveAlarms call and emptied by that method's loop, so between calls it
     * holds no entries.
     */
    private HashMap<String, Boolean> accountSyncableStatus = new HashMap<String, Boolean>();


    public AccountListAdapter(Context context, ArrayList<Account> accountLists) {
        mContex = context;
        mAccountList = accountLists;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Forwards a button press to the registered listener, if any, with a null parent, the card's
     * root view, its adapter position, and clickType as the id.
     */
    public void onItemHolderClick(ViewHolder itemHolder, int clickType) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(null, itemHolder.itemView, itemHolder.getPosition(), clickType);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_cardview, viewGroup, false);
        ViewHolder holder = new ViewHolder(mContex, v, this);
        return holder;
    }

    /**
     * Fills a recycled card for account i and rewires its switch; the old listener must go before
     * the switch state is set, or setChecked would start saving or deleting alarms.
     */
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {

        final Account account  = mAccountList.get(i);

        // set sync info
        viewHolder.setupAccountSyncInfo(account);

        // set email
        viewHolder.mailText.setText(account.name);

        // set sidebar color
        viewHolder.setAccountType(account.type);

        // Queried on every bind, so managed state follows the alarm database rather than anything
        // cached in the holder.
        ArrayList<Account> managed = AlarmDbManager.getManagedAccount(mContex);
        MyApp app = (MyApp) mContex.getApplicationContext();

        // Detaching first keeps the setChecked calls below from reaching the listener of this or
        // an earlier bound account.
        viewHolder.switchCompat.setOnCheckedChangeListener(null);

        // While the account is updating, neither branch runs and the switch keeps whatever state
        // the recycled view already had.
        if (managed.contains(account) && !app.isAccountUpdating(account)) {
            viewHolder.switchCompat.setChecked(true);
        } else if (!app.isAccountUpdating(account)) {
            viewHolder.switchCompat.setChecked(false);
        }

        // An updating account shows only the updating group, so the user cannot flip the switch or
        // press the buttons until the task ends.
        if (app.isAccountUpdating(account)){
            viewHolder.controlGroup.setVisibility(View.GONE);
            viewHolder.updatingGroup.setVisibility(View.VISIBLE);
        }else{
            viewHolder.controlGroup.setVisibility(View.VISIBLE);
            viewHolder.updatingGroup.setVisibility(View.GONE);
        }

        // Attached only after the state above is set, so only a user toggle, or a tap on the title
        // via toggle(), reaches this code.
        viewHolder.switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches switch the card to its updating view straight away, before the
                // background task finishes.
                if (isChecked) {
                    Logger.d("Switch -> is checked");
                    saveAlarms(account);

                    viewHolder.controlGroup.setVisibility(View.GONE);
                    viewHolder.updatingGroup.setVisibility(View.VISIBLE);


                } else {
                    Logger.d("Switch -> is NOT checked");
                    deleteAlarms(account);

                    viewHolder.controlGroup.setVisibility(View.GONE);
                    viewHolder.updatingGroup.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Only starts the task; the switch and the updating view are set by the caller, not here.
     */
    private void deleteAlarms(Account account) {
        // remove alarm from DB
        DeleteAlarmTask deleteAlarmTask = new DeleteAlarmTask(mContex, account);

        // Run AsyncTask to delete alarm
        deleteAlarmTask.execute();

    }


    /**
     * Builds every alarm for the account from its stored settings and saves them in the
     * background. Defaults apply where no value is stored: start 08:45, end 18:15, Monday to
     * Friday active, every service type on.
     */
    private void saveAlarms(Account account) {

        // Build shared preference key
        String sharedPref = "it.prinodor.syncmail." + account.name + account.type;
        // Must use the same file name as ViewHolder.setupAccountSyncInfo, or the saved alarms and
        // the card text would come from different settings.
        SharedPreferences sharedPreferences = mContex.getSharedPreferences(sharedPref, Context.MODE_PRIVATE);

        // reading day integer
        int startTimeHour = sharedPreferences.getInt(MyApp.SHARED_PREF_START_TIME_HOUR, 8);
        int startTimeMinute = sharedPreferences.getInt(MyApp.SHARED_PREF_START_TIME_MINUTE, 45);

        // reading night integer
        int endTimeHour = sharedPreferences.getInt(MyApp.SHARED_PREF_END_TIME_HOUR, 18);
        int endTimeMinute = sharedPreferences.getInt(MyApp.SHARED_PREF_END_TIME_MINUTE, 15);


        // Parsing active days array
        HashMap<DayOfWeek, Boolean> toogleStatus = new HashMap<DayOfWeek, Boolean>();
        // Each day is stored under the decimal string of DayOfWeek.getDay(), with the same
        // weekday-only default that the card display uses.
        for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
            String day = Integer.toString(dayOfWeek.getDay());
            Boolean defaultValue = getDayOfWeekDefault(dayOfWeek);
            Boolean status = sharedPreferences.getBoolean(day, defaultValue);
            toogleStatus.put(dayOfWeek, status);
        }

        // Reading active abbleked service types
        ArrayList<String> services = new ArrayList<String>();
        // A service is left out only when its flag is stored as false; a missing flag counts as
        // on.
        for (String service : MyApp.SERVICES_TYPES) {
            Boolean readService = sharedPreferences.getBoolean(service, true);
            if (readService)
                services.add(service);
        }

        // Copies the chosen services into the array form that SyncManager.getAccountSyncableStatus
        // accepts.
        String[] serviceArray = new String[services.size()];
        int index = 0;
        for (String serviceName : services) {
            serviceArray[index] = serviceName;
            index++;
        }


        // accountSyncableStatus is used to check if accounts has got active prinodor providers
        ArrayList<Alarm> result = new ArrayList<Alarm>();
        accountSyncableStatus = SyncManager.getAccountSyncableStatus(account, serviceArray);
        // Only the keys are read; every authority in the returned map gets alarms, whatever its
        // Boolean value.
        for (Iterator<Map.Entry<String, Boolean>> it = accountSyncableStatus.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Boolean> pairs = it.next();

            String authority = pairs.getKey();

            // UPDATE ALARM DB|
            // add a start night and day  alarm for each authority for each day
            // here there is a "Swich on" to set active or inactive days of the week
            // ora ITERO l'insieme di DayOfWeek = {SONDAY, MONDAY, TUESDAY, WENDSDAY, THURSDAY, FRIDAY, SATURDAY};
            for (DayOfWeek dayOfWeek : DayOfWeek.values()) {

                // With the default days and one authority, this loop gives 5 active days times 2
                // alarms plus 2 off days times 1, so 12 alarms; two authorities give 24.
                if (toogleStatus.get(dayOfWeek)) {
                    // The last argument is true for the start-of-day alarm and false for the
                    // end-of-day alarm; both use the same authority and day.
                    Alarm startAlarm = new Alarm(account, authority, dayOfWeek, startTimeHour, startTimeMinute, true);
                    Alarm endAlarm = new Alarm(account, authority, dayOfWeek, endTimeHour, endTimeMinute, false);

                    startAlarm.setActive(true);
                    endAlarm.setActive(true);

                    result.add(startAlarm);
                    result.add(endAlarm);

                } else {
                    // set inactive day  alarm
                    Alarm alarm = new Alarm(account, authority, dayOfWeek, MIDNIGHT_HOUR_DAY, MIDNIGHT_MINUTE_DAY, false);
                    // set inactive day
                    alarm.setActiveDay(false);
                    // An off day is still stored as an active record; setActiveDay(false) is what
                    // marks the whole day as off.
                    alarm.setActive(true);

                    result.add(alarm);
                }
            }
            // Removing through the iterator is the only way to drop entries during this loop
            // without a ConcurrentModificationException; after the loop the field map is empty.
            it.remove();

        }

        // save alarms to DB
        SaveAlarmTask saveAlarmTask = new SaveAlarmTask(mContex, account, result);

        // Run AsyncTask to insert alarm
        saveAlarmTask.execute();

    }

    /**
     * Monday to Friday give true, Saturday and Sunday false. ViewHolder holds an identical copy,
     * and the two must agree or a card would list different days from those saved.
     */
    private boolean getDayOfWeekDefault(DayOfWeek dayOfWeek) {
        boolean isDefault = false;
        switch (dayOfWeek) {
            case SUNDAY:
                break;
            case MONDAY:
                isDefault = true;
                break;
            case TUESDAY:
                isDefault = true;
                break;
            case WEDNESDAY:
                isDefault = true;
                break;
            case THURSDAY:
                isDefault = true;
                break;
            case FRIDAY:
                isDefault = true;
                break;
            case SATURDAY:
                break;
        }
        return isDefault;
    }

    @Override
    public int getItemCount() {
        return mAccountList.size();
    }

    /**
     * Holds one card's views and its account settings key; the three-argument constructor is the
     * one that wires the buttons back to the adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Lets the anonymous click listeners below pass this holder, since inside them the keyword
         * this means the listener.
         */
        private final ViewHolder viewHolder = this;
        private ImageView sideBar;
        public TextView mailText;
        public TextView typeText;
        public TextView pickDays;
        public TextView pickHours;
        private TextView syncControlTitle;
        private Context mContex;

        private AccountListAdapter mAdapter;
        public SwitchCompat switchCompat;
        public LinearLayout controlGroup;
        public LinearLayout updatingGroup;


        // account settings key
        public String sharedPref;

        /**
         * Reports the edit button as BUTTON_EDIT through the adapter, which adds the position at
         * click time, so the listener works for whatever account is bound now.
         */
        private View.OnClickListener myEditButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.onItemHolderClick(viewHolder, BUTTON_EDIT);
            }
        };

        private View.OnClickListener mySyncNowistener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.onItemHolderClick(viewHolder, BUTTON_SYNC_NOW);
            }
        };

        public Button editButton;
        public Button syncNowButton;

        /**
         * Every view lookup assumes the custom_cardview layout; a missing id leaves a null field
         * and the listener calls below would fail.
         */
        public ViewHolder(Context context, View v, AccountListAdapter accountListAdapter) {
            super(v);
            mContex = context;
            mAdapter = accountListAdapter;
            sideBar = (ImageView) v.findViewById(R.id.left_bar);
            mailText = (TextView) v.findViewById(R.id.account_email);
            typeText = (TextView) v.findViewById(R.id.account_type);
            pickDays = (TextView) v.findViewById(R.id.pick_days);
            pickHours = (TextView) v.findViewById(R.id.time_interval);
            syncControlTitle =(TextView) v.findViewById(R.id.title_sync_control);

            switchCompat = (SwitchCompat) v.findViewById(R.id.toogle_switch_compat);

            controlGroup = (LinearLayout) v.findViewById(R.id.sync_control_group);
            updatingGroup = (LinearLayout) v.findViewById(R.id.updating_group);

            editButton = (Button) v.findViewById(R.id.button_edit_settings);
            syncNowButton = (Button) v.findViewById(R.id.button_sync_now);


            editButton.setOnClickListener(myEditButtonListener);
            syncNowButton.setOnClickListener(mySyncNowistener);

            // Tapping the title flips the switch programmatically, which runs the same save or
            // delete path as tapping the switch.
            syncControlTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchCompat.toggle();
                }
            });

        }


        /**
         * Rebuilds the hours and days text from preferences on each bind, storing the file name in
         * sharedPref for this holder.
         */
        public void setupAccountSyncInfo(Account account) {
            sharedPref = "it.prinodor.syncmail." + account.name + account.type;
            SharedPreferences sharedPreferences = mContex.getSharedPreferences(sharedPref, Context.MODE_PRIVATE);

            // reading day integer
            int startTimeHour = sharedPreferences.getInt(MyApp.SHARED_PREF_START_TIME_HOUR, 8);
            int startTimeMinute = sharedPreferences.getInt(MyApp.SHARED_PREF_START_TIME_MINUTE, 45);

            // reading night integer
            int endTimeHour = sharedPreferences.getInt(MyApp.SHARED_PREF_END_TIME_HOUR, 18);
            int endTimeMinute = sharedPreferences.getInt(MyApp.SHARED_PREF_END_TIME_MINUTE, 15);

            // active hours format HH:mm - HH:mm
            String time = formatTime(startTimeHour)+":"+formatTime(startTimeMinute)+" - "+formatTime(endTimeHour)+":"+formatTime(endTimeMinute);

            // With defaults this shows "08:45 - 18:15"; each part is padded by formatTime.
            pickHours.setText(time);


            HashMap<DayOfWeek, Boolean> toogleStatus = new HashMap<DayOfWeek, Boolean>();

            for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
                String day = Integer.toString(dayOfWeek.getDay());
                Boolean defaultValue = getDayOfWeekDefault(dayOfWeek);
                Boolean status = sharedPreferences.getBoolean(day, defaultValue);
                toogleStatus.put(dayOfWeek, status);
            }
            // Days follow DayOfWeek.values() order, so the defaults give the localized Monday to
            // Friday names joined by " - "; no active day gives an empty string.
            String dayList = fromDayArrayToString(toogleStatus);

            // active days separated by " - "
            pickDays.setText(dayList);

        }

        /**
         * Must return the same defaults as the adapter's method of the same name, so the card
         * shows the days that saveAlarms would schedule.
         */
        private boolean getDayOfWeekDefault(DayOfWeek dayOfWeek) {
            boolean isDefault = false;
            switch (dayOfWeek) {
                case SUNDAY:
                    break;
                case MONDAY:
                    isDefault = true;
                    break;
                case TUESDAY:
                    isDefault = true;
                    break;
                case WEDNESDAY:
                    isDefault = true;
                    break;
                case THURSDAY:
                    isDefault = true;
                    break;
                case FRIDAY:
                    isDefault = true;
                    break;
                case SATURDAY:
                    break;
            }
            return isDefault;
        }

        private String fromDayArrayToString(HashMap<DayOfWeek, Boolean> toogleStatus) {
            String result = "";
            for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
                // Unboxes the map value, so every DayOfWeek must be present; setupAccountSyncInfo
                // fills all of them before calling.
                boolean status = toogleStatus.get(dayOfWeek);
                if (status) {
                    // The separator goes only between names, so one active day shows with no
                    // dashes.
                    if (result.length() == 0)
                        result = result + dayToString(dayOfWeek);
                    else result = result + " - " + dayToString(dayOfWeek);
                }
            }
            return result;
        }

        /**
         * Maps each day to its localized short name; an unmatched value would give an empty
         * string.
         */
        private String dayToString(DayOfWeek dayOfWeek) {
            String result = "";
            switch (dayOfWeek) {
                case SUNDAY:
                    result = mContex.getResources().getString(R.string.text_sun);
                    break;
                case MONDAY:
                    result = mContex.getResources().getString(R.string.text_mon);
                    break;
                case TUESDAY:
                    result = mContex.getResources().getString(R.string.text_tue);
                    break;
                case WEDNESDAY:
                    result = mContex.getResources().getString(R.string.text_wed);
                    break;
                case THURSDAY:
                    result = mContex.getResources().getString(R.string.text_thu);
                    break;
                case FRIDAY:
                    result = mContex.getResources().getString(R.string.text_fri);
                    break;
                case SATURDAY:
                    result = mContex.getResources().getString(R.string.text_sat);
                    break;
            }
            return result;
        }

        /**
         * Leaves the context, adapter and every view null, so setupAccountSyncInfo and
         * setAccountType cannot be used on a holder built this way.
         */
        public ViewHolder(View v) {
            super(v);
        }

        /**
         * Pads 0 to 9 to two digits, so 8 gives "08" and 45 gives "45"; any other value, including
         * a negative one, is printed as is.
         */
        private String formatTime(int number) {
            String result = "";
            switch (number) {
                case 0:
                    result = "00";
                    break;
                case 1:
                    result = "01";
                    break;
                case 2:
                    result = "02";
                    break;
                case 3:
                    result = "03";
                    break;
                case 4:
                    result = "04";
                    break;
                case 5:
                    result = "05";
                    break;
                case 6:
                    result = "06";
                    break;
                case 7:
                    result = "07";
                    break;
                case 8:
                    result = "08";
                    break;
                case 9:
                    result = "09";
                    break;
                default:
                    result = Integer.toString(number);
            }
            return result;
        }


        /**
         * The suppression covers getDrawable(int) and setBackgroundDrawable, which are still
         * called for older devices.
         */
        @SuppressWarnings("deprecation")
        public void setAccountType(String accountType) {
            Drawable myIcon;
            // Matched by substring in this order, so a type containing both words is treated as
            // exchange, and a type such as com.google gets the blue bar.
            if (accountType.contains("exchange")) {
                myIcon = mContex.getResources().getDrawable(R.drawable.leftbar_yellow_background);
                String titleText = mContex.getResources().getString(R.string.cardview_account_exchange);
                typeText.setText(titleText);
            } else if (accountType.contains("google")) {
                myIcon = mContex.getResources().getDrawable(R.drawable.leftbar_blue_background);
                String titleText = mContex.getResources().getString(R.string.cardview_account_google);
                typeText.setText(titleText);
            } else {
                myIcon = mContex.getResources().getDrawable(R.drawable.leftbar_green_background);
                String titleText = mContex.getResources().getString(R.string.cardview_account);
                typeText.setText(titleText);
            }

            // View.setBackground only exists from Jelly Bean (API 16), so older devices fall back
            // to setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                sideBar.setBackgroundDrawable(myIcon);
            } else {
                sideBar.setBackground(myIcon);
            }
        }


    }
}
