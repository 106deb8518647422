package com.ralvaria.smartrotate;

import android.app.Activity;
import android.os.Bundle;

import com.ralvaria.smartrotate.RotationMode.RotationModeEnum;

/**
 * Started by the notification buttons: applies the mode named by the "action" extra and closes.
 */
public class ActionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionEnum action = ActionEnum.valueOf(getIntent().getStringExtra("action"));
		RotationModeEnum mode = action == ActionEnum.STOCK_ROTATE ? RotationModeEnum.STOCK : RotationModeEnum.valueOf(action.name());
		SmartRotateService.setMode(this, new RotationMode(mode, true));
		finish();
	}
}
