/*
 * Extends Sys_user's fields with sex, unit and union names, birthday and mobile. ViResource
 * creates the sys_user table from this class, so the table has every one of these columns.
 */
package io.v.nutz.sys.models;

import java.util.Date;

import org.nutz.dao.entity.annotation.Table;

/**
 * The same sys_user row as Sys_user, with the profile columns.
 */
@Table("sys_user")
public class User extends Sys_user {

    private static final long serialVersionUID = 1L;

    private String sex;
    private String unitname;
    private String unionname;
    private Date birthday;
    private String mobile;

    public String getSex() {
        return sex;
    }

    public String getUnitname() {
        return unitname;
    }

    public String getUnionname() {
        return unionname;
    }

    public Date getBirthday() {
        return birthday;
    }

    public String getMobile() {
        return mobile;
    }
}
