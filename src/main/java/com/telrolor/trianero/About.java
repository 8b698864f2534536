/*
 * Shows the about screen by inflating the lay_about layout, with no other logic.
 */
package com.telrolor.trianero;

import android.app.Activity;
import android.os.Bundle;

public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lay_about);
		
	}

}
