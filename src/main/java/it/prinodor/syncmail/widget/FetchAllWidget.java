/*
 * Widget provider with a single button that starts FetchAllWidgetService to request a sync of
 * every managed account. onUpdate builds one RemoteViews and applies it to all instances of this
 * provider at once through its ComponentName, so the individual appWidgetIds passed in are not
 * used.
 */
package it.prinodor.syncmail.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import it.prinodor.syncmail.R;

public class FetchAllWidget  extends AppWidgetProvider {



    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.fetch_widget_layout);


        Intent intent = new Intent(context, FetchAllWidgetService.class);

        // A service PendingIntent with request code 0 and no flags. Each update creates an equal
        // intent, so the system returns the existing PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);


        remoteViews.setOnClickPendingIntent(R.id.btn_sync_all_account, pendingIntent);


        // Instruct the widget manager to update the widget
        ComponentName widget = new ComponentName(context,FetchAllWidget.class);

        // Updating by ComponentName replaces the views of every placed instance of this widget
        // with the same layout and click intent.
        appWidgetManager.updateAppWidget(widget, remoteViews);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


}
