package com.norvetix.android.qrad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlertHelperTest {

    @Test
    public void aToneStartedBeforeTheLastOneEndsStillLeavesTheAlarmVolumeAsItWas() {
        Context app = RuntimeEnvironment.getApplication();
        // A new process: Robolectric keeps the AudioManager of an earlier test's application.
        AlertHelper.audioManager = null;
        // The device's default notification tone, one second long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);

        AlertHelper.playRingtone("A tone this device lacks", 50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        AlertHelper.playRingtone("A tone this device lacks", 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }
}
