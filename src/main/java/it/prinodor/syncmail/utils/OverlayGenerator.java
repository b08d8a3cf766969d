/*
 * Shows a caller-chosen layout as a title-less dialog on a transparent window background. The
 * dialog closes on a touch outside it or a tap on its root layout. If the caller passes a dismiss
 * listener, it runs on either kind of close.
 */
package it.prinodor.syncmail.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import it.prinodor.syncmail.R;

public class OverlayGenerator {

    public static void showOverlayPopup(Context contex, int layout, DialogInterface.OnDismissListener myDismissListener) {

        final Dialog dialog = new Dialog(contex);
        // requestWindowFeature must run before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        if (myDismissListener != null) {
            dialog.setOnDismissListener(myDismissListener);
        }
        dialog.show();

        // The lookup happens after show, and the layout must contain a RelativeLayout with id
        // rl_chooseone_menu_main. Otherwise findViewById returns null and the next call throws
        // NullPointerException.
        RelativeLayout rootLayout = (RelativeLayout) dialog.findViewById(R.id.rl_chooseone_menu_main);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }
}
