/*
 * Handles an install broadcast that carries a "referrer" extra. It parses the extra, copies
 * utm_source, utm_medium and ad_id into an Event aimed at a fixed conversion endpoint, and passes
 * the Event to ConversionReporter only when utm_source is present.
 */
package com.daldarel.marketstats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class ReferrerInstallReceiver extends BroadcastReceiver {
	private static final String TAG = ReferrerInstallReceiver.class
			.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		// A null or empty referrer stops here, so no parser or event is built.
		if (TextUtils.isEmpty(referrer)) {
			Log.d(TAG, "referrer is empty");
			return;
		}
		ReferrerParser parser = new ReferrerParser(referrer);

		String server = "https://adx.conversion-host.example/apidomain/apiConversionCollect";

		Event event = new Event(server, true);
		event.put("utm_source", parser.get("utm_source"));
		event.put("utm_medium", parser.get("utm_medium"));
		event.put("ad_id", parser.get("ad_id"));
		// The event must hold at least the utm_source parameter.
		if (event.get("utm_source") == null) {
			Log.d(TAG, "referrer do not contain utm_source");
			return;
		}
		// This is reached only after the utm_source check passes; a missing utm_medium or ad_id
		// does not stop the report.
		ConversionReporter.report(event);
	}

}
