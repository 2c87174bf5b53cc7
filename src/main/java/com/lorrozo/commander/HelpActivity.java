package com.lorrozo.commander;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

/**
 * One screen of help on what each main-menu button does.
 */
public class HelpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		ActionBar actionBar = getActionBar();
		// getActionBar returns null under themes that have no action bar.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
}
