/*
 * Checks that a finished scan starts DataEntryActivity with the card number and resets the
 * scanner's running flag. It also checks that the orientation listener stores the angle it is
 * given on the activity.
 */
package io.card.payment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CardIOTest {

	@Test
	public void scanCompleteAndOrientation() {
		CardIOActivity activity = Robolectric.buildActivity(CardIOActivity.class).setup().get();
		Bitmap card = Bitmap.createBitmap(428, 270, Bitmap.Config.ARGB_8888);
		activity.e = new CardIOActivity.Scanner(card);
		activity.h = "4111111111111111";
		// The runnable runs on the test thread, so the started intent and the state changes can be
		// checked at once.
		new ScanCompleteRunnable(activity).run();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DataEntryActivity.class.getName(), started.intent.getComponent().getClassName());
		// The card number travels under the io.card.payment.scanResult extra key.
		assertEquals("4111111111111111", started.intent.getStringExtra("io.card.payment.scanResult"));
		assertEquals(CardIOActivity.DATA_ENTRY_REQUEST_ID, started.requestCode);
		assertSame(card, CardIOActivity.a);
		assertFalse(activity.e.running);
		assertNull(activity.h);

		new CardIOOrientationListener(activity, activity).onOrientationChanged(270);
		// The angle 270 arrives unchanged as the stored orientation.
		assertEquals(270, activity.orientation);
	}
}
