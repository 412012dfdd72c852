/*
 * Member status codes; the tests expect the application's memberStates code to reach
 * sys_user.memberStatus on school pass.
 */
package io.v.nutz.member.constant;

public enum MemberStatus {
    TURN_OUT(1), WITHDRAWAL(2), KEEP(3), EXPELLED(4), RESTORE(5);

    private final int code;

    MemberStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
