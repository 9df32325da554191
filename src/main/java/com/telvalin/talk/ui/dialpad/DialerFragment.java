/*
 * Binds the SIP service while the fragment is attached and publishes the binder through the static
 * service field, which other code and tests read.
 */
package com.telvalin.talk.ui.dialpad;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.telvalin.talk.api.ISipService;
import com.telvalin.talk.service.SipService;

public class DialerFragment extends Fragment {

	// The bound SIP service, null while none is connected.
	public static ISipService service;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast holds because the service runs in this process and onBind returns its
			// SipBinder.
			service = (ISipService) binder;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Binding on the application context ties the connection to the app, not the activity, and
		// BIND_AUTO_CREATE starts the service if needed.
		context.getApplicationContext().bindService(new Intent(context, SipService.class), connection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDetach() {
		service = null;
		getActivity().getApplicationContext().unbindService(connection);
		super.onDetach();
	}
}
