/*
 * Keeps downloaded skin apks and the cached skin list in step with the server and with app
 * upgrades. The server's skin list is cached as JSON in the cache dir by observeSkinList and
 * reDownloadSkins. checkSkinUpdate reads it back, and getSkinDir picks the folder whose apk files
 * are matched by name against each skin's URL. checkSkinUpdate does its work only when the stored
 * app version differs from the current one: it clears that folder, then reDownloadSkins fetches a
 * fresh list and queues downloads through DownloadService. The network and file calls block, so
 * checkSkinUpdate subscribes on the io scheduler and autoCheckAndUpdateDownloadedSkins throws on
 * the main thread.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.SkinConfig;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.skin.core.SkinManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SkinManageHelper {
    /**
     * Name of the cached skin list inside the app cache dir; every read and write of the list
     * below uses this name.
     */
    public static final String SKIN_LIST_FILE = "skinList.json";
    /**
     * Preference key for the absolute path of the chosen skin folder, so later calls reuse the
     * same folder instead of choosing again.
     */
    private static final String SKIN_SAVE_DIR_KEY = "SP_SKIN_SAVE_DIR";
    /**
     * Preference key holding the AppConfig.APP_VERSION for which the skin folder was last cleared;
     * any other stored value, or none, makes checkSkinUpdate run.
     */
    private static final String SKIN_VERSION_KEY = "SKIN_VERSION";
    private static Logger logger = new Logger("SkinManageHelper");

    /** Accepts a downloaded file only when it is a skin apk with a package name. */
    static final DownloadService.FileValidator SKIN_VALIDATOR = new DownloadService.FileValidator() {
        @Override
        public boolean isValid(File file) {
            //验证文件是否有效
            if (file != null && file.isFile() && file.exists()) {
                try {
                    // getPackageArchiveInfo returns null for a file that does not parse as an apk,
                    // so a truncated or non-apk download fails here; an exception from parsing is
                    // also treated as invalid.
                    PackageInfo packageInfo = JZApp.getAppContext().getPackageManager().getPackageArchiveInfo(file
                            .getAbsolutePath(), PackageManager.GET_ACTIVITIES);

                    return packageInfo != null && !TextUtils.isEmpty(packageInfo.packageName);

                } catch (Exception e) {
                    logger.d("check file failed!", e);
                    return false;
                }
            }

            // A null file, a missing file or a directory is rejected without parsing.
            return false;
        }
    };

    /**
     * Returns the package name declared inside the apk, or null when the file cannot be parsed;
     * checkSkinUpdate compares it with the active skin's package to find which saved file is in
     * use.
     */
    private static String getApkPackageName(Context context, File skinFile) {
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(skinFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            return packageInfo.packageName;
        }
        return null;
    }

    /**
     * Chooses in order: the stored path if it is still an existing directory, then the app's
     * external "skins" folder, then the internal cache dir. Whatever is chosen is stored, so
     * callers agree on one folder until it disappears.
     */
    public static File getSkinDir(Context context) {
        String skinDir = AppUtils.getPreference(context, SKIN_SAVE_DIR_KEY);
        File resultDir = null;
        if (!TextUtils.isEmpty(skinDir)) {
            resultDir = new File(skinDir);
            // A stored folder that no longer exists is dropped so a new one is chosen and stored.
            if (!resultDir.isDirectory() || !resultDir.exists()) {
                resultDir = null;
            }
        }
        if (resultDir == null) {
            // getExternalFilesDir returns null when shared storage is unavailable, hence the null
            // check before the read and write checks.
            resultDir = context.getExternalFilesDir("skins");

            if (resultDir == null || !resultDir.canRead() || !resultDir.canWrite()) {
                resultDir = context.getCacheDir();
            }

            // Once the cache dir is stored, later calls keep using it even if external storage
            // becomes usable again.
            AppUtils.setPreference(context, SKIN_SAVE_DIR_KEY, resultDir.getAbsolutePath());
        }
        return resultDir;
    }

    /**
     * 皮肤对应的app版本记录在SKIN_VERSION_KEY中，当AppConfig.APP_VERSION与其不一致时说明App有更新
     * app更新后会清空皮肤目录并按条件重新下载已下载过的皮肤，当前使用的皮肤下载完成后会重新加载
     */
    static void checkSkinUpdate() {
        final Context context = JZApp.getAppContext();
        // On the first run the preference is null, which also differs from APP_VERSION and starts
        // the update.
        if (!AppConfig.APP_VERSION.equals(AppUtils.getPreference(context, SKIN_VERSION_KEY))) {

            Log.e("---", "skin version changed, try update them");
            // Read before restoreDefaultTheme so the value names the skin that was in use; it is
            // matched against apk package names to choose the skin to reload.
            final String currentSkinPackage = SkinManager.getInstance().getSkinPackageName();
            SkinManager.getInstance().restoreDefaultTheme();
            // Holds the active skin's id found in the map step, -1 when none. It is a mutable
            // holder that the map step and the subscriber can share from inside their anonymous
            // classes.
            final AtomicInteger defaultSkinId = new AtomicInteger(-1);

            Observable.create(
                    new Observable.OnSubscribe<ApiResponse<SkinConfig>>() {
                        @Override
                        public void call(Subscriber<? super ApiResponse<SkinConfig>> subscriber) {
                            // An apk-type active skin is handed to SkinFileHelper before the
                            // cached list is read.
                            if (SkinFileHelper.isApkSkin(currentSkinPackage)) {
                                SkinFileHelper.updateApkSkin(context, currentSkinPackage);
                            }
                            // Only the cached list is read here, with no network call. A missing
                            // file gives null, which the map step turns into a null id list.
                            File skinConfigJsonFile = new File(context.getCacheDir(), SKIN_LIST_FILE);
                            try {
                                ApiResponse<SkinConfig> response = readSkinListFromFile(skinConfigJsonFile);
                                subscriber.onNext(response);
                            } catch (Exception e) {
                                logger.d("checkApkSkinUpdate failed!", e);
                                // The subscriber's onError still clears the folder and records the
                                // new version, so a broken cache does not block the upgrade.
                                subscriber.onError(e);
                                return;
                            }
                            subscriber.onCompleted();
                        }
                    })
                    .map(new Func1<ApiResponse<SkinConfig>, List<Integer>>() {
                        @Override
                        public List<Integer> call(ApiResponse<SkinConfig> data) {


                            if (data == null) {
                                return null;
                            }

                            // Keyed by the file name DownloadService.getFileName derives from each
                            // skin URL; files in the skin folder are matched against these keys by
                            // their own names.
                            Map<String, Integer> skinIds = new HashMap<>();

                            for (SkinDetailData skin : data.getData().getSkins()) {
                                skinIds.put(DownloadService.getFileName(skin.getUrl()), skin.getId());
                            }

                            List<Integer> skinList = null;
                            boolean wifiConnect = AppUtils.isWifiConnected(context);
                            String syncAllNet = AppUtils.getPreference(JZApp.getAppContext(), "SP_KEY_SYNC_ALL_NET");
                            // On wifi this is true. Off wifi it is false when SP_KEY_SYNC_ALL_NET
                            // is unset or "true", and true for any other value such as "false".
                            // The active skin is kept even when this is false.
                            boolean canReDownloadSkin = wifiConnect || !(syncAllNet == null || "true".equals(syncAllNet));

                            File skinDir = getSkinDir(JZApp.getAppContext());
                            if (skinDir != null && skinDir.exists() && skinDir.isDirectory()) {
                                skinList = new ArrayList<>(skinIds.size());

                                for (File oldSkin : skinDir.listFiles()) {
                                    if (skinIds.containsKey(oldSkin.getName())) {
                                        // 已下载的皮肤
                                        if (!TextUtils.isEmpty(currentSkinPackage)
                                                && currentSkinPackage.equals(getApkPackageName(context, oldSkin))) {
                                            // reDownloadSkins only tests whether an id is in the
                                            // list, so the front position is not used there.
                                            skinList.add(0, skinIds.get(oldSkin.getName()));
                                            // Remembered so reDownloadSkins can attach a
                                            // load-on-finish listener to this skin's download.
                                            defaultSkinId.set(skinIds.get(oldSkin.getName()));
                                        } else if (canReDownloadSkin) {
                                            skinList.add(skinIds.get(oldSkin.getName()));
                                        }
                                    }
                                }
                            }
                            // Null when the folder is missing or not a directory; an empty list
                            // when no saved file matches a skin in the list.
                            return skinList;
                        }
                    })
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .subscribe(
                            new Subscriber<List<Integer>>() {
                                @Override
                                public void onNext(List<Integer> integers) {
                                    // With no observeOn, this runs on the io thread, where the
                                    // blocking fetch in reDownloadSkins is allowed.
                                    handleSkinList(integers);
                                }

                                // Deletes each file in the skin folder and stores the current app
                                // version, so the update is not repeated until the version changes
                                // again.
                                private void clearSkinDirAndSaveVersion() {
                                    File skinDir = getSkinDir(JZApp.getAppContext());
                                    if (skinDir != null && skinDir.exists() && skinDir.isDirectory()) {
                                        for (File file : skinDir.listFiles()) {
                                            file.delete();
                                        }
                                    }
                                    AppUtils.setPreference(context, SKIN_VERSION_KEY, AppConfig.APP_VERSION);
                                }

                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    new Logger().d("checkSkinUpdate failed!", throwable);
                                    // The error path also clears and stores the version, leaving
                                    // an empty folder and the default theme.
                                    clearSkinDirAndSaveVersion();
                                }

                                public void handleSkinList(List<Integer> skinList) {
                                    // Clearing comes before re-downloading so new files are not
                                    // deleted with the old ones; it also runs when the list is
                                    // null or empty.
                                    clearSkinDirAndSaveVersion();

                                    if (skinList != null && skinList.size() > 0) {
                                        reDownloadSkins(JZApp.getAppContext(), skinList, defaultSkinId.get());
                                    }
                                }
                            }
                    );
        }
    }

    /**
     * Fetches the current list from the server, caches it, and queues a download for each server
     * skin whose id is in skinIds. The skin with defaultId gets a listener that loads it when its
     * file arrives. Nothing happens when offline, because the fetch returns null. Any exception
     * ends the loop and is only logged.
     */
    private static void reDownloadSkins(final Context context, List<Integer> skinIds, int defaultId) {
        if (skinIds != null) {
            logger.info("reDownloadAllSkins， 默认皮肤Id=%d, 已下载皮肤Ids=%s",
                    defaultId, Arrays.toString(skinIds.toArray()));
            try {
                ApiResponse<SkinConfig> response = fetchSkinListFromNet(context);
                if (response != null) {
                    // Stored under the same SP_SKIN_VERSION key that observeSkinList and
                    // autoCheckAndUpdateDownloadedSkins write.
                    AppUtils.setPreference(JZApp.getAppContext(), "SP_SKIN_VERSION", response.getData().getVersion());

                    File skinConfigJsonFile = new File(context.getCacheDir(), SKIN_LIST_FILE);

                    //把字符串写入文件
                    try {
                        // A failed cache write is logged but does not stop the downloads.
                        writeSkinListToFile(skinConfigJsonFile, response);
                    } catch (Exception e) {
                        logger.d("cacheSkinList failed!", e);
                    }

                    List<SkinDetailData> skinList = response.getData().getSkins();
                    if (skinIds.size() > 0) {
                        File skinDir = getSkinDir(context);
                        for (SkinDetailData skin : skinList) {
                            if (skinIds.contains(skin.getId())) {

                                DownloadService.DownloadTask skinTask = new DownloadService.DownloadTask(skin.getUrl())
                                        .setSaveDir(skinDir)
                                        .setShowNotification(true)
                                        .setTitle(skin.getName() + "皮肤");
                                if (skin.getId() == defaultId) {
                                    skinTask.setListener(new DownloadService.DownloadListener() {
                                        @Override
                                        public void onDownloaded(File file) {
                                            // Loads the finished file by its absolute path so the
                                            // active skin returns without user action.
                                            SkinManager.getInstance().load(file.getAbsolutePath(), null);
                                        }
                                    });
                                }
                                DownloadService.startDownload(context, skinTask);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.d("reDownloadOldSkins failed!", e);
            }
        }
    }

    /**
     * Returns null when the file is absent, and parse or read errors propagate to the caller. The
     * TypeToken carries the full generic type, which plain class literals lose to erasure.
     */
    private static ApiResponse<SkinConfig> readSkinListFromFile(File file) throws Exception {
        ApiResponse<SkinConfig> response = null;

        if (file.exists() && file.isFile()) {

            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                //明确得到skinList的类型
                Type t = new TypeToken<ApiResponse<SkinConfig>>() {
                }.getType();
                response = new Gson().fromJson(new InputStreamReader(inputStream), t);
            } finally {
                // Closes the stream whether or not parsing succeeded.
                AppUtils.closeQuietly(inputStream);
            }
        }

        return response;
    }

    /**
     * FileWriter truncates any existing cache file and the whole response is serialized into it.
     * Closing in finally flushes the buffered text.
     */
    private static void writeSkinListToFile(File skinConfigJsonFile, ApiResponse<SkinConfig> response) throws Exception {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(skinConfigJsonFile));
            Gson gson = new Gson();
            gson.toJson(response, writer);
        } finally {
            okhttp3.internal.Util.closeQuietly(writer);
        }
    }

    /**
     * Blocks on execute() and returns null when no network is available. Retrofit's body() is also
     * null for a non-2xx reply, so callers see null then too. I/O errors are thrown.
     */
    private static ApiResponse<SkinConfig> fetchSkinListFromNet(Context context) throws Exception {
        ApiResponse<SkinConfig> response = null;

        if (AppUtils.isNetworkAvailable(context)) {
            response = JZApp.getJzNetApi().getThemes(BaseBuildInfo.VERSION_NAME)
                    .execute()
                    .body();
        }
        return response;
    }

    /**
     * 创建一个Observable对象，该对象会首先读取本地缓存文件中的皮肤配置信息，并去读取服务器上的皮肤配置信息
     * 从本地文件中获取的皮肤配置信息肯定比较老，但如果获取服务器信息时有异常(如网络错误、请求超时等)则会使用缓存文件中的信息
     * 成功从服务器上获取到皮肤配置信息后会自动更新本地缓存文件
     */
    static Observable<ApiResponse<SkinConfig>> observeSkinList(Context context) {
        // Only the application context is captured, so the caller's context is not held while the
        // blocking work runs.
        final Context appContext = context.getApplicationContext();
        // Emits up to two lists: the cached one if present, then the server one when its code is
        // 1. Subscribers must accept two onNext calls. No scheduler is set, so the work runs on
        // the subscribing thread.
        return Observable.create(new Observable.OnSubscribe<ApiResponse<SkinConfig>>() {
            @Override
            public void call(Subscriber<? super ApiResponse<SkinConfig>> subscriber) {
                File skinConfigJsonFile = new File(appContext.getCacheDir(), SKIN_LIST_FILE);

                ApiResponse<SkinConfig> response = null;

                try {
                    response = readSkinListFromFile(skinConfigJsonFile);
                } catch (Exception e) {
                    logger.d("readSkinListFromCache failed!", e);
                }

                // The cached list goes out first so subscribers have data even if the network
                // fails; a later network error still ends with onError.
                if (response != null) {
                    subscriber.onNext(response);
                }

                try {
                    response = fetchSkinListFromNet(appContext);
                } catch (Exception e) {
                    subscriber.onError(e);
                    return;
                }

                // Null when offline or after a non-2xx reply; the stream then completes with at
                // most the cached emission.
                if (response != null) {

                    // Only code 1 counts as a successful server answer.
                    if (response.getCode() == 1) {
                        subscriber.onNext(response);
                    } else {
                        // A failed answer is not cached, so the last good list stays.
                        subscriber.onError(new RuntimeException("loadSkinList failed! code=" + response.getCode() + "; desc=" + response.getDesc()));
                        return;
                    }

                    //把字符串写入文件
                    try {
                        // The cache and SP_SKIN_VERSION are updated after the emission, so a
                        // failed write never hides a good server list from subscribers.
                        writeSkinListToFile(skinConfigJsonFile, response);
                        AppUtils.setPreference(appContext, "SP_SKIN_VERSION", response.getData().getVersion());
                    } catch (Exception e) {
                        logger.d("cacheSkinList failed!", e);
                    }
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * 获取服务器上的皮肤列表，并自动更新本地已下载的皮肤文件。
     * <p>
     * 只在wifi状态下执行；获取皮肤列表完成后会判断耗时，耗时达到3秒视为网络状态不佳，不会触发下载
     */
    static void autoCheckAndUpdateDownloadedSkins() {
        //不能在主线程中执行
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // The list fetch blocks on the network, so the main thread is refused outright.
            throw new RuntimeException("不能在UI线程调用此方法");
        }
        ApiResponse<SkinConfig> response = null;

        boolean wifiConnect = AppUtils.isWifiConnected(JZApp.getAppContext());
        /** 先判断网络是否是wifi状态*/
        if (!wifiConnect) {
            return;
        }
        try {
            long startTime = System.currentTimeMillis();
            response = fetchSkinListFromNet(JZApp.getAppContext());

            /** 取得网络中数据为空时，直接跳出逻辑*/
            if (response == null || response.getData() == null) {
                return;
            }
            /** 获取网络数据后，判断从网络中获取数据的时间，如果超过允许的最长时间就不会触发下载逻辑*/
            long downloadTime = System.currentTimeMillis();
            // Example: the fetch starts at 10000 ms and returns at 13200 ms; 3200 is at least
            // 3000, so nothing is downloaded. Exactly 3000 ms also skips.
            if (downloadTime - startTime >= 3 * 1000) {
                logger.d("网络状态不佳，取消更新皮肤文件->获取皮肤列表耗时%dms", downloadTime - startTime);
                return;
            }
            List<SkinDetailData> skinList = response.getData().getSkins();
            // The version is stored only after the timing check passes, so slow fetches leave it
            // unchanged.
            AppUtils.setPreference(JZApp.getAppContext(), "SP_SKIN_VERSION", response.getData().getVersion());
            for (SkinDetailData skin : skinList) {
                String skinFileName = DownloadService.getFileName(skin.getUrl());
                File skinDir = getSkinDir(JZApp.getAppContext());
                File skinFile = new File(skinDir, skinFileName);
                // Only skins that already have a file in the folder are downloaded again; skins
                // not yet downloaded are left alone.
                if (skinFile.exists() || skinFile.isFile()) {

                    // The validator makes the download accept only a parseable apk with a package
                    // name.
                    DownloadService.DownloadTask skinTask = new DownloadService.DownloadTask(skin.getUrl(), false)
                            .setSaveDir(getSkinDir(JZApp.getAppContext())).setTitle(skin.getName() + "皮肤").setShowNotification(true)
                            .setValidator(SKIN_VALIDATOR);

                    DownloadService.startDownload(JZApp.getAppContext(), skinTask);
                }
            }
        } catch (Exception e) {
            logger.d("autoCheckAndUpdateDownloadedSkins readSkinListFromNet failed!", e);
        }
    }

}
