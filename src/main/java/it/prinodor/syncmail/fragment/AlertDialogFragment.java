/*
 * Shows a warning alert dialog whose id, title, message and button layout are stored in the
 * fragment's arguments bundle by the factory methods. onCreateDialog reads them back and builds
 * either an OK/Cancel dialog or an OK-only dialog. Each button reports the dialog id and true or
 * false to the host activity, which must implement AlertDialogListener; onAttach checks this and
 * stores it as the listener. Because the values live in the arguments, the dialog can be rebuilt
 * the same way when the fragment is recreated.
 */
package it.prinodor.syncmail.fragment;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import it.prinodor.syncmail.R;
import it.prinodor.syncmail.interfaces.AlertDialogListener;

public class AlertDialogFragment extends DialogFragment {

    /**
     * These are the keys for the arguments bundle written by the factories and read in
     * onCreateDialog.
     */
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String TYPE = "type";
    private static final String DIALOG = "dialogId";
    private static final String ACCOUNT_NAME = "accountName";
    private static final String ACCOUNT_TYPE = "accountType";

    private AlertDialogListener listener;

    /**
     * A true type means two buttons (OK and Cancel); false means OK only.
     */
    private static final boolean DEFAULT_TYPE = true;

    /**
     * This field is copied from the arguments in onCreateDialog so the button listeners can report
     * which dialog answered.
     */
    private int dialogId;
    /**
     * The account is built only when both the account name and type arguments are present;
     * otherwise it stays null.
     */
    private Account account;

    /**
     * Title and message come from string resources, and the type defaults to two buttons.
     */
    public static AlertDialogFragment newInstance(Context ctx, int dialogId) {
        AlertDialogFragment frag = new AlertDialogFragment();
        String titlePre = ctx.getResources().getString(R.string.alertdialog_default_title);
        String messagePre = ctx.getResources().getString(R.string.alertdialog_message);
        Bundle args = new Bundle();
        args.putInt(DIALOG, dialogId);
        args.putString(TITLE, titlePre);
        args.putString(MESSAGE, messagePre);
        args.putBoolean(TYPE, DEFAULT_TYPE);

        frag.setArguments(args);
        return frag;
    }

    /**
     * The caller supplies the texts, and the dialog still gets the default OK/Cancel buttons.
     */
    public static AlertDialogFragment newInstance(int dialogId, String title, String message) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG, dialogId);
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putBoolean(TYPE, DEFAULT_TYPE);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Passing type false gives an OK-only dialog, whose listener can only receive true.
     */
    public static AlertDialogFragment newInstance(int dialogId, boolean type, String title, String message) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG, dialogId);
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putBoolean(TYPE, type);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments survive fragment recreation, so rebuilding from them restores the same
        // dialog after, for example, a rotation.
        int dialogId = getArguments().getInt(DIALOG);
        String title = getArguments().getString(TITLE);
        String message = getArguments().getString(MESSAGE);
        boolean type = getArguments().getBoolean(TYPE);
        String accountName = getArguments().getString(ACCOUNT_NAME);
        String accountType = getArguments().getString(ACCOUNT_TYPE);
        // If only one of the two is present, the account field stays unset.
        if(accountName != null && accountType != null) {
            this.account = new Account(accountName, accountType);
        }

        CharSequence ok = getResources().getString(R.string.alertdialog_ok);
        CharSequence cancel = getResources().getString(R.string.alertdialog_cancel);

        this.dialogId = dialogId;

        Dialog ret;

        // Dismissing with back or a touch outside calls neither click listener, so the host gets
        // no response in that case.
        if (type) {
            ret = new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_dialog_warning)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(ok, positiveClickListener)
                    .setNegativeButton(cancel, negativeClickListener)
                    .create();
        } else {
            ret = new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_dialog_warning)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(ok, positiveClickListener)
                    .create();
        }

        return ret;
    }

    /**
     * The listener is created with the fragment but reads dialogId when clicked, so it sees the
     * value set in onCreateDialog.
     */
    private DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            listener.onAlertDialogResponse(dialogId, true);

        }
    };

    private DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            listener.onAlertDialogResponse(dialogId, false);
        }
    };


    @Override
    public void onAttach(Activity activity) {
        // onAttach runs before onCreateDialog, so the listener is set before any button can be
        // clicked.
        super.onAttach(activity);
        try{
            this.listener = (AlertDialogListener) activity;
        } catch (ClassCastException e) {
            // The exception is thrown again with a message naming the activity, so the missing
            // interface shows up when the fragment is attached rather than on the first click.
            throw new ClassCastException(activity.toString() + " must implement AlertDialogListener");
        }
    }
}
