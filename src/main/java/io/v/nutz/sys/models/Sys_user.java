/*
 * Maps a sys_user row and serves as the Shiro principal bound at login, hence Serializable. Only
 * identity, unit and union have getters. The member, aid fund and welfare fields have none, so the
 * tests read them from raw rows or by reflection.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;
import java.util.Date;

import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_user")
public class Sys_user implements Serializable {

    private static final long serialVersionUID = 1L;

    @Name
    private String id;
    private String loginname;
    private String username;
    private String unitid;
    private String unionid;
    private Integer memberOrigin;
    private Integer memberStatus;
    private Integer aidFundMember;
    private Date aidFundMemberJoinTime;
    private Integer welfareMember;

    public String getLoginname() {
        return loginname;
    }

    public String getUsername() {
        return username;
    }

    public String getUnitid() {
        return unitid;
    }

    public String getUnionid() {
        return unionid;
    }
}
