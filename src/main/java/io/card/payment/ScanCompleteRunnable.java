/*
 * Runs once a scan completes: takes the scanning activity out of fullscreen and starts
 * DataEntryActivity for a result. The new intent carries the scan result when one exists, plus all
 * extras of the scanning activity's intent.
 */
package io.card.payment;

import android.content.Intent;
import android.view.WindowManager.LayoutParams;

final class ScanCompleteRunnable implements Runnable {

	private CardIOActivity activity;

	ScanCompleteRunnable(CardIOActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {

		activity.getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().addFlags(LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		Intent intent = new Intent(activity, DataEntryActivity.class);

		if (activity.e != null) {
			activity.e.b();
			if (CardIOActivity.a != null && !CardIOActivity.a.isRecycled()) {
				CardIOActivity.a.recycle();
			}
			CardIOActivity.a = activity.e.a();
		}

		if (activity.h != null) {
			intent.putExtra("io.card.payment.scanResult", activity.h);

			CardIOActivity.access$2000(activity);
		}

		// Add the extras from the scan activity to the data entry activity
		intent.putExtras(activity.getIntent());

		// With NO_HISTORY, the entry screen leaves the back stack once the user navigates away
		// from it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                      | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                      | Intent.FLAG_ACTIVITY_NO_ANIMATION);

		activity.startActivityForResult(intent, CardIOActivity.access$2100());
	}
}
