// Stand-in for the Cauly SDK's close-up ad listener.
package com.fsn.cauly;

public interface CaulyCloseAdListener {
	void onShowedCloseAd(CaulyCloseAd ad, boolean isChargeable);

	void onFailedToReceiveCloseAd(CaulyCloseAd ad, int errorCode, String errorMsg);

	void onLeaveCloseAd(CaulyCloseAd ad);

	void onClickCloseAd(CaulyCloseAd ad);

	void onReceiveCloseAd(CaulyCloseAd ad, boolean isChargeableAd);

	void onLeftClicked(CaulyCloseAd ad);

	void onRightClicked(CaulyCloseAd ad);
}
