package app.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Tells when audio is about to become noisy, i.e. the headset was unplugged.
 */
public abstract class HeadsetUnplugReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            onHeadsetUnplugged();
        }
    }

    protected abstract void onHeadsetUnplugged();
}
