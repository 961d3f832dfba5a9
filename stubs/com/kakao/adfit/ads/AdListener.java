// Stand-in for the AdFit SDK's banner listener: no ad server exists here.
package com.kakao.adfit.ads;

public interface AdListener {
	void onAdLoaded();

	void onAdFailed(int errorCode);

	void onAdClicked();
}
