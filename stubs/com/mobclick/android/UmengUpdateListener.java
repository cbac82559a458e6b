// Stand-in for the Umeng SDK, which no registry here serves: the update listener.
package com.mobclick.android;

public interface UmengUpdateListener {

	/**
	 * @param updateStatus 0 has update, 1 has no update, 2 none wifi, 3 time out
	 */
	void onUpdateReturned(int updateStatus);
}
