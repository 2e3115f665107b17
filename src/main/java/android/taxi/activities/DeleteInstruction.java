/*
 * Shows an HTML instruction and, on continue, opens the system settings page for a package so the
 * user can remove it. The intent extras removeText and removePackage override the default text
 * resource and package name; without extras the defaults stay.
 */
package android.taxi.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import ru.elite.client.R;

public class DeleteInstruction extends Activity{
	private String packageName = "android.taxi";
	
	private void openAppSettings(String packageName) {
		try {
	        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	        intent.setData(Uri.parse("package:" + packageName));
	        startActivity(intent);
	    } catch (ActivityNotFoundException e) {
	        Intent intent2 = new Intent();
	        intent2.setAction(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
	        startActivity(intent2);
	    }
    }
	
	public void onContinueClick(View v) {
		openAppSettings(packageName);
        // Finishes right after launching settings, so returning does not land back on the
        // instruction.
        finish();
	}
	
	/**
	 * The single-argument Html.fromHtml is deprecated on newer Android, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prohibited_app_instruction);
		Bundle extras = getIntent().getExtras();
		String text = getString(R.string.tx_instruction);
		if (extras !=null) {
			text = extras.getString("removeText", text);
			packageName = extras.getString("removePackage", packageName);
		}
		
		TextView txInstruction = (TextView) findViewById(R.id.txInstruction);
        txInstruction.setText(Html.fromHtml(text));
	}
}
