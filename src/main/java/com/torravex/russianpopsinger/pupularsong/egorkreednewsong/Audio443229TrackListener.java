/*
 * Forwards loaded track info with its item to the activity's showTrackInfo; on error it stores the
 * returned html in lastBadHtml only for codes -1 and -3 and ignores every other code.
 */
package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

final class Audio443229TrackListener implements UrlTrackInfoLoadTask.TrackListener {
	final Audio443231 activity;
	final AudioItem item;

	Audio443229TrackListener(Audio443231 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackDetails) {
		activity.showTrackInfo(item, trackDetails);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -1 || errorCode == -3) {
			activity.lastBadHtml = html;
		}
	}
}
