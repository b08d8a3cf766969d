/*
 * Shows a TimePickerDialog preset either to a given time or to the current time, with a title
 * chosen by the picker id. The time and id travel through the fragment arguments into fields in
 * onCreate, and onCreateDialog reads those fields. The chosen time goes back with the same picker
 * id to the hosting activity, which must implement OnPickerSet.
 */
package it.prinodor.syncmail.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import it.prinodor.syncmail.R;
import it.prinodor.syncmail.interfaces.OnPickerSet;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private static final String PICKER_ID = "picker";
    private static final String HOUR_OF_DAY = "hourofday";
    private static final String MINUTE = "minute";
    /**
     * Marks an hour as not given, so the dialog falls back to the current time.
     */
    public static final int DEFAULT_TIME = -1;

    private OnPickerSet mListener;

    /**
     * Stays -1 when the fragment has no arguments, which selects the generic title.
     */
    private int pickerId = -1;
    private int hourOfDay;
    private int minute;

    /**
     * Stores DEFAULT_TIME for both hour and minute, so the dialog opens at the device's current
     * time.
     */
    public static TimePickerFragment newInstance(int pickerId) {
        TimePickerFragment myFrag = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putInt(PICKER_ID, pickerId);
        // Set default time
        args.putInt(HOUR_OF_DAY, DEFAULT_TIME);
        args.putInt(MINUTE, DEFAULT_TIME);
        myFrag.setArguments(args);
        return myFrag;
    }

    /**
     * For example newInstance(PICKER_END, 18, 30) opens at 18:30 with the end title.
     */
    public static TimePickerFragment newInstance(int pickerId, int hourOfDay, int minute) {
        TimePickerFragment myFrag = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putInt(PICKER_ID, pickerId);
        args.putInt(HOUR_OF_DAY, hourOfDay);
        args.putInt(MINUTE, minute);

        myFrag.setArguments(args);
        return myFrag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            pickerId = getArguments().getInt(PICKER_ID);
            hourOfDay = getArguments().getInt(HOUR_OF_DAY);
            minute = getArguments().getInt(MINUTE);
        }
    }

    /**
     * Attaching to an activity that does not implement OnPickerSet fails at once with a
     * ClassCastException naming the activity.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnPickerSet) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPickerSet");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Calendar c = Calendar.getInstance();
        int hour = 0;
        int minute = 0;

        // Use the current time when no time was given
        if (hourOfDay == DEFAULT_TIME) {
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        } else {
            hour = hourOfDay;
            minute = this.minute;
        }

        // Only hourOfDay is checked against DEFAULT_TIME; when it is set, the stored minute is
        // used as given. The 12- or 24-hour display follows the device setting.
        TimePickerDialog tpd = new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        Activity activity = getActivity();
        String timepickerTitle;

        switch (pickerId) {
            case DetailSettingsFragmentSimple.PICKER_START:
                timepickerTitle = activity.getResources().getString(R.string.timepicker_title_start);
                break;
            case DetailSettingsFragmentSimple.PICKER_END:
                timepickerTitle = activity.getResources().getString(R.string.timepicker_title_end);
                break;
            default:
                timepickerTitle = activity.getResources().getString(R.string.timepicker_generic);
        }

        tpd.setTitle(timepickerTitle);

        return tpd;
    }


    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The picker id is passed along so the activity can tell whether the start or the end time
        // was chosen.
        mListener.onTimeSet(hourOfDay, minute, pickerId);
    }
}
