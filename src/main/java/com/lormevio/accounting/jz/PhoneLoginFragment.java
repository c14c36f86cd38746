/*
 * Takes the password for the phone passed in the arguments and hands both to LoginHelper.login
 * through the hosting LoginsActivity. Forgot-password starts a fresh LoginsActivity in reset mode
 * for the same phone instead of replacing this page.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;

/**
 * Password login of a registered phone; "forgot password" opens the reset pages.
 */
public class PhoneLoginFragment extends BaseFragment {

    private static final String ARG_PHONE = "ARG_PHONE";

    public static PhoneLoginFragment newInstance(String phone) {
        PhoneLoginFragment fragment = new PhoneLoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHONE, phone);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The phone is read once from the arguments; it is shown here but cannot be edited.
        final String phone = getArguments().getString(ARG_PHONE);
        ((TextView) view.findViewById(R.id.tv_phone)).setText(phone);
        final EditText etPwd = (EditText) view.findViewById(R.id.et_pwd);
        view.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginsActivity activity = (LoginsActivity) getActivity();
                // The password is not trimmed, unlike the phone on the first page, so spaces count
                // as part of it.
                String pwd = etPwd.getText().toString();
                if (TextUtils.isEmpty(pwd)) {
                    activity.showToast("请输入密码");
                } else {
                    // The last flag is false here; RegisterNewFragment passes true after a reset.
                    LoginHelper.login(activity, pwd, phone, false, false);
                }
            }
        });
        view.findViewById(R.id.tv_forget_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a new activity on top of this one, so this page stays on the back stack.
                startActivity(LoginsActivity.newPhoneIntent(getActivity(), phone, LoginsActivity.TYPE_RESET));
            }
        });
    }
}
