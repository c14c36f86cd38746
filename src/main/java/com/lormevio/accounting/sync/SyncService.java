/*
 * Runs account sync and account upkeep as a background IntentService. Static start methods put an
 * action and an optional user id into an intent, and onHandleIntent resolves the user and
 * dispatches on that action. A sync writes the user's rows changed since the last sync version
 * into a JSON file, zips and uploads it, then merges the server's reply (a zip or a plain file)
 * back into the local tables and records the server's version. The other actions log out, re-pull
 * all data, clear local and server data, merge a not-logged-in user's data, or queue a full
 * re-upload. Outcomes are posted as events on the app's event bus, and the static lastUserId
 * exposes the user being synced.
 */
package com.lormevio.accounting.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BackupJson;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.ChargeRefreshEvent;
import com.lormevio.accounting.event.CleanAllDataEvent;
import com.lormevio.accounting.event.RedDotChangedEvent;
import com.lormevio.accounting.event.SyncFailedEvent;
import com.lormevio.accounting.event.SyncResultEvent;
import com.lormevio.accounting.event.UserLoginStateEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.repo.UserCountService;
import com.lormevio.accounting.repo.UserService;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.tinker.service.CheckTinkerPatchService;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.FileUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ServerUrlUtil;
import com.lormevio.accounting.util.SyncUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.youyu.yystat.StatAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * As an IntentService, each queued intent is handled on one worker thread in arrival order. Two
 * actions started through the static methods therefore never run onHandleIntent at the same time
 * within this service.
 */
public class SyncService extends IntentService {

    /**
     * 检查当前用户
     */
    private static final String actionCheckUser = "ACTION_CHECK_USER";
    /**
     * 根据网络设置检查并同步数据
     */
    private static final String actionCheckForSync = "ACTION_CHECK_FOR_SYNC";
    /**
     * 强制同步数据
     */
    private static final String actionForceSync = "ACTION_FORCE_SYNC";
    /**
     * 清空所有本地数据并重新从服务器上拉去数据
     */
    private static final String actionRepullAllData = "ACTION_REPULL_ALL_DATA";
    /**
     * 退出登录
     */
    private static final String actionDoLogout = "ACTION_DO_LOGOUT";
    /**
     * 清空本地数据和服务器数据
     */
    private static final String actionCleanAllData = "ACTION_CLEAN_ALL_DATA";
    /**
     * 合并未登录用户的数据到当前用户下
     */
    private static final String actionMergeNoLoginUserData = "ACTION_MERGE_NO_LOGIN_USER_DATA";
    /**
     * 重新上传所有数据
     */
    private static final String actionPushAllData = "ACTION_PUSH_ALL_DATA";
    /**
     * Extra key for the target user id. An empty or absent value makes getUserObservable fall back
     * to the app's current user.
     */
    private static final String paramUserId = "PARAM_USER_ID";
    /**
     * Extra key for the merge mode flag. onHandleIntent reads it with a default of true when it is
     * missing.
     */
    private static final String paramMergeByModifyDate = "PARAM_MERGE_BY_MODIFY_DATE";
    /**
     * Extra key for the merge range start, stored as epoch milliseconds. The value 0 stands for no
     * bound in both directions of the conversion.
     */
    private static final String paramMergeDateStart = "PARAM_MERGE_DATE_START";
    /**
     * Extra key for the merge range end, coded like the start: 0 in the intent is turned back into
     * a null Date when the intent is handled.
     */
    private static final String paramMergeDateEnd = "PARAM_MERGE_DATE_END";
    /**
     * Used to name the generated file, to derive the zip name by string replacement, and to pick
     * the json entry out of an unzipped server reply.
     */
    private static final String JSON_SUFFIX = ".json";

    /**
     * Instance logger used by every chain in this class for failures and debug timing.
     */
    private Logger logger = new Logger();
    /**
     * Set by performSync to a registered user's id and reset to null at the end of onHandleIntent.
     * Because it is static, the value is shared by every instance and read through getSyncUserId.
     */
    private static String lastUserId = null;

    /**
     * The name given to IntentService labels its worker thread.
     */
    public SyncService() {
        super("SyncService");
    }

    /**
     * 检查当前用户
     *
     * @param context ctx
     */
    public static void startCheckUser(Context context) {
        // This intent carries no user id, so handling it goes through the steps common to every
        // action: ensuring a current user exists, starting the patch check service, and starting
        // the reminder service once the user observable completes.
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(actionCheckUser);
        context.startService(intent);
    }

    /**
     * 退出登录
     *
     * @param context ctx
     */
    public static void startLogout(Context context) {
        // No user id is attached, so getUserObservable resolves the app's current user, and logout
        // acts on that user.
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(actionDoLogout);
        context.startService(intent);
    }

    /**
     * 重新拉取所有数据
     *
     * @param context ctx
     * @param userId  用户id，可为空，为空时更具当前用户属性自动获取
     */
    public static void startRepullAllData(Context context, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(actionRepullAllData);
        // A null userId is stored as a null extra. getStringExtra then returns null, which
        // TextUtils.isEmpty treats as empty, so the current user is used.
        intent.putExtra(paramUserId, userId);
        context.startService(intent);
    }

    /**
     * 清空服务器所有数据
     *
     * @param context ctx
     * @param userId  用户id，可为空，为空时更具当前用户属性自动获取
     */
    public static void startCleanAllData(Context context, String userId) {
        // Same user resolution as the other actions. Whether the server side is cleared depends on
        // the resolved user being registered (see cleanAllData).
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(actionCleanAllData);
        intent.putExtra(paramUserId, userId);
        context.startService(intent);
    }

    /**
     * 开始同步数据
     *
     * @param context   ctx
     * @param fromLogin 为true时强制同步数据
     * @param userId    用户id，可为空，为空时更具当前用户属性自动获取
     */
    public static void startSync(Context context, boolean fromLogin, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        // fromLogin selects the forced branch, which syncs on any network. false selects the check
        // branch, which syncs only when isSyncAllNet allows it.
        intent.setAction(fromLogin ? actionForceSync : actionCheckForSync);
        intent.putExtra(paramUserId, userId);
        context.startService(intent);
    }

    /**
     * 开始合并未登录用户数据，按修改时间合并，不限时间段
     *
     * @param context 上下文
     * @param userId  用户id，可为空，为空时更具当前用户属性自动获取
     */
    public static void startMergeNoLoginUserDataDefault(Context context, String userId) {
        // Merges by modify date with no date bounds. Null dates are encoded as 0 in the intent.
        startMergeNoLoginUserData(context, userId, true, null, null);
    }


    /**
     * 开始合并未登录用户数据
     *
     * @param context          上下文
     * @param userId           用户id，可为空，为空时更具当前用户属性自动获取
     * @param mergeByModfyDate 是否使用修改时间合并
     * @param startDate        合并开始时间，可为空
     * @param endDate          合并结束时间，可为空
     */
    public static void startMergeNoLoginUserData(Context context, String userId, boolean mergeByModfyDate, @Nullable Date startDate, @Nullable Date endDate) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(actionMergeNoLoginUserData);
        intent.putExtra(paramUserId, userId);
        intent.putExtra(paramMergeByModifyDate, mergeByModfyDate);
        // Both bounds become epoch milliseconds, with null mapped to 0. For example, a null start
        // and an end of 1000 ms are sent as 0 and 1000, and are read back as null and a Date of
        // 1000 ms.
        long startTime = startDate == null ? 0 : startDate.getTime();
        long endTime = endDate == null ? 0 : endDate.getTime();
        intent.putExtra(paramMergeDateStart, startTime);
        intent.putExtra(paramMergeDateEnd, endTime);
        context.startService(intent);
    }

    /**
     * Handled by reuploadAllData. That method queues a forced sync only when the user's sync
     * version is above 0 and deleting the user's sync records removed at least one row.
     */
    public static void startPushAllData(Context context, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(actionPushAllData);
        intent.putExtra(paramUserId, userId);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Guards against a null intent: without it there is no action to dispatch and no user id
        // to resolve.
        if (intent == null) {
            return;
        }
        // 确保存在当前用户
        ensureCurrentUser();

        // 启动补丁检查服务
        startService(new Intent(getApplicationContext(), CheckTinkerPatchService.class));

        // Resolves the target user from the extra, or else the app's current user. Each emitted
        // user is dispatched by action in handleUser, and onCompleted starts the reminder service
        // after any action. On error the failure is only logged, and the reminder service is not
        // started.
        getUserObservable(intent.getStringExtra(paramUserId))
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                        // Runs after every action, including logout, which also starts the
                        // reminder service itself.
                        AccountRemindService.start(getApplicationContext());
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures from resolving the user, or exceptions that escape handleUser,
                        // end up here and are only logged.
                        logger.error("syncService onHandleIntent error!", e);
                    }

                    @Override
                    public void onNext(User user) {
                        handleUser(user);
                    }

                    void handleUser(User user) {
                        // Checked sync: image sync and data sync both need isSyncAllNet, but the
                        // three counts below are computed and a refresh may be posted even when
                        // syncing is not allowed.
                        if (actionCheckForSync.equals(intent.getAction())) { // 检查变动同步
                            boolean syncAllowed = isSyncAllNet();
                            if (syncAllowed) {
                                ImageSyncService.startSync(getApplicationContext());
                            }
                            // The local count, remote count and pending-change count are added
                            // together, and any positive total posts a refresh. For example, local
                            // 2, remote 0 and changes 1 give 3, so ChargeRefreshEvent is posted
                            // before a possible sync.
                            final int localCount = new LocalCountHelper().countLocal(getApplicationContext(), user);
                            final int serverCount = RemoteCountHelper.countRemote(getApplicationContext(), user);
                            final int serverDeleteCount = SyncManager.countChanges(getApplicationContext(), user);

                            final int totalCount = localCount + serverDeleteCount + serverCount;
                            if (totalCount > 0) {
                                JZApp.getEBus().post(new ChargeRefreshEvent(user));
                            }
                            if (syncAllowed) {
                                performSync(user);
                            }
                        } else if (actionForceSync.equals(intent.getAction())) { // 强制同步
                            // The forced branch skips the network preference: image sync and data
                            // sync both run whatever connection is active.
                            ImageSyncService.startSync(getApplicationContext());
                            final int localCount = new LocalCountHelper().countLocal(getApplicationContext(), user);
                            final int serverCount = RemoteCountHelper.countRemote(getApplicationContext(), user);
                            final int serverDeleteCount = SyncManager.countChanges(getApplicationContext(), user);

                            final int totalCount = localCount + serverDeleteCount + serverCount;
                            if (totalCount > 0) {
                                JZApp.getEBus().post(new ChargeRefreshEvent(user));
                            }
                            performSync(user);
                        } else if (actionDoLogout.equals(intent.getAction())) { //登出
                            logout(user);
                        } else if (actionRepullAllData.equals(intent.getAction())) { //清空本地数据并重新从服务器拉取数据
                            repullAllData(user);
                        } else if (actionCleanAllData.equals(intent.getAction())) { //清空当前账户数据
                            cleanAllData(user);
                        } else if (actionMergeNoLoginUserData.equals(intent.getAction())) { //合并没有登录用户的数据
                            // The defaults match startMergeNoLoginUserDataDefault: merge by modify
                            // date, and 0 for both bounds, which become null dates, meaning no
                            // range limit.
                            boolean mergeByModfyDate = intent.getBooleanExtra(paramMergeByModifyDate, true);
                            long startTime = intent.getLongExtra(paramMergeDateStart, 0);
                            long endTime = intent.getLongExtra(paramMergeDateEnd, 0);
                            Date startDate = startTime == 0 ? null : new Date(startTime);
                            Date endDate = endTime == 0 ? null : new Date(endTime);
                            UserAccountMergeHelper helper = new UserAccountMergeHelper(getApplicationContext());
                            // Only a merge that reports true triggers the refresh and a sync
                            // upload of the merged rows. A false result ends the action silently.
                            boolean merged = helper.mergeNoLoginUserData(user, mergeByModfyDate, startDate, endDate);
                            if (merged) {
                                JZApp.getEBus().post(new ChargeRefreshEvent(user));
                                performSync(user);
                            }
                        } else if (actionPushAllData.equals(intent.getAction())) { // 推送所有数据
                            // Does not upload by itself. reuploadAllData may queue a forced sync
                            // intent, which this same service handles later.
                            reuploadAllData(user);
                        }
                    }
                });
        // Clears the id that performSync set. The reset happens after subscribe returns, so how
        // long getSyncUserId reports the user depends on whether the chains above ran
        // synchronously.
        lastUserId = null;
    }

    /**
     * Any empty id, null included, yields a single-item observable of the current app user.
     * Otherwise the user service looks the id up.
     */
    private Observable<User> getUserObservable(final String userId) {
        Observable<User> userObservable;
        if (TextUtils.isEmpty(userId)) {
            userObservable = Observable.just(JZApp.getCurrentUser());
        } else {
            userObservable = RepositoryProvider.getInstance().getUserService().getUserById(getApplicationContext(), userId);
        }
        return userObservable;
    }

    /**
     * Reads the all-network preference. A missing or empty value is first stored as "true", so a
     * first run allows any network. The result is true when the stored string parses as true or
     * Wi-Fi is connected. For example, a stored "false" while on mobile data gives false || false
     * = false.
     */
    private boolean isSyncAllNet() {
        String SYNC_ALL_NET_KEY = "SP_KEY_SYNC_ALL_NET";
        String result = AppUtils.getString(this, SYNC_ALL_NET_KEY);
        if (TextUtils.isEmpty(result)) {
            result = "true";
            AppUtils.putString(this, SYNC_ALL_NET_KEY, result);
        }
        // Boolean.valueOf is true only for "true" in any letter case. Any other stored text counts
        // as false and leaves the decision to the Wi-Fi check.
        return Boolean.valueOf(result) || AppUtils.isWifiConnected(this);
    }

    /**
     * 登出，并根据情况选择登录用户
     *
     * @param user 当前用户
     */
    private void logout(final User user) {
        // Only a registered user is replaced: the current user is read again, getDefaultUser is
        // used when that read emits null, and the result becomes the app's current user. An
        // unregistered user stays current.
        if (user.isUserRegistered()) {
            final UserService userService = RepositoryProvider.getInstance().getUserService();
            userService
                    .getCurrentUser(this)
                    .flatMap(new Func1<User, Observable<User>>() {
                        @Override
                        public Observable<User> call(User user) {
                            return resolveUser(user);
                        }

                        Observable<User> resolveUser(User user) {
                            if (user == null) {
                                // Fallback when there is no current user. A null result from here
                                // is rejected in applyLoginUser.
                                return userService.getDefaultUser(getApplicationContext());
                            }
                            return Observable.just(user);
                        }
                    })
                    .subscribe(new Subscriber<User>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Receives lookup failures as well as the RuntimeException from
                            // applyLoginUser, which RxJava's subscribe wrapper routes from onNext
                            // to onError, so logout continues after logging.
                            logger.error("退出登录失败！", e);
                        }

                        @Override
                        public void onNext(User loginUser) {
                            applyLoginUser(loginUser);
                        }

                        private void applyLoginUser(User loginUser) {
                            if (loginUser == null) {
                                // Refusing a null user keeps JZApp from being given a null current
                                // user.
                                throw new RuntimeException("无法创建新用户！");
                            } else {
                                JZApp.setCurrentUser(loginUser);
                            }
                        }
                    });
        }
        // performSync gets the user passed in, not the replacement, while its credentials are
        // still stored. For an unregistered user it only posts the not-logged-in failure.
        performSync(user);
        // The stored credentials are cleared only after performSync returned. With "userId"
        // cleared, getOrCreateUser later starts from no stored id and falls back to the current or
        // default user.
        AppUtils.putString(getApplicationContext(), "userId", null);
        AppUtils.putString(getApplicationContext(), "appId", null);
        AppUtils.putString(getApplicationContext(), "accessToken", null);
        // Both events carry whatever JZApp reports as current at this point. For a registered user
        // that is the replacement set above, provided that chain has already emitted.
        JZApp.getEBus().post(new ChargeRefreshEvent(JZApp.getCurrentUser()));
        JZApp.getEBus().post(new UserLoginStateEvent(JZApp.getCurrentUser()).setLogout(true));
        // Started here as well as in onHandleIntent's onCompleted, so logout triggers the reminder
        // service twice when the user observable completes normally.
        AccountRemindService.start(getApplicationContext());
        SignatureService.start(this);
    }

    /**
     * 没有当前用户时，获取或创建用户并设为当前用户
     */
    private void ensureCurrentUser() {
        // Acts only when getCurrentUserNoGenerate returns null. An existing current user is left
        // untouched and no event is posted.
        if (JZApp.getCurrentUserNoGenerate() == null) {
            getOrCreateUser(this)
                    .subscribe(new Subscriber<User>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Failing to obtain any user is rethrown instead of logged, unlike the
                            // other chains in this class.
                            throw new RuntimeException("无法创建用户！", e);
                        }

                        @Override
                        public void onNext(User user) {
                            applyCurrentUser(user);
                        }

                        private void applyCurrentUser(User user) {
                            if (user == null) {
                                throw new RuntimeException("无法创建用户！");
                            } else {
                                JZApp.setCurrentUser(user);
                                // Announces the new current user so listeners can update their
                                // login state.
                                JZApp.getEBus().post(new UserLoginStateEvent(user));
                            }
                        }
                    });
        }
    }

    /**
     * 获取用户
     *
     * @param context ctx
     * @return User Observable
     */
    public static Observable<User> getOrCreateUser(Context context) {
        // Resolution order: the id stored under "userId", then the service's current user, then
        // its default user. Each flatMap passes on a non-null user unchanged and consults the next
        // source only on null.
        final String userId = AppUtils.getString(context, "userId");
        final UserService userService = RepositoryProvider.getInstance().getUserService();
        final Context appContext = context.getApplicationContext();
        return userService.getUserById(appContext, userId)
                .flatMap(new Func1<User, Observable<User>>() {
                    @Override
                    public Observable<User> call(User user) {
                        return orCurrent(user);
                    }

                    Observable<User> orCurrent(User user) {
                        // The first fallback: a null lookup by the stored id leads to the current
                        // user.
                        return user != null ? Observable.just(user) : userService.getCurrentUser(appContext);
                    }
                })
                .flatMap(new Func1<User, Observable<User>>() {
                    @Override
                    public Observable<User> call(User user) {
                        return orDefault(user);
                    }

                    Observable<User> orDefault(User user) {
                        // The last fallback: only a null from both earlier steps reaches
                        // getDefaultUser.
                        return user != null ? Observable.just(user) : userService.getDefaultUser(appContext);
                    }
                })
                .first();
    }

    private void performSync(final User user) {
        // Unregistered users cannot sync: a SyncFailedEvent with code 0 and the no-login hint is
        // posted, and lastUserId is left as it was.
        if (!user.isUserRegistered()) {
            JZApp.getEBus().post(new SyncFailedEvent(user, 0, getString(R.string.hint_no_login_sync_err)));
            return;
        }
        // Recorded before any network work, so getSyncUserId reports this user while the upload
        // and merge are running.
        lastUserId = user.getUserId();
        JZApp.getEBus().post(new RedDotChangedEvent(user));
        // When the stored last version differs from this build's VERSION_NAME, which includes a
        // first run with nothing stored, every sync record is deleted. The finally block stores
        // the new name even if the delete failed, so the clear is tried at most once per version.
        if (!BaseBuildInfo.VERSION_NAME.equals(AppUtils.getString(getApplicationContext(), "SP_LAST_VERSION"))) {
            try {
                DBHelper.getInstance(getApplicationContext()).getSyncDao().deleteBuilder().delete();
            } catch (SQLException e) {
                logger.error("after upgrade, clear Sync record failed!", e);
            } finally {
                AppUtils.putString(getApplicationContext(), "SP_LAST_VERSION", BaseBuildInfo.VERSION_NAME);
            }
        }
        // The base repository acts as the UserCountService that supplies the sync version and
        // stores sync records.
        final UserCountService userCountService = RepositoryProvider.getInstance().getBaseRepository();
        // The version of the user's last merged download is the base of the upload.
        userCountService.getSyncVersion(getApplicationContext(), user.getUserId())
                .flatMap(new Func1<Long, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(final Long syncVersion) {
                        return startSyncFor(syncVersion);
                    }

                    Observable<Boolean> startSyncFor(final Long syncVersion) {
                        // Logs the sync base version, the user and the build and server details
                        // before the upload starts.
                        logger.info("SyncService start sync \nsyncVersion->%d\nuser->%s\nversionCode->%d\nversionName->%s\nbuildType->%s\nflavor->%s\ndomain->%s", syncVersion, user.toString(), BaseBuildInfo.VERSION_CODE, BaseBuildInfo.VERSION_NAME, BaseBuildInfo.BUILD_TYPE, BaseBuildInfo.FLAVOR, ServerUrlUtil.getBaseUrl());
                        return uploadSyncData(user, syncVersion);
                    }
                })
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                        // The not-logged-in merge check runs on both completion and error, so a
                        // failed sync still checks for pending merges.
                        UserAccountMergeHelper helper = new UserAccountMergeHelper(getApplicationContext());
                        helper.checkNoLoginUserMerge(user);
                        // Sync finish bookkeeping runs only on normal completion, not after an
                        // error.
                        SyncUtils.onSyncFinished(getApplicationContext());
                    }

                    @Override
                    public void onError(Throwable e) {
                        UserAccountMergeHelper helper = new UserAccountMergeHelper(getApplicationContext());
                        helper.checkNoLoginUserMerge(user);
                        logger.error("sync failed with unCatch exception", e);
                        // The failure message is sent as a stats event before the failure event is
                        // posted.
                        StatAgent.onEvent(getApplicationContext(), "sync_failed", e.getMessage());
                        // Failures raised in this class as SyncException keep their code, which
                        // may be a server code. Any other exception is reported with code 0.
                        if (e instanceof SyncException) {
                            JZApp.getEBus().post(new SyncFailedEvent(user, ((SyncException) e).code, e.getMessage()));
                        } else {
                            JZApp.getEBus().post(new SyncFailedEvent(user, 0, e.getMessage()));
                        }
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        applySyncResult(aBoolean);
                    }

                    // upgradeUserData runs after every merge result, false included. A
                    // SQLException is wrapped and thrown from onNext, which RxJava routes to
                    // onError, so it is reported as a failed sync. A merge that reports false
                    // posts a SyncFailedEvent with an empty message.
                    private void applySyncResult(Boolean merged) {
                        try {
                            upgradeUserData(user);
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                        if (merged) {
                            JZApp.getEBus().post(new ChargeRefreshEvent(user));
                        } else {
                            JZApp.getEBus().post(new SyncFailedEvent(user, 0, ""));
                        }
                        // The login-state event is posted only if the synced user is still the
                        // app's current user, for example after logout has already replaced it.
                        if (user.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
                            JZApp.getEBus().post(new UserLoginStateEvent(JZApp.getCurrentUser()));
                        }
                    }
                });
    }

    /**
     * Runs the data upgrade and repair steps in a fixed order after each sync. The result of
     * countLocal is not used here. A SQLException from any step stops the steps after it and
     * propagates to the caller.
     */
    private void upgradeUserData(User user) throws SQLException {
        GenerateDefaultUserData.checkUpgradeV8UserBill(DBHelper.getInstance(getApplicationContext()), user);
        new LocalCountHelper().countLocal(getApplicationContext(), user);
        GenerateDefaultUserData.setupUserChargeClientDate(DBHelper.getInstance(getApplicationContext()));
        GenerateDefaultUserData.updateV8LoanOwedCharge(DBHelper.getInstance(getApplicationContext()));
        GenerateDefaultUserData.updateV8LoanOwedAccountColor(DBHelper.getInstance(getApplicationContext()));
        GenerateDefaultUserData.updateV8LoanOwedChargeItem(DBHelper.getInstance(getApplicationContext()));
        GenerateDefaultUserData.fixOldTransferCharge(getApplicationContext(), user);
        GenerateDefaultUserData.checkAndAmendTransferCharge();
        GenerateDefaultUserData.setupUserChargeDetailTime(DBHelper.getInstance(getApplicationContext()));
        GenerateDefaultUserData.fixOldBkAaDelete(getApplicationContext());
        GenerateDefaultUserData.fixLoanChargeDelete(getApplicationContext());
        GenerateDefaultUserData.upgradeV12FundAccountData(getApplicationContext());
        GenerateDefaultUserData.checkAndGenerateShareBookUserBill(getApplicationContext(), user.getUserId());
        GenerateDefaultUserData.upgradeV15FundAccountData(JZApp.getAppContext());
        GenerateDefaultUserData.add260ExtraRemindForAllUser(JZApp.getAppContext());
    }

    /**
     * Upload pipeline: build the JSON of changes since syncVersion, write a sync record, zip,
     * upload, unzip the reply and merge it. Any step that throws ends the chain through onError,
     * and the remaining steps are skipped.
     */
    private Observable<Boolean> uploadSyncData(final User user, final long syncVersion) {
        // counter starts at 0 and takes the current version when that subscription emits. Both
        // the upload record and every merge read whatever value it holds at that moment.
        final AtomicLong counter = new AtomicLong();
        // Subscribed separately from the returned chain. If this observable emits later than the
        // steps below read the counter, they see its starting value of 0.
        RepositoryProvider.getInstance()
                .getBaseRepository()
                .getCurrentVersion(SyncService.this, user.getUserId())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long currentVersion) {
                        updateCounter(currentVersion);
                    }

                    void updateCounter(Long currentVersion) {
                        // The counter is the current version plus 2. For example, 40 gives 42.
                        counter.set(currentVersion + 2);
                    }
                });
        // syncVersion selects the rows to send here and is also signed and sent with the upload.
        return generateSyncFile(user, syncVersion)
                .map(new Func1<File, File>() {
                    @Override
                    public File call(File file) {
                        return checkGenerated(file);
                    }

                    File checkGenerated(File file) {
                        // A missing or non-file result is turned into SyncException -1, so the
                        // caller reports it with that code.
                        if (file == null || !file.isFile()) {
                            logger.error("generateSyncFile result is empty file");
                            throw new SyncException(-1, "生成同步文件失败！");
                        }
                        // Records this upload with the counter's value at this moment. The last
                        // argument is 1 here and 0 for the record saved after a successful merge.
                        // A result of 0 is only logged and does not stop the upload.
                        int result = RepositoryProvider.getInstance()
                                .getBaseRepository()
                                .saveSyncRecord(getApplicationContext(), user, counter.get(), 1);
                        if (result == 0) {
                            logger.error("添加同步记录失败！");
                        }
                        return file;
                    }
                })
                .map(new Func1<File, File>() {
                    @Override
                    public File call(File file) {
                        return zipFile(file);
                    }

                    File zipFile(File file) {
                        // The zip path is the json path with every ".json" replaced by ".zip", for
                        // example ".../sync_<stamp>.json" becomes ".../sync_<stamp>.zip" in the
                        // same cache directory.
                        final File zipFile = new File(file.getAbsolutePath().replace(JSON_SUFFIX, ".zip"));
                        try {
                            FileUtils.zip(zipFile, "同步文件", file);
                            // The source json is deleted only when AppConfig.DEBUG is false. Debug
                            // builds keep it in the cache directory.
                            if (!AppConfig.DEBUG) {
                                file.delete();
                            }
                            return zipFile;
                        } catch (IOException e) {
                            logger.error("zip sync file failed!");
                            throw new SyncException(-1, "压缩同步文件失败！");
                        }
                    }
                })
                .map(new Func1<File, File>() {
                    @Override
                    public File call(File file) {
                        return uploadZip(file);
                    }

                    File uploadZip(File file) {
                        // The uploaded zip is deleted once uploadFile returns. If uploadFile
                        // throws, this delete line is not reached.
                        final File zipResult = uploadFile(user, syncVersion, file);
                        file.delete();
                        return zipResult;
                    }
                })
                .map(new Func1<File, File>() {
                    @Override
                    public File call(File file) {
                        return unzipIfNeeded(file);
                    }

                    File unzipIfNeeded(File file) {
                        File fileResult = unzipSyncFile(file);
                        // unzipSyncFile returns the extracted json, null, or the input itself when
                        // the input is not a zip. The downloaded file is deleted unless it is that
                        // returned file.
                        if (fileResult == null || !fileResult.getPath().equals(file.getPath())) {
                            file.delete();
                        }
                        return fileResult;
                    }
                })
                .flatMap(new Func1<File, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(File file) {
                        return mergeFile(file);
                    }

                    Observable<Boolean> mergeFile(File file) {
                        // counter.get() is read when the reply is merged. delBeforeMerge is false,
                        // so local rows are kept, and syncVersion becomes the base for the record
                        // cleanup after a successful merge.
                        return mergeSyncFile(file, user, counter.get(), false, syncVersion);
                    }
                });
    }

    private File uploadFile(final User user, final long syncVersion, File file) {
        // The same millisecond timestamp goes into the signature, the request and the cost log in
        // the finally block.
        final long time = System.currentTimeMillis();
        // A missing app id is sent and signed as an empty string, so the signature and the request
        // agree.
        String appId = AppUtils.getAppId(getApplicationContext());
        if (TextUtils.isEmpty(appId)) {
            appId = "";
        }
        final String fileMd5 = FileUtils.getFileMd5(file);
        final String accessToken = AppUtils.getAccessToken(this);
        // The signature covers user id, app id, time, token, sync version and a fixed suffix,
        // hashed with AppUtils.md5. For example, user "u1", app id "", time 1000, token "t" and
        // version 5 give "u11000t5accountbook". A null token is concatenated as the text "null".
        final String signSource = user.getUserId() + appId + time + accessToken + syncVersion + "accountbook";
        String sign = AppUtils.md5(signSource, false);
        // The zip is sent as multipart field "file" with type application/zip. The MD5 of its
        // content is passed alongside it.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), RequestBody.create(MediaType.parse("application/zip"), file));

        // call.execute() below runs the request synchronously on this worker thread, so uploadFile
        // returns only after the whole reply has been read or a failure has been thrown.
        Call<ResponseBody> call = JZApp.getJzNetApi().syncData(user.getUserId(), appId, time, accessToken, syncVersion, fileMd5, sign, part);
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            Response<ResponseBody> response = call.execute();

            // A JSON or HTML Content-Type is treated as a server-side error, and the status code,
            // message and body text go into a SyncException -1. A missing Content-Type falls
            // through and the body is read as the zip.
            String contentType = response.headers().get("Content-Type");
            if (contentType != null && (contentType.contains("json") || contentType.contains("html"))) {
                // 服务器端发生异常
                throw new SyncException(-1, String.format(Locale.getDefault(), "同步异常code=%d,desc=%s\n%s", response.code(), response.message(), response.body() == null ? "" : response.body().string()));
            }
            inputStream = response.body().byteStream();
            //这里拿到的是一个二进制zip文件流
            File resultFile = new File(getCacheDir(), "server.zip");
            fileOutputStream = new FileOutputStream(resultFile, false);
            // Copies the body 1024 bytes at a time until read returns -1. write uses the actual
            // length read, so a short last chunk is not padded.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer, 0, 1024)) != -1) {
                fileOutputStream.write(buffer, 0, length);
            }
            fileOutputStream.flush();
            return resultFile;
        } catch (SocketTimeoutException e) {
            throw new SyncException(-1, "连接超时，请检查网络连接！");
        } catch (SocketException e) {
            // Only a SocketException whose message contains "Permission denied" gets the
            // no-network-permission text. Other socket errors keep their own message in the reply.
            if (e.getMessage() != null && e.getMessage().contains("Permission denied")) {
                throw new SyncException(-1, "没有联网权限，无法同步！");
            } else {
                throw new SyncException(-1, "连接失败，请重试！\n" + e.getMessage());
            }
        } catch (UnknownHostException e) {
            throw new SyncException(-1, "无法连接到服务器，请检查网络连接！");
        } catch (IOException e) {
            logger.error("sync execute call failed", e);
            throw new SyncException(-1, "同步失败，请重试！\n" + e.getMessage());
        } finally {
            // The streams are closed and the elapsed time is logged in finally, so a failed
            // download releases them and failed uploads are timed too.
            AppUtils.closeQuietly(inputStream);
            AppUtils.closeQuietly(fileOutputStream);
            logger.debug("server execute cost time %dms", System.currentTimeMillis() - time);
        }
    }

    /**
     * 解压同步压缩包
     *
     * @param zipFile 解压文件
     * @return 解压出的json文件，没有json文件时为null，不是压缩包时返回原文件
     */
    private File unzipSyncFile(File zipFile) {
        // The extraction directory is shared by every sync. Leftovers are deleted before each use
        // so an old json cannot be picked up.
        final File unzipDir = new File(this.getCacheDir(), "unZipDir");
        if (!unzipDir.isDirectory()) {
            unzipDir.mkdirs();
        } else {
            // 清空上次解压缓存
            File[] unzipFiles = unzipDir.listFiles();
            for (File file : unzipFiles) {
                file.delete();
            }
        }
        try {
            // Any Throwable from unzip or from the listing means the input is taken as not a zip
            // and returned unchanged, so mergeSyncFile parses it directly.
            FileUtils.unzip(zipFile, unzipDir);
            File[] unzipFiles = unzipDir.listFiles();
            for (File file : unzipFiles) {
                // The first .json file in listing order is returned. Entries listed before it are
                // deleted, and entries after it are left in place.
                if (file.isFile() && file.getName().endsWith(JSON_SUFFIX)) {
                    return file;
                } else {
                    file.delete();
                }
            }
            logger.error("Could't find *%s file from server zip file. No json file ?", JSON_SUFFIX);
        } catch (Throwable t) {
            logger.error("not a zip file, just return this file!");
            return zipFile;
        }
        // No json entry gives null, which mergeSyncFile rejects with a "null json file" error.
        return null;
    }

    /**
     * 将指定用户的数据生成同步文件
     *
     * @param user        用户
     * @param syncVersion 同步版本号
     * @return json文件
     */
    private Observable<File> generateSyncFile(final User user, final long syncVersion) {
        // A single BackupJson writer is emitted and paired, by zipWith, with one list per table.
        // Each pairing writes that table's section and passes the writer on, so sections are
        // written in chain order. Any write failure closes the writer and throws, which ends the
        // chain with onError.
        final RepositoryProvider repositoryProvider = RepositoryProvider.getInstance();
        final Context appContext = getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<BackupJson>() {
            @Override
            public void call(Subscriber<? super BackupJson> subscriber) {
                emit(subscriber);
            }

            void emit(Subscriber<? super BackupJson> subscriber) {
                // The file name has second precision, for example "sync_<yyyyMMdd_HHmmss>.json" in
                // the cache directory. Locale.CHINA fixes the digits used by the formatter.
                final String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
                final String filename = "sync_" + stamp + JSON_SUFFIX;
                final File file = new File(getCacheDir(), filename);
                // The same Gson date pattern is used in mergeSyncFile and repullAllData, so dates
                // written by one can be parsed by the other.
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS").create();
                try {
                    // The third argument is false here, where the file is written, and true in
                    // mergeSyncFile, where a file is read.
                    BackupJson json = new BackupJson(file, gson, false);
                    // The code written here is 1, the same value mergeSyncFile requires when it
                    // reads a file.
                    json.writeCode(1);
                    subscriber.onNext(json);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        })
                .zipWith(repositoryProvider
                        .getUserService()
                        .getUsersSince(appContext, user, syncVersion), new Func2<BackupJson, List<User>, BackupJson>() {
                    @Override
                    public BackupJson call(BackupJson backupJson, List<User> users) {
                        try {
                            // Unlike the later steps, this step and the bill step catch every
                            // Exception, not only IOException, before closing the writer.
                            backupJson.writeUsers(users);
                            return backupJson;
                        } catch (Exception e) {
                            backupJson.closeQuietly();
                            throw new RuntimeException(e);
                        }
                    }
                })
                .zipWith(repositoryProvider
                                .getUserBillService()
                                .getUserBillsSince(appContext, user, syncVersion),
                        new Func2<BackupJson, List<UserBill>, BackupJson>() {
                            @Override
                            public BackupJson call(BackupJson backupJson, List<UserBill> bills) {
                                try {
                                    backupJson.writeUserBills(bills);
                                    return backupJson;
                                } catch (Exception e) {
                                    backupJson.closeQuietly();
                                    throw new RuntimeException(e);
                                }

                            }
                        })
                .zipWith(repositoryProvider
                                .getUserBillService()
                                .getBillTypesSince(appContext, user, syncVersion),
                        new Func2<BackupJson, List<BillType>, BackupJson>() {
                            @Override
                            public BackupJson call(BackupJson backupJson, List<BillType> types) {
                                try {
                                    backupJson.writeBillTypes(types);
                                    return backupJson;
                                } catch (IOException e) {
                                    backupJson.closeQuietly();
                                    throw new RuntimeException(e);
                                }
                            }
                        })
                .zipWith(repositoryProvider
                                .getFundAccountDao()
                                .loadFundAccountsSince(appContext, user, syncVersion),
                        new Func2<BackupJson, List<FundAccount>, BackupJson>() {
                            @Override
                            public BackupJson call(BackupJson backupJson, List<FundAccount> fundAccounts) {
                                try {
                                    backupJson.writeFundAccounts(fundAccounts);
                                    return backupJson;
                                } catch (IOException e) {
                                    backupJson.closeQuietly();
                                    throw new RuntimeException(e);
                                }
                            }
                        })
                .zipWith(repositoryProvider
                                .getUserChargeService()
                                .getSyncUserCharge(appContext, user, syncVersion),
                        new Func2<BackupJson, List<UserCharge>, BackupJson>() {
                            // The charge list comes from getSyncUserCharge rather than a "Since"
                            // loader, but it is filtered by the same user and syncVersion
                            // arguments.
                            @Override
                            public BackupJson call(BackupJson backupJson, List<UserCharge> userCharges) {
                                try {
                                    backupJson.writeUserCharges(userCharges);
                                    return backupJson;
                                } catch (IOException e) {
                                    backupJson.closeQuietly();
                                    throw new RuntimeException(e);
                                }
                            }
                        })
                .zipWith(repositoryProvider
                                .getAutoConfigDao()
                                .loadAutoConfigsByUserSince(appContext, user, syncVersion),
                        new Func2<BackupJson, List<AutoConfig>, BackupJson>() {
                            @Override
                            public BackupJson call(BackupJson backupJson, List<AutoConfig> configs) {
                                try {
                                    backupJson.writeAutoConfigs(configs);
                                    return backupJson;
                                } catch (IOException e) {
                                    backupJson.closeQuietly();
                                    throw new RuntimeException(e);
                                }
                            }
                        })
                .zipWith(repositoryProvider
                                .getBudgetDao()
                                .loadBudgetsSince(appContext, user, syncVersion),
                        new Func2<BackupJson, List<Budget>, BackupJson>() {
                            @Override
                            public BackupJson call(BackupJson backupJson, List<Budget> budgets) {
                                try {
                                    backupJson.writeBudgets(budgets);
                                    return backupJson;
                                } catch (IOException e) {
                                    backupJson.closeQuietly();
                                    throw new RuntimeException(e);
                                }
                            }
                        })
                .zipWith(repositoryProvider
                                .getBooksTypeDao()
                                .loadBooksTypesSince(appContext, user, syncVersion),
                        new Func2<BackupJson, List<BooksType>, BackupJson>() {
                            @Override
                            public BackupJson call(BackupJson backupJson, List<BooksType> booksTypes) {
                                try {
                                    backupJson.writeBooksTypes(booksTypes);
                                    return backupJson;
                                } catch (IOException e) {
                                    backupJson.closeQuietly();
                                    throw new RuntimeException(e);
                                }
                            }
                        })
                .zipWith(repositoryProvider
                                .getMemberDao()
                                .loadMembersSince(appContext, user, syncVersion),
                        new Func2<BackupJson, List<Member>, BackupJson>() {
                            @Override
                            public BackupJson call(BackupJson backupJson, List<Member> members) {
                                try {
                                    backupJson.writeMembers(members);
                                    return backupJson;
                                } catch (IOException e) {
                                    backupJson.closeQuietly();
                                    throw new RuntimeException(e);
                                }
                            }
                        })

                .zipWith(repositoryProvider
                                .getMemberChargeDao()
                                .loadMemberChargesSince(appContext, user, syncVersion),
                        new Func2<BackupJson, List<MemberCharge>, BackupJson>() {
                            @Override
                            public BackupJson call(BackupJson backupJson, List<MemberCharge> charges) {
                                try {
                                    backupJson.writeMemberCharges(charges);
                                    return backupJson;
                                } catch (IOException e) {
                                    backupJson.closeQuietly();
                                    throw new RuntimeException(e);
                                }
                            }
                        })

                .zipWith(repositoryProvider
                                .getRemindDao()
                                .loadRemindsSince(appContext, user, syncVersion),
                        new Func2<BackupJson, List<Remind>, BackupJson>() {
                            @Override
                            public BackupJson call(BackupJson backupJson, List<Remind> reminds) {
                                try {
                                    backupJson.writeReminds(reminds);
                                    return backupJson;
                                } catch (IOException e) {
                                    backupJson.closeQuietly();
                                    throw new RuntimeException(e);
                                }
                            }
                        })
                .zipWith(repositoryProvider
                                .getCreditExtraDao()
                                .loadCreditExtrasSince(appContext, user, syncVersion),
                        new Func2<BackupJson, List<CreditExtra>, BackupJson>() {
                            @Override
                            public BackupJson call(BackupJson backupJson, List<CreditExtra> extras) {
                                try {
                                    backupJson.writeCreditExtras(extras);
                                    return backupJson;
                                } catch (IOException e) {
                                    backupJson.closeQuietly();
                                    throw new RuntimeException(e);
                                }
                            }
                        })

                .zipWith(repositoryProvider
                                .getLoanOwedDao()
                                .loadLoanOwedsSince(appContext, user, syncVersion),
                        new Func2<BackupJson, List<LoanOwed>, BackupJson>() {
                            @Override
                            public BackupJson call(BackupJson backupJson, List<LoanOwed> loans) {
                                try {
                                    backupJson.writeLoans(loans);
                                    return backupJson;
                                } catch (IOException e) {
                                    backupJson.closeQuietly();
                                    throw new RuntimeException(e);
                                }
                            }
                        })

                .zipWith(repositoryProvider
                                .getCreditRepaymentDao()
                                .loadCreditRepaymentsSince(appContext, user, syncVersion),
                        new Func2<BackupJson, List<CreditRepayment>, BackupJson>() {
                            @Override
                            public BackupJson call(BackupJson backupJson, List<CreditRepayment> repayments) {
                                try {
                                    backupJson.writeCreditRepayments(repayments);
                                    return backupJson;
                                } catch (IOException e) {
                                    backupJson.closeQuietly();
                                    throw new RuntimeException(e);
                                }
                            }
                        })

                .zipWith(repositoryProvider
                                .getTransferCycleService()
                                .getTransferCyclesSince(appContext, user, syncVersion),
                        new Func2<BackupJson, List<TransferCycle>, BackupJson>() {
                            @Override
                            public BackupJson call(BackupJson backupJson, List<TransferCycle> transferCycles) {
                                try {
                                    backupJson.writeTransferCycles(transferCycles);
                                    return backupJson;
                                } catch (IOException e) {
                                    backupJson.closeQuietly();
                                    throw new RuntimeException(e);
                                }
                            }
                        })
                .zipWith(repositoryProvider.getShareBooksDao()
                        .loadShareBooksSince(appContext, user, syncVersion), new Func2<BackupJson, List<ShareBooks>, BackupJson>() {
                    // Share books are written after transfer cycles and before the friends marks,
                    // following the order of the zipWith calls.
                    @Override
                    public BackupJson call(BackupJson backupJson, List<ShareBooks> shareBooks) {
                        try {
                            backupJson.writeShareBooks(shareBooks);
                            return backupJson;
                        } catch (IOException e) {
                            backupJson.closeQuietly();
                            throw new RuntimeException(e);
                        }
                    }
                })

                .zipWith(repositoryProvider.getShareBooksFriendsMarkDao()
                        .loadShareBooksFriendsMarksSince(appContext, user, syncVersion), new Func2<BackupJson, List<ShareBooksFriendsMark>, BackupJson>() {
                    // This is the last table section. The finishing map below runs only once every
                    // earlier zipWith has produced its item.
                    @Override
                    public BackupJson call(BackupJson backupJson, List<ShareBooksFriendsMark> shareBooksFriendsMarks) {
                        try {
                            backupJson.writeShareBooksFriendsMarks(shareBooksFriendsMarks);
                            return backupJson;
                        } catch (IOException e) {
                            backupJson.closeQuietly();
                            throw new RuntimeException(e);
                        }
                    }
                })
                .map(new Func1<BackupJson, File>() {
                    @Override
                    public File call(BackupJson backupJson) {
                        return finishJson(backupJson);
                    }

                    // finishWriting returns the completed file. An IOException closes the writer
                    // and becomes a RuntimeException, so the upload chain stops with onError.
                    File finishJson(BackupJson backupJson) {
                        try {
                            return backupJson.finishWriting();
                        } catch (IOException e) {
                            backupJson.closeQuietly();
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * Reads a server sync file and merges each table into the local database, emitting true only
     * when every merge succeeded. counter and the file's own sync version are passed to each
     * merge. On success the sync records up to baseVersion are deleted.
     */
    private Observable<Boolean> mergeSyncFile(final File jsonFile, final User user, final long counter, final boolean delBeforeMerge, final long baseVersion) {
        return Observable.create(new Observable.OnSubscribe<BackupJson>() {
            @Override
            public void call(Subscriber<? super BackupJson> subscriber) {
                emit(subscriber);
            }

            void emit(Subscriber<? super BackupJson> subscriber) {
                try {
                    // A null file, for example when no json was found in the reply, becomes an
                    // error instead of a merge.
                    if (jsonFile == null) {
                        subscriber.onError(new RuntimeException("null json file"));
                    } else {
                        final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS").create();
                        final BackupJson backupJson = new BackupJson(jsonFile, gson, true);
                        // Any code other than 1 stops the merge with a SyncException carrying the
                        // server's code and description. For code -2000, reuploadAllData is
                        // started first, which may queue a forced sync.
                        if (backupJson.readCode() != 1) {
                            logger.error("mergeData failed! server code = %d, desc = %s", backupJson.readCode(), backupJson.readDesc());
                            if (backupJson.readCode() == -2000) {
                                reuploadAllData(user);
                            }
                            subscriber.onError(new SyncException(backupJson.readCode(), backupJson.readDesc()));
                            return;
                        }
                        subscriber.onNext(backupJson);
                        subscriber.onCompleted();
                    }
                } catch (Throwable e) {
                    logger.error("", e);
                    // Malformed JSON is reported as SyncException -1 with a format message. Every
                    // other Throwable, including IOException, is passed on unchanged.
                    if (e instanceof JsonSyntaxException) {
                        subscriber.onError(new SyncException(-1, "同步文件格式异常！"));
                    } else {
                        subscriber.onError(e);
                    }
                }

            }
        }).map(new Func1<BackupJson, BackupJson>() {
            @Override
            public BackupJson call(BackupJson json) {
                return dropIfNeeded(json);
            }

            BackupJson dropIfNeeded(BackupJson json) {
                // delBeforeMerge is true only when called from repullAllData, so local data is
                // dropped only after the server file has been parsed and its code accepted.
                if (delBeforeMerge) {
                    dropUserData(user);
                }
                return json;
            }
        }).map(new Func1<BackupJson, Boolean>() {
            @Override
            public Boolean call(BackupJson json) {
                return applyMerge(json);
            }

            Boolean applyMerge(BackupJson json) {
                final RepositoryProvider repositoryProvider = RepositoryProvider.getInstance();
                // The tables are combined with non-short-circuit &, so every table is merged even
                // after one fails. For example, bills true then bill types false gives false, and
                // the remaining imports still run.
                boolean result = true;
                try {
                    final long syncVersion = json.readSyncVersion();
                    final Context context = getApplicationContext();
                    // The result of mergeUsers is not folded into result, so user rows never make
                    // the merge report false.
                    repositoryProvider
                            .getUserService()
                            .mergeUsers(context, json.readUsers());
                    result = repositoryProvider
                            .getUserBillService()
                            .mergeUserBills(getApplicationContext(), user, json.readUserBills(), counter, syncVersion) & result;

                    result = repositoryProvider
                            .getUserBillService()
                            .mergeBillTypes(getApplicationContext(), user, json.readBillTypes(), counter, syncVersion) & result;

                    result = repositoryProvider
                            .getBooksTypeDao()
                            .importBooksTypeBatch(getApplicationContext(), user, json.readBooksTypes(), counter, syncVersion) & result;

                    // Kept separately because it also gates the charge merges further down.
                    final boolean fundAccountsMerged = repositoryProvider
                            .getFundAccountDao()
                            .importFundAccountBatch(getApplicationContext(), json.readFundAccounts(), counter, syncVersion);
                    result = fundAccountsMerged & result;

                    result = repositoryProvider
                            .getAutoConfigDao()
                            .importAutoConfigBatch(getApplicationContext(), json.readAutoConfigs(), counter, syncVersion) & result;

                    result = repositoryProvider
                            .getBudgetDao()
                            .importBudgetBatch(getApplicationContext(), json.readBudgets(), counter, syncVersion) & result;

                    result = repositoryProvider
                            .getMemberDao()
                            .importMemberBatch(getApplicationContext(), json.readMembers(), counter, syncVersion) & result;

                    result = repositoryProvider
                            .getRemindDao()
                            .importRemindBatch(getApplicationContext(), json.readReminds(), counter, syncVersion) & result;

                    result = repositoryProvider
                            .getCreditExtraDao()
                            .importCreditExtraBatch(getApplicationContext(), json.readCreditExtras(), counter, syncVersion) & result;

                    result = repositoryProvider
                            .getLoanOwedDao()
                            .importLoanOwedBatch(getApplicationContext(), json.readLoans(), counter, syncVersion) & result;

                    result = repositoryProvider
                            .getCreditRepaymentDao()
                            .importCreditRepaymentBatch(getApplicationContext(), json.readCreditRepayments(), counter, syncVersion) & result;

                    result = repositoryProvider
                            .getTransferCycleService()
                            .mergeTransferCycles(getApplicationContext(), json.readTransferCycles(), counter, syncVersion) & result;

                    result = repositoryProvider.getShareBooksFriendsMarkDao()
                            .importShareBooksFriendsMarkBatch(getApplicationContext(), json.readShareBooksFriendsMarks(), counter, syncVersion) & result;

                    // Share books are imported together with the share-book members read from the
                    // same file.
                    result = repositoryProvider.getShareBooksDao()
                            .importShareBooksBatch(getApplicationContext(), user, json.readShareBooks(), json.readShareBooksMembers(), counter, syncVersion) & result;

                    // 流水依赖资金账户，资金账户合并成功才合并流水
                    if (fundAccountsMerged) {
                        // When fund accounts fail, charges and member charges are not merged at
                        // all. result is already false in that case.
                        result = repositoryProvider
                                .getUserChargeService()
                                .mergeUserCharge(getApplicationContext(), user, json.readUserCharges(), counter, syncVersion) & result;

                        result = repositoryProvider
                                .getMemberChargeDao()
                                .importMemberChargeBatch(getApplicationContext(), json.readMemberCharges(), counter, syncVersion) & result;
                    }
                    // Only a fully successful merge deletes the user's sync records up to
                    // baseVersion and then saves a record at the file's sync version with the last
                    // argument 0. After a failure the old records stay.
                    if (result) {
                        repositoryProvider.getBaseRepository().deleteSyncRecordsUpTo(getApplicationContext(), user, baseVersion);
                        repositoryProvider.getBaseRepository().saveSyncRecord(getApplicationContext(), user, syncVersion, 0);
                    }

                } catch (IOException e) {
                    // Only IOException turns into false. Other runtime exceptions propagate to the
                    // subscriber's onError, after finally has closed the reader.
                    logger.error("Merge data failed! Can't read json file?", e);
                    result = false;
                } finally {
                    json.closeQuietly();
                }
                return result;
            }
        }).doOnNext(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                onMergeResult(aBoolean);
            }

            // Side effects run only after a successful merge and do not change the emitted value.
            // Both lookups are subscribed without error handlers.
            void onMergeResult(Boolean merged) {
                if (merged) {
                    RepositoryProvider repositoryProvider = RepositoryProvider.getInstance();
                    // 刷新用户
                    repositoryProvider.getUserService().getUserById(SyncService.this.getApplication(), user.getUserId())
                            .subscribe(new Action1<User>() {
                                @Override
                                public void call(User user) {
                                    refreshUser(user);
                                }

                                void refreshUser(User user) {
                                    final User now = JZApp.getCurrentUser();
                                    // The refreshed user replaces the app's current user only if
                                    // the ids match. Syncing another user leaves the current one
                                    // alone.
                                    if (now.getUserId().equals(user.getUserId())) {
                                        JZApp.setCurrentUser(user);
                                    }
                                }
                            });

                    // 配置流水成员
                    repositoryProvider
                            .getUserChargeService()
                            .addDefaultChargeMemberForOldCharge(getApplicationContext(), user)
                            .subscribe(new Action1<Integer>() {
                                @Override
                                public void call(Integer integer) {
                                    logFlowCount(integer);
                                }

                                void logFlowCount(Integer integer) {
                                    // A count of 0 or less means no charge needed a default member
                                    // and nothing is logged.
                                    if (integer > 0) {
                                        logger.debug("添加流水成员数：%d条", integer);
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Deletes the user's rows from each synced table and returns the summed count. Member charges
     * are deleted before members and share-book members together with share books. A SQLException
     * returns 0 and skips the deletions after it, while earlier ones stay done. The user row
     * itself is not deleted.
     */
    private int dropUserData(User user) {
        final RepositoryProvider provider = RepositoryProvider.getInstance();
        int count;
        try {
            count = provider.getUserBillService().deleteUserBills(getApplicationContext(), user);
            count += provider.getBooksTypeDao().deleteBooksTypes(getApplicationContext(), user);
            count += provider.getFundAccountDao().deleteFundAccounts(getApplicationContext(), user);
            count += provider.getAutoConfigDao().deleteAutoConfigs(getApplicationContext(), user);
            count += provider.getBudgetDao().deleteBudgets(getApplicationContext(), user);
            count += provider.getMemberChargeDao().deleteMemberCharges(getApplicationContext(), user);
            count += provider.getMemberDao().deleteMembers(getApplicationContext(), user);
            count += provider.getUserChargeService().deleteUserCharges(getApplicationContext(), user);
            count += provider.getRemindDao().deleteReminds(getApplicationContext(), user);
            count += provider.getLoanOwedDao().deleteLoanOweds(getApplicationContext(), user);
            count += provider.getCreditExtraDao().deleteCreditExtras(getApplicationContext(), user);
            count += provider.getCreditRepaymentDao().deleteCreditRepayments(getApplicationContext(), user);
            count += provider.getTransferCycleService().deleteTransferCycles(getApplicationContext(), user);
            count += provider.getShareBooksDao().deleteShareBooks(getApplicationContext(), user);
            count += provider.getShareBooksMemberDao().deleteShareBooksMembers(getApplicationContext(), user);
            count += provider.getShareBooksFriendsMarkDao().deleteShareBooksFriendsMarks(getApplicationContext(), user);
            logger.debug("drop dropUserData count->" + count);
            return count;
        } catch (SQLException e) {
            logger.error("drop dropUserPrimaryData failed!", e);
            return 0;
        }
    }

    /**
     * Queues a forced full sync, but only when the user has synced (sync version above 0) and
     * some of the user's sync records were deleted. A version of 0 ends the chain at once.
     */
    private void reuploadAllData(final User user) {
        final UserCountService userCountService = RepositoryProvider.getInstance().getBaseRepository();
        // The whole chain is subscribed here and its outcome is only seen through the log or a
        // queued sync.
        userCountService.getSyncVersion(getApplicationContext(), user.getUserId())
                .filter(new Func1<Long, Boolean>() {
                    @Override
                    public Boolean call(Long syncVersion) {
                        return hasData(syncVersion);
                    }

                    Boolean hasData(Long syncVersion) {
                        // A sync version of 0 or less is filtered out, so the chain completes
                        // without deleting records.
                        return syncVersion > 0;
                    }
                })
                .flatMap(new Func1<Long, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(Long syncVersion) {
                        return deleteAllRecords(syncVersion);
                    }

                    Observable<Integer> deleteAllRecords(Long syncVersion) {
                        // Deletes all sync records for this user and emits how many rows were
                        // removed.
                        return userCountService.deleteSyncRecords(SyncService.this.getApplicationContext(), user);
                    }
                })
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error("checkAndTryReUploadAllData failed！", e);
                    }

                    @Override
                    public void onNext(Integer count) {
                        reuploadIfNeeded(count);
                    }

                    void reuploadIfNeeded(Integer count) {
                        // Only when at least one record was removed is a forced sync queued for
                        // this user id. It runs after the current intent, through the same service
                        // queue.
                        if (count > 0) {
                            logger.error("强制重新同步所有数据！");
                            SyncService.startSync(getApplicationContext(), true, user.getUserId());
                        }
                    }
                });
    }

    /**
     * Re-pull: uploads a file containing only the user, with sync version 0 in both the signature
     * and the request, then merges the reply with delete-before-merge on, and counter and base
     * version both 0. Unregistered users are refused with a SyncResultEvent code 0.
     */
    private void repullAllData(final User user) {
        if (!user.isUserRegistered()) {
            JZApp.getEBus().post(new SyncResultEvent(0, "未登录用户无法重新拉取数据！"));
            return;
        }
        Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriber) {
                emit(subscriber);
            }

            void emit(Subscriber<? super File> subscriber) {
                final String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
                final String filename = "sync_" + stamp + JSON_SUFFIX;
                final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS").create();
                final File file = new File(SyncService.this.getCacheDir(), filename);
                try {
                    final BackupJson backupJson = new BackupJson(file, gson, false);
                    // Only the users section is written, with no writeCode call, then the file is
                    // finished and emitted.
                    backupJson.writeUsers(Arrays.asList(user));
                    backupJson.finishWriting();
                    subscriber.onNext(file);
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    subscriber.onError(e);
                }

            }
        }).map(new Func1<File, File>() {
            @Override
            public File call(File file) {
                return zipJson(file);
            }

            File zipJson(File file) {
                // Guards against a missing or non-file result before zipping. It fails with a
                // plain RuntimeException, so the subscriber reports code 0.
                if (file == null || !file.isFile()) {
                    logger.error("generateSyncFile result is empty file");
                    throw new RuntimeException("generateSyncFile failed!");
                }
                final File zipFile = new File(file.getAbsolutePath().replace(JSON_SUFFIX, ".zip"));
                try {
                    FileUtils.zip(zipFile, "同步文件", file);
                    if (!AppConfig.DEBUG) {
                        file.delete();
                    }
                    return zipFile;
                } catch (IOException e) {
                    logger.error("zip sync file failed!");
                    throw new RuntimeException("zip sync file failed!");
                }
            }
        }).map(new Func1<File, File>() {
            @Override
            public File call(File file) {
                return uploadZip(file);
            }

            File uploadZip(File file) {
                // Version 0 is signed and sent, unlike a normal upload, which passes the stored
                // sync version.
                return uploadFile(user, 0, file);
            }
        }).map(new Func1<File, File>() {
            @Override
            public File call(File file) {
                return unzipIfNeeded(file);
            }

            File unzipIfNeeded(File file) {
                File fileResult = unzipSyncFile(file);
                // Deletes the downloaded zip unless unzipSyncFile returned that same path.
                if (fileResult == null || !fileResult.getPath().equals(file.getPath())) {
                    file.delete();
                }
                return fileResult;
            }
        }).flatMap(new Func1<File, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(File file) {
                return mergeFile(file);
            }

            Observable<Boolean> mergeFile(File file) {
                // delBeforeMerge true drops all local data for the user inside mergeSyncFile,
                // after the reply's code has been checked and before any table is merged.
                return mergeSyncFile(file, user, 0, true, 0);
            }
        }).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                logger.error("rePullAllData failed", e);
                // Server and local SyncException codes are passed on to the result event. Other
                // failures report code 0 with their message.
                if (e instanceof SyncException) {
                    JZApp.getEBus().post(new SyncResultEvent(((SyncException) e).code, e.getMessage()));
                } else {
                    JZApp.getEBus().post(new SyncResultEvent(0, e.getMessage()));
                }
            }

            @Override
            public void onNext(Boolean aBoolean) {
                applyRepullResult(aBoolean);
            }

            private void applyRepullResult(Boolean result) {
                if (result) {
                    logger.debug("rePullAllData success");
                    JZApp.getEBus().post(new ChargeRefreshEvent(user));
                    JZApp.getEBus().post(new UserLoginStateEvent(user));
                } else {
                    logger.debug("rePullAllData failed");
                }
                // A result event is posted for both outcomes: 1 for a full merge, 0 otherwise,
                // each with an empty message.
                JZApp.getEBus().post(new SyncResultEvent(result ? 1 : 0, ""));
            }
        });
    }

    private void cleanAllData(final User user) {
        // One random id is sent with the server reset and then passed to moveUserToId, tying both
        // steps to the same request.
        final String requestId = UUID.randomUUID().toString();
        (user.isUserRegistered() ?
                JZApp.getJzNetApi()
                        .initUserData(user.getUserId(), requestId)
                        .map(new Func1<ApiResponse, Boolean>() {
                            @Override
                            public Boolean call(ApiResponse response) {
                                return checkResponse(response);
                            }

                            Boolean checkResponse(ApiResponse response) {
                                // A server reply that is not a success becomes a SyncException
                                // with the server's code and description. Local data is then left
                                // untouched because the chain stops here.
                                if (!response.isSuccess()) {
                                    throw new SyncException(response.getCode(), response.getDesc());
                                }
                                return true;
                            }
                        })
                : Observable.just(true))
                .map(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean aBoolean) {
                        return dropAll(aBoolean);
                    }

                    // Returns true whatever count dropUserData reports, including the 0 it returns
                    // after a SQLException, so the clean carries on.
                    Boolean dropAll(Boolean aBoolean) {
                        int count = dropUserData(user);
                        logger.debug("cleanAllData delete count -> " + count);
                        return true;
                    }
                })
                .flatMap(new Func1<Boolean, Observable<User>>() {
                    @Override
                    public Observable<User> call(Boolean aBoolean) {
                        return lookupUser(aBoolean);
                    }

                    // moveUserToId receives the request id. The user it emits is the one given
                    // defaults below.
                    Observable<User> lookupUser(Boolean aBoolean) {
                        return RepositoryProvider.getInstance()
                                .getUserService()
                                .moveUserToId(SyncService.this.getApplicationContext(), user, requestId);
                    }
                })
                .map(new Func1<User, User>() {
                    @Override
                    public User call(User loginUser) {
                        return addDefaults(loginUser);
                    }

                    User addDefaults(User loginUser) {
                        try {
                            // Default data is added to the moved user. Any exception is wrapped in
                            // a RuntimeException and reported as code 0.
                            GenerateDefaultUserData.addDefaultData(SyncService.this.getApplicationContext(), loginUser);
                            if (!loginUser.isUserRegistered()) {
                                // A new not-logged-in user, as getDefaultUser makes one: only what is written from now on counts for a merge.
                                AppUtils.putString(getApplicationContext(), "SP_NO_LOGIN_USER_CREATE_DATE", String.valueOf(RepositoryProvider
                                        .getInstance().getBaseRepository().queryCurrentVersion(getApplicationContext(), loginUser.getUserId())));
                            }
                            return loginUser;
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                })
                .flatMap(new Func1<User, Observable<User>>() {
                    @Override
                    public Observable<User> call(User loginUser) {
                        return lookupByUserId(loginUser);
                    }

                    // Reloads the moved user by id, so the user set as current below is the stored
                    // row.
                    Observable<User> lookupByUserId(User loginUser) {
                        return RepositoryProvider.getInstance()
                                .getUserService()
                                .getUserById(SyncService.this.getApplicationContext(), loginUser.getUserId());
                    }
                })
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                        // Success, code 1 with no message, is posted on completion, after onNext
                        // has applied the new user.
                        JZApp.getEBus().post(new CleanAllDataEvent(1, null));
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Server or local SyncException codes are passed to the clean event. Other
                        // errors use code 0.
                        if (e instanceof SyncException) {
                            JZApp.getEBus().post(new CleanAllDataEvent(((SyncException) e).code, e.getMessage()));
                            logger.error("cleanAllData failed!->code=" + ((SyncException) e).code, e);
                        } else {
                            JZApp.getEBus().post(new CleanAllDataEvent(0, e.getMessage()));
                            logger.error("cleanAllData failed!", e);
                        }
                    }

                    @Override
                    public void onNext(User loginUser) {
                        applyCleanedUser(loginUser);
                    }

                    private void applyCleanedUser(User loginUser) {
                        // Persisting the id lets getOrCreateUser find this user first later on.
                        AppUtils.putString(getApplicationContext(), "userId", loginUser.getUserId());
                        JZApp.setCurrentUser(loginUser);
                        JZApp.getEBus().post(new ChargeRefreshEvent(loginUser));
                        JZApp.getEBus().post(new UserLoginStateEvent(loginUser));
                        // For an unregistered user, performSync only posts the no-login failure
                        // event.
                        performSync(loginUser);
                    }
                });

    }

    /**
     * Unchecked, so it can be thrown from Rx functions and reach onError. Subscribers read code
     * for their events: -1 for local failures thrown in this file, or the server's code.
     */
    private static class SyncException extends RuntimeException {

        int code;

        SyncException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Returns the user id set by the latest performSync, or null once onHandleIntent has reset it
     * or before any registered sync.
     */
    public static String getSyncUserId() {
        return lastUserId;
    }
}
