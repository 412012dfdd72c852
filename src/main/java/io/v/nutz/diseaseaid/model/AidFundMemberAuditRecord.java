/*
 * Maps one row of aid_fund_member_audit_record. The class has setters and no getters, so code
 * fills it and the Dao persists it. The @Prev expression fills the id with a uuid() before insert.
 * The school pass test expects a row for the applicant with stateId 3030, isJoin and source both
 * 1, unionAuditId and fundAuditId equal to the application's department and school audit ids, and
 * the applicant's loginname.
 */
package io.v.nutz.diseaseaid.model;

import java.util.Date;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("aid_fund_member_audit_record")
public class AidFundMemberAuditRecord {

    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String userId;
    private Date applyTime;
    /**
     * A Boolean, so it can be null as well as true or false; the test reads it back as 1.
     */
    private Boolean isJoin;
    private Integer stateId;
    /**
     * Id of an audit row; the test expects the department review's audit of the application.
     */
    private String unionAuditId;
    /**
     * The test expects the school review's audit id of the application here.
     */
    private String fundAuditId;
    private Integer source;
    /**
     * The user's loginname, which the test checks; the fields below correspond to User's profile
     * getters.
     */
    private String loginName;
    private String userName;
    private String sex;
    private String unitId;
    private String unitName;
    private String unionId;
    private String unionName;
    private Date birthday;
    private String mobile;
    private String applyReason;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setApplyTime(Date applyTime) {
        this.applyTime = applyTime;
    }

    public void setIsJoin(Boolean isJoin) {
        this.isJoin = isJoin;
    }

    public void setStateId(Integer stateId) {
        this.stateId = stateId;
    }

    public void setUnionAuditId(String unionAuditId) {
        this.unionAuditId = unionAuditId;
    }

    public void setFundAuditId(String fundAuditId) {
        this.fundAuditId = fundAuditId;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public void setUnionName(String unionName) {
        this.unionName = unionName;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setApplyReason(String applyReason) {
        this.applyReason = applyReason;
    }
}
