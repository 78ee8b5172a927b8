/*
 * Stand-in for card.io's data entry screen (outside this project), which receives the scan.
 */
package io.card.payment;

import android.app.Activity;

public class DataEntryActivity extends Activity {
}
