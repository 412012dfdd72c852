/*
 * How a user became a member; the school pass test expects APPLY's code.
 */
package io.v.nutz.member.constant;

public enum MemberOrigin {
    APPLY(1);

    private final int code;

    MemberOrigin(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
