package com.lormevio.accounting.jz;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.net.ApiService;
import com.lormevio.accounting.net.CommonParamsInterceptor;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.repo.UserService;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.NamedThreadFactory;
import com.lormevio.accounting.util.RxBus;
import com.lormevio.accounting.util.ServerUrlUtil;
import com.google.gson.GsonBuilder;
import com.squareup.leakcanary.RefWatcher;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import java.util.concurrent.Executors;

/**
 * The application: holds the app context, the current user, the event bus and the schedulers
 * that the data layer and the screens share.
 */
public class JZApp extends Application {

    private static Context appContext;
    private static volatile User currentUser;
    private static final RxBus eBus = new RxBus();
    private static Handler uiHandler;
    private static final Scheduler WORKER = Schedulers.from(
            Executors.newCachedThreadPool(new NamedThreadFactory(Process.THREAD_PRIORITY_BACKGROUND)));
    private static ApiService jzNetApi;
    private static String jzNetApiUrl;
    private static Uri pendingUri;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The current user. On the first call the user stored under the "userId" preference is loaded;
     * without one, the last local user, and without that, a new unregistered user with the default
     * data of GenerateDefaultUserData. The id is kept under "userId".
     */
    public static User getCurrentUser() {
        if (currentUser == null) {
            synchronized (JZApp.class) {
                if (currentUser == null) {
                    User user = loadOrCreateUser(appContext).toBlocking().first();
                    AppUtils.putString(appContext, "userId", user.getUserId());
                    currentUser = user;
                }
            }
        }
        return currentUser;
    }

    private static Observable<User> loadOrCreateUser(final Context context) {
        final UserService userService = RepositoryProvider.getInstance().getUserService();
        final String userId = AppUtils.getString(context, "userId");
        Observable<User> stored = TextUtils.isEmpty(userId)
                ? Observable.<User>just(null) : userService.getUserById(context, userId);
        return stored.flatMap(new Func1<User, Observable<User>>() {
            @Override
            public Observable<User> call(User user) {
                return user != null ? Observable.just(user) : userService.getCurrentUser(context);
            }
        }).flatMap(new Func1<User, Observable<User>>() {
            @Override
            public Observable<User> call(User user) {
                return user != null ? Observable.just(user) : userService.getDefaultUser(context);
            }
        });
    }

    /**
     * The current user without making one: null before any user was loaded or set.
     */
    public static User getCurrentUserNoGenerate() {
        return currentUser;
    }

    public static void setCurrentUser(User user) {
        currentUser = user;
    }

    public static RxBus getEBus() {
        return eBus;
    }

    /**
     * The server api on ServerUrlUtil.getBaseUrl(), built again when that url changes. Every call
     * carries the common headers of CommonParamsInterceptor; JSON dates use the sync file format.
     */
    public static synchronized ApiService getJzNetApi() {
        String baseUrl = ServerUrlUtil.getBaseUrl();
        if (jzNetApi == null || !baseUrl.equals(jzNetApiUrl)) {
            jzNetApi = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(new OkHttpClient.Builder().addInterceptor(new CommonParamsInterceptor()).build())
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS").create()))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(ApiService.class);
            jzNetApiUrl = baseUrl;
        }
        return jzNetApi;
    }

    /**
     * Background threads named "jz_thread_pool->N".
     */
    public static Scheduler workerScheduler() {
        return WORKER;
    }

    /**
     * Subscribes on the worker scheduler and observes on the main thread.
     */
    public static <T> Observable.Transformer<T, T> workerThreadChange() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                return observable.subscribeOn(workerScheduler()).observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * Subscribes on the IO scheduler and observes on the main thread.
     */
    public static <T> Observable.Transformer<T, T> workerIOThreadChange() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread(), true);
            }
        };
    }

    public static synchronized Handler getDefaultUIHandler() {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    /**
     * Leak watching is off: always null.
     */
    public static RefWatcher getRefWatcher(Context context) {
        return null;
    }

    /**
     * Starts a sync of the current user a few seconds from now; calls within that time make one
     * sync.
     */
    public static void doDelaySync() {
        getDefaultUIHandler().removeCallbacks(delaySync);
        getDefaultUIHandler().postDelayed(delaySync, 3000);
    }

    private static final Runnable delaySync = new Runnable() {
        @Override
        public void run() {
            SyncService.startSync(appContext, false, null);
        }
    };

    /**
     * A link that waits for the login; MainActivity opens it.
     */
    public static void setPendingUri(Uri uri) {
        pendingUri = uri;
    }

    static Uri getPendingUri() {
        return pendingUri;
    }
}
