/*
 * Collects the phone number that starts the login flow and hands it to the hosting LoginsActivity,
 * which must be the attached activity because the click handler casts to it. The phone to prefill
 * and the page type travel in the arguments bundle set by newInstance, so both survive the
 * fragment being recreated.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lormevio.accounting.R;

/**
 * The first page of LoginsActivity: the phone number. Login and register go by the server's phone
 * check; a password reset asks for the SMS code at once.
 */
public class LoginNewFragment extends BaseFragment {

    private static final String ARG_PHONE = "ARG_PHONE";
    private static final String ARG_PAGE_TYPE = "ARG_PAGE_TYPE";

    private EditText etPhone;

    public static LoginNewFragment newInstance(String phone, int pageType) {
        LoginNewFragment fragment = new LoginNewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHONE, phone);
        args.putInt(ARG_PAGE_TYPE, pageType);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_new, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etPhone = (EditText) view.findViewById(R.id.et_phone);
        // Prefills the field with the phone passed to newInstance; a null argument leaves the
        // field empty.
        etPhone.setText(getArguments().getString(ARG_PHONE));
        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone is trimmed, so a field of only spaces counts as empty and gets the
                // toast instead of a request.
                String phone = etPhone.getText().toString().trim();
                LoginsActivity activity = (LoginsActivity) getActivity();
                if (TextUtils.isEmpty(phone)) {
                    activity.showToast("请输入手机号");
                } else if (getArguments().getInt(ARG_PAGE_TYPE) == LoginsActivity.TYPE_RESET) {
                    activity.requestImgCode(phone, LoginsActivity.TYPE_RESET, null, true);
                } else {
                    activity.checkPhone(phone);
                }
            }
        });
    }
}
