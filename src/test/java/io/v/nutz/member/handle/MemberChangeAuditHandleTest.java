package io.v.nutz.member.handle;

import static org.junit.Assert.*;

import io.v.nutz.base.event.user.UserChangePublisher;
import io.v.nutz.data.constant.UserChangeType;
import io.v.nutz.member.UserMode;
import io.v.nutz.member.WelfareMemberMode;
import io.v.nutz.member.constant.MemberChangeOrigin;
import io.v.nutz.member.constant.MemberStatus;
import io.v.nutz.member.model.MemberChangeRecord;
import io.v.nutz.util.ViResource;
import io.v.nutz.web.commons.base.Globals;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.entity.Record;
import org.nutz.integration.jedis.JedisAgent;
import org.nutz.json.Json;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public class MemberChangeAuditHandleTest extends Fixture {

    private final String union = "union-" + R.UU16();
    /**
     * The member is given a null third argument, unlike the reviewers, who are given
     * CHANGE_UNION_ROLE or SCHOOL_ROLE.
     */
    private final String member = user("会员", union, null);

    /**
     * Whoever is logged in when this runs becomes the actor for CREATE. The origin unit is "unit-"
     * plus the member id, which the unit-change test rebuilds to compare against the archive.
     * CREATE gets a null audit because nothing has been reviewed yet.
     */
    private MemberChangeRecord create(MemberChangeOrigin origin, UserChangeType type, Boolean updateWelfareMember) {
        MemberChangeRecord record = new MemberChangeRecord();
        record.setUserId(member);
        record.setApplyOrigin(origin.getCode());
        record.setType(type.getCode());
        record.setOriginUnitId("unit-" + member);
        record.setCurrentUnitId("unit-new");
        record.setCurrentUnionId("union-new");
        // TRUE makes an exit reset welfareMember to the NONE code, while null leaves it as it was
        // (see the exit test).
        record.setUpdateWelfareMember(updateWelfareMember);
        return MemberChangeAuditHandle.CREATE.next(record, null);
    }

    /**
     * A change raised by the union and passed by the school.
     */
    private MemberChangeRecord schoolPasses(UserChangeType type, Boolean updateWelfareMember) {
        // A union-origin create lands at state 60, so the record is already waiting for the school
        // when SCHOOL.next runs under the second login.
        login(user("工会", union, null));
        MemberChangeRecord record = create(MemberChangeOrigin.UNION, type, updateWelfareMember);
        login(user("校审核", union, null));
        return MemberChangeAuditHandle.SCHOOL.next(record, audit(true));
    }

    /**
     * The exit test expects exactly 1 here per type; this holds because the five exit types it
     * loops over are all distinct.
     */
    private int archived(UserChangeType type) {
        return dao.count("sys_user_archive", Cnd.where("id", "=", member).and("changeType", "=", type.getCode()));
    }

    @Test
    public void personalCreateTakesTheApplicantFromTheLoginAndAsksTheUnion() {
        String reviewer = user("部门审核", union, CHANGE_UNION_ROLE);
        String other = user("他人", union, null);
        login(member);
        MemberChangeRecord record = new MemberChangeRecord();
        // The userId set here is ignored. The assertion below finds the logged-in member saved as
        // the applicant, not the other user.
        record.setUserId(other);
        record.setApplyOrigin(MemberChangeOrigin.PERSONAL.getCode());
        // The returned record is kept because its id is needed to look up the stored row.
        record = MemberChangeAuditHandle.CREATE.next(record, null);

        Record saved = row("member_change_record", record.getId());
        assertEquals(member, saved.getString("userId"));
        assertEquals(row("sys_user", member).getString("unitid"), saved.getString("originUnitId"));
        assertEquals(union, saved.getString("originUnionId"));
        assertEquals(50, saved.getInt("stateId"));
        assertNotNull(saved.get("applyTime"));
        Record todo = todo(record.getId(), "申请变更部门工会审核");
        assertEquals("ACTIVE", todo.getString("status"));
        assertEquals(Globals.AppDomain + "/platform/member/change/audit/union", todo.getString("pcViewUrl"));
        // The reviewer appears among the processors because it holds CHANGE_UNION_ROLE in the
        // member's union.
        assertTrue(todo.getString("processors").contains(loginname(reviewer)));
    }

    @Test
    public void unionCreateAsksTheSchool() {
        String schoolReviewer = user("校审核", union, SCHOOL_ROLE);
        login(user("工会", union, null));
        MemberChangeRecord record = create(MemberChangeOrigin.UNION, UserChangeType.RESIGN, null);

        assertEquals(60, row("member_change_record", record.getId()).getInt("stateId"));
        assertTrue(todo(record.getId(), "申请变更校工会审核").getString("processors").contains(loginname(schoolReviewer)));
    }

    @Test
    public void schoolCreateAndPersonalCreateWithNoReviewerPushNoTodo() {
        login(user("校工会", union, null));
        MemberChangeRecord bySchool = create(MemberChangeOrigin.SCHOOL, UserChangeType.WITHDRAWAL, null);
        login(member);
        MemberChangeRecord personal = create(MemberChangeOrigin.PERSONAL, UserChangeType.WITHDRAWAL, null);

        assertEquals(70, row("member_change_record", bySchool.getId()).getInt("stateId"));
        assertNull(todo(bySchool.getId(), "申请变更校工会审核"));
        assertNull(row("sys_user", member).get("memberStatus"));
        assertEquals(0, archived(UserChangeType.WITHDRAWAL));
        assertEquals(50, row("member_change_record", personal.getId()).getInt("stateId"));
        assertNull(todo(personal.getId(), "申请变更部门工会审核"));
    }

    @Test
    public void unionPassHandsTheChangeToTheSchoolAndRejectStopsIt() {
        String reviewer = user("部门审核", union, CHANGE_UNION_ROLE);
        user("校审核", union, SCHOOL_ROLE);
        login(member);
        MemberChangeRecord passed = create(MemberChangeOrigin.PERSONAL, UserChangeType.RESIGN, null);
        MemberChangeRecord rejected = create(MemberChangeOrigin.PERSONAL, UserChangeType.RESIGN, null);
        login(reviewer);
        MemberChangeAuditHandle.UNION.next(passed, audit(true));
        MemberChangeAuditHandle.UNION.next(rejected, audit(false));

        Record saved = row("member_change_record", passed.getId());
        assertEquals(60, saved.getInt("stateId"));
        assertNotNull(row("audit", saved.getString("unionAuditId")));
        assertEquals("ACTIVE", todo(passed.getId(), "申请变更校工会审核").getString("status"));
        assertEquals(55, row("member_change_record", rejected.getId()).getInt("stateId"));
        assertNull(todo(rejected.getId(), "申请变更校工会审核"));
        for (MemberChangeRecord record : List.of(passed, rejected)) {
            Record todo = todo(record.getId(), "申请变更部门工会审核");
            assertEquals("COMPLETE", todo.getString("status"));
            assertEquals(loginname(reviewer), todo.getString("processorId"));
        }
    }

    @Test
    public void schoolRejectLeavesTheUserUntouched() {
        String schoolReviewer = user("校审核", union, SCHOOL_ROLE);
        login(user("工会", union, null));
        MemberChangeRecord record = create(MemberChangeOrigin.UNION, UserChangeType.EXPELLED, null);
        login(schoolReviewer);
        MemberChangeAuditHandle.SCHOOL.next(record, audit(false));

        assertEquals(65, row("member_change_record", record.getId()).getInt("stateId"));
        assertNull(row("sys_user", member).get("memberStatus"));
        assertEquals(0, archived(UserChangeType.EXPELLED));
        Record todo = todo(record.getId(), "申请变更校工会审核");
        assertEquals("COMPLETE", todo.getString("status"));
        assertEquals(loginname(schoolReviewer), todo.getString("processorId"));
    }

    @Test
    public void unitChangeArchivesBroadcastsAndMovesTheUser() throws Exception {
        String originUnit = "unit-" + member;
        // The user is fetched through the service before the change, so the fetch at the end shows
        // the service returns the new unit afterwards.
        MemberChangeAuditHandle.SCHOOL.getSysUserService().fetch(member);
        JedisAgent jedisAgent = ViResource.ioc.get(JedisAgent.class);
        try (Jedis jedis = jedisAgent.jedis()) {
            // The role key is seeded so the final assertion proves the change deletes it.
            jedis.set("sys_role:" + member, "cached");
        }
        BlockingQueue<String> heard = new ArrayBlockingQueue<>(10);
        JedisPubSub listener = new JedisPubSub() {
            public void onSubscribe(String channel, int subscribedChannels) {
                heard.add("subscribed");
            }

            public void onMessage(String channel, String message) {
                heard.add(message);
            }
        };
        // Jedis subscribe blocks its thread until unsubscribed, so it runs on its own thread. The
        // test waits for the "subscribed" marker before triggering the change, because a message
        // published before the subscription is active would never be heard.
        new Thread(() -> {
            try (Jedis jedis = jedisAgent.jedis()) {
                jedis.subscribe(listener, UserChangePublisher.CHANNEL);
            }
        }).start();
        // poll returns null after five seconds, which fails the assertion instead of hanging the
        // test.
        assertEquals("subscribed", heard.poll(5, TimeUnit.SECONDS));

        MemberChangeRecord record = schoolPasses(UserChangeType.UNIT_CHANGE, null);
        NutMap message = Json.fromJson(NutMap.class, heard.poll(5, TimeUnit.SECONDS));
        // Unsubscribing ends the blocking subscribe, so the listener thread exits and closes its
        // connection.
        listener.unsubscribe();

        assertEquals(70, row("member_change_record", record.getId()).getInt("stateId"));
        assertEquals(List.of(member), message.getList("userIds", String.class));
        assertEquals(UserChangeType.UNIT_CHANGE.getCode(), message.getInt("type"));
        assertEquals(originUnit, message.getString("originUnitId"));
        assertEquals("unit-new", message.getString("currentUnitId"));
        // The archive keeps the old unit, while sys_user now holds the new unit and union from the
        // record.
        Record archive = dao.fetch("sys_user_archive", Cnd.where("id", "=", member));
        assertEquals(UserChangeType.UNIT_CHANGE.getCode(), archive.getInt("changeType"));
        assertEquals(originUnit, archive.getString("unitid"));
        assertEquals("unit-new", row("sys_user", member).getString("unitid"));
        assertEquals("union-new", row("sys_user", member).getString("unionid"));
        assertEquals("unit-new", MemberChangeAuditHandle.SCHOOL.getSysUserService().fetch(member).getUnitid());
        try (Jedis jedis = jedisAgent.jedis()) {
            assertFalse(jedis.exists("sys_role:" + member));
        }
    }

    @Test
    public void newAndRestoreGiveTheMemberRoleBack() {
        schoolPasses(UserChangeType.NEW, null);
        assertTrue(isMember(member));
        assertNull(row("sys_user", member).get("memberStatus"));

        // The role is removed first so the RESTORE pass is seen to grant it again. NEW leaves
        // memberStatus null; RESTORE sets it to its own code.
        UserMode.removeMemberRole(member);
        schoolPasses(UserChangeType.RESTORE, null);
        assertTrue(isMember(member));
        assertEquals(MemberStatus.RESTORE.getCode(), row("sys_user", member).getInt("memberStatus"));
    }

    @Test
    public void everyExitArchivesRemovesTheRoleAndSetsItsStatus() {
        UserChangeType[] exits = {UserChangeType.RESIGN, UserChangeType.DIE, UserChangeType.RETIREMENT,
                UserChangeType.EXPELLED, UserChangeType.WITHDRAWAL};
        // This array runs in parallel with exits by index. For example, DIE maps to WITHDRAWAL and
        // RETIREMENT maps to KEEP.
        MemberStatus[] statuses = {MemberStatus.TURN_OUT, MemberStatus.WITHDRAWAL, MemberStatus.KEEP,
                MemberStatus.EXPELLED, MemberStatus.WITHDRAWAL};
        for (int i = 0; i < exits.length; i++) {
            // Each pass restores the role and sets welfareMember to 1, so every exit starts from
            // the same user state.
            UserMode.addMemberRole(member);
            dao.update("sys_user", Chain.make("welfareMember", 1), Cnd.where("id", "=", member));
            // Even indices (RESIGN, RETIREMENT, WITHDRAWAL) pass TRUE and expect welfareMember to
            // become NONE. Odd ones (DIE, EXPELLED) pass null and expect it to stay 1.
            Boolean updateWelfareMember = i % 2 == 0 ? Boolean.TRUE : null;
            schoolPasses(exits[i], updateWelfareMember);

            Record user = row("sys_user", member);
            // The type name is used as the assertion message, so a failure shows which exit broke.
            assertEquals(exits[i].name(), 1, archived(exits[i]));
            assertFalse(exits[i].name(), isMember(member));
            assertEquals(exits[i].name(), statuses[i].getCode(), user.getInt("memberStatus"));
            assertEquals(exits[i].name(), updateWelfareMember != null ? WelfareMemberMode.NONE.getCode() : 1, user.getInt("welfareMember"));
        }
    }
}
