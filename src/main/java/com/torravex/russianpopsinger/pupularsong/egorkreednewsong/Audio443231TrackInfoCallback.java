/*
 * Fills the activity's track-info fields from the long-pressed item and the loaded TrackInfo, then
 * swaps dialog 3 for dialog 2 and starts the title blink. A null TrackInfo leaves artist, album
 * and year empty. The item's URL always becomes the description.
 */
package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

final class Audio443231TrackInfoCallback implements TrackInfoCallback {
	private final Audio443231 activity;
	private final AudioItem longPressItem;
	
	Audio443231TrackInfoCallback(Audio443231 activity, AudioItem longPressItem) {
		this.activity = activity;
		this.longPressItem = longPressItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		activity.trackInfoTitle = longPressItem.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = longPressItem.url;
		// Runs after every field is assigned, so the views show the new values.
		activity.refreshTrackViews();
		activity.showingTrackInfo = true;
		activity.startTitleBlink();
		activity.showDialog(2);

	}
}
