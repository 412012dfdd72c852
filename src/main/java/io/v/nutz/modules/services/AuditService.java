/*
 * A bean with the Dao injected into its dao field; insert saves an Audit and returns it.
 */
package io.v.nutz.modules.services;

import io.v.nutz.modules.models.Audit;

import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.service.Service;

@IocBean(fields = "dao")
public class AuditService extends Service {

    public Audit insert(Audit audit) {
        return dao().insert(audit);
    }
}
