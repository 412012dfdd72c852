/*
 * Tests the membership application flow against the real tables and the local gateway receiver. It
 * covers creation with and without department reviewers, the department pass and reject, the
 * school pass with and without aid fund enrolment, the school reject, and a school pass whose send
 * fails and must leave no write behind. Each test gets a new union and applicant, so department
 * reviewer lookups see only that test's users. Assertions read rows directly and search the
 * messages the receiver kept.
 */
package io.v.nutz.member.handle;

import static org.junit.Assert.*;

import io.v.nutz.diseaseaid.mode.AidFundMemberMode;
import io.v.nutz.member.constant.MemberOrigin;
import io.v.nutz.member.constant.MemberStatus;
import io.v.nutz.member.model.MemberApplyRecord;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.web.commons.base.Globals;

import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.lang.Mirror;
import org.nutz.lang.random.R;

public class MemberApplyAuditHandleTest extends Fixture {

    /**
     * JUnit builds a new instance per test, so this union and the applicant row below are created
     * anew for every test.
     */
    private final String union = "union-" + R.UU16();
    private final String applicant = user("申请人", union, null);

    /**
     * Submits as the applicant. The stray userId checks that CREATE replaces it with the logged-in
     * user, and RESTORE lets the school pass test trace memberStates into memberStatus.
     */
    private MemberApplyRecord create(Boolean applyFunMember) {
        login(applicant);
        MemberApplyRecord record = new MemberApplyRecord();
        record.setUserId("someone-else");
        record.setMemberStates(MemberStatus.RESTORE.getCode());
        record.setApplyFunMember(applyFunMember);
        return MemberApplyAuditHandle.CREATE.next(record, null);
    }

    /**
     * An application passed by the department union, with a school reviewer to take it on.
     */
    private MemberApplyRecord passedByUnion(Boolean applyFunMember, String schoolReviewer) {
        MemberApplyRecord record = create(applyFunMember);
        // A new department reviewer, created after submission and logged in only for the
        // department step.
        login(user("部门审核", union, APPLY_UNION_ROLE));
        MemberApplyAuditHandle.AUDIT_UNION.next(record, audit(true));
        // Leaves the school reviewer logged in, so the caller's next call runs as them.
        login(schoolReviewer);
        return record;
    }

    @Test
    public void createSavesTheApplicationAndAsksTheUnionReviewers() {
        // Made before create, so the reviewer exists when the submission notifies the union.
        String reviewer = user("部门审核", union, APPLY_UNION_ROLE);
        MemberApplyRecord record = create(null);

        Record saved = row("member_apply_record", record.getId());
        assertEquals(applicant, saved.getString("userId"));
        assertEquals(union, saved.getString("unionId"));
        // A new application gets state 10.
        assertEquals(10, saved.getInt("stateId"));
        assertNotNull(saved.get("applyTime"));
        // The expected text starts with the applicant's username as given to user(), and it goes
        // to the reviewer's loginname.
        assertTrue(told(reviewer, "申请人提交了会员申请待您审核，请前往智慧工会进行审核！"));
        Record todo = todo(record.getId(), "申请入会部门工会审核");
        assertEquals("ACTIVE", todo.getString("status"));
        assertEquals(loginname(applicant), todo.getString("initiatorId"));
        // The URL begins with Globals.AppDomain, which ViResource sets from the settings at
        // startup.
        assertEquals(Globals.AppDomain + "/platform/member/apply/audit/union", todo.getString("pcViewUrl"));
        // processors is stored as JSON text, so a substring test finds the reviewer's loginname.
        assertTrue(todo.getString("processors").contains(loginname(reviewer)));
    }

    @Test
    public void createWithNoReviewerInTheUnionSendsNothing() {
        // messages is shared and never cleared, so its size is taken before the submission.
        int sent = messages.size();
        MemberApplyRecord record = create(null);

        assertEquals(10, row("member_apply_record", record.getId()).getInt("stateId"));
        // An unchanged size shows no post was made, and no department task exists for anyone.
        assertEquals(sent, messages.size());
        assertNull(todo(record.getId(), "申请入会部门工会审核"));
    }

    @Test
    public void unionPassHandsTheApplicationToTheSchool() {
        String reviewer = user("部门审核", union, APPLY_UNION_ROLE);
        // The school reviewer must exist before the department pass, since that step notifies
        // them.
        String schoolReviewer = user("校审核", union, SCHOOL_ROLE);
        MemberApplyRecord record = create(null);
        login(reviewer);
        MemberApplyAuditHandle.AUDIT_UNION.next(record, audit(true));

        Record saved = row("member_apply_record", record.getId());
        // 20 marks a department pass, and the record now points at the audit row just saved.
        assertEquals(20, saved.getInt("stateId"));
        // The Boolean pass is stored as 1.
        assertEquals(1, row("audit", saved.getString("unionAuditId")).getInt("auditPass"));
        assertTrue(told(schoolReviewer, "申请人提交了会员申请待您审核，请前往智慧工会进行审核！"));
        // The department pass opens the school task and closes the department task, recording the
        // acting reviewer's loginname.
        assertEquals("ACTIVE", todo(record.getId(), "申请入会校工会审核").getString("status"));
        Record unionTodo = todo(record.getId(), "申请入会部门工会审核");
        assertEquals("COMPLETE", unionTodo.getString("status"));
        assertEquals(loginname(reviewer), unionTodo.getString("processorId"));
    }

    @Test
    public void reviewerRoleRowsWhoseUserIsGoneAreSkipped() {
        String reviewer = user("部门审核", union, APPLY_UNION_ROLE);
        String schoolReviewer = user("校审核", union, SCHOOL_ROLE);
        // Role rows whose user ids have no sys_user row, one for each review level; the test
        // expects them skipped while the real reviewers are still told and listed.
        dao.insert("sys_user_role", Chain.make("userId", "gone-" + R.UU16()).add("roleId", APPLY_UNION_ROLE).add("unionid", union));
        dao.insert("sys_user_role", Chain.make("userId", "gone-" + R.UU16()).add("roleId", SCHOOL_ROLE).add("unionid", union));
        MemberApplyRecord record = create(null);
        assertTrue(told(reviewer, "申请人提交了会员申请待您审核，请前往智慧工会进行审核！"));
        login(reviewer);
        MemberApplyAuditHandle.AUDIT_UNION.next(record, audit(true));

        assertTrue(told(schoolReviewer, "申请人提交了会员申请待您审核，请前往智慧工会进行审核！"));
        assertTrue(todo(record.getId(), "申请入会校工会审核").getString("processors").contains(loginname(schoolReviewer)));
        assertEquals("COMPLETE", todo(record.getId(), "申请入会部门工会审核").getString("status"));
    }

    @Test
    public void unionRejectTellsTheApplicantEvenWithNoTodoToClose() {
        MemberApplyRecord record = create(null);
        // This reviewer has no role, and the step still records the reject.
        login(user("部门审核", union, null));
        MemberApplyAuditHandle.AUDIT_UNION.next(record, audit(false));

        // 15 marks a department reject.
        assertEquals(15, row("member_apply_record", record.getId()).getInt("stateId"));
        assertTrue(told(applicant, "部门工会拒绝了您的会员申请"));
        // No reviewer existed at submission, so there was no department task to close, yet the
        // applicant is still told and no school task opens.
        assertNull(todo(record.getId(), "申请入会校工会审核"));
    }

    @Test
    public void schoolPassMakesTheApplicantAMemberAndAnAidFundMember() {
        String schoolReviewer = user("校审核", union, SCHOOL_ROLE);
        MemberApplyRecord record = passedByUnion(true, schoolReviewer);
        // Fetching now puts the applicant in the user cache, so the last assertions can show the
        // step evicted that entry.
        Sys_user cached = MemberApplyAuditHandle.AUDIT_SCHOOL.getSysUserService().fetch(applicant);
        MemberApplyAuditHandle.AUDIT_SCHOOL.next(record, audit(true));

        Record saved = row("member_apply_record", record.getId());
        // 30 marks a school pass.
        assertEquals(30, saved.getInt("stateId"));
        assertNotNull(row("audit", saved.getString("schoolAuditId")));
        Record user = row("sys_user", applicant);
        assertEquals(MemberOrigin.APPLY.getCode(), user.getInt("memberOrigin"));
        // The application's memberStates code, RESTORE here, becomes the user's memberStatus.
        assertEquals(MemberStatus.RESTORE.getCode(), user.getInt("memberStatus"));
        assertEquals(AidFundMemberMode.NORMAL.getCode(), user.getInt("aidFundMember"));
        assertNotNull(user.get("aidFundMemberJoinTime"));
        assertTrue(isMember(applicant));
        assertTrue(told(applicant, "校工会同意了您的会员申请"));
        Record schoolTodo = todo(record.getId(), "申请入会校工会审核");
        assertEquals("COMPLETE", schoolTodo.getString("status"));
        assertEquals(loginname(schoolReviewer), schoolTodo.getString("processorId"));
        Record aid = dao.fetch("aid_fund_member_audit_record", Cnd.where("userId", "=", applicant));
        // The aid fund record starts at state 3030 and reuses both audits of the application, the
        // department one as unionAuditId and the school one as fundAuditId.
        assertEquals(3030, aid.getInt("stateId"));
        assertEquals(1, aid.getInt("isJoin"));
        assertEquals(1, aid.getInt("source"));
        assertEquals(saved.getString("unionAuditId"), aid.getString("unionAuditId"));
        assertEquals(saved.getString("schoolAuditId"), aid.getString("fundAuditId"));
        assertEquals(loginname(applicant), aid.getString("loginName"));
        // The cached user was evicted, so a fetch reads the new member fields.
        assertNull(Mirror.me(Sys_user.class).getValue(cached, "memberOrigin"));
        Sys_user fetched = MemberApplyAuditHandle.AUDIT_SCHOOL.getSysUserService().fetch(applicant);
        assertEquals(MemberOrigin.APPLY.getCode(), Mirror.me(Sys_user.class).getValue(fetched, "memberOrigin"));
    }

    @Test
    public void schoolPassWithoutApplyFunMemberLeavesTheAidFundAlone() {
        // A null applyFunMember counts as not asking: membership is granted, but aidFundMember
        // stays null and no aid fund row is written.
        MemberApplyRecord record = passedByUnion(null, user("校审核", union, SCHOOL_ROLE));
        MemberApplyAuditHandle.AUDIT_SCHOOL.next(record, audit(true));

        assertTrue(isMember(applicant));
        assertNull(row("sys_user", applicant).get("aidFundMember"));
        assertEquals(0, dao.count("aid_fund_member_audit_record", Cnd.where("userId", "=", applicant)));
    }

    @Test
    public void schoolRejectTellsTheApplicantAndGivesNoRole() {
        MemberApplyRecord record = passedByUnion(true, user("校审核", union, SCHOOL_ROLE));
        MemberApplyAuditHandle.AUDIT_SCHOOL.next(record, audit(false));

        // 25 marks a school reject; neither the member role nor the member fields are written.
        assertEquals(25, row("member_apply_record", record.getId()).getInt("stateId"));
        assertTrue(told(applicant, "校工会拒绝了您的会员申请"));
        assertFalse(isMember(applicant));
        assertNull(row("sys_user", applicant).get("memberOrigin"));
    }

    @Test
    public void schoolPassThatFailsRollsEveryWriteBack() {
        MemberApplyRecord record = passedByUnion(true, user("校审核", union, SCHOOL_ROLE));
        // The audit count taken now shows whether the school audit insert was undone.
        int audits = dao.count("audit");
        // With the receiver dropping requests, the applicant's notification fails inside the
        // school step.
        gatewayDown = true;
        try {
            MemberApplyAuditHandle.AUDIT_SCHOOL.next(record, audit(true));
            // Reaching this line means the send failure did not propagate, which the test rejects.
            fail("the message gateway was down");
        } catch (RuntimeException expected) {
        } finally {
            // Reset in finally because the receiver is static and every later test needs it
            // working.
            gatewayDown = false;
        }

        Record saved = row("member_apply_record", record.getId());
        // The state stays at the department pass, and the audit, member fields, role and aid fund
        // row are all absent. The test therefore requires the send to run in the same transaction
        // as these writes.
        assertEquals(20, saved.getInt("stateId"));
        assertNull(saved.get("schoolAuditId"));
        assertEquals(audits, dao.count("audit"));
        assertNull(row("sys_user", applicant).get("memberOrigin"));
        assertNull(row("sys_user", applicant).get("aidFundMember"));
        assertFalse(isMember(applicant));
        assertEquals(0, dao.count("aid_fund_member_audit_record", Cnd.where("userId", "=", applicant)));
    }
}
