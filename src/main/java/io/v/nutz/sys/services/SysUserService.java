/*
 * Fetches sys_user entities cached in the sys_user cache under the user id, runs SQL that returns
 * rows as maps, and offers empty methods whose interceptors evict cache entries. After a user row
 * is written directly, deleteCache with that id (or clearCache) must be called, or fetch keeps
 * returning the old object. The school pass test checks this eviction.
 */
package io.v.nutz.sys.services;

import io.v.nutz.sys.models.Sys_user;

import java.util.List;

import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.plugins.wkcache.annotation.CacheDefaults;
import org.nutz.plugins.wkcache.annotation.CacheRemove;
import org.nutz.plugins.wkcache.annotation.CacheRemoveAll;
import org.nutz.plugins.wkcache.annotation.CacheResult;
import org.nutz.service.NameEntityService;

@IocBean(fields = "dao")
@CacheDefaults(cacheName = "sys_user")
public class SysUserService extends NameEntityService<Sys_user> {

    /**
     * The cache key is the id argument, which is what lets deleteCache with the same id drop
     * exactly this entry.
     */
    @Override
    @CacheResult(cacheKey = "${args[0]}")
    public Sys_user fetch(String id) {
        return super.fetch(id);
    }

    public List<NutMap> listMap(Sql sql) {
        // The maps callback turns each result row into a NutMap, so the statement must be a query.
        sql.setCallback(Sqls.callback.maps());
        dao().execute(sql);
        return sql.getList(NutMap.class);
    }

    /**
     * The wkcache interceptor evicts the entry cached by fetch for this user.
     */
    @CacheRemove(cacheKey = "${args[0]}")
    public void deleteCache(String userId) {
    }

    /**
     * The wkcache interceptor evicts every cached user.
     */
    @CacheRemoveAll
    public void clearCache() {
    }
}
