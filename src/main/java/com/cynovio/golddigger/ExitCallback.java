/*
 * Reports a confirmed EgamePay exit through JavaReturnCode as code 321.
 */
package com.cynovio.golddigger;

import cn.egame.terminal.paysdk.EgameExitListener;

class ExitCallback implements EgameExitListener {

	public void cancel() {
	}
	public void exit() {
		jniHelper.JavaReturnCode(321, "exit");
	}
}
