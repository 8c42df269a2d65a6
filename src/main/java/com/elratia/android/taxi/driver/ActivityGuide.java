/*
 * Shows a guide screen from which both the start button and the back key lead to ActivityMain.
 */
package com.elratia.android.taxi.driver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ActivityGuide extends Activity {

	private SharedPreferences preference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		
		final Button btnStart = (Button) findViewById(R.id.btn_start);
		btnStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button is disabled before anything else, so a second tap cannot launch
				// ActivityMain again before finish() closes this screen.
				btnStart.setEnabled(false);
				startActivityMain();
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The default back handling finishes this activity, and ActivityMain is then started, so
		// back moves on to the main screen instead of leaving the app.
		super.onBackPressed();
		startActivityMain();
	}

	private void startActivityMain() {
		startActivity(new Intent(ActivityGuide.this, ActivityMain.class));
	}
}
