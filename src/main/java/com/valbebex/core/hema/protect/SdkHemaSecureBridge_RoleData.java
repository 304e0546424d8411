/*
 * Plain holder for the role details sent in a report. Every attribute is kept as a string, and two
 * enums describe gender and the report event. A new instance starts with an unknown gender and the
 * online event until a caller changes them.
 */
package com.valbebex.core.hema.protect;

public class SdkHemaSecureBridge_RoleData {

    /** 角色ID */
    public String roleId;
    /** 角色名 */
    public String roleName;
    /** 等级 */
    public String roleLevel;
    /** 区服ID */
    public String serverId;
    /** 区服名称 */
    public String serverName;
    /** 余额 */
    public String balance;
    /** 所属帮会 */
    public String partyName;
    /** VIP 等级 */
    public String roleVip;
    /** 战斗力 */
    public String fightingCapacity;
    /** 转生 Code */
    public String reincarnation;
    /** 职业 */
    public String profession;
    /** 性别 */
    public Gender gender = Gender.unknown;
    /** 上报类型 */
    public Event uploadType = Event.online;

    /**
     * 性别
     */
    public enum Gender {
        unknown,
        male,
        female
    }

    /**
     * 上报事件类型
     */
    public enum Event {
        unknown,
        online,
        create,
        levelUp,
        toParty,
        offline,
        other
    }
}
