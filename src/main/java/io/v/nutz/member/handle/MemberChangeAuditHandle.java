/*
 * Runs the audit workflow for membership change requests, where each constant is one stage that
 * advances a MemberChangeRecord through its stateId values. CREATE stamps and inserts a new
 * request with a starting state that depends on its origin. UNION moves 50 to 60 or 55, and SCHOOL
 * moves 60 to 70 or 65, applying the actual change through MemberChangeHandle on approval. Stages
 * are linked by to-do tasks keyed on the record id plus a bizType string: one stage pushes a task
 * and the next stage finds it and marks it complete. Every constant shares the same service
 * fields, which are resolved from ViResource.ioc.
 */
package io.v.nutz.member.handle;

import cn.hutool.core.date.DateUtil;

import io.v.nutz.base.utils.Vi;
import io.v.nutz.member.constant.MemberChangeOrigin;
import io.v.nutz.member.model.MemberChangeRecord;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.services.AuditService;
import io.v.nutz.service.ViService;
import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.sys.models.Sys_user;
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

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.Lang;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

/**
 * <pre>
 * @DESC: 会员变更审核流程
 * </pre>
 */
public enum MemberChangeAuditHandle {
  /**
   * 提交成功
   */
  CREATE(null) {

    // Fills in the applicant details and starting state from the request origin, inserts the
    // record, then pushes a review to-do to whoever holds the role for the next stage.
    @Override
    public MemberChangeRecord next(MemberChangeRecord record, Audit audit) {
      record.setApplyTime(new Date());
      //\u4e2a\u4eba\u53d1\u8d77
      if (record.getApplyOrigin() == MemberChangeOrigin.PERSONAL.getCode()) {
        // A personal request takes the user and unit from the logged-in principal and the union
        // from Vi.getUnionId(), so a principal must be present. It starts at 50, the stateId UNION
        // is built with.
        record.setUserId(ShiroUtil.getPrincipalProperty("id").toString());
        record.setOriginUnitId(ShiroUtil.getPrincipalProperty("unitid").toString());
        record.setOriginUnionId(Vi.getUnionId());
        record.setStateId(50);
        //\u5de5\u4f1a\u53d1\u8d77
      } else if (record.getApplyOrigin() == MemberChangeOrigin.UNION.getCode()) {
        // A union-originated request skips department review and starts at 60, the stage SCHOOL
        // handles. A school-originated request starts at 70, the value SCHOOL sets on approval,
        // and CREATE itself never calls MemberChangeHandle.
        record.setStateId(60);
        //\u6821\u5de5\u4f1a\u53d1\u8d77
      } else if (record.getApplyOrigin() == MemberChangeOrigin.SCHOOL.getCode()) {
        record.setStateId(70);
      }
      // The insert runs before any to-do is built, and the to-do links back to the request through
      // record.getId().
      MemberChangeRecord insert = recordViService.insert(record);

      //新增待办
      Sys_user user = sysUserService.fetch(record.getUserId());
      //个人发起
      if (record.getApplyOrigin() == MemberChangeOrigin.PERSONAL.getCode()) {
        //新增工会审核待办
        List<TodoTask.Processor> processors = new ArrayList<>();
        //查询工会会员管理员
        Sql sql = Sqls.create("SELECT\n" +
                "\tsu.loginname,\n" +
                "\tsu.username\n" +
                "FROM\n" +
                "\tsys_user_role sur\n" +
                "\tLEFT JOIN sys_user su ON su.id = sur.userId\n" +
                "WHERE\n" +
                "\tsur.roleId = @roleId\n" +
                "\tAND sur.unionid = @unionId\n");
        // The unionId filter limits processors to holders of this role within the applicant's
        // origin union.
        sql.setParam("roleId", "5d342e614e9a48288d50154bcdcc75d3");
        sql.setParam("unionId", record.getOriginUnionId());
        List<NutMap> mapList = sysUserService.listMap(sql);
        // With no matching users, no task is pushed, and UNION's later lookup for this bizType
        // finds nothing and skips completion.
        if (Lang.isNotEmpty(mapList)) {
          mapList.forEach(v -> {
            TodoTask.Processor pro = new TodoTask.Processor();
            pro.setProcessorId(v.getString("loginname"));
            processors.add(pro);
          });
          TodoTask todoTask = new TodoTask();
          todoTask.setTaskId(TodoTaskInterface.createTaskId(R.UU16()));
          todoTask.setSubject("【会员】" + user.getUsername() + "--申请变更");
          todoTask.setInitiatorId(user.getLoginname());
          todoTask.setPcViewUrl(Globals.AppDomain + "/platform/member/change/audit/union");
          // UNION looks up this bizId and bizType pair to close the task, so the string must match
          // the one used there.
          todoTask.setBizId(record.getId());
          todoTask.setBizType("申请变更部门工会审核");
          todoTask.setStatus(TodoTaskEnum.TaskStatus.ACTIVE.name());
          todoTask.setCreateTime(DateUtil.now());
          todoTask.setProcessors(processors);
          todoTaskInterface.pushTask(todoTask);
        }

      } else if (record.getApplyOrigin() == MemberChangeOrigin.UNION.getCode()) {
        //查询校工会会员管理员
        Sql sql = Sqls.create("SELECT\n" +
                "\tsu.loginname,\n" +
                "\tsu.username\n" +
                "FROM\n" +
                "\tsys_user_role sur\n" +
                "\tLEFT JOIN sys_user su ON su.id = sur.userId\n" +
                "WHERE\n" +
                "\tsur.roleId = @roleId\n");
        // This query has no union filter, so every user with this role across all unions becomes a
        // processor.
        sql.setParam("roleId", "791e2410bd0c44aa84bfad120a7b57c7");
        List<NutMap> mapList = sysUserService.listMap(sql);
        if (Lang.isNotEmpty(mapList)) {
          //创建流程参与者
          List<TodoTask.Processor> processors = new ArrayList<>();
          mapList.forEach(v -> {
            TodoTask.Processor pro = new TodoTask.Processor();
            pro.setProcessorId(v.getString("loginname"));
            processors.add(pro);
          });
          TodoTask todoTask = new TodoTask();
          todoTask.setTaskId(TodoTaskInterface.createTaskId(R.UU16()));
          todoTask.setSubject("【会员】" + user.getUsername() + "--申请变更");
          todoTask.setInitiatorId(user.getLoginname());
          todoTask.setPcViewUrl(Globals.AppDomain + "/platform/member/change/audit/school");
          todoTask.setBizId(record.getId());
          todoTask.setBizType("申请变更校工会审核");
          todoTask.setStatus(TodoTaskEnum.TaskStatus.ACTIVE.name());
          todoTask.setCreateTime(DateUtil.now());
          todoTask.setProcessors(processors);
          todoTaskInterface.pushTask(todoTask);
        }
      }

      // Returns the object from the insert call rather than the argument.
      return insert;
    }
  },

  /**
   * 工会待审核
   * 审核通过给校工会会员管理员发布待办任务
   * 完成部门工会审核待办任务
   */
  UNION(50) {
    // Records the department union's decision, pushes a school-level to-do on approval, and closes
    // the department to-do whether the request was approved or rejected.
    @Override
    public MemberChangeRecord next(MemberChangeRecord record, Audit audit) {
      //工会审核通过\uff0c转至校级审核待审核
      record.setStateId(audit.getAuditPass() ? 60 : 55);
      // The audit is inserted first so that its generated id can be stored on the record before
      // the update.
      record.setUnionAuditId(auditService.insert(audit).getId());
      //查询申请用户
      Sys_user user = sysUserService.fetch(record.getUserId());
      // The record is saved before any task work, so a rejection (55) is persisted even though no
      // further to-do is created.
      recordViService.update(record);
      //审核通过逻辑
      if (audit.getAuditPass()) {
        //查询校工会会员管理员
        Sql sql = Sqls.create("SELECT\n" +
                "\tsu.loginname,\n" +
                "\tsu.username\n" +
                "FROM\n" +
                "\tsys_user_role sur\n" +
                "\tLEFT JOIN sys_user su ON su.id = sur.userId\n" +
                "WHERE\n" +
                "\tsur.roleId = @roleId\n");
        sql.setParam("roleId", "791e2410bd0c44aa84bfad120a7b57c7");
        List<NutMap> mapList = sysUserService.listMap(sql);
        // This block mirrors CREATE's union-origin branch, and its bizType is the one SCHOOL
        // completes.
        if (Lang.isNotEmpty(mapList)) {
          //创建流程参与者
          List<TodoTask.Processor> processors = new ArrayList<>();
          mapList.forEach(v -> {
            TodoTask.Processor pro = new TodoTask.Processor();
            pro.setProcessorId(v.getString("loginname"));
            processors.add(pro);
          });
          TodoTask todoTask = new TodoTask();
          todoTask.setTaskId(TodoTaskInterface.createTaskId(R.UU16()));
          todoTask.setSubject("【会员】" + user.getUsername() + "--申请变更");
          todoTask.setInitiatorId(user.getLoginname());
          todoTask.setPcViewUrl(Globals.AppDomain + "/platform/member/change/audit/school");
          todoTask.setBizId(record.getId());
          todoTask.setBizType("申请变更校工会审核");
          todoTask.setStatus(TodoTaskEnum.TaskStatus.ACTIVE.name());
          todoTask.setCreateTime(DateUtil.now());
          todoTask.setProcessors(processors);
          todoTaskInterface.pushTask(todoTask);
        }
      }
      //完成工会审核待办任务
      TodoTask todoTask = dao.fetch(TodoTask.class, Cnd.where("bizId", "=", record.getId())
              .and("bizType", "=", "申请变更部门工会审核"));
      // A null result, such as when CREATE found no processors, leaves nothing to complete.
      // Otherwise the current principal's loginname is recorded as the processor.
      if (todoTask != null) {
        todoTask.setProcessorId(ShiroUtil.getPrincipalProperty("loginname").toString());
        todoTask.setStatus(TodoTaskEnum.TaskStatus.COMPLETE.name());
        todoTaskInterface.updateTask(todoTask);
      }

      return record;
    }
  },

  /**
   * 校工会待审核
   * 修改申请人员的人员类型
   */
  SCHOOL(60) {
    // Records the school union's decision and, only on approval, applies the requested change to
    // the user, all inside the block passed to recordViService.transactional.
    @Override
    public MemberChangeRecord next(MemberChangeRecord record, Audit audit) {
      recordViService.transactional(() -> {
        //校工会审核通过转至结束
        record.setStateId(audit.getAuditPass() ? 70 : 65);
        record.setSchoolAuditId(auditService.insert(audit).getId());

        // Only approval (70) applies the change. The handler is chosen from record.getType(), so a
        // UNIT_CHANGE request updates the user's unit and union, while a rejection (65) leaves the
        // user untouched.
        if (record.getStateId() == 70) {
          MemberChangeHandle handle = io.v.nutz.lang.Enum.instance(MemberChangeHandle.class,
                  record.getType());
          handle.change(record);
        }

        // The update runs after handle.change, so the stored state is written together with the
        // change it reports.
        recordViService.update(record);
        //同步完成待办任务
        TodoTask todoTask = dao.fetch(TodoTask.class, Cnd.where("bizId", "=", record.getId())
                .and("bizType", "=", "申请变更校工会审核"));
        // Closes the school-level to-do pushed by CREATE or UNION, if one exists.
        if (todoTask != null) {
          todoTask.setProcessorId(ShiroUtil.getPrincipalProperty("loginname").toString());
          todoTask.setStatus(TodoTaskEnum.TaskStatus.COMPLETE.name());
          todoTaskInterface.updateTask(todoTask);
        }

      });
      return record;
    }
  };

  /**
   * CREATE is built with null, UNION with 50 (CREATE's personal start state), and SCHOOL with 60
   * (the state UNION sets on approval).
   */
  private MemberChangeAuditHandle(Integer state) {
    this.state = state;
  }

  /**
   * Each stage mutates and persists the record it receives and returns the record. The audit is
   * read for getAuditPass() in UNION and SCHOOL and is ignored by CREATE.
   */
  public abstract MemberChangeRecord next(MemberChangeRecord record, Audit audit);

  private Integer state;
  /**
   * These instance fields are resolved when the enum constants are constructed, so the IoC
   * container must already be set up the first time this enum is touched.
   */
  public AuditService auditService = ViResource.ioc.getByType(AuditService.class);
  public ViService<MemberChangeRecord> recordViService = ViResource.ioc
          .getByType(ViServiceImpl.class);
  public SysUserService sysUserService = ViResource.ioc.getByType(SysUserService.class);
  public TodoTaskInterface todoTaskInterface = ViResource.ioc.getByType(TodoTaskInterface.class);
  public Dao dao = ViResource.dao;


  public Integer getState() {
    return state;
  }

  public AuditService getAuditService() {
    return auditService;
  }

  public ViService<MemberChangeRecord> getRecordViService() {
    return recordViService;
  }

  public SysUserService getSysUserService() {
    return sysUserService;
  }

  public TodoTaskInterface getTodoTaskInterface() {
    return todoTaskInterface;
  }

  public Dao getDao() {
    return dao;
  }
}
