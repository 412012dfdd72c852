/*
 * Kinds of user change, each with a fixed int code; Example stores UNIT_CHANGE's code in a change
 * record.
 */
package io.v.nutz.data.constant;

public enum UserChangeType {
    UNIT_CHANGE(1), NEW(2), RESIGN(3), DIE(4), RETIREMENT(5), EXPELLED(6), RESTORE(7), WITHDRAWAL(8);

    private final int code;

    UserChangeType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
