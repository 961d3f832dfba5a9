// Stand-in for the Cauly SDK's ad settings: holds the app code it is built with.
package com.fsn.cauly;

public class CaulyAdInfo {

	final String appCode;

	CaulyAdInfo(String appCode) {
		this.appCode = appCode;
	}
}
