/*
 * Registers accounts with Robolectric's shadow AccountManager and makes each given authority a
 * syncable sync adapter of the account's type, so the app finds them as it would on a device. The
 * string form splits each entry and hands it to the same per-account setup.
 */
package it.prinodor.syncmail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.SyncAdapterType;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part under Robolectric: its accounts and the sync adapters of their types.
 */
public final class Device {

    private Device() {
    }

    public static Account addAccount(String name, String type, String... authorities) {
        Account account = new Account(name, type);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
        List<SyncAdapterType> adapters = new ArrayList<SyncAdapterType>();
        // Adapters from earlier calls are carried over, since the whole set is replaced at the
        // end; the null check covers the case where none has been set yet.
        if (ContentResolver.getSyncAdapterTypes() != null) {
            adapters.addAll(Arrays.asList(ContentResolver.getSyncAdapterTypes()));
        }
        for (String authority : authorities) {
            SyncAdapterType adapter = new SyncAdapterType(authority, type, true, true);
            if (!adapters.contains(adapter)) {
                adapters.add(adapter);
            }
            ContentResolver.setIsSyncable(account, authority, 1);
        }
        ShadowContentResolver.setSyncAdapterTypes(adapters.toArray(new SyncAdapterType[0]));
        return account;
    }

    /**
     * Accounts as "name/type/authority,authority;name/type/authority…".
     */
    public static void addAccounts(String accounts) {
        for (String account : accounts.split(";")) {
            String[] parts = account.trim().split("/");
            // Entries without exactly three parts are skipped, such as an empty one between two
            // semicolons.
            if (parts.length == 3) {
                addAccount(parts[0], parts[1], parts[2].split(","));
            }
        }
    }
}
