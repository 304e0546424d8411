/*
 * Plain holder for a game role's details. gender defaults to unknown and uploadType to online.
 */
package com.cymetia;

public class CymeTiaRole {
    public String roleId;
    public String roleName;
    public String roleLevel;
    public String profession;
    public Gender gender = Gender.unknown;

    public String balance;
    public String roleVip;
    public String partyName;
    public String reincarnation;
    public String fightingCapacity;

    public String serverId;
    public String serverName;

    public Event uploadType = Event.online;

    /**
     * Tells which event a role upload reports; online is used unless another value is set.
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

    public enum Gender {
        unknown,
        male,
        female
    }
}
