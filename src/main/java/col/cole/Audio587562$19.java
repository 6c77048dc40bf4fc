package col.cole;

import android.widget.Toast;

/**
 * Closes the searching dialog and shows a long toast when track info cannot be found.
 */
final class Audio587562$19 implements Runnable {

	final Audio587562 owner;

	Audio587562$19(Audio587562 audio587562) {
		this.owner = audio587562;
	}

	@Override
	public final void run() {
		// 3: finding track info dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
