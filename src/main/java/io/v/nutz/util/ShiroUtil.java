package io.v.nutz.util;

import org.apache.shiro.SecurityUtils;
import org.nutz.lang.Mirror;

public class ShiroUtil {

    /**
     * Reads a property of the current subject's principal, the logged-in Sys_user.
     */
    public static Object getPrincipalProperty(String property) {
        Object principal = SecurityUtils.getSubject().getPrincipal();
        return Mirror.me(principal).getValue(principal, property);
    }
}
