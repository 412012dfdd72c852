/*
 * Applies an approved membership change to a user, with one constant per UserChangeType code whose
 * change method performs that kind of update. Exit-type changes (resign, death, retirement,
 * expulsion, withdrawal) share a pattern: archive, remove the member role, optionally clear the
 * welfare membership, then set memberStatus. NEW and RESTORE only add the member role back, and
 * RESTORE also sets a status. UNIT_CHANGE broadcasts a change message, then moves the user to the
 * new unit and union.
 */
package io.v.nutz.member.handle;

import io.v.nutz.base.event.user.UserChangeMsg;
import io.v.nutz.base.event.user.UserChangePublisher;
import io.v.nutz.data.constant.UserChangeType;
import io.v.nutz.member.UserMode;
import io.v.nutz.member.WelfareMemberMode;
import io.v.nutz.member.constant.MemberStatus;
import io.v.nutz.member.model.MemberChangeRecord;
import io.v.nutz.service.ViService;
import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.sys.services.SysRoleService;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.util.ViResource;

import java.util.Date;
import java.util.List;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;

/**
 * <pre>
 * @DESC: 人员类型变更
 * </pre>
 */

public enum MemberChangeHandle {

  /**
   * The message carries the old and new unit ids from the record. The sys_user row is then updated
   * with the current unit and union ids.
   */
  UNIT_CHANGE(UserChangeType.UNIT_CHANGE.getCode()) {
    @Override
    public void change(MemberChangeRecord record) {
      archive(record.getUserId(), UserChangeType.UNIT_CHANGE);
      UserChangePublisher.broadcast(new UserChangeMsg(List.of(record.getUserId()),
          1, record.getOriginUnitId(), record.getCurrentUnitId()));
      sysUserService.update(Chain.make("unitid", record.getCurrentUnitId())
              .add("unionid", record.getCurrentUnionId()),
          Cnd.where("id", "=", record.getUserId()));
      // Both caches are cleared after the row changes, so later reads fetch the updated unit and
      // union data.
      sysUserService.clearCache();
      sysRoleService.clearCache();
    }
  },

  /**
   * 新增
   */
  NEW(UserChangeType.NEW.getCode()) {
    @Override
    public void change(MemberChangeRecord record) {
      UserMode.addMemberRole(record.getUserId());
    }
  },

  /**
   * 调离
   */
  RESIGN(UserChangeType.RESIGN.getCode()) {
    // Removes membership in the shared order archive, role, welfare, status, ending at TURN_OUT.
    @Override
    public void change(MemberChangeRecord record) {
      archive(record.getUserId(), UserChangeType.RESIGN);
      UserMode.removeMemberRole(record.getUserId());

      updateWelfareMember(record);
      updateMemberStatus(MemberStatus.TURN_OUT, record.getUserId());
    }
  },

  /**
   * 变更为在职亡故
   */
  DIE(UserChangeType.DIE.getCode()) {
    // Follows the same steps as RESIGN, but the memberStatus written is WITHDRAWAL.
    @Override
    public void change(MemberChangeRecord record) {
      archive(record.getUserId(), UserChangeType.DIE);
      UserMode.removeMemberRole(record.getUserId());

      updateWelfareMember(record);
      updateMemberStatus(MemberStatus.WITHDRAWAL, record.getUserId());
    }
  },

  /**
   * 变更为离退休
   */
  RETIREMENT(UserChangeType.RETIREMENT.getCode()) {
    @Override
    public void change(MemberChangeRecord record) {
      archive(record.getUserId(), UserChangeType.RETIREMENT);
      UserMode.removeMemberRole(record.getUserId());

      updateWelfareMember(record);
      updateMemberStatus(MemberStatus.KEEP, record.getUserId());
    }
  },

  /**
   * 变更为开除
   */
  EXPELLED(UserChangeType.EXPELLED.getCode()) {
    @Override
    public void change(MemberChangeRecord record) {
      archive(record.getUserId(), UserChangeType.EXPELLED);
      UserMode.removeMemberRole(record.getUserId());

      updateWelfareMember(record);
      updateMemberStatus(MemberStatus.EXPELLED, record.getUserId());
    }
  },

  /**
   * 恢复
   */
  RESTORE(UserChangeType.RESTORE.getCode()) {
    @Override
    public void change(MemberChangeRecord record) {
      UserMode.addMemberRole(record.getUserId());

      updateMemberStatus(MemberStatus.RESTORE, record.getUserId());
    }
  },

  /**
   * 退会
   */
  WITHDRAWAL(UserChangeType.WITHDRAWAL.getCode()) {
    @Override
    public void change(MemberChangeRecord record) {
      archive(record.getUserId(), UserChangeType.WITHDRAWAL);
      UserMode.removeMemberRole(record.getUserId());

      updateWelfareMember(record);
      updateMemberStatus(MemberStatus.WITHDRAWAL, record.getUserId());
    }
  };

  /**
   * changeType holds the UserChangeType code this constant was built with and is exposed through
   * getChangeType.
   */
  private MemberChangeHandle(int changeType) {
    this.changeType = changeType;
  }

  /**
   * Keeps the user's sys_user row as it stands before the change, with the change type's code and
   * the time.
   */
  private static void archive(String userId, UserChangeType changeType) {
    sysUserService.dao().execute(Sqls.create("INSERT INTO sys_user_archive SELECT @changeType, @archiveTime, su.* FROM sys_user su WHERE su.id = @userId")
        .setParam("changeType", changeType.getCode()).setParam("archiveTime", new Date()).setParam("userId", userId));
  }

  public static SysUserService sysUserService;
  public static SysRoleService sysRoleService;
  public static ViService<MemberChangeRecord> recordViService;

  static {
    // The services are resolved once, during class initialisation, so ViResource.ioc must be ready
    // before the first constant is used.
    sysUserService = ViResource.ioc.getByType(SysUserService.class);
    sysRoleService = ViResource.ioc.getByType(SysRoleService.class);
    recordViService = ViResource.ioc.getByType(ViServiceImpl.class);
  }

  /**
   * A null flag counts as false, and the null check avoids unboxing a null Boolean. When the flag
   * is true, welfareMember is set to WelfareMemberMode.NONE's code.
   */
  public static void updateWelfareMember(MemberChangeRecord record) {
    if (null != record.getUpdateWelfareMember() && record.getUpdateWelfareMember()) {
      //修改福利会会员类型
      sysUserService.update(Chain.make("welfareMember", WelfareMemberMode.NONE.getCode()),
          Cnd.where("id", "=", record.getUserId()));
    }
  }

  /**
   * Writes only the memberStatus column of the single user matched by id.
   */
  public static void updateMemberStatus(MemberStatus status, String userId) {
    sysUserService.update(Chain.make("memberStatus", status.getCode()),
        Cnd.where("id", "=", userId));
  }

  /**
   * Receives the approved record and updates the user it names, using getUserId and, for some
   * types, the unit and union fields.
   */
  public abstract void change(MemberChangeRecord record);

  private int changeType;

  public int getChangeType() {
    return this.changeType;
  }

}
