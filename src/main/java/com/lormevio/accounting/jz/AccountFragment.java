/*
 * Shows who is logged in and the tree sign-in line, and sends each menu row to its screen or
 * starts a sync. onContentInflated binds the views and the click rows, draws once from
 * JZApp.getCurrentUser, then subscribes on the main thread to login state events, which trigger a
 * redraw, and to sync failures, which trigger a toast. The skin and message rows are bound by
 * their own dialogs' bind calls, not by this fragment's onClick. Every subscription goes through
 * addSubscription.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.LoginDayAdapter;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.SyncFailedEvent;
import com.lormevio.accounting.event.UserLoginStateEvent;
import com.lormevio.accounting.sync.SyncService;

import rx.functions.Action1;

/**
 * The account tab: who is logged in, and the way to the login, members, books and about screens.
 */
public class AccountFragment extends BaseStateFragment implements View.OnClickListener {

    private TextView userView;
    private View loginView;
    private TextView signInView;

    @Override
    int getContentLayoutId() {
        return R.layout.fragment_account;
    }

    @Override
    void onContentInflated(View content, @Nullable Bundle savedInstanceState) {
        userView = (TextView) content.findViewById(R.id.account_user);
        loginView = content.findViewById(R.id.account_login);
        signInView = (TextView) content.findViewById(R.id.account_sign_in);
        loginView.setOnClickListener(this);
        content.findViewById(R.id.account_members).setOnClickListener(this);
        content.findViewById(R.id.account_books).setOnClickListener(this);
        content.findViewById(R.id.account_book_edit).setOnClickListener(this);
        content.findViewById(R.id.account_share_book).setOnClickListener(this);
        content.findViewById(R.id.account_about).setOnClickListener(this);
        content.findViewById(R.id.account_sync).setOnClickListener(this);
        content.findViewById(R.id.account_setup).setOnClickListener(this);
        SkinListDialog.bind(content.findViewById(R.id.account_skin));
        // MessageListDialog.bind returns a subscription, so it is registered the same way as the
        // bus listeners below.
        addSubscription(MessageListDialog.bind((TextView) content.findViewById(R.id.account_messages)));
        ((ListView) content.findViewById(R.id.account_login_days)).setAdapter(new LoginDayAdapter(getContext()));
        // This draws once here so the header is correct before any login event arrives.
        showUser(JZApp.getCurrentUser());
        addSubscription(JZApp.getEBus().ofTypeOnMainThread(UserLoginStateEvent.class)
                .subscribe(new Action1<UserLoginStateEvent>() {
                    @Override
                    public void call(UserLoginStateEvent event) {
                        // This reads JZApp.getCurrentUser instead of event.user, so the view
                        // follows whichever user is current when the event is delivered.
                        showUser(JZApp.getCurrentUser());
                    }
                }));
        addSubscription(JZApp.getEBus().ofTypeOnMainThread(SyncFailedEvent.class)
                .subscribe(new Action1<SyncFailedEvent>() {
                    @Override
                    public void call(SyncFailedEvent event) {
                        // Only the failure's desc is shown. The code and user it carries are not
                        // used here.
                        Toast.makeText(getContext(), event.desc, Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    /**
     * showUser needs userView, loginView and signInView, so it may run only after
     * onContentInflated has assigned them.
     */
    private void showUser(User user) {
        boolean registered = user.isUserRegistered();
        // A stored phone number takes precedence over the nickname. For a user with an empty
        // mobileNo, the header reads "已登录：" followed by the nickname.
        String name = TextUtils.isEmpty(user.getMobileNo()) ? user.getNickName() : user.getMobileNo();
        userView.setText(registered ? "已登录：" + name : "未登录");
        // The login row shows only while the user is not registered.
        loginView.setVisibility(registered ? View.GONE : View.VISIBLE);
        UserExtra extra = user.getUserExtra();
        // The account_sign_in string takes the tree day count first and the tree time second.
        signInView.setText(getString(R.string.account_sign_in, extra.getTreeDays(), extra.getTreeTime()));
        // The sign-in line stays hidden until a tree time is stored. A user whose tree time is
        // null or empty never sees it.
        signInView.setVisibility(TextUtils.isEmpty(extra.getTreeTime()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Ids outside this switch are ignored. Only the rows given setOnClickListener(this) in
        // onContentInflated reach it.
        switch (v.getId()) {
            case R.id.account_login:
                startActivity(LoginsActivity.newPhoneIntent(getContext(), null, LoginsActivity.TYPE_PHONE));
                break;
            case R.id.account_members:
                startActivity(new Intent(getContext(), MemberManageActivity.class));
                break;
            case R.id.account_books:
                // account_books and account_share_book open the same AddBookTypeActivity entry and
                // differ only in the boolean passed: false here, true below.
                startActivity(AddBookTypeActivity.newShareIntent(getContext(), false));
                break;
            case R.id.account_book_edit:
                // This is the book in use as UserExtra.getAccountBook resolves it. A ShareBooks
                // instance opens the editor with the shared flag set.
                AccountBook book = JZApp.getCurrentUser().getUserExtra().getAccountBook();
                startActivity(AddBookTypeActivity.newIntent(getContext(), book, book instanceof ShareBooks));
                break;
            case R.id.account_share_book:
                startActivity(AddBookTypeActivity.newShareIntent(getContext(), true));
                break;
            case R.id.account_about:
                startActivity(new Intent(getContext(), LovePraiseActivity.class));
                break;
            case R.id.account_sync:
                // The sync is started from the fragment's context and nothing waits for its result
                // here.
                SyncService.startSync(getContext(), true, null);
                break;
            case R.id.account_setup:
                startActivity(new Intent(getContext(), SetupMoreActivity.class));
                break;
        }
    }
}
