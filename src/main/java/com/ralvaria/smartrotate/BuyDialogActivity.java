/*
 * Shows a small dialog-style purchase screen. The optional int extra "message" is a string
 * resource id that replaces the layout's default text. Cancel just closes the screen. Buy opens
 * the store details page for the registration-key package in a new task and then closes this
 * screen. showBuyDialog is the way to launch it from any context.
 */
package com.ralvaria.smartrotate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class BuyDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.activity_buydialog);
	       	
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher_small);

	   	Button cancel = (Button)findViewById(R.id.buttonCancel);
	   	cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
	   	});
	   	
	   	Button ok = (Button)findViewById(R.id.buttonBuy);
	   	ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+"com.ralvaria.smartrotateregkey"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
	   	});
	   	
	   	TextView message = (TextView)findViewById(R.id.textViewMessage);
	   	// A missing extra reads as 0, so the layout's own text stays in place. Any other value is
	   	// treated as a string resource id.
	   	int msgCode = getIntent().getIntExtra("message", 0);
	   	if(msgCode != 0)
	   		message.setText(getString(msgCode));
	}
	
	static public void showBuyDialog(Context context, int messageCode) {
		Intent i = new Intent(context, BuyDialogActivity.class);
        // The context may be a service rather than an activity, and starting an activity from a
        // non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("message", messageCode);
        context.startActivity(i);    	
	}
}
