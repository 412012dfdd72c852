/*
 * Maps one member change row in member_change_record. Each row records the kind of change (type),
 * who filed it (applyOrigin), the unit and union before and after, and the ids of the department
 * and school review audits. Example fills type, applyOrigin and the new unit and union, passes the
 * record through creation and both reviews, and reads stateId after each.
 */
package io.v.nutz.member.model;

import java.util.Date;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("member_change_record")
public class MemberChangeRecord {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String userId;
    /**
     * A UserChangeType code.
     */
    private Integer type;
    /**
     * A MemberChangeOrigin code.
     */
    private Integer applyOrigin;
    private Date applyTime;
    /**
     * Set by the change steps; Example prints it after each call.
     */
    private Integer stateId;
    /**
     * The unit and union before the change; Example sets neither, only the current pair below.
     */
    private String originUnitId;
    private String originUnionId;
    /**
     * The target unit and union.
     */
    private String currentUnitId;
    private String currentUnionId;
    /**
     * Ids of the audit rows for the two reviews; these fields have setters only.
     */
    private String unionAuditId;
    private String schoolAuditId;
    /**
     * A Boolean, so null is possible besides true and false.
     */
    private Boolean updateWelfareMember;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getApplyOrigin() {
        return applyOrigin;
    }

    public void setApplyOrigin(Integer applyOrigin) {
        this.applyOrigin = applyOrigin;
    }

    public void setApplyTime(Date applyTime) {
        this.applyTime = applyTime;
    }

    public Integer getStateId() {
        return stateId;
    }

    public void setStateId(Integer stateId) {
        this.stateId = stateId;
    }

    public String getOriginUnitId() {
        return originUnitId;
    }

    public void setOriginUnitId(String originUnitId) {
        this.originUnitId = originUnitId;
    }

    public String getOriginUnionId() {
        return originUnionId;
    }

    public void setOriginUnionId(String originUnionId) {
        this.originUnionId = originUnionId;
    }

    public String getCurrentUnitId() {
        return currentUnitId;
    }

    public void setCurrentUnitId(String currentUnitId) {
        this.currentUnitId = currentUnitId;
    }

    public String getCurrentUnionId() {
        return currentUnionId;
    }

    public void setCurrentUnionId(String currentUnionId) {
        this.currentUnionId = currentUnionId;
    }

    public void setUnionAuditId(String unionAuditId) {
        this.unionAuditId = unionAuditId;
    }

    public void setSchoolAuditId(String schoolAuditId) {
        this.schoolAuditId = schoolAuditId;
    }

    public Boolean getUpdateWelfareMember() {
        return updateWelfareMember;
    }

    public void setUpdateWelfareMember(Boolean updateWelfareMember) {
        this.updateWelfareMember = updateWelfareMember;
    }
}
