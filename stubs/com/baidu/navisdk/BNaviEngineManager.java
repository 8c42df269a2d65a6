// Stand-in for the Baidu Navigation SDK's BNaviEngineManager: only its engine-start listener type is used.
package com.baidu.navisdk;

public class BNaviEngineManager {

	private BNaviEngineManager() {
	}

	public interface NaviEngineInitListener {
		void engineInitSuccess();

		void engineInitStart();

		void engineInitFail();
	}
}
