/*
 * A bean whose one method, clearCache, has an empty body; calling it only triggers the interceptor
 * bound to the sys_role cache.
 */
package io.v.nutz.sys.services;

import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.plugins.wkcache.annotation.CacheDefaults;
import org.nutz.plugins.wkcache.annotation.CacheRemoveAll;

@IocBean
@CacheDefaults(cacheName = "sys_role")
public class SysRoleService {

    /**
     * The wkcache interceptor evicts every cached role.
     */
    @CacheRemoveAll
    public void clearCache() {
    }
}
