/*
 * Welfare membership modes; only NONE, with code 0, is defined.
 */
package io.v.nutz.member;

public enum WelfareMemberMode {
    NONE(0);

    private final int code;

    WelfareMemberMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
