/*
 * Runnable that shows track info without any loaded metadata: the item's title and description are
 * kept, every other track field is blanked, views are refreshed, and dialog 3 gives way to dialog
 * 2.
 */
package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

final class Audio443224TrackInfoRunnable implements Runnable {
	final Audio443231 activity;
	final AudioItem item;

	Audio443224TrackInfoRunnable(Audio443231 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		activity.startTitleBlink();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
