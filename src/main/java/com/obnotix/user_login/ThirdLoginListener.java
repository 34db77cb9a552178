/*
 * Callbacks for a third-party login's outcome: error, cancellation, or success with auth info and
 * login result.
 */
package com.obnotix.user_login;

import com.obnotix.server_interface.LoginThread;

public interface ThirdLoginListener {

	public void loginError(String appName, String error);
	
	public void loginCancel(String appName);
	
	public void loginOK(ThirdLoginClass.ThirdLoginAuthInfo authInfo, LoginThread.LoginResult lr);
}
