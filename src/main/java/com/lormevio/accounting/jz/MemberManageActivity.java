/*
 * Lists the current user's active members in a RecyclerView and uses the member_edit button to
 * toggle the adapter between mode 0 and mode 1. The button's text switches between "编辑" and "完成"
 * to match. The list is loaded from the member DAO on create and reloaded when bus events report
 * changes. Mode 1 can be left by the button, the back key or onStop, and each resets the text and
 * mode; only the button also posts MemberEditEvent(4).
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MemberAdapter;
import com.lormevio.accounting.event.ChargeRefreshEvent;
import com.lormevio.accounting.event.MemberChangedEvent;
import com.lormevio.accounting.event.MemberEditEvent;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.util.Logger;

import rx.Subscriber;
import rx.functions.Action1;

import java.util.List;

public class MemberManageActivity extends BaseActivity implements View.OnClickListener {


    private Logger logger = new Logger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_manage);
        initViews();
        loadMemberList();
        // Reloads the list on ChargeRefreshEvent or MemberChangedEvent (a member added or renamed),
        // and on MemberEditEvent when it carries a member.
        // Action 3 only changes the button text to "完成" and leaves the adapter mode as it is.
        addSubscription(JZApp.getEBus().observeOnMainThread()
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object event) {
                        if (event instanceof ChargeRefreshEvent || event instanceof MemberChangedEvent) {
                            loadMemberList();
                        } else if (event instanceof MemberEditEvent) {
                            MemberEditEvent edit = (MemberEditEvent) event;
                            if (edit.member != null) {
                                loadMemberList();
                            }
                            if (edit.action == 3) {
                                TextView memberEdit = (TextView) findViewById(R.id.member_edit);
                                memberEdit.setText("完成");
                            }
                        }
                    }
                }));
    }

    private MemberAdapter memberAdapter;

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.member_edit).setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.member_list);
        memberAdapter = new MemberAdapter(recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(memberAdapter);
    }

    @Override
    public void onBackPressed() {
        // In mode 1 the back key only leaves that mode; the activity closes from mode 0.
        if (memberAdapter.getMode() == 1) {
            memberAdapter.setMode(0, -1);
            TextView memberEdit = (TextView) findViewById(R.id.member_edit);
            memberEdit.setText("编辑");
        } else {
            super.onBackPressed();
        }
    }

    private void loadMemberList() {
        // Each call adds a new subscription; on success the adapter's data is replaced with the
        // loaded list, and on failure the exception message is shown and logged.
        addSubscription(RepositoryProvider.getInstance().getMemberDao().loadActiveMembers(this, JZApp.getCurrentUser())
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<List<Member>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        showToast("读取成员列表失败！" + e.getMessage());
                        logger.d("loadMemberList failed!", e);
                    }

                    @Override
                    public void onNext(List<Member> members) {
                        showMembers(members);
                    }

                    private void showMembers(List<Member> members) {
                        memberAdapter.setData(members, false);
                    }
                }));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop puts the screen back into mode 0 with the "编辑" label, without posting the
        // MemberEditEvent that the button sends.
        TextView memberEdit = (TextView) findViewById(R.id.member_edit);
        memberEdit.setText("编辑");
        memberAdapter.setMode(0, -1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.member_edit:
                TextView tv = (TextView) v;
                if (memberAdapter.getMode() == 1) {
                    tv.setText("编辑");
                    memberAdapter.setMode(0, -1);
                    // Tells other subscribers that editing has ended; this activity's own
                    // subscriber reloads only if the event carries a member.
                    JZApp.getEBus().post(new MemberEditEvent(4));
                } else {
                    // Entering mode 1 posts no event; only the button text and the adapter mode
                    // change.
                    memberAdapter.setMode(1, -1);
                    tv.setText("完成");
                }
                break;
        }
    }

}
