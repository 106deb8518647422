package com.ralvaria.smartrotate;

/**
 * Actions of the notification buttons, passed to ActionActivity as the "action" extra.
 */
public enum ActionEnum {
	STOCK_ROTATE,
	SMART_ROTATE,
	SMART_PORTRAIT,
	SMART_LANDSCAPE
}
