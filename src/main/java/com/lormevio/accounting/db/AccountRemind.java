package com.lormevio.accounting.db;


/**
 * A reminder of a fund account. No code reads or writes one yet.
 */
public class AccountRemind {

    public AccountRemind() {
    }

}
