package com.lormevio.accounting.jz;

/**
 * The app-lock screen. The login and bind flows only close it once they have opened the next
 * screen (BaseActivity.finishActivities); nothing here opens it.
 */
public class LockPwdActivity extends BaseActivity {
}
