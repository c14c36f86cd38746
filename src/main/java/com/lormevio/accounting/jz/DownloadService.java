/*
 * Runs queued downloads off the main thread and stops itself once none are left. Each start
 * command drains the whole PENDING queue, so a task is taken by whichever command runs first.
 * running counts the downloads still open across all commands, and every download closes through
 * finished, from either onCompleted or onError. The body is streamed to a .part file beside the
 * target, checked, and then renamed. The result is shown as a notification when the task asks for
 * one.
 */
package com.lormevio.accounting.jz;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import rx.Observable;
import rx.Subscriber;

/**
 * Downloads files in the background. startDownload hands the task over in process and starts the
 * service; the file is saved under the url's file name in the task's directory, kept only when the
 * task's validator accepts it, and then handed to the task's listener on the main thread.
 */
public class DownloadService extends Service {
    private static final String CHANNEL_ID = "download";
    /**
     * Tasks travel through this queue rather than through the Intent, so they keep their live
     * listener and validator objects; the handoff only works within one process.
     */
    private static final Queue<DownloadTask> PENDING = new ConcurrentLinkedQueue<>();
    private static final Logger logger = new Logger("DownloadService");

    private final OkHttpClient client = new OkHttpClient();
    private int running;

    /** Downloads a new version of the app; its notification opens the installer. */
    public static void start(Context context, String ver, String desc, String url) {
        // install and desc have no setters, so they are set on the fields directly; install
        // switches on the install text and the installer intent in the notification.
        DownloadTask task = new DownloadTask(url).setShowNotification(true)
                .setTitle(context.getString(R.string.app_name) + " " + ver);
        task.desc = desc;
        task.install = true;
        startDownload(context, task);
    }

    /** The last path segment of the url, the name the file is saved under. */
    public static String getFileName(String url) {
        // Example: a url ending in /files/jz.apk?x=1 gives jz.apk, because the query is not part
        // of the path.
        return Uri.parse(url).getLastPathSegment();
    }

    public static void startDownload(Context context, DownloadTask task) {
        PENDING.add(task);
        context.startService(new Intent(context, DownloadService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // This also takes tasks queued by later startDownload calls, whose own commands will then
        // find the queue empty.
        for (DownloadTask task = PENDING.poll(); task != null; task = PENDING.poll()) {
            running++;
            final DownloadTask t = task;
            Observable.fromCallable(new Callable<File>() {
                @Override
                public File call() throws Exception {
                    return download(t);
                }
            }).compose(JZApp.<File>workerIOThreadChange()).subscribe(new Subscriber<File>() {
                @Override
                public void onCompleted() {
                    finished(startId);
                }

                @Override
                public void onError(Throwable e) {
                    logger.d("download failed: " + t.url, e);
                    showNotification(t, "下载失败", null);
                    finished(startId);
                }

                @Override
                public void onNext(File file) {
                    showNotification(t, t.install ? "下载完成，点击安装 " + (t.desc == null ? "" : t.desc) : "下载完成", file);
                    if (t.listener != null) {
                        t.listener.onDownloaded(file);
                    }
                }
            });
        }
        // The queue was empty and nothing is downloading, for example when an earlier command
        // already took the tasks, so the service stops at once.
        if (running == 0) {
            stopSelf(startId);
        }
        // The queue lives only in memory, so a restarted service would have nothing to run.
        return START_NOT_STICKY;
    }

    private void finished(int startId) {
        // stopSelf(startId) only stops the service if startId is the latest start it received. A
        // download that ends after a newer command has arrived therefore leaves the service
        // running.
        if (--running == 0) {
            stopSelf(startId);
        }
    }

    private File download(DownloadTask task) throws IOException {
        // The directory falls back from the task's own to the app's external downloads directory,
        // and to the cache directory when external storage is unavailable and that call returns
        // null.
        File dir = task.saveDir != null ? task.saveDir : getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = getCacheDir();
        }
        File file = new File(dir, getFileName(task.url));
        // An existing file is returned with no network call and no validation.
        if (task.reuseExisting && file.isFile()) {
            return file;
        }
        dir.mkdirs();
        // Writing under a .part name means an incomplete body is never found by the reuse check
        // above.
        File part = new File(dir, file.getName() + ".part");
        Response response = client.newCall(new Request.Builder().url(task.url).build()).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            BufferedSink sink = Okio.buffer(Okio.sink(part));
            try {
                sink.writeAll(response.body().source());
            } finally {
                sink.close();
            }
        } finally {
            response.close();
        }
        // A rejected file is deleted and reported as an error, so the listener never receives it.
        if (task.validator != null && !task.validator.isValid(part)) {
            part.delete();
            throw new IOException("not a valid file: " + task.url);
        }
        // On Android's file system the rename replaces an older file of the same name; that is how
        // a task with reuseExisting false refreshes it.
        if (!part.renameTo(file)) {
            throw new IOException("cannot save " + file);
        }
        return file;
    }

    private void showNotification(DownloadTask task, String text, File file) {
        if (!task.showNotification) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists does not add a second one, so calling this
            // before every notification is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle(task.title).setContentText(text).setAutoCancel(true);
        if (task.install && file != null) {
            // The file is exposed as a FileProvider content uri with read access granted to the
            // installer; the authority must match a provider the app declares.
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file),
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, install, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // The url's hash is used as the id, so a later notification for the same url replaces the
        // earlier one; String.valueOf turns a null url into "null" instead of throwing.
        manager.notify(String.valueOf(task.url).hashCode(), builder.build());
    }

    /**
     * One download. A task made with the url alone keeps a file already saved under that name;
     * with reuseExisting false it downloads again and replaces it.
     */
    public static class DownloadTask {
        private final String url;
        private final boolean reuseExisting;
        private File saveDir;
        private boolean showNotification;
        private String title;
        private String desc;
        private boolean install;
        private DownloadListener listener;
        private FileValidator validator;

        public DownloadTask(String url) {
            this(url, true);
        }

        public DownloadTask(String url, boolean reuseExisting) {
            this.url = url;
            this.reuseExisting = reuseExisting;
        }

        public DownloadTask setSaveDir(File saveDir) {
            this.saveDir = saveDir;
            return this;
        }

        public DownloadTask setShowNotification(boolean showNotification) {
            this.showNotification = showNotification;
            return this;
        }

        public DownloadTask setTitle(String title) {
            this.title = title;
            return this;
        }

        public DownloadTask setListener(DownloadListener listener) {
            this.listener = listener;
            return this;
        }

        public DownloadTask setValidator(FileValidator validator) {
            this.validator = validator;
            return this;
        }
    }

    public interface DownloadListener {
        void onDownloaded(File file);
    }

    public interface FileValidator {
        boolean isValid(File file);
    }
}
