package io.v.nutz.base.utils;

import io.v.nutz.util.ShiroUtil;

public class Vi {

    /**
     * The union of the logged-in user.
     */
    public static String getUnionId() {
        return (String) ShiroUtil.getPrincipalProperty("unionid");
    }
}
