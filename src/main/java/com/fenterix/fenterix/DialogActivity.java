/*
 * Builds the prompt from a layout looked up by name, sends confirm to the stored share URL and
 * closes on the close image.
 */
package com.fenterix.fenterix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The one-time play-time prompt that TimeTickReceiver opens.
 */
public class DialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a stored "able" of exactly "CN" picks the Chinese layout; an unset key reads "" and
		// gets the English one.
		String layout = "CN".equals(SharedPreferencesUtils.getStringDate("able")) ? "genera_dialog_layout2" : "genera_dialog_layouten2";
		View view = View.inflate(this, ViewUtils.getIdByName(this, "layout", layout), null);
		setContentView(view);
		ViewUtils.find(view, "id", "confirm_button").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String shareUrl = SharedPreferencesUtils.getStringDate("shareUrl");
				// An ACTION_VIEW that no app handles makes startActivity throw, so the chooser is
				// tried as the fallback.
				try {
					ViewUtils.goToWebView(DialogActivity.this, shareUrl);
				} catch (Exception e) {
					ViewUtils.goToWebViewMi(DialogActivity.this, shareUrl);
				}
			}
		});
		ViewUtils.find(view, "id", "image_xx").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
}
