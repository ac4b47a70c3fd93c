/*
 * Runs as a foreground service that listens for incoming SMS, extracts a code through SmsParser
 * and either plays it through AudioCore after a delay or opens a confirmation screen. A receiver
 * registered in onCreate and removed in onDestroy does the SMS handling, while the service
 * observes AudioCore and rebuilds its notification so the icon shows whether playback is active.
 * Valid codes are also stored in Settings and announced with a local NEW_SMS broadcast.
 */
package com.galvadex.cifrasoftauthenticator;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.galvadex.cifrasoftauthenticator.core.AudioCore;
import com.galvadex.cifrasoftauthenticator.core.Receiver;
import com.galvadex.cifrasoftauthenticator.ui.LockscreenSendActivity;
import com.galvadex.cifrasoftauthenticator.ui.MainActivity;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class SmsService extends Service implements Observer {

    private BroadcastReceiver smsReceiver;

    public SmsService() {}

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // The priority orders this receiver among the other SMS_RECEIVED receivers.
        intentFilter.setPriority(900);
        smsReceiver = new SmsReceiver();
        registerReceiver(smsReceiver, intentFilter);

        NotificationCompat.Builder noBuilder = new NotificationCompat.Builder(this);
        noBuilder.setContentTitle("SoundLogin service");
        noBuilder.setContentText(getString(R.string.service_running));
        noBuilder.setSmallIcon(R.drawable.ic_stat);
        // The initial icon reflects playback that may already be running when the service starts.
        if (AudioCore.instance().isPlaying()) {
            noBuilder.setSmallIcon(R.drawable.ic_stat_active);
        }
        noBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        // The id 999 is reused in update, so each call replaces this notification instead of
        // adding another one.
        startForeground(999, noBuilder.build());

        // The observer is removed again in onDestroy; without that, AudioCore would keep calling a
        // destroyed service.
        AudioCore.instance().addObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes onCreate in reverse: the receiver, the generator held by Receiver and the
        // AudioCore observer.
        unregisterReceiver(smsReceiver);
        Receiver.clearGenerator();
        AudioCore.instance().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object o) {
        // Only String notifications are handled; "start" selects the active icon and any other
        // string restores the idle one.
        if (o instanceof String) {
            NotificationCompat.Builder noBuilder = new NotificationCompat.Builder(this);
            noBuilder.setContentTitle("SoundLogin service");
            noBuilder.setContentText(getString(R.string.service_running));
            noBuilder.setSmallIcon(R.drawable.ic_stat);

            String message = (String) o;
            if (message.equals("start")) {
                noBuilder.setSmallIcon(R.drawable.ic_stat_active);
            }

            noBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
            startForeground(999, noBuilder.build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is used only in its started form.
        return null;
    }



    private final class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null result covers a missing bundle, a blacklisted sender and any parsing
            // exception.
            SmsInfo result = SmsParser.parseSms(intent.getExtras());
            if (result == null) {
                return;
            }
            final String code = result.code;
            String sender = result.sender;

            try {
                // The parser returns an empty string when it finds no code, and that fails here.
                // Codes have at most nine significant digits, so valid ones fit in an int.
                Integer.parseInt(code);
            } catch (NumberFormatException e) {
                Logger.instance().e("SmsService: invalid code");
                return;
            }

            Settings.instance().setLastSmsCode(code);
            // Sent only after the code is stored, so receivers can read it from Settings.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(IntentFields.NEW_SMS));

            if (Settings.instance().getAutoPlay()) {
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling the timer inside its single task lets the timer thread end
                        // after this one run.
                        timer.cancel();
                        AudioCore.instance().repeatTransmit(code, true);
                        AudioCore.instance().setPlayingState(AudioCore.PlayingState.SMS);
                    }
                };
                // The stored delay is in seconds and schedule expects milliseconds, so a delay of
                // 3 becomes 3000.
                timer.schedule(task, Settings.instance().getPlayDelay()*1000);

            } else {
                startLockscreenActivity(context, sender, code);
            }
        }

        private void startLockscreenActivity(Context context, String sender, String code) {
            Intent i = new Intent(context, LockscreenSendActivity.class);
            // NEW_TASK is needed because the activity is started from outside an activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("arg_sender", sender);
            i.putExtra("arg_code", code);
            startActivity(i);
        }
    }



}
