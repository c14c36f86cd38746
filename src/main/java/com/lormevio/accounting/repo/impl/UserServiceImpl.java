package com.lormevio.accounting.repo.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.repo.UserCountService;
import com.lormevio.accounting.repo.UserService;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import rx.Observable;
import rx.Subscriber;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Users of bk_user. Every user handed out carries its UserExtra, made on first load.
 */
public class UserServiceImpl implements UserService {
    private Logger logger = new Logger();

    private UserCountService versionProvider;

    public UserServiceImpl(UserCountService versionProvider) {
        this.versionProvider = versionProvider;
    }

    private static User withExtra(DBHelper helper, User user) throws SQLException {
        if (user != null) {
            Dao<UserExtra, String> extraDao = helper.getUserExtraDao();
            UserExtra extra = extraDao.queryForId(user.getUserId());
            if (extra == null) {
                extra = new UserExtra(user);
                extraDao.create(extra);
            }
            user.setUserExtra(extra);
        }
        return user;
    }

    /**
     * The local unregistered user, or null when there is none.
     */
    @Override
    public Observable<User> getCurrentUser(Context context) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(Subscriber<? super User> subscriber) {
                try {
                    subscriber.onNext(queryNoLoginUser(DBHelper.getInstance(appContext)));
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * The unregistered user whose data a login may merge; the same user as getCurrentUser.
     */
    @Override
    public Observable<User> getNoLoginUser(Context context) {
        return getCurrentUser(context);
    }

    private static User queryNoLoginUser(DBHelper helper) throws SQLException {
        return withExtra(helper, helper.getUserDao().queryBuilder().where().eq("iregister", 0).queryForFirst());
    }

    /**
     * Updates the user row; emits one null.
     */
    @Override
    public Observable<Void> saveUser(Context context, @NonNull final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    DBHelper.getInstance(appContext).getUserDao().createOrUpdate(user);
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("updateUser failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * bk_user has no version column, so the user's own row goes with every upload.
     */
    @Override
    public Observable<List<User>> getUsersSince(Context context, final User user, long sinceVersion) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<User>>() {
            @Override
            public void call(Subscriber<? super List<User>> subscriber) {
                try {
                    List<User> users = new ArrayList<>();
                    User stored = DBHelper.getInstance(appContext).getUserDao().queryForId(user.getUserId());
                    if (stored != null) {
                        users.add(stored);
                    }
                    subscriber.onNext(users);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * The user to go on with after a wipe: the account moved on the server to the id newUserId, so
     * the user is stored again under that id (a copy of its columns; its row is made if it went), and
     * the old row is deleted.
     */
    @Override
    public Observable<User> moveUserToId(Context context, final User user, String newUserId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(Subscriber<? super User> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    User moved = user;
                    if (!TextUtils.isEmpty(newUserId) && !newUserId.equals(user.getUserId())) {
                        JsonObject columns = new Gson().toJsonTree(user).getAsJsonObject();
                        columns.addProperty("cuserid", newUserId);
                        moved = new Gson().fromJson(columns, User.class);
                        // The old row goes, else it stays the not-logged-in user (the first iregister 0 row).
                        helper.getUserDao().deleteById(user.getUserId());
                    }
                    User stored = helper.getUserDao().queryForId(moved.getUserId());
                    if (stored == null) {
                        helper.getUserDao().create(moved);
                        stored = moved;
                    }
                    subscriber.onNext(withExtra(helper, stored));
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * The user of that id, or null when the id is empty or unknown.
     */
    @Override
    public Observable<User> getUserById(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(Subscriber<? super User> subscriber) {
                try {
                    User user = null;
                    if (!TextUtils.isEmpty(userId)) {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        user = withExtra(helper, helper.getUserDao().queryForId(userId));
                    }
                    subscriber.onNext(user);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Stores every incoming user over the local row, in one transaction. False after a rollback.
     */
    @Override
    public boolean mergeUsers(Context context, final Iterator<User> users) {
        final DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
        synchronized (User.class) {
            try {
                return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Dao<User, String> userDao = helper.getUserDao();
                        while (users.hasNext()) {
                            userDao.createOrUpdate(users.next());
                        }
                        return true;
                    }
                });
            } catch (SQLException e) {
                logger.error("mergeUsers failed", e);
                return false;
            }
        }
    }

    /**
     * The local unregistered user; without one, a new one with the default books, categories,
     * fund accounts, members and reminders. Its creation time is kept under
     * SP_NO_LOGIN_USER_CREATE_DATE, so only data written after it counts for a later merge.
     */
    @Override
    public Observable<User> getDefaultUser(final Context context) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(Subscriber<? super User> subscriber) {
                final DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    User user;
                    synchronized (User.class) {
                        user = queryNoLoginUser(helper);
                        if (user == null) {
                            // addDefaultData runs its own transaction. It is not nested in another:
                            // ORMLite's Android connection never ends a nested one, and the thread
                            // would keep the database's only connection from every other thread.
                            User newUser = new User(UUID.randomUUID().toString());
                            helper.getUserDao().create(newUser);
                            GenerateDefaultUserData.addDefaultData(appContext, newUser);
                            user = withExtra(helper, newUser);
                            long created = versionProvider.queryCurrentVersion(appContext, user.getUserId());
                            AppUtils.putString(appContext, "SP_NO_LOGIN_USER_CREATE_DATE", String.valueOf(created));
                        }
                    }
                    subscriber.onNext(user);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    logger.error("getDefaultUser failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<Boolean> hasUsers(Context context) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    subscriber.onNext(DBHelper.getInstance(appContext).getUserDao().countOf() > 0);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<List<User>> getAllUsers(Context context) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<User>>() {
            @Override
            public void call(Subscriber<? super List<User>> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    List<User> users = helper.getUserDao().queryForAll();
                    for (User user : users) {
                        withExtra(helper, user);
                    }
                    subscriber.onNext(users);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }
}
