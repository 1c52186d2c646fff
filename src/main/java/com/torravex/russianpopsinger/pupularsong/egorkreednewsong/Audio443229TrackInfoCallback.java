/*
 * Handles loaded track info by filling the activity's track fields from the item and the info,
 * refreshing its views, starting the title blink, and swapping dialog 3 for dialog 2.
 */
package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

final class Audio443229TrackInfoCallback implements TrackInfoCallback {
	final Audio443231 activity;
	final AudioItem item;

	Audio443229TrackInfoCallback(Audio443231 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, overwriting whatever the previous track
		// left in those fields.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackViews();
		activity.showingTrackInfo = true;
		activity.startTitleBlink();
		activity.showDialog(2);
	}
}
