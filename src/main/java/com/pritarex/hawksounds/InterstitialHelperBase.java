/*
 * Base for interstitial ad helpers that decides when a caller's deferred action runs, based on the
 * ad's state. show stores the action. It runs the action at once if the ad is idle, or if tryShow
 * fails or the ad is still only loaded. Otherwise onActivityPaused or onActivityStopped run it
 * once the ad is showing or closed. Every run clears the action so it fires once, and
 * PlayerRegistry.updateState follows each path. A static broadcast receiver, registered at most
 * once, records the current audio item from a Paused broadcast while awaitingItem is set.
 */
package com.pritarex.hawksounds;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {


	
	static AudioItem currentItem = null;
	static boolean awaitingItem = false;
	boolean enabled = true;
	static boolean adShowing = false;
	static Context appContext;
	
	private static AudioServiceReceiver stateReceiver;
	/**
	 * The static field makes a repeat call a no-op while a receiver is held.
	 */
	static void registerStateReceiver(Context context) {
		if (stateReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pritarex.hawksounds.broadcast.STATE_CHANGED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, intentFilter);
		}
	}
	static void unregisterStateReceiver(Context context) {
		if (stateReceiver != null) {
			// Unregistering an already removed receiver throws IllegalArgumentException; the field
			// is cleared either way so a later register call works.
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			stateReceiver = null;
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if ("com.pritarex.hawksounds.broadcast.STATE_CHANGED".equals(intent.getAction())) {
					// valueOf throws if the state extra is absent or names no PlaybackState
					// constant.
					switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.pritarex.hawksounds.extra.STATE"))) {
					case Paused:
						// remember the item that was current when playback paused
						if (awaitingItem) {
							currentItem = (AudioItem) intent.getParcelableExtra("com.pritarex.hawksounds.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
						break;
					default:
						break;
					}
				}
			}
		}
		
	}
	
	/**
	 * Set by show and nulled after one run, so each action runs at most once.
	 */
	private Runnable pendingAction;
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}
	
	protected void onActivityAttached(Activity activity) {
		
	}
	
	protected abstract boolean canShow(Activity activity);
	protected abstract boolean tryShow(Activity activity);
	
	protected final void onActivityPaused() {
		if (getAdState() == AdState.SHOWING || getAdState() == AdState.CLOSED) {
			runPendingAction();
		}
		PlayerRegistry.updateState();
		
	}
	
	protected final void onActivityStopped() {
		if (getAdState() == AdState.CLOSED) {
			runPendingAction();
		}
		PlayerRegistry.updateState();
	}
	
	protected abstract boolean isLoaded();
	protected abstract int getAdState();
	
	
	public final boolean show(Activity activity, Runnable action) {
		// A new call replaces any action still pending from an earlier one.
		pendingAction = action;
		if (getAdState() == AdState.IDLE) {
			runPendingAction();
			PlayerRegistry.updateState();
		}
		
		// If the action already ran above, it is null now and the second run does nothing.
		boolean showing = tryShow(activity);
		// A failed show, or an ad that is loaded but not on screen, leaves nothing to wait for, so
		// the action runs now.
		if (!showing || getAdState() == AdState.LOADED) {
			runPendingAction();
			PlayerRegistry.updateState();
		}
		return showing;			
	}
}
