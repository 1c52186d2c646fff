/*
 * Passes loaded track info for the long-pressed item to the activity's showTrackInfo. For error
 * codes -3 or -1 it keeps the returned HTML in lastBadHtml; it ignores every other code.
 */
package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

final class Audio443231TrackListener implements UrlTrackInfoLoadTask.TrackListener {
	private final Audio443231 activity;	
	private final AudioItem longPressItem;
	
	Audio443231TrackListener(Audio443231 activity, AudioItem longPressItem) {
		this.activity = activity;
		this.longPressItem = longPressItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		activity.showTrackInfo(longPressItem, trackInfo);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
		}
	}
}
