/*
 * Wraps AudioManager for AudioService: the AudioFocusRequest overloads serve API 26 and up, the
 * stream-type ones older versions, and the service's requestFocus and releaseFocus pick between
 * them. Each returns true only when the system grants the call.
 */
package col.cole;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an AudioService, and pauses it when focus is lost.
 */
public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    public AudioFocusListener(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean requestAudioFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean requestAudioFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonAudioFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonAudioFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Regaining focus only records it; playback is not resumed here.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.audioFocusState = AudioService.AudioFocusState.Focused;
        } else {
            service.audioFocusState = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                ? AudioService.AudioFocusState.NoFocusCanDuck : AudioService.AudioFocusState.NoFocusNoDuck;
            // Any loss, transient or not, pauses with ignoreIfStopped true, so a stopped service
            // is not marked paused.
            service.pause(true);
        }
    }
}
