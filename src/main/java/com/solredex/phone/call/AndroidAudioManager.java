/*
 * Drives Android audio from the SIP core's call states through a listener added to the core in the
 * constructor and removed in destroy. The first incoming call starts the system default ringtone
 * unless the device ringtone is turned off. Connecting a call stops the ringtone and switches to
 * communication mode, and releasing the last call restores normal mode and the earpiece. The
 * speaker, Bluetooth and volume-key helpers act directly on the system AudioManager.
 */
package com.solredex.phone.call;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.view.KeyEvent;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;

/**
 * Audio of the calls: the ringtone of an incoming call, the communication mode while a call is up,
 * speaker or earpiece, the Bluetooth headset and the volume keys.
 */
public class AndroidAudioManager {
    private final Context mContext;
    private final AudioManager mAudioManager;
    /**
     * Read only when ringing starts; turning it off does not stop a ringtone already playing.
     */
    private boolean mUseDeviceRingtone = true;
    /**
     * Non-null only while ringing, which also blocks a second ringtone from starting.
     */
    private Ringtone mRingtone;

    private final CoreListenerStub mListener = new CoreListenerStub() {
        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            // Rings only when this is the sole call, so a call that arrives during another call
            // does not ring over it.
            if (state == Call.State.IncomingReceived && core.getCallsNb() == 1) {
                startRinging();
            } else if (state == Call.State.Connected) {
                stopRinging();
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else if (state == Call.State.Released && core.getCallsNb() == 0) {
                stopRinging();
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                // The speaker is turned off so the next call starts on the earpiece.
                routeAudioToEarPiece();
            }
        }
    };

    public AndroidAudioManager(Context context, Core core) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        core.addListener(mListener);
    }

    public void destroy(Core core) {
        core.removeListener(mListener);
        stopRinging();
    }

    /** The device's own ringtone, or none (the core's ring) when it may not be read. */
    public void enableDeviceRingtone(boolean use) {
        mUseDeviceRingtone = use;
    }

    private void startRinging() {
        // Returns when disabled or already ringing, so repeated IncomingReceived events do not
        // stack players.
        if (!mUseDeviceRingtone || mRingtone != null) return;
        // getRingtone may return null, for example when no default ringtone is available, and then
        // nothing plays.
        mRingtone = RingtoneManager.getRingtone(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (mRingtone != null) mRingtone.play();
    }

    private void stopRinging() {
        if (mRingtone == null) return;
        mRingtone.stop();
        mRingtone = null;
    }

    public boolean isAudioRoutedToSpeaker() {
        return mAudioManager.isSpeakerphoneOn();
    }

    public void routeAudioToSpeaker() {
        mAudioManager.setSpeakerphoneOn(true);
    }

    public void routeAudioToEarPiece() {
        mAudioManager.setSpeakerphoneOn(false);
    }

    public boolean isBluetoothHeadsetConnected() {
        // Below Android 6.0 getDevices is not available, so the SCO and A2DP state flags are
        // checked instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return mAudioManager.isBluetoothScoOn() || mAudioManager.isBluetoothA2dpOn();
        }
        // Any output device of SCO or A2DP type counts as a connected headset.
        for (AudioDeviceInfo device : mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                return true;
            }
        }
        return false;
    }

    /** Volume keys set the call volume; other keys are left to the caller. */
    public boolean onKeyVolumeAdjust(int keyCode) {
        int direction;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            direction = AudioManager.ADJUST_RAISE;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            direction = AudioManager.ADJUST_LOWER;
        } else {
            // false lets the caller handle the key the normal way.
            return false;
        }
        // FLAG_SHOW_UI brings up the system volume panel along with the change.
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, direction, AudioManager.FLAG_SHOW_UI);
        return true;
    }
}
