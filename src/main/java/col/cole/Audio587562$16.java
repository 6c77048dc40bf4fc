package col.cole;

/**
 * Forwards a track-info lookup for one item to its owner activity.
 */
final class Audio587562$16 implements TrackInfoFactory.ResultListener {

	final Audio587562 owner;
	final AudioItem item;

	Audio587562$16(Audio587562 audio587562, AudioItem ai) {
		this.owner = audio587562;
		this.item = ai;
	}

	@Override
	public
	final void onTrackInfo(TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
	@Override
	public
	final void onError(String message, int httpRsp) {
		// Only response codes -3 and -1 keep the message as lastBadHtml; any other error is
		// ignored.
		if (httpRsp == -3 || httpRsp == -1) {
			owner.lastBadHtml = message;
		}
	}
}
