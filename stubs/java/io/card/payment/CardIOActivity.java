/*
 * Stand-in for card.io's camera scanner activity (outside this project), with just the members
 * that ScanCompleteRunnable and CardIOOrientationListener use.
 */
package io.card.payment;

import android.app.Activity;
import android.graphics.Bitmap;

public class CardIOActivity extends Activity {

	static final int DATA_ENTRY_REQUEST_ID = 10;

	/** The card image of the last scan. */
	static Bitmap a;

	/** The scanner; null while no camera is open. */
	Scanner e;

	/** The scan result (the card number), handed on once. */
	String h;

	/** The last orientation the listener handed on. */
	int orientation = -1;

	static void access$1800(CardIOActivity activity, int orientation) {
		activity.orientation = orientation;
	}

	static void access$2000(CardIOActivity activity) {
		activity.h = null;
	}

	static int access$2100() {
		return DATA_ENTRY_REQUEST_ID;
	}

	/** The camera scanner: b() stops it, a() gives the image of the card it found. */
	static class Scanner {
		private final Bitmap card;
		boolean running = true;

		Scanner(Bitmap card) {
			this.card = card;
		}

		void b() {
			running = false;
		}

		Bitmap a() {
			return card;
		}
	}
}
