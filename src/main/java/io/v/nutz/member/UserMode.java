/*
 * Grants and revokes the member role as sys_user_role rows keyed on the user id and one fixed role
 * id.
 */
package io.v.nutz.member;

import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.util.ViResource;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;

public class UserMode {

    public static final String MEMBER_ROLE_ID = "4a6e1f0b8c2d47e59b3a7c1d2e8f6a90";

    /**
     * Gives the user the member role in the user's union, once.
     */
    public static void addMemberRole(String userId) {
        // The count check makes a repeated grant a no-op, because it finds the existing row and
        // inserts nothing.
        Cnd cnd = Cnd.where("userId", "=", userId).and("roleId", "=", MEMBER_ROLE_ID);
        if (ViResource.dao.count("sys_user_role", cnd) == 0) {
            // The user row must exist, since its union id is copied into the new role row.
            Sys_user user = ViResource.dao.fetch(Sys_user.class, userId);
            ViResource.dao.insert("sys_user_role", Chain.make("userId", userId).add("roleId", MEMBER_ROLE_ID).add("unionid", user.getUnionid()));
        }
    }

    public static void removeMemberRole(String userId) {
        // Deletes every matching row, so duplicates go too, and does nothing when there is none.
        ViResource.dao.clear("sys_user_role", Cnd.where("userId", "=", userId).and("roleId", "=", MEMBER_ROLE_ID));
    }
}
