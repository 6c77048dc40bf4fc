package col.cole;

/**
 * Opens the info dialog from the item alone: only title and description are filled. Here
 * prepareInfoDialog runs before the fields are set.
 */
final class Audio587562$18 implements Runnable {

	final Audio587562 owner;
	final AudioItem item;

	Audio587562$18(Audio587562 audio587562, AudioItem ai) {
		this.owner = audio587562;
		this.item = ai;
	}

	@Override
	public final void run() {
		// 3: finding track info dialog
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareInfoDialog();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.updateInfoViews();
		owner.showingInfo = true;
		// 2: info dialog
		owner.showDialog(2);
	}
}
