/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, using the
 * stored activity as context.
 */
package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.widget.Toast;

final class Audio443231ErrorRunnable implements Runnable {
	private final Audio443231 activity;
	
	Audio443231ErrorRunnable(Audio443231 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
