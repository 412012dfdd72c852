/*
 * Maps one membership application row in member_apply_record. In the tests, CREATE sets userId,
 * unionId and applyTime from the logged-in user (overriding a userId set by the caller) and sets
 * stateId 10. The department step stores its audit id and sets 20 on pass or 15 on reject. The
 * school step sets 30 or 25 and stores its audit id.
 */
package io.v.nutz.member.model;

import java.util.Date;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("member_apply_record")
public class MemberApplyRecord {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String userId;
    private String unionId;
    /**
     * Workflow state; the values used are listed in the overview.
     */
    private Integer stateId;
    private Date applyTime;
    private String unionAuditId;
    private String schoolAuditId;
    /**
     * When true, the tests expect the school pass to also enrol the user in the aid fund; null
     * enrols nothing.
     */
    private Boolean applyFunMember;
    /**
     * A MemberStatus code; the tests expect it to be copied to sys_user.memberStatus on school
     * pass.
     */
    private Integer memberStates;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public Integer getStateId() {
        return stateId;
    }

    public void setStateId(Integer stateId) {
        this.stateId = stateId;
    }

    public void setApplyTime(Date applyTime) {
        this.applyTime = applyTime;
    }

    public String getUnionAuditId() {
        return unionAuditId;
    }

    public void setUnionAuditId(String unionAuditId) {
        this.unionAuditId = unionAuditId;
    }

    public String getSchoolAuditId() {
        return schoolAuditId;
    }

    public void setSchoolAuditId(String schoolAuditId) {
        this.schoolAuditId = schoolAuditId;
    }

    public Boolean getApplyFunMember() {
        return applyFunMember;
    }

    public void setApplyFunMember(Boolean applyFunMember) {
        this.applyFunMember = applyFunMember;
    }

    public Integer getMemberStates() {
        return memberStates;
    }

    public void setMemberStates(Integer memberStates) {
        this.memberStates = memberStates;
    }
}
