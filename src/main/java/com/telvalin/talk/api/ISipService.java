/*
 * Binder calls for switching an account's registration and stopping the SIP service.
 */
package com.telvalin.talk.api;

import android.os.RemoteException;

public interface ISipService {

	void setAccountRegistration(int accountId, int renew) throws RemoteException;

	void sipStop() throws RemoteException;
}
