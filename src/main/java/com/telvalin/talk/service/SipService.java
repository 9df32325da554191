package com.telvalin.talk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.telvalin.talk.api.ISipService;
import com.telvalin.talk.api.SipProfile;
import com.telvalin.talk.db.DBProvider;

import java.util.HashSet;
import java.util.Set;

/*
 * The SIP service that the dialer binds. It keeps each account's registration as its own state;
 * the SIP signalling to the registrar is not part of this program.
 */
public class SipService extends Service {

	// Ids of the registered accounts.
	final Set<Integer> registered = new HashSet<Integer>();

	public class SipBinder extends Binder implements ISipService {

		SipService getService() {
			return SipService.this;
		}

		// Renew 0 switches the account's registration off, any other value on.
		@Override
		public void setAccountRegistration(int accountId, int renew) {
			// registered is a set, so adding an id twice or removing an unknown one changes
			// nothing.
			if (renew == 0) {
				registered.remove(accountId);
			} else {
				registered.add(accountId);
			}
		}

		@Override
		public void sipStop() {
			// Cleared before stopping, so no account is left counted as registered.
			registered.clear();
			stopSelf();
		}
	}

	private final SipBinder binder = new SipBinder();

	@Override
	public void onCreate() {
		super.onCreate();
		// Account 1 counts as registered at start only when its row exists; otherwise the lookup
		// leaves id at -1.
		if (SipProfile.getProfileFromDbId(this, 1, DBProvider.ACCOUNT_FULL_PROJECTION).id != -1) {
			registered.add(1);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
