/*
 * Has no fields, so subscribers filtering by type get only the signal itself.
 */
package com.lormevio.accounting.event;

public class FundListRefreshEvent {
}
