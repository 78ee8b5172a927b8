package com.lansavel.gamesdk;

import android.app.Activity;

// SKELETON: to be written (issue 3)
public class ModifyPasswordActivity extends Activity {
}
