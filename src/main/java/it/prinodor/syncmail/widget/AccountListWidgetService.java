/*
 * Gives the widget host a new AccountListRemoteViewFactory for each binding, passing on the bind
 * intent that carries the widget ID.
 */
package it.prinodor.syncmail.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class AccountListWidgetService extends RemoteViewsService {

    //define which factory to use
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new AccountListRemoteViewFactory(this, intent);
    }
}
