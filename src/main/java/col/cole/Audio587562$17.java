package col.cole;

final class Audio587562$17 implements TrackInfoCallback {

	final Audio587562 owner;
	final AudioItem item;

	Audio587562$17(Audio587562 audio587562, AudioItem ai) {
		this.owner = audio587562;
		this.item = ai;
	}

	@Override
	final
	public void onTrackInfo(TrackInfoResult trackInfoResult) {

		// 3: finding track info dialog
		owner.removeDialog(3);
		owner.clearTrackInfo();

		owner.infoTitle = item.title;
		// A null result still opens the info dialog, with artist, album and year left blank.
		if (trackInfoResult != null) {
			owner.infoArtist = trackInfoResult.artist;
			owner.infoAlbum = trackInfoResult.album;
			owner.infoYear = trackInfoResult.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		// The shoutcast field is always blank on this path.
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.updateInfoViews();

		owner.showingInfo = true;

		owner.prepareInfoDialog();
		// 2: info dialog
		owner.showDialog(2);
	}
}
