package com.lormevio.accounting.event;

import com.lormevio.accounting.db.Member;

/**
 * action: 3 = entered edit mode, 4 = left it.
 */
public class MemberEditEvent {
    public Member member;
    public int action;

    public MemberEditEvent(int action) {
        this.action = action;
    }
}
