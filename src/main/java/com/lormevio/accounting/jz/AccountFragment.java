package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.UserLoginStateEvent;

import rx.functions.Action1;

/**
 * The account tab: who is logged in, and the way to the login, members, books and about screens.
 */
public class AccountFragment extends BaseStateFragment implements View.OnClickListener {

    private TextView userView;
    private View loginView;

    @Override
    int getContentLayoutId() {
        return R.layout.fragment_account;
    }

    @Override
    void onContentInflated(View content, @Nullable Bundle savedInstanceState) {
        userView = (TextView) content.findViewById(R.id.account_user);
        loginView = content.findViewById(R.id.account_login);
        loginView.setOnClickListener(this);
        content.findViewById(R.id.account_members).setOnClickListener(this);
        content.findViewById(R.id.account_books).setOnClickListener(this);
        content.findViewById(R.id.account_about).setOnClickListener(this);
        showUser(JZApp.getCurrentUser());
        addSubscription(JZApp.getEBus().ofTypeOnMainThread(UserLoginStateEvent.class)
                .subscribe(new Action1<UserLoginStateEvent>() {
                    @Override
                    public void call(UserLoginStateEvent event) {
                        showUser(JZApp.getCurrentUser());
                    }
                }));
    }

    private void showUser(User user) {
        boolean registered = user.isUserRegistered();
        String name = TextUtils.isEmpty(user.getMobileNo()) ? user.getNickName() : user.getMobileNo();
        userView.setText(registered ? "已登录：" + name : "未登录");
        loginView.setVisibility(registered ? View.GONE : View.VISIBLE);
    }

    /**
     * The screens are named rather than referenced, so this page builds before they do.
     */
    @Override
    public void onClick(View v) {
        String screen = v.getId() == R.id.account_login ? "LoginsActivity"
                : v.getId() == R.id.account_members ? "MemberManageActivity"
                : v.getId() == R.id.account_books ? "AddBookTypeActivity" : "LovePraiseActivity";
        startActivity(new Intent().setClassName(getContext(), JZApp.class.getPackage().getName() + "." + screen));
    }
}
