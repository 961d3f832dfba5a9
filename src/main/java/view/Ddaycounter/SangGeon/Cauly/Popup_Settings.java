package view.Ddaycounter.SangGeon.Cauly;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The settings popup. Nothing in the app reads a setting, so it offers none: it only closes.
 */
public class Popup_Settings extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_settings);
		// No result is set. The popup is opened without a request code, so finish just closes it.
		findViewById(R.id.ButtonSettingsClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
