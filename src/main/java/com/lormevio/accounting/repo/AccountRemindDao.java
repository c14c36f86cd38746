package com.lormevio.accounting.repo;

import android.content.Context;

import com.lormevio.accounting.db.AccountRemind;
import com.lormevio.accounting.db.User;

import e.g_2;

import java.util.List;

/**
 * Deprecated; RepositoryProvider still hands out AccountRemindDaoImpl through a deprecated getter.
 */
@Deprecated
public interface AccountRemindDao {

    g_2<List<AccountRemind>> loadAccountReminds(Context context);

    g_2<Integer> saveAccountRemind(Context context, AccountRemind accountRemind);

    g_2<List<AccountRemind>> loadAccountRemindsByUser(Context context, User user);

}
