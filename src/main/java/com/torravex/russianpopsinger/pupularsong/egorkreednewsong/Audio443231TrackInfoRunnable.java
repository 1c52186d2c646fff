package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

/**
 * Removes dialog 3 and shows dialog 2 with only the item's title and URL. Artist, album, year and
 * Shoutcast are empty strings.
 */
final class Audio443231TrackInfoRunnable implements Runnable {
	private final Audio443231 activity;
	private final AudioItem longPressItem;
	
	Audio443231TrackInfoRunnable(Audio443231 activity, AudioItem longPressItem) {
		this.activity = activity;
		this.longPressItem = longPressItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		activity.startTitleBlink();
		activity.trackInfoTitle = longPressItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = longPressItem.url;
		activity.refreshTrackViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
