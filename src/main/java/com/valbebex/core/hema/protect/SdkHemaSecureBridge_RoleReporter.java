/*
 * Converts a game's role report into a CymeTiaRole and passes it to CymeTia.onUpRole. The short
 * overload fills all optional fields and the callback with null. The long overload turns null
 * strings into empty strings and the numeric level into text, and it maps the event and sex
 * strings to enum values.
 */
package com.valbebex.core.hema.protect;

import android.content.Context;
import android.util.Log;

import com.valbebex.SdkHemaSecureProxy;
import com.cymetia.CymeTia;
import com.cymetia.CymeTiaRole;

public class SdkHemaSecureBridge_RoleReporter {

    private static final String TAG = "SdkHemaSecureBridge_Role";

    public static void report(Context context,
                              String roleId, String roleName, int roleLevel,
                              String serverId, String serverName, String eventType) {
        // The eight trailing nulls fill balance through sex and the callback, so this form sends
        // no extra details and notifies no callback.
        report(context, roleId, roleName, roleLevel, serverId, serverName, eventType,
                null, null, null, null, null, null, null, null);
    }

    public static void report(Context context,
                              String roleId, String roleName, int roleLevel,
                              String serverId, String serverName, String eventType,
                              String balance, String partyName, String roleVip,
                              String fightingCapacity, String reincarnation,
                              String profession, String sex,
                              SdkHemaSecureProxy.RoleReportCallback callback) {
        Log.i(TAG, "reportRole: roleId=" + roleId + " roleName=" + roleName
                + " level=" + roleLevel + " server=" + serverName + " event=" + eventType
                + " vip=" + roleVip + " fight=" + fightingCapacity
                + " profession=" + profession);

        try {
            CymeTiaRole role = new CymeTiaRole();
            role.roleId = nullToEmpty(roleId);
            role.roleName = nullToEmpty(roleName);
            // An int level of 35 is sent as "35".
            role.roleLevel = String.valueOf(roleLevel);
            role.serverId = nullToEmpty(serverId);
            role.serverName = nullToEmpty(serverName);
            role.balance = nullToEmpty(balance);
            role.partyName = nullToEmpty(partyName);
            role.roleVip = nullToEmpty(roleVip);
            role.fightingCapacity = nullToEmpty(fightingCapacity);
            role.reincarnation = nullToEmpty(reincarnation);
            role.profession = nullToEmpty(profession);
            role.uploadType = mapEventType(eventType);
            role.gender = mapGender(sex);

            CymeTia.getInstance().onUpRole(role);
            Log.i(TAG, "CymeTia.onUpRole() 已调用, uploadType=" + role.uploadType);
        } catch (Exception e) {
            Log.e(TAG, "CymeTia 角色上报异常: " + e.getMessage(), e);
        }

        // The callback runs after the attempt whether or not the mapping or onUpRole threw,
        // because the catch only logs.
        if (callback != null) callback.onSuccess();
    }

    /**
     * Matching is exact and case-sensitive: "upgrade" maps to levelUp, "enter" to online and
     * "exit" to offline. Values such as "Create", "levelUp" or null fall through to other.
     */
    private static CymeTiaRole.Event mapEventType(String eventType) {
        if (eventType == null) return CymeTiaRole.Event.other;
        switch (eventType) {
            case "create": return CymeTiaRole.Event.create;
            case "upgrade": return CymeTiaRole.Event.levelUp;
            case "enter": return CymeTiaRole.Event.online;
            case "exit": return CymeTiaRole.Event.offline;
            default: return CymeTiaRole.Event.other;
        }
    }

    /**
     * Only the exact strings "male" and "female" are recognized, and null or any other value gives
     * unknown.
     */
    private static CymeTiaRole.Gender mapGender(String sex) {
        if (sex == null) return CymeTiaRole.Gender.unknown;
        switch (sex) {
            case "male": return CymeTiaRole.Gender.male;
            case "female": return CymeTiaRole.Gender.female;
            default: return CymeTiaRole.Gender.unknown;
        }
    }

    /**
     * Lets every optional field reach the role object as "" instead of null.
     */
    private static String nullToEmpty(String s) {
        return s != null ? s : "";
    }
}
