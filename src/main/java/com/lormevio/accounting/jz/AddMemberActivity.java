/*
 * Shows a screen that adds or edits a member. A member extra means editing; otherwise a new member
 * gets a random UUID, the current user and state 1. The name field is capped at 5 characters and
 * drives a text-avatar preview. A grid of card colors sets the preview's round background. Saving
 * stores the name and the color as "#RRGGBB" through update or add, posts a MemberChangedEvent and
 * closes the screen.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ColorCardAdapter;
import com.lormevio.accounting.event.MemberChangedEvent;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.repo.MemberDao;
import com.lormevio.accounting.repo.RepositoryProvider;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.TextAvatarDrawable;

import rx.Subscriber;

import java.util.UUID;

public class AddMemberActivity extends BaseActivity {

    private boolean isEditing;
    private Member member;
    private static final String MEMBER_PARAM = "PARAM_MEMBER";
    private ImageView colorPreview;
    private ClearEditText nameInput;
    private ColorCardAdapter colorAdapter;

    /**
     * A null member leaves out the extra, so the screen opens in add mode.
     */
    public static Intent newIntent(Context context, @Nullable Member member) {
        Intent intent = new Intent(context, AddMemberActivity.class);
        if (member != null) {
            intent.putExtra(MEMBER_PARAM, member);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);
        Member extra = getIntent().getParcelableExtra(MEMBER_PARAM);
        if (extra != null) {
            isEditing = true;
            member = extra;
        } else {
            isEditing = false;
            member = new Member(UUID.randomUUID().toString());
            member.setUser(JZApp.getCurrentUser());
            member.setState(1);
        }
        initViews();
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(isEditing ? "修改成员" : "添加成员");
        colorPreview = (ImageView) findViewById(R.id.member_color);
        nameInput = (ClearEditText) findViewById(R.id.member_name);
        nameInput.addTextChangedListener(new TextWatcher() {

            // Holds the first character last drawn, so the avatar is rebuilt only when the first
            // character changes or the text empties. Typing "Ann" after "A" draws once.
            Character previousChar;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text over 5 characters is cut to the first 5 with the cursor at the end. The
                // setText call fires this watcher again with 5 characters, so it does not loop.
                if (s.length() > 5) {
                    showToast("只能输入5个字哦");
                    nameInput.setText(s.subSequence(0, 5));
                    nameInput.setSelection(5);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A non-empty name redraws when its first character differs from the last one
                // drawn. An emptied field redraws once and then clears previousChar.
                if (s.length() > 0) {
                    char firstChar = s.charAt(0);
                    if (previousChar == null || previousChar != firstChar) {
                        updateColorPreview(s.toString());
                        previousChar = firstChar;
                    }
                } else if (previousChar != null) {
                    updateColorPreview(s.toString());
                    previousChar = null;
                }
            }
        });
        // With an existing name this fires the watcher above, which draws the first avatar before
        // any typing.
        nameInput.setText(member.getName());
        nameInput.setSelection(nameInput.length());

        GridView colorList = (GridView) findViewById(R.id.member_color_list);
        colorAdapter = new ColorCardAdapter(this, R.array.card_colors);
        colorList.setAdapter(colorAdapter);
        colorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The selected color fills an oval set as the preview's background, behind the
                // avatar image drawn with setImageDrawable.
                colorAdapter.setSelectedPosition(position);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.OVAL);
                drawable.setColor(colorAdapter.getSelectedColor());
                colorPreview.setBackgroundDrawable(drawable);
            }
        });

        // select preview color
        String colorHex = member.getColor();
        if (TextUtils.isEmpty(colorHex)) {
            colorAdapter.setSelectedColor(0);
        } else {
            // Stored colors may lack the leading '#', so "FC6EAC" becomes "#FC6EAC" before
            // parsing.
            if (!colorHex.startsWith("#")) {
                colorHex = '#' + colorHex;
            }
            int color = Color.parseColor(colorHex);
            colorAdapter.setSelectedColor(color);
        }
        // Runs the grid's click listener for the selected position, so the round background is
        // drawn as if the user had tapped that color.
        colorList.performItemClick(colorList, colorAdapter.getSelectedPosition(), colorAdapter.getSelectedPosition());


        findViewById(R.id.member_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMember();
            }
        });
    }


    private void updateColorPreview(String name) {
        TextAvatarDrawable avatarDrawable = new TextAvatarDrawable(name, Color.WHITE);
        avatarDrawable.setTextSize(AppUtils.dip2px(this, 18.0F));
        colorPreview.setImageDrawable(avatarDrawable);
    }

    private void saveMember() {
        String memberName = nameInput.getText().toString();
        if (TextUtils.isEmpty(memberName)) {
            nameInput.setError("请输入成员名称");
            showToast("请输入成员名称");
        } else {
            member.setName(memberName);
            // Masking with 0xFFFFFF drops the alpha byte, e.g. 0xFFFC6EAC becomes "#FC6EAC".
            String color = String.format("#%06X", colorAdapter.getSelectedColor() & 0xFFFFFF);
            member.setColor(color);
            MemberDao memberDao = RepositoryProvider.getInstance().getMemberDao();
            // Existing members are updated and new ones added. On completion the event carries 1
            // for an edit and 0 for an add before the screen closes. On error only a toast is
            // shown and the screen stays open.
            addSubscription((isEditing
                    ? memberDao.updateMember(this, member)
                    : memberDao.addMember(this, member))
                    .compose(JZApp.<Integer>workerThreadChange())
                    .subscribe(new Subscriber<Integer>() {
                        @Override
                        public void onCompleted() {
                            JZApp.getEBus().post(new MemberChangedEvent(member,
                                    isEditing ? 1 : 0));
                            finish();
                        }

                        @Override
                        public void onError(Throwable e) {
                            showToast("添加成员失败：" + e.getMessage());
                            log.d("addMember failed!", e);
                        }

                        @Override
                        public void onNext(Integer integer) {

                        }
                    }));
        }
    }
}
