/*
 * Shows the passenger name from the pName extra on a screen with the action bar hidden, cutting
 * off any part after the last " - ".
 */
package com.quamemex.driver.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.widget.TextView;

public class MeetAndGreetActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meet_and_greet);
		getActionBar().hide();
		String pName = getIntent().getStringExtra("pName");
		System.out.println("Nameeeeeeeeeee"+pName);
		// Example: "A - B - C" becomes "A - B", because only the text from the last separator
		// onwards is removed.
		if(pName.contains(" - ")){
			pName = pName.substring(0,pName.lastIndexOf(" - "));
		}
		
		((TextView)findViewById(R.id.txtPaxName)).setText(pName);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        NavUtils.navigateUpFromSameTask(this);
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
}
