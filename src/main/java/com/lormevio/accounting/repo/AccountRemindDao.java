/*
 * Declares a deprecated contract for AccountRemind records: load all of them, load one user's, or
 * save one, each result delivered through an RxJava Observable.
 */
package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.AccountRemind;
import com.lormevio.accounting.db.User;

import rx.Observable;

import java.util.List;

@Deprecated
public interface AccountRemindDao {

    Observable<List<AccountRemind>> loadAccountReminds(Context context);

    Observable<Integer> saveAccountRemind(Context context, AccountRemind accountRemind);

    Observable<List<AccountRemind>> loadAccountRemindsByUser(Context context, User user);

}
