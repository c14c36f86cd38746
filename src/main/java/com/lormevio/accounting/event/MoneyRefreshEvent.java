/*
 * Has no fields, so subscribers that filter by type learn only that one was posted.
 */
package com.lormevio.accounting.event;

public class MoneyRefreshEvent {
}
