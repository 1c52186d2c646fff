package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

/**
 * Removes dialog 3 and shows dialog 2 with only the item's title and URL. Artist, album, year and
 * comment are empty strings.
 */
final class Audio443231$18 implements Runnable {
	private final Audio443231 activity;
	private final AudioItem longPressItem;
	
	Audio443231$18(Audio443231 activity, AudioItem longPressItem) {
		this.activity = activity;
		this.longPressItem = longPressItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio443231.access$5300(activity);
		Audio443231.access$5500(activity);
		activity.infoTitle = longPressItem.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoUrl = longPressItem.url;
		Audio443231.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
