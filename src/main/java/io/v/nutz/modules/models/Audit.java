/*
 * Maps one review decision in the audit table, made of a uuid() id filled before insert and the
 * pass flag. The tests read auditPass back as 1 for a pass.
 */
package io.v.nutz.modules.models;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("audit")
public class Audit {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private Boolean auditPass;

    public String getId() {
        return id;
    }

    public Boolean getAuditPass() {
        return auditPass;
    }

    public void setAuditPass(Boolean auditPass) {
        this.auditPass = auditPass;
    }
}
