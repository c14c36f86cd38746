/*
 * Carries a user plus two flags that stay false unless set. AccountFragment redraws from the
 * current user on each such event and does not read either flag.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

public class UserLoginStateEvent {
    public User user;
    public boolean fromLogin;
    public boolean logout;

    public UserLoginStateEvent(User user) {
        this.user = user;
    }

    public UserLoginStateEvent(User user, boolean fromLogin) {
        this.user = user;
        this.fromLogin = fromLogin;
    }

    public void setFromLogin(boolean fromLogin) {
        this.fromLogin = fromLogin;
    }

    /**
     * Returns this, so logout can be chained straight onto the constructor call.
     */
    public UserLoginStateEvent setLogout(boolean logout) {
        this.logout = logout;
        return this;
    }
}
