package com.fenterix.fenterix;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class DialogUtils {

	/**
	 * A dialog with no title that holds content at the given width; the caller shows it.
	 */
	public static Dialog build(Context context, int width, View content, boolean cancelable) {
		Dialog dialog = new Dialog(context);
		// Window features must be requested before setContentView, or Android throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(content);
		dialog.setCancelable(cancelable);
		// Width is in pixels; the height follows the content.
		dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		return dialog;
	}
}
