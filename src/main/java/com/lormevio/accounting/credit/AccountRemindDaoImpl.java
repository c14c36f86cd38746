package com.lormevio.accounting.credit;

import android.content.Context;

import com.lormevio.accounting.db.AccountRemind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.repo.AccountRemindDao;

import rx.Observable;

import java.util.Collections;
import java.util.List;

/**
 * Deprecated with AccountRemindDao. An AccountRemind has no table: the reminders of fund accounts
 * live in bk_user_remind (RemindDao), so nothing is stored or found here.
 */
@Deprecated
public class AccountRemindDaoImpl implements AccountRemindDao {

    @Override
    public Observable<List<AccountRemind>> loadAccountReminds(Context context) {
        return Observable.just(Collections.<AccountRemind>emptyList());
    }

    @Override
    public Observable<Integer> saveAccountRemind(Context context, AccountRemind accountRemind) {
        return Observable.just(0);
    }

    @Override
    public Observable<List<AccountRemind>> loadAccountRemindsByUser(Context context, User user) {
        return Observable.just(Collections.<AccountRemind>emptyList());
    }
}
