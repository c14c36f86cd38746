/*
 * Has no fields, so subscribers that filter the event bus by type learn only that one was posted.
 */
package com.lormevio.accounting.event;

public class AccountRefreshEvent {
}
