package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

/**
 * Removes dialog 3, fills the info fields from the long-pressed item and the lookup result, then
 * shows dialog 2.
 */
final class Audio443231$17 implements TrackInfoCallback {
	private final Audio443231 activity;
	private final AudioItem longPressItem;
	
	Audio443231$17(Audio443231 activity, AudioItem longPressItem) {
		this.activity = activity;
		this.longPressItem = longPressItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio443231.access$5300(activity);
		activity.infoTitle = longPressItem.title;
		// Null track info leaves artist, album and year as empty strings, never null.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoUrl = longPressItem.url;
		Audio443231.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio443231.access$5500(activity);
		activity.showDialog(2);

	}
}
