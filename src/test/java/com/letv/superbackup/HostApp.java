package com.letv.superbackup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.example.android.contactmanager.vcard.VCardService;
import com.letv.superbackup.service.ExecutionService;

import org.robolectric.Robolectric;

import cloudserver.CloudServer;

/**
 * The host's part (Robolectric binds local services with a null binder): creates the app's two
 * services and registers their binders before App.onCreate binds them, and starts the cloud server
 * replacement once per JVM.
 */
public class HostApp extends App {

	@Override
	public void onCreate() {
		CloudServer.ensureStarted();
		register(ExecutionService.class);
		register(VCardService.class);
		super.onCreate();
	}

	private void register(Class<? extends Service> cls) {
		Service service = Robolectric.buildService(cls).create().get();
		Intent intent = new Intent(this, cls);
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(this, cls), service.onBind(intent));
	}
}
