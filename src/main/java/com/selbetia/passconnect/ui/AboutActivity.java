/*
 * Shows the about screen in a WebView and offers a feedback email. The page comes from the first
 * asset under "about" whose name ends in "html". When no such asset exists, or listing fails, a
 * formatted string resource wrapped in a minimal HTML body is loaded instead. The feedback subject
 * is built from resources, the platform release, the app version and an optional stored consumer
 * id.
 */
package com.selbetia.passconnect.ui;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.TextView;

import com.selbetia.passconnect.R;
import com.selbetia.toolkit.utils.iM3IntentHelper;
import com.selbetia.toolkit.utils.iM3Logger;
import com.selbetia.toolkit.utils.iM3VersionHelper;

import java.io.IOException;
import java.util.Locale;

public class AboutActivity extends BaseActivity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		this.setTitle(R.string.title_about);
		
		WebView webview = (WebView) findViewById(R.id.webview);
		String file = null;
		try {
			// The loop stops at the first match, so with several HTML assets only one is shown,
			// taken in the order list returns them.
			for(String f : getAssets().list("about")) {
				if (f.endsWith("html")) {
					file = f;
					break;
				}
			}
		} catch (IOException e) {
			// A listing failure is logged and leaves file null, which falls through to the string
			// resource.
			iM3Logger.error(e);
		}
		
		if(file != null) {
			webview.loadUrl("file:///android_asset/about/" + file); 
		} else {
			String html = getString(R.string.about_text, 
					getString(R.string.app_name_full), 
					getString(R.string.about_based_in), 
					getString(R.string.about_markets));
			webview.loadData("<html><body>" + html + "</body></html>", "text/html", null);
		}
		
		findViewById(R.id.btn_send_feedback).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String address = getString(R.string.feedback_email_address);
				String subject = getString(R.string.feedback_email_subject);
				String body = getString(R.string.feedback_email_body);

				if(subject.contains("%s")) {
					subject = String.format(Locale.getDefault(), subject, getString(R.string.app_name_full));
				}

				// For example, subject "Feedback" on release 9 with version 2.1 becomes "Feedback
				// (Android, v9, v2.1" here; the closing parenthesis is added after the optional
				// id.
				subject += " (Android, v" + Build.VERSION.RELEASE + ", v" + iM3VersionHelper.getVersionName(AboutActivity.this);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AboutActivity.this);
				String userId = prefs.getString("consumer_id", null);

				// The id is appended only when a non-empty value was saved under "consumer_id".
				if(!TextUtils.isEmpty(userId)) {
					subject += ", " + userId;
				}

				subject += ")";

				startActivity(iM3IntentHelper.getEmailIntent(address, subject, body));
			}
		});

		((TextView) findViewById(R.id.text_version)).setText(
			"v" + iM3VersionHelper.getVersionName(this) + " (Android v" + Build.VERSION.RELEASE + ")");
	}
}
