package com.lormevio.accounting.credit;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lormevio.accounting.data.FundAccountMoney;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Observable;

import java.util.Arrays;
import java.util.Iterator;

/** A fresh database with the default user and its default data, as the app starts with. */
@RunWith(RobolectricTestRunner.class)
public abstract class RepoTestBase {

    /** The sync file's Gson: rows that no screen builds are read from JSON, as sync reads them. */
    static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS").create();

    final RepositoryProvider rp = RepositoryProvider.getInstance();
    Context ctx;
    User user;
    String uid;

    @Before
    public void startWithDefaultUser() {
        ctx = RuntimeEnvironment.getApplication();
        JZApp.setCurrentUser(null);
        user = JZApp.getCurrentUser();
        uid = user.getUserId();
    }

    static <T> T get(Observable<T> o) {
        return o.toBlocking().first();
    }

    /** Single quotes stand for double ones; {u} for the user id. */
    <T> T json(Class<T> c, String s) {
        return GSON.fromJson(s.replace('\'', '"').replace("{u}", uid), c);
    }

    @SafeVarargs
    static <T> Iterator<T> it(T... rows) {
        return Arrays.asList(rows).iterator();
    }

    <T> Dao<T, ?> dao(Class<T> c) throws Exception {
        return DBHelper.getInstance(ctx).getDao(c);
    }

    FundAccount fund(String suffix) {
        return get(rp.getFundAccountDao().loadFundAccountById(ctx, user, uid + suffix));
    }

    /** The balance the fund list shows. */
    double balance(String suffix) {
        for (FundAccountMoney money : get(rp.getUserChargeService().getUserFundAccountMoneys(ctx, user))) {
            if (money.getFundId().equals(uid + suffix)) {
                return money.getMoney();
            }
        }
        throw new AssertionError("no account " + suffix);
    }

    /** One column of one row, as text. */
    String col(Class<?> c, String column, String idColumn, String id) throws Exception {
        Dao<?, ?> d = dao(c);
        return d.queryRaw("select " + column + " from " + d.getTableName() + " where " + idColumn + " = ?", id)
                .getFirstResult()[0];
    }
}
