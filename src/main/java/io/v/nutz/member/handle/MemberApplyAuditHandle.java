package io.v.nutz.member.handle;

import cn.hutool.core.date.DateUtil;

import io.v.nutz.base.utils.MsgApi;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.diseaseaid.mode.AidFundMemberMode;
import io.v.nutz.diseaseaid.model.AidFundMemberAuditRecord;
import io.v.nutz.member.UserMode;
import io.v.nutz.member.constant.MemberOrigin;
import io.v.nutz.member.model.MemberApplyRecord;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.services.AuditService;
import io.v.nutz.service.ViService;
import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.models.User;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.todoTask.TodoTask;
import io.v.nutz.todoTask.TodoTaskEnum;
import io.v.nutz.todoTask.TodoTaskInterface;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.util.ViResource;
import io.v.nutz.web.commons.base.Globals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.Lang;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

public enum MemberApplyAuditHandle {

    /**
     * CREATE has no earlier step, so its state is null; it ignores the audit argument.
     */
    CREATE(null) {
        @Override
        public MemberApplyRecord next(MemberApplyRecord record, Audit audit) {
            // The applicant and union come from the logged-in session and Vi.getUnionId(), which
            // overwrite any userId or unionId the caller put on the record.
            record.setUserId(ShiroUtil.getPrincipalProperty("id").toString());
            record.setStateId(10);
            record.setUnionId(Vi.getUnionId());
            record.setApplyTime(new Date());
            MemberApplyRecord insert = memberApplyRecordViService.insert(record);
                Sys_user user=sysUserService.fetch(record.getUserId());
                // Reviewers are users who hold the fixed role id within the applicant's union. The
                // LEFT JOIN means a role row without a matching user still returns a row, with a
                // null loginname; such rows are dropped, as there is nobody to tell.
                Sql sql = Sqls.create("SELECT\n" +
                        "\tsu.loginname,\n" +
                        "\tsu.username\n" +
                        "FROM\n" +
                        "\tsys_user_role sur\n" +
                        "\tLEFT JOIN sys_user su ON su.id = sur.userId\n" +
                        "WHERE\n" +
                        "\tsur.roleId = @roleId\n" +
                        "\tAND sur.unionid = @unionId\n")
                        .setParam("roleId", "9c1f19e385914fef82bc35da7c9ded36").setParam("unionId",record.getUnionId());
                List<NutMap> mapList = sysUserService.listMap(sql);
                mapList.removeIf(v -> v.getString("loginname") == null);
                // If no reviewer matches, nothing is sent and no task is pushed. The record still
                // stays at state 10, and AUDIT_UNION later finds no task to close.
                if (Lang.isNotEmpty(mapList)) {
                    List<TodoTask.Processor> processors = new ArrayList<>();
                    mapList.forEach(v -> {
                        String content = user.getUsername() + "提交了会员申请待您审核，请前往智慧工会进行审核！";
                        ArrayList<Map> receivers = new ArrayList<>();
                        receivers.add(Map.of("touser", v.getString("loginname")));
                        msgApi.sendMsg(content, receivers, List.of(Map.of("tool",MsgApi.sendTool.wechat_enterprise.name())));


                        TodoTask.Processor pro = new TodoTask.Processor();
                        pro.setProcessorId(v.getString("loginname"));
                        processors.add(pro);
                    });
                    TodoTask todoTask = new TodoTask();
                    todoTask.setTaskId(TodoTaskInterface.createTaskId(R.UU16()));
                    todoTask.setSubject("【会员】" + user.getUsername() + "--申请入会");
                    todoTask.setInitiatorId(user.getLoginname());
                    todoTask.setPcViewUrl(Globals.AppDomain + "/platform/member/apply/audit/union");
                    todoTask.setH5ViewUrl(Globals.AppDomain + "/mobile/member/audit");
                    todoTask.setBizId(insert.getId());
                    // This bizType is the exact key AUDIT_UNION uses to find and complete this
                    // task, so the two strings must stay identical.
                    todoTask.setBizType("申请入会部门工会审核");
                    todoTask.setStatus(TodoTaskEnum.TaskStatus.ACTIVE.name());
                    todoTask.setCreateTime(DateUtil.now());
                    todoTask.setProcessors(processors);
                    todoTaskInterface.pushTask(todoTask);
                }
            return insert;
        }


    },
    AUDIT_UNION(10) {
        @Override
        public MemberApplyRecord next(MemberApplyRecord record, Audit audit) {
            // The Audit is inserted first so its id can be stored as unionAuditId; one update then
            // persists both the new state and that id.
            record.setStateId(audit.getAuditPass() ? 20 : 15);
            record.setUnionAuditId(auditService.insert(audit).getId());
            memberApplyRecordViService.update(record);
            Sys_user user=sysUserService.fetch(record.getUserId());
            if (audit.getAuditPass()) {
                // School reviewers are chosen by role alone, with no union filter, so every holder
                // of this role who still has a user row is notified.
                Sql sql = Sqls.create("SELECT\n" +
                        "\tsu.loginname,\n" +
                        "\tsu.username\n" +
                        "FROM\n" +
                        "\tsys_user_role sur\n" +
                        "\tLEFT JOIN sys_user su ON su.id = sur.userId\n" +
                        "WHERE\n" +
                        "\tsur.roleId = @roleId\n")
                        .setParam("roleId", "791e2410bd0c44aa84bfad120a7b57c7");
                List<NutMap> mapList = sysUserService.listMap(sql);
                mapList.removeIf(v -> v.getString("loginname") == null);
                if (Lang.isNotEmpty(mapList)) {
                    List<TodoTask.Processor> processors = new ArrayList<>();
                    mapList.forEach(v -> {
                        ArrayList<Map> receivers = new ArrayList<>();
                        receivers.add(Map.of("touser", v.getString("loginname")));
                        msgApi.sendMsg( user.getUsername() + "提交了会员申请待您审核，请前往智慧工会进行审核！", receivers, List.of(Map.of("tool",MsgApi.sendTool.wechat_enterprise.name())));
                        TodoTask.Processor pro = new TodoTask.Processor();
                        pro.setProcessorId(v.getString("loginname"));
                        processors.add(pro);
                    });
                    TodoTask todoTask = new TodoTask();
                    todoTask.setTaskId(TodoTaskInterface.createTaskId(R.UU16()));
                    todoTask.setSubject("【会员】" + user.getUsername() + "--申请入会");
                    todoTask.setInitiatorId(user.getLoginname());
                    todoTask.setPcViewUrl(Globals.AppDomain + "/platform/member/apply/audit/school");
                    todoTask.setH5ViewUrl(Globals.AppDomain + "/mobile/member/audit");
                    todoTask.setBizId(record.getId());
                    // This bizType is the key that AUDIT_SCHOOL uses to close this task.
                    todoTask.setBizType("申请入会校工会审核");
                    todoTask.setStatus(TodoTaskEnum.TaskStatus.ACTIVE.name());
                    todoTask.setCreateTime(DateUtil.now());
                    todoTask.setProcessors(processors);
                    todoTaskInterface.pushTask(todoTask);
                }
            } else {
                // On rejection only the applicant is told; no school task is created, and the
                // record stays at 15.
                ArrayList<Map> receivers = new ArrayList<>();
                receivers.add(Map.of("touser", user.getLoginname()));
                msgApi.sendMsg("部门工会拒绝了您的会员申请", receivers, List.of(Map.of("tool",MsgApi.sendTool.wechat_enterprise.name())));
            }
            // The department task is completed on both pass and reject, and the current user's
            // login name is recorded as its processor. If CREATE pushed no task, the lookup
            // returns null and this is skipped.
            TodoTask todoTask = dao.fetch(TodoTask.class, Cnd.where("bizId", "=", record.getId()).and("bizType", "=", "申请入会部门工会审核"));
            if (todoTask != null) {
                todoTask.setProcessorId(ShiroUtil.getPrincipalProperty("loginname").toString());
                todoTask.setStatus(TodoTaskEnum.TaskStatus.COMPLETE.name());
                todoTaskInterface.updateTask(todoTask);
            }
            return record;
        }
    },
    AUDIT_SCHOOL(20) {
        @Override
        public MemberApplyRecord next(MemberApplyRecord record, Audit audit) {
            // Every write in this step runs inside one transactional block: the record, the audit,
            // the user flags, the aid fund record and the task update.
            memberApplyRecordViService.transactional(()->{
                // A pass moves the state from 20 to 30, a reject moves it to 25, and the school
                // audit id is stored beside the union one.
                record.setStateId(audit.getAuditPass() ? 30 : 25);
                record.setSchoolAuditId(auditService.insert(audit).getId());
                memberApplyRecordViService.update(record);
                Sys_user user=sysUserService.fetch(record.getUserId());
                // The applicant also joins the aid fund only on a pass where applyFunMember is
                // explicitly true; null counts as false.
                if (audit.getAuditPass() && record.getApplyFunMember() != null && record.getApplyFunMember()) {
                    // Profile fields for the aid fund record are copied from the User row, not
                    // from the application.
                    User sysUser = sysUserService.dao().fetch(User.class, Cnd.where("id", "=", record.getUserId()));
                    AidFundMemberAuditRecord aidFundMemberAuditRecord = new AidFundMemberAuditRecord();
                    aidFundMemberAuditRecord.setUserId(record.getUserId());
                    aidFundMemberAuditRecord.setApplyTime(new Date());
                    aidFundMemberAuditRecord.setIsJoin(true);
                    aidFundMemberAuditRecord.setStateId(3030);
                    // The existing union and school audit ids are reused as this record's
                    // unionAuditId and fundAuditId, so no separate fund audit is created.
                    aidFundMemberAuditRecord.setUnionAuditId(record.getUnionAuditId());
                    aidFundMemberAuditRecord.setFundAuditId(record.getSchoolAuditId());
                    aidFundMemberAuditRecord.setSource(1);
                    aidFundMemberAuditRecord.setLoginName(sysUser.getLoginname());
                    aidFundMemberAuditRecord.setUserName(sysUser.getUsername());
                    aidFundMemberAuditRecord.setSex(sysUser.getSex());
                    aidFundMemberAuditRecord.setUnitId(sysUser.getUnitid());
                    aidFundMemberAuditRecord.setUnitName(sysUser.getUnitname());
                    aidFundMemberAuditRecord.setUnionId(sysUser.getUnionid());
                    aidFundMemberAuditRecord.setUnionName(sysUser.getUnionname());
                    aidFundMemberAuditRecord.setBirthday(sysUser.getBirthday());
                    aidFundMemberAuditRecord.setMobile(sysUser.getMobile());
                    aidFundMemberAuditRecord.setApplyReason("加入会员同时加入大病互助基金会员");
                    sysUserService.dao().insert(aidFundMemberAuditRecord);
                    // This stamps the user's fund join time and sets aidFundMember to NORMAL's
                    // code.
                    sysUserService.update(Chain.make("aidFundMemberJoinTime", new Date()).add("aidFundMember", AidFundMemberMode.NORMAL.getCode())
                            , Cnd.where("id", "=", record.getUserId()));
                }

                if (audit.getAuditPass()) {
                    // The user is marked as a member by application, with the memberStatus from
                    // the record, and the member role is then added.
                    sysUserService.update(Chain.make("memberOrigin", MemberOrigin.APPLY.getCode()).add("memberStatus",record.getMemberStates())
                            , Cnd.where("id", "=", record.getUserId()));
                    UserMode.addMemberRole(record.getUserId());
                    ArrayList<Map> receivers = new ArrayList<>();
                    receivers.add(Map.of("touser", user.getLoginname()));
                    msgApi.sendMsg( "校工会同意了您的会员申请", receivers, List.of(Map.of("tool",MsgApi.sendTool.wechat_enterprise.name())));
                } else {
                    ArrayList<Map> receivers = new ArrayList<>();
                    receivers.add(Map.of("touser", user.getLoginname()));
                    msgApi.sendMsg( "校工会拒绝了您的会员申请", receivers, List.of(Map.of("tool",MsgApi.sendTool.wechat_enterprise.name())));
                }

                // The key matches the bizType that AUDIT_UNION set on the school task.
                TodoTask todoTask = dao.fetch(TodoTask.class, Cnd.where("bizId", "=", record.getId()).and("bizType", "=", "申请入会校工会审核"));
                if (todoTask != null) {
                    todoTask.setProcessorId(ShiroUtil.getPrincipalProperty("loginname").toString());
                    todoTask.setStatus(TodoTaskEnum.TaskStatus.COMPLETE.name());
                    todoTaskInterface.updateTask(todoTask);
                }
            });


            // The applicant's cached user is evicted after the block, on pass or reject, so later
            // reads pick up the changed member and fund fields.
            sysUserService.deleteCache(record.getUserId());
            return record;
        }
    };


    /**
     * This is the stateId a record holds when this step applies; it matches what the previous step
     * writes on success. For example, AUDIT_UNION is built with 10, the value CREATE sets. It is
     * read through getState.
     */
    private Integer state;
    /**
     * These fields are resolved once per constant when the enum class initialises, so
     * ViResource.ioc and ViResource.dao must be ready before the enum is first touched.
     */
    public ViService<MemberApplyRecord> memberApplyRecordViService = ViResource.ioc.get(ViServiceImpl.class, "MemberApplyRecord");
    public AuditService auditService = ViResource.ioc.getByType(AuditService.class);

    public SysUserService sysUserService = ViResource.ioc.getByType(SysUserService.class);

    public TodoTaskInterface todoTaskInterface = ViResource.ioc.getByType(TodoTaskInterface.class);

    public MsgApi msgApi = ViResource.ioc.getByType(MsgApi.class);
    public Dao dao = ViResource.dao;


    /**
     * Each constant runs its own step. CREATE returns the inserted record; the audit steps return
     * the same record they were given, already updated.
     */
    public abstract MemberApplyRecord next(MemberApplyRecord record, Audit audit);

    MemberApplyAuditHandle(Integer state) {
        this.state = state;
    }

    public Integer getState() {
        return this.state;
    }

    public ViService<MemberApplyRecord> getMemberApplyRecordViService() {
        return memberApplyRecordViService;
    }

    public AuditService getAuditService() {
        return auditService;
    }

    public SysUserService getSysUserService() {
        return sysUserService;
    }

    public TodoTaskInterface getTodoTaskInterface() {
        return todoTaskInterface;
    }

    public MsgApi getMsgApi() {
        return msgApi;
    }

    public Dao getDao() {
        return dao;
    }
}
