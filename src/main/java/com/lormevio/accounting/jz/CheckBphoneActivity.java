/*
 * Wires two buttons on the bind-phone screen. The send-code button needs a typed phone and passes
 * it, with the send button and the code field, to LoginHelper.getImgCode. The bind button needs
 * both phone and code and calls bindMobile with the current user's id. Both read the fields at
 * click time and trim them, so a field holding only spaces counts as empty.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;

/**
 * Binds a phone to the current user: the SMS code is requested for the typed phone (with the
 * captcha when the server asks for one), then the phone and code go to LoginHelper.bindMobile.
 */
public class CheckBphoneActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_bphone);
        final EditText etPhone = (EditText) findViewById(R.id.et_phone);
        final EditText etCode = (EditText) findViewById(R.id.et_code);
        final TextView btnSendCode = (TextView) findViewById(R.id.btn_send_code);
        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = etPhone.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    showToast("请输入手机号");
                } else {
                    LoginHelper.getImgCode(CheckBphoneActivity.this, phone, null, btnSendCode, etCode);
                }
            }
        });
        findViewById(R.id.btn_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = etPhone.getText().toString().trim();
                String code = etCode.getText().toString().trim();
                if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
                    showToast("请输入手机号和验证码");
                } else {
                    // Reads the current user at the moment of the click, so a signed-in user is
                    // expected while this screen is open.
                    LoginHelper.bindMobile(CheckBphoneActivity.this, JZApp.getCurrentUser().getUserId(), phone, code, null);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the base onDestroy has cancelled this screen's subscriptions and closed its
        // loading dialog, so LoginHelper state is cleared on every exit.
        LoginHelper.clearState();
    }
}
