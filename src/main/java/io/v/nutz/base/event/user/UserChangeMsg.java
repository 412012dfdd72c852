/*
 * Holds one user change event (the affected user ids, a type code, and the units before and
 * after), set only through the constructor and with no accessors.
 */
package io.v.nutz.base.event.user;

import java.util.List;

public class UserChangeMsg {

    private List<String> userIds;
    private int type;
    private String originUnitId;
    private String currentUnitId;

    public UserChangeMsg(List<String> userIds, int type, String originUnitId, String currentUnitId) {
        this.userIds = userIds;
        this.type = type;
        this.originUnitId = originUnitId;
        this.currentUnitId = currentUnitId;
    }
}
