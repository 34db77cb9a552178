/*
 * Runs a CheckUpgradeTask, built with the given Handler, inside this thread's run.
 */
package com.obnotix.phpwind_interface;

import android.os.Handler;

public class CheckUpgradeThread extends Thread {
	private CheckUpgradeTask mtask = null;
	public CheckUpgradeThread(Handler handler) {
		mtask = new CheckUpgradeTask(handler);
	}
	public void run() {
		mtask.run();
	}
}
