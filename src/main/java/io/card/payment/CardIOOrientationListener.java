/*
 * Passes every orientation angle the sensor reports, sampled at the UI delay rate, straight to the
 * owning CardIOActivity through its static accessor.
 */
package io.card.payment;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

final class CardIOOrientationListener extends OrientationEventListener {

	private CardIOActivity activity;

	CardIOOrientationListener(CardIOActivity activity, Context context) {
		super(context, SensorManager.SENSOR_DELAY_UI);
		this.activity = activity;
	}

	@Override
	public final void onOrientationChanged(int orientation) {
		CardIOActivity.access$1800(activity, orientation);
	}
}
