// Stand-in for the Cauly SDK's close-up ad: no ad server exists here, so the module never loads,
// isModuleLoaded() stays false and the app shows its own exit dialog on Back.
package com.fsn.cauly;

import android.app.Activity;

public class CaulyCloseAd {

	private CaulyAdInfo adInfo;
	private CaulyCloseAdListener listener;

	public void setAdInfo(CaulyAdInfo adInfo) {
		this.adInfo = adInfo;
	}

	public void setCloseAdListener(CaulyCloseAdListener listener) {
		this.listener = listener;
	}

	public void resume(Activity activity) {
	}

	public boolean isModuleLoaded() {
		return false;
	}

	public void show(Activity activity) {
	}
}
