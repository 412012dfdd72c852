/*
 * What the missing controllers would do: log a user in, submit a membership application and take
 * it through both reviews, then submit a unit change and take it through both reviews.
 */

import io.v.nutz.data.constant.UserChangeType;
import io.v.nutz.member.constant.MemberChangeOrigin;
import io.v.nutz.member.handle.MemberApplyAuditHandle;
import io.v.nutz.member.handle.MemberChangeAuditHandle;
import io.v.nutz.member.model.MemberApplyRecord;
import io.v.nutz.member.model.MemberChangeRecord;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.util.ViResource;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.lang.random.R;

/**
 * Runs the application workflow and then the unit change workflow once against the configured
 * database. It calls the handles in order, switches the logged-in user before each step and prints
 * the state each step leaves.
 */
public class Example {

    /**
     * Inserts a sys_user row under a random id and returns that id. The login name is the name
     * plus the first six characters of the id, so two users with one name still differ. A non-null
     * roleId adds one sys_user_role row linking the user to that role in the same union.
     */
    static String user(String name, String unionid, String roleId) {
        String id = R.UU32();
        ViResource.dao.insert("sys_user", Chain.make("id", id).add("loginname", name + id.substring(0, 6))
                .add("username", name).add("unitid", "unit-" + unionid).add("unionid", unionid));
        if (roleId != null) {
            ViResource.dao.insert("sys_user_role", Chain.make("userId", id).add("roleId", roleId).add("unionid", unionid));
        }
        return id;
    }

    /**
     * Binds an authenticated Shiro subject, with the fetched Sys_user as principal, to the current
     * thread, and checks no credentials. Each call replaces the previous subject, so it must run
     * before every step whose actor matters.
     */
    static void login(String userId) {
        Sys_user user = ViResource.dao.fetch(Sys_user.class, userId);
        ThreadContext.bind(new Subject.Builder(new DefaultSecurityManager())
                .principals(new SimplePrincipalCollection(user, "example")).authenticated(true).buildSubject());
    }

    /**
     * The decision handed to a review step; only auditPass is set, and the id is left for the
     * uuid() prefill on insert.
     */
    static Audit audit(boolean pass) {
        Audit audit = new Audit();
        audit.setAuditPass(pass);
        return audit;
    }

    public static void main(String[] args) {
        String union = "union-" + R.UU16();
        String applicant = user("张三", union, null);
        String unionReviewer = user("部门审核", union, "9c1f19e385914fef82bc35da7c9ded36");
        String changeReviewer = user("变更审核", union, "5d342e614e9a48288d50154bcdcc75d3");
        String schoolReviewer = user("校审核", union, "791e2410bd0c44aa84bfad120a7b57c7");

        login(applicant);
        MemberApplyRecord apply = new MemberApplyRecord();
        // A MemberStatus code; 1 is TURN_OUT.
        apply.setMemberStates(1);
        apply.setApplyFunMember(true);
        // CREATE takes no Audit and returns the record that carries the saved id. The same object
        // is then passed to both review steps, and its stateId is printed after each one.
        apply = MemberApplyAuditHandle.CREATE.next(apply, null);
        System.out.println("application submitted: state " + apply.getStateId());
        login(unionReviewer);
        MemberApplyAuditHandle.AUDIT_UNION.next(apply, audit(true));
        System.out.println("department union passed it: state " + apply.getStateId());
        login(schoolReviewer);
        MemberApplyAuditHandle.AUDIT_SCHOOL.next(apply, audit(true));
        System.out.println("school union passed it: state " + apply.getStateId());

        login(applicant);
        MemberChangeRecord change = new MemberChangeRecord();
        // PERSONAL's code records the user as the filer, and UNIT_CHANGE's code asks for a move to
        // the unit and union set next.
        change.setApplyOrigin(MemberChangeOrigin.PERSONAL.getCode());
        change.setType(UserChangeType.UNIT_CHANGE.getCode());
        change.setCurrentUnitId("unit-new");
        change.setCurrentUnionId("union-new");
        change = MemberChangeAuditHandle.CREATE.next(change, null);
        System.out.println("unit change submitted: state " + change.getStateId());
        login(changeReviewer);
        MemberChangeAuditHandle.UNION.next(change, audit(true));
        System.out.println("department union passed it: state " + change.getStateId());
        login(schoolReviewer);
        MemberChangeAuditHandle.SCHOOL.next(change, audit(true));
        // Reads the unit from the table, not from the bound principal, which still holds the
        // values fetched at login.
        System.out.println("school union passed it: state " + change.getStateId() + ", user now in "
                + ViResource.dao.fetch("sys_user", Cnd.where("id", "=", applicant)).getString("unitid"));
        // Deletes only the school reviewer's role row; every user row and the other role rows
        // stay.
        ViResource.dao.clear("sys_user_role", Cnd.where("userId", "=", schoolReviewer));
        // Ends the JVM even if non-daemon threads are still running.
        System.exit(0);
    }
}
