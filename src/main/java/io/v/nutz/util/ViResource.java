package io.v.nutz.util;

import io.v.nutz.sys.models.User;
import io.v.nutz.web.commons.base.Globals;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.impl.NutIoc;
import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.ioc.loader.combo.ComboIocLoader;
import org.nutz.lang.Lang;

/**
 * Starts the module: the IoC container built from ioc/*.js, the @IocBean classes under io.v.nutz and
 * the jedis and wkcache loaders, the Dao taken from it, the settings and the tables.
 */
public class ViResource {

    public static Ioc ioc;
    public static Dao dao;

    static {
        try {
            ioc = new NutIoc(new ComboIocLoader("*js", "ioc/", "*anno", "io.v.nutz", "*jedis", "*wkcache"));
        } catch (ClassNotFoundException e) {
            throw Lang.wrapThrow(e);
        }
        dao = ioc.get(Dao.class, "dao");
        Globals.AppDomain = ioc.get(PropertiesProxy.class, "conf").get("AppDomain");
        // User holds every sys_user column, so it creates that table before Sys_user is scanned.
        dao.create(User.class, false);
        Daos.createTablesInPackage(dao, "io.v.nutz", false);
        dao.execute(Sqls.create("CREATE TABLE IF NOT EXISTS sys_user_role (userId VARCHAR(64), roleId VARCHAR(64), unionid VARCHAR(64))"),
                Sqls.create("CREATE TABLE IF NOT EXISTS sys_user_archive (changeType INT, archiveTime DATETIME) SELECT * FROM sys_user WHERE 1 = 0"));
    }
}
