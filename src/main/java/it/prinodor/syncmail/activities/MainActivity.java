/*
 * Lists the device's accounts as cards, or the no-account card when there are none. onCreate first
 * clears the alarms of accounts removed from the device, then loads the list, starts the rater and
 * shows the help overlay on the first launch only. While the activity is resumed, the receiver
 * redraws the cards whenever a save or delete task starts or ends. onResume also redraws them,
 * which covers broadcasts missed while paused. A card's buttons are not handled here: they go out
 * as a broadcast to AccountListAppWidget, which also serves the widget's rows.
 */
package it.prinodor.syncmail.activities;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import it.prinodor.syncmail.R;
import it.prinodor.syncmail.adapter.AccountListAdapter;
import it.prinodor.syncmail.bean.SyncManager;
import it.prinodor.syncmail.utils.AccountChangedManager;
import it.prinodor.syncmail.utils.AppRater;
import it.prinodor.syncmail.utils.OverlayGenerator;
import it.prinodor.syncmail.widget.AccountListAppWidget;

import java.util.ArrayList;

/**
 * The launcher screen: a card per device account, or the no-account card when there is none.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Stored in the default preferences and set right after the overlay is shown, so the overlay
     * appears once per install.
     */
    private static final String OVERLAY_SHOWN = "overlayShown";
    // Sent by SaveAlarmTask and DeleteAlarmTask when they start and end
    private static final String TASK_FINISHED = "it.prinodor.intents.taskFinished";

    /**
     * onItemClick maps a card's position to its account through this list.
     */
    private ArrayList<Account> accounts;
    private AccountListAdapter adapter;

    /**
     * Redraws every card, with no check of which account's task sent the broadcast.
     */
    private BroadcastReceiver taskFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Alarms of accounts removed from the device go before the list is shown
        AccountChangedManager.checkConfiguredAccounts(this);

        accounts = SyncManager.getAccountList(this);
        adapter = new AccountListAdapter(this, accounts);
        adapter.setOnItemClickListener(this);
        RecyclerView accountList = (RecyclerView) findViewById(R.id.account_list);
        accountList.setLayoutManager(new LinearLayoutManager(this));
        accountList.setAdapter(adapter);
        // Nothing switches the list back on in this activity, so accounts added later show only
        // after it is created again.
        if (accounts.isEmpty()) {
            accountList.setVisibility(View.GONE);
            findViewById(R.id.no_account_card).setVisibility(View.VISIBLE);
        }

        AppRater.app_launched(this);

        // These are the app-wide default preferences, where the settings screen keeps its debug
        // switch, not an account's own file.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!preferences.getBoolean(OVERLAY_SHOWN, false)) {
            OverlayGenerator.showOverlayPopup(this, R.layout.overlay_help, null);
            preferences.edit().putBoolean(OVERLAY_SHOWN, true).apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause.
        registerReceiver(taskFinishedReceiver, new IntentFilter(TASK_FINISHED));
        // The schedule may have changed on the detail screen
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause so that every registerReceiver in onResume is matched.
        unregisterReceiver(taskFinishedReceiver);
        super.onPause();
    }

    /**
     * The card's buttons do what the list widget's row does: the id tells which button it was.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Account account = accounts.get(position);
        Intent intent = new Intent(this, AccountListAppWidget.class);
        // Only BUTTON_EDIT opens the detail; any other id fetches mail.
        intent.setAction(id == AccountListAdapter.BUTTON_EDIT ? AccountListAppWidget.ACTION_OPEN_DETAIL : AccountListAppWidget.ACTION_FETCH_MAIL);
        intent.putExtra(AccountListAppWidget.EXTRA_ACCOUNT_NAME, account.name);
        intent.putExtra(AccountListAppWidget.EXTRA_ACCOUNT_TYPE, account.type);
        // The explicit component sends the broadcast only to the widget provider, so a card and a
        // widget row run the same handler.
        sendBroadcast(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        // Items other than the settings one go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
