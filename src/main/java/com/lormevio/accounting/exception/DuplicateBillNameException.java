package com.lormevio.accounting.exception;

import com.lormevio.accounting.db.UserBill;

/**
 * Unchecked: thrown inside an Rx function when a category of the same name already exists.
 * Carries the existing category.
 */
public class DuplicateBillNameException extends RuntimeException {
    private final UserBill userBill;

    public DuplicateBillNameException(String message, UserBill userBill) {
        super(message);
        this.userBill = userBill;
    }

    public UserBill getUserBill() {
        return userBill;
    }
}
