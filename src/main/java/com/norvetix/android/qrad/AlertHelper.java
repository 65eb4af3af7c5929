package com.norvetix.android.qrad;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class AlertHelper {

    private static final String logTag = AlertHelper.class.getSimpleName() + " ";

    private AlertHelper() {}

    private static ArrayList<Toast> activeToasts = new ArrayList<>();

    static AudioManager audioManager = null;
    static String lastRingtoneName = "";
    static Uri ringtoneUri = null;
    static Ringtone ringtone = null;
    static MediaPlayer mediaPlayer = null;
    static int savedVolume = -1;
    private static final String decodeKey = "" + (Math.log(2) / 3);

    // subtracts the characters of decodeKey, repeated as needed, from the input characters
    public static String unscramble(String scrambledInput) {
        char[] decodeKeyCharArray = decodeKey.toCharArray();

        char[] resultCharArray = new char[scrambledInput.length()];

        for (int i = 0; i < scrambledInput.length(); i++) {
            resultCharArray[i] = (char) (scrambledInput.charAt(i) - decodeKeyCharArray[i % decodeKey.length()] );
        }
        return new String(resultCharArray);
    }

    public static void cancelToasts() {

        for (Toast scanActive : activeToasts){
            if (scanActive != null)
                scanActive.cancel();
        }
        activeToasts.clear();
    }

    public static void showToastRepeated(int repeatCount, int duration, int gravity, int messageResId) {
        showToastRepeated(repeatCount, duration, gravity, messageResId, Gravity.CENTER, 1.0f);
    }

    public static void showToastRepeated(int repeatCount, int duration, int gravity, int messageResId, int messageGravity, float messageSize) {

        cancelToasts();

        Context mContext = QRADApplication.getAppContext();
        String message = mContext.getResources().getString(messageResId);

        SpannableStringBuilder scaledMessage = new SpannableStringBuilder(message);
        scaledMessage.setSpan(new RelativeSizeSpan(messageSize), 0, message.length(), 0);

        for (int i = 1; i <= repeatCount; i++) {
            try {
                Toast toastToShow;
                if (messageSize < (1 - 0.0001) || messageSize > (1 + 0.0001)) {
                    toastToShow = Toast.makeText(mContext, scaledMessage, duration);
                } else {
                    toastToShow = Toast.makeText(mContext, message, duration);
                }
                toastToShow.setGravity(gravity, 0,0);

                TextView v = toastToShow.getView().findViewById(android.R.id.message);
                if (v != null && messageGravity == Gravity.CENTER) v.setGravity(Gravity.CENTER);
                toastToShow.show();

                activeToasts.add(toastToShow);
            } catch (Exception ex) {
            }
        }
    }

    private static void setStreamType(MediaPlayer mediaPlayer, int streamType) {
        mediaPlayer.setAudioStreamType(streamType);
    }



    /***
     *
     * playRingtone
     *
     * @param ringtoneToPlay title of the notification ringtone to play
     * @param volumePercent  The {range} for this will be [0..100]
     *
     */
    public static void playRingtone(String ringtoneToPlay, int volumePercent) {

        Context mContext = QRADApplication.getAppContext();

        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception ex) {
            }
            mediaPlayer = null;
            if (savedVolume != -1) {
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
            }
        }

        if (!ringtoneToPlay.equals(lastRingtoneName)) {

            lastRingtoneName = ringtoneToPlay;
            ringtoneUri = null;

            try {
                RingtoneManager ringtoneManager = new RingtoneManager(mContext);
                ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
                Cursor alarmsCursor = ringtoneManager.getCursor();
                while (alarmsCursor.moveToNext()) {
                    String id = alarmsCursor.getString(RingtoneManager.ID_COLUMN_INDEX);
                    String uri = alarmsCursor.getString(RingtoneManager.URI_COLUMN_INDEX);
                    String title = alarmsCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                    if (title.equals(ringtoneToPlay)) {
                        ringtoneUri = Uri.parse(uri + "/" + id);
                    }
                }
                if (ringtoneUri == null) {
                    ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                ringtone = RingtoneManager.getRingtone(mContext, ringtoneUri);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (audioManager == null) {
            audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }

        final int previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        // A player stopped by the next call never completes, so the next call restores this.
        savedVolume = previousVolume;

        int absoluteMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);

        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, absoluteMaxVolume, 0);

        if (ringtoneUri != null) {

            try {
                mediaPlayer = new MediaPlayer();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
                    attrBuilder.setUsage(AudioAttributes.USAGE_ALARM);
                    mediaPlayer.setAudioAttributes(attrBuilder.build());
                } else {
                    setStreamType(mediaPlayer, AudioManager.STREAM_ALARM);
                }

                float volume = (float) (1 - Math.log(100 - volumePercent) / Math.log(100));

                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        try {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                        } catch (Exception exx) {
                        }
                        if (previousVolume != -1) {
                            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, previousVolume, 0);
                        }
                        savedVolume = -1;
                    }
                });
                mediaPlayer.setDataSource(mContext, ringtoneUri);
                mediaPlayer.prepareAsync();
            } catch (Exception ex) {
                ex.printStackTrace();
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, previousVolume, 0);
                savedVolume = -1;
            }
        }
    }

    public static String getVersionLabel() {
        int versionCode = getVersionCode();
        versionCode = (versionCode * 343) + 3123;
        return getVersionName() + " (build " + versionCode + ")";
    }

    private static int getVersionCode() {
        try {
            Context context = QRADApplication.getAppContext();
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);

            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(logTag, "versionCode not found for this app", e);
        }
        return -1;
    }

    private static String getVersionName() {
        try {
            Context context = QRADApplication.getAppContext();
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);

            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(logTag, "versionName not found for this app", e);
        }
        return "";
    }

    public static String formatTimestamp(long epochMillis, String tzId, Locale locale) {

        DateFormat formatter;
        formatter = new SimpleDateFormat("", locale);

        TimeZone timeZone;
        timeZone = TimeZone.getTimeZone(tzId);
        formatter.setTimeZone(timeZone);

        Date dateValue = new Date(epochMillis);
        String timeString = formatter.format(dateValue);

        return timeString;
    }

}
