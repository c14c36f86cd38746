/*
 * An IntentService that keeps one alarm per reminder row of the current user and shows the
 * reminder when its alarm fires. Each run first handles a fired reminder if the intent carries
 * ACTION_REMIND: it posts a notification and saves today as that reminder's remind date. Then,
 * whether started by an alarm or plainly through start, it reads every bk_user_remind row of the
 * user and sets or cancels its alarm. nextTime turns a row's start date into the next trigger
 * time, and since each alarm is one-shot, the run it triggers sets the following one.
 */
package com.lormevio.accounting.sync;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Sets one daily alarm per reminder of the current user that is on (istate 1), at the time of
 * day of its start date. The alarm comes back here: the reminder is shown as a notification, its
 * last remind date saved, and the alarms set again.
 */
public class AccountRemindService extends IntentService {

    /**
     * ACTION_REMIND marks intents sent by an alarm; the two params carry the reminder's id and
     * name into that run.
     */
    private static final String ACTION_REMIND = "ACTION_REMIND";
    private static final String PARAM_REMIND_ID = "PARAM_REMIND_ID";
    private static final String PARAM_REMIND_NAME = "PARAM_REMIND_NAME";
    private static final String CHANNEL = "remind";

    private Logger logger = new Logger();

    public AccountRemindService() {
        super("AccountRemindService");
    }

    public static void start(Context context) {
        context.startService(new Intent(context, AccountRemindService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A plain start skips this branch and only resets the alarms.
        if (intent != null && ACTION_REMIND.equals(intent.getAction())) {
            String remindId = intent.getStringExtra(PARAM_REMIND_ID);
            notify(remindId, intent.getStringExtra(PARAM_REMIND_NAME));
            // Blocks this worker thread until the remind date is saved.
            RepositoryProvider.getInstance().getRemindDao().saveRemindForDate(this, remindId, new Date()).toBlocking().first();
        }
        User user = JZApp.getCurrentUser();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
            // Columns are read by position: row[0] id, row[1] name, row[2] start date, row[3]
            // istate, row[4] operatortype.
            for (String[] row : DBHelper.getInstance(this).getRemindDao().queryRaw(
                    "select cremindid, cremindname, cstartdate, istate, operatortype from bk_user_remind where cuserid = ?",
                    user.getUserId())) {
                // The request code is the id's hash, so one reminder always maps to the same
                // PendingIntent: FLAG_UPDATE_CURRENT refreshes its extras, and cancel below
                // matches the alarm set earlier.
                PendingIntent pending = PendingIntent.getService(this, row[0].hashCode(),
                        new Intent(this, AccountRemindService.class).setAction(ACTION_REMIND)
                                .putExtra(PARAM_REMIND_ID, row[0]).putExtra(PARAM_REMIND_NAME, row[1]),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // A reminder that is off, deleted (operatortype 2) or without a start date has any
                // earlier alarm cancelled instead of left pending.
                if (!"1".equals(row[3]) || "2".equals(row[4]) || row[2] == null) {
                    alarmManager.cancel(pending);
                    continue;
                }
                // A one-shot alarm; the run it starts sets the next day's alarm.
                alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime(format.parse(row[2])), pending);
            }
        } catch (Exception e) {
            // A failed query or parse ends the loop, so later rows keep whatever alarm they had.
            logger.error("set remind alarms failed", e);
        }
    }

    /**
     * The next moment after now at the start date's time of day, or the start date if it is
     * still ahead.
     */
    private static long nextTime(Date start) {
        // Example: start 08:30 in the past, now 09:00, so today at 08:30 is not after now and the
        // result is tomorrow 08:30; at 07:00 it would be today 08:30.
        Calendar next = Calendar.getInstance();
        if (start.after(next.getTime())) {
            return start.getTime();
        }
        Calendar time = Calendar.getInstance();
        time.setTime(start);
        next.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        next.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Compared with a fresh now, so a time equal to now moves to the next day.
        if (!next.after(Calendar.getInstance())) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        return next.getTimeInMillis();
    }

    private void notify(String remindId, String name) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26 on; creating one whose id already exists is allowed.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The notification id is the reminder id's hash, so a new notification of the same
        // reminder replaces the old one.
        manager.notify(remindId.hashCode(), new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(name)
                .setAutoCancel(true)
                .build());
    }
}
