// Stand-in for the AdFit SDK's banner view: a plain View that never loads an ad, because no ad
// server exists here. loadAd reports the failure to the listener.
package com.kakao.adfit.ads.ba;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.kakao.adfit.ads.AdListener;

public class BannerAdView extends View {

	public static final int NO_AD = 1;

	private AdListener listener;

	public BannerAdView(Context context) {
		super(context);
	}

	public BannerAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void setClientId(String clientId) {
	}

	public void loadAd() {
		if (listener != null) {
			listener.onAdFailed(NO_AD);
		}
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
		listener = null;
	}
}
