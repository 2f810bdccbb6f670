package fentero.ANDROID;

import android.content.Context;
import android.media.AudioManager;

import java.util.Hashtable;

/**
 * Slider bound to the media volume (type "volumeslider"): it shows the current music volume and
 * sets it when the user lets go.
 */
public class XVolumeSlider extends XSlider {

	private AudioManager audioManager;

	public XVolumeSlider(Context ctx, Hashtable props, PROTO proto) {
		super(ctx, props, proto);
	}

	@Override
	public void initXSlider(Context ctx, Hashtable props, PROTO proto) {
		// Max and progress are set after the base init so that both come from the system music
		// stream.
		super.initXSlider(ctx, props, proto);
		audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Override
	protected void valueChanged() {
		// Flags 0 changes the volume without showing the system volume UI.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, getProgress(), 0);
	}
}
