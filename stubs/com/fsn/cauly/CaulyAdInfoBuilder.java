// Stand-in for the Cauly SDK's settings builder.
package com.fsn.cauly;

public class CaulyAdInfoBuilder {

	private final String appCode;

	public CaulyAdInfoBuilder(String appCode) {
		this.appCode = appCode;
	}

	public CaulyAdInfo build() {
		return new CaulyAdInfo(appCode);
	}
}
