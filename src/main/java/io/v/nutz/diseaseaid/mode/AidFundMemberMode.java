/*
 * Aid fund membership modes; the school pass test expects NORMAL's code in sys_user.
 */
package io.v.nutz.diseaseaid.mode;

public enum AidFundMemberMode {
    NORMAL(1);

    private final int code;

    AidFundMemberMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
