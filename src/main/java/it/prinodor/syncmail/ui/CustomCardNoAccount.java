/*
 * Card shown when no account is available. It inflates its own layout into itself, applies Roboto
 * Light to its two texts and its button, and opens the system settings screen when the button is
 * pressed. Each of the three constructors stores the context first and then runs the same init,
 * which needs that context.
 */
package it.prinodor.syncmail.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.prinodor.syncmail.R;
import it.prinodor.syncmail.utils.FontUtils;

public class CustomCardNoAccount extends RelativeLayout {
	private Context mContex;
	private Button settingsButton;
	
	public CustomCardNoAccount(Context context) {
        super(context);
        mContex = context;
        init();
    }
	
	public CustomCardNoAccount(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContex = context;
        init();
    }
 
    public CustomCardNoAccount(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContex = context;
        init();
    }
    
    private void init() {
        LayoutInflater inflater = (LayoutInflater) mContex
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the inflated views as children of this card, so the findViewById
        // calls below search them.
        inflater.inflate(R.layout.custom_cardview_noaccount, this, true);
        settingsButton = (Button) findViewById(R.id.card_view_phone_settings);
        // myOpenSettingsListener is a field initializer, which runs before the constructor body
        // calls init, so it is already set here.
        settingsButton.setOnClickListener(myOpenSettingsListener);
        // initialize Fonts
        TextView noAccountType = (TextView) findViewById(R.id.cardview_no_account_type);
        TextView accountMessage = (TextView) findViewById(R.id.card_view_no_account_message);
        FontUtils.useRobotoLight(mContex, noAccountType);
        FontUtils.useRobotoLight(mContex, accountMessage);
        FontUtils.useRobotoLight(mContex, settingsButton);
    }
    
    private OnClickListener myOpenSettingsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mContex.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
		}
	};
    
}
