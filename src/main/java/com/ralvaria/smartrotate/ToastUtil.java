package com.ralvaria.smartrotate;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Utility class for displaying Toast message.
 */
public final class ToastUtil extends Handler
{
	/**
	 * Values for Message.what; arg1 carries the toast duration, or the vibration length in
	 * milliseconds.
	 */
	public static final int DISPLAY_UI_TOAST = 0;
	public static final int VIBRATE = 1;

	/**
	 * Created by the first static call, on its own HandlerThread named "UIHandler". The context
	 * from that first call is kept for every later message.
	 */
	private static ToastUtil instance = null;
	private Context context;
	private View textToastView;
	private Toast toast;
	private LinkedList<MessageTimestamp> messages = new LinkedList<MessageTimestamp>();

	/**
	 * A toast message together with the time it was added.
	 */
	private class MessageTimestamp
	{
		private String message;
		private long timestamp;

		private MessageTimestamp(String message)
		{
			this.message = message;
			this.timestamp = System.currentTimeMillis();
		}
	}

	private ToastUtil(Looper looper)
	{
		super(looper);
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg)
	{
		// One Toast and its view are reused, so a new message rewrites the shown text and duration
		// instead of adding another toast.
		if (msg.what == DISPLAY_UI_TOAST)
		{
			// Added before building the string, so the newest message is always part of it.
			messages.add(new MessageTimestamp((String) msg.obj));
			final String toastString = getToastString();
			if (textToastView == null)
			{
				final Toast textToast = Toast.makeText(context, toastString, msg.arg1);
				textToastView = textToast.getView();
				toast = textToast;
			}
			else
			{
				TextView tv = (TextView) textToastView.findViewById(android.R.id.message);
				tv.setText(toastString);
				toast.setView(textToastView);
				toast.setDuration(msg.arg1);
			}
			toast.show();
		}
		else if (msg.what == VIBRATE)
		{
			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(msg.arg1);
		}
	}

	/**
	 * Get the String representing the toast message to be displayed,
	 * dropping messages older than one second.
	 */
	private String getToastString()
	{
		String result = "";
		final long now = System.currentTimeMillis();
		boolean first = true;
		for (Iterator<MessageTimestamp> i = messages.iterator(); i.hasNext();)
		{
			MessageTimestamp mt = i.next();
			// Entries older than 1000 ms are removed from the list, not just skipped. For example,
			// with now at 5000, a message stamped 3900 is dropped and one stamped 4200 is kept.
			if (now - mt.timestamp > 1000)
			{
				i.remove();
				continue;
			}
			if (first)
				first = false;
			else
				result += "\n";
			result += mt.message;
		}
		return result;
	}

	/**
	 * Display a Toast message in the UI thread using the specified context and message.
	 * Messages added within the last second are shown together, one per line.
	 */
	public static void showToast(Context context, String message)
	{
		if(instance == null)
		{
			HandlerThread uiThread = new HandlerThread("UIHandler");
			uiThread.start();
			instance = new ToastUtil(uiThread.getLooper());
			instance.setContext(context);
		}
		// obj carries the text; arg1 holds the toast duration used by handleMessage.
		Message msg = instance.obtainMessage(DISPLAY_UI_TOAST, message);
		msg.arg1 = Toast.LENGTH_SHORT;
		instance.sendMessage(msg);
	}
	
	/**
	 * Display a Toast message in the UI thread using the specified context and message, and show it for a long length of time.
	 * Messages added within the last second are shown together, one per line.
	 */
	public static void showLongToast(Context context, String message)
	{
		if(instance == null)
		{
			HandlerThread uiThread = new HandlerThread("UIHandler");
			uiThread.start();
			instance = new ToastUtil(uiThread.getLooper());
			instance.setContext(context);
		}
		Message msg = instance.obtainMessage(DISPLAY_UI_TOAST, message);
		msg.arg1 = Toast.LENGTH_LONG;
		instance.sendMessage(msg);
	}
	
	/**
	 * Vibrate handset.
	 */
	public static void vibrate(Context context, int millis)
	{
		if(instance == null)
		{
			HandlerThread uiThread = new HandlerThread("UIHandler");
			uiThread.start();
			instance = new ToastUtil(uiThread.getLooper());
			instance.setContext(context);
		}
		Message msg = instance.obtainMessage(ToastUtil.VIBRATE);
		msg.arg1 = millis;
		instance.sendMessage(msg);
	}
	
	public static void showDebugToast(Context context, String message)
	{
		// Shown only when the "show_toasts" preference is true, and it defaults to false.
		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_toasts", false))
		{
			ToastUtil.showLongToast(context, message);
		}
	}
}
