/*
 * Pairs the affected member with its change code. Both are public fields set when the event is
 * built.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.Member;

/**
 * type: 0 = added, 1 = edited.
 */
public class MemberChangedEvent {
    public Member member;
    public int type;

    public MemberChangedEvent(Member member, int type) {
        this.member = member;
        this.type = type;
    }
}
