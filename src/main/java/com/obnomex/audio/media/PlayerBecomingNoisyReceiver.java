/*
 * Pauses the player when Android reports audio becoming noisy, and exposes a matching filter for
 * registering the receiver.
 */
package com.obnomex.audio.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.lang.ref.WeakReference;

public class PlayerBecomingNoisyReceiver extends BroadcastReceiver {
	
	/**
	 * Weak reference, so the receiver does not keep the player alive; once it is cleared,
	 * onReceive does nothing.
	 */
	protected WeakReference<AudioPlayer> playerRef;
	
	public static IntentFilter becomingNoisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

	public PlayerBecomingNoisyReceiver(AudioPlayer player) {
		playerRef = new WeakReference<AudioPlayer>(player);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
			AudioPlayer player = playerRef.get();
			if (player != null) {
				player.pause();
			}
		}			
	}

}
