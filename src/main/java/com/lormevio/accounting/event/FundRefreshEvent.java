/*
 * Has no fields. AddLoanOwedActivity hands a fresh one to saved() together with each loan write.
 */
package com.lormevio.accounting.event;

public class FundRefreshEvent {
}
