/*
 * Dialog preference that shows the credits layout with only an OK button and no icon.
 */
package it.prinodor.syncmail.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import it.prinodor.syncmail.R;

public class CreditsPreference extends DialogPreference {

	/**
	 * Unlike the two-argument constructor, this one does not set the credits layout, buttons or
	 * icon.
	 */
	public CreditsPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CreditsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.preference_credit);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(null);
		setDialogIcon(null);
	}
	

}
