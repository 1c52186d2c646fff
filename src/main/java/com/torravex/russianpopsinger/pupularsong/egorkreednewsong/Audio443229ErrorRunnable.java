/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying track info could not
 * be obtained.
 */
package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.widget.Toast;

final class Audio443229ErrorRunnable implements Runnable {
	final Audio443231 activity;

	Audio443229ErrorRunnable(Audio443231 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 closes without dialog 2 opening.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
