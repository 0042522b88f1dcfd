/*
 * Carries one game role's server and character details, checks that its four identifying strings
 * are present, and flattens itself into a map with nulls replaced by empty strings.
 */
package com.minolia.overseas.data;

import android.text.TextUtils;
import android.util.ArrayMap;

import java.util.Map;

public class RoleInfo {
    private String serverId;// 游戏服务器ID
    private String serverName;// 游戏服务器名
    private String roleId;// 游戏角色 ID
    private String roleName;// 游戏角色名称
    private int roleLevel;// 角色等级
    private int vipLevel;// VIP等级
    /**
     * Free-form extra data; isEmpty does not check it.
     */
    private String roleExpand;// 扩展参数

    /**
     * Stores values as given; nothing is checked here, so call isEmpty before relying on the ids.
     */
    public RoleInfo(String serverId, String serverName, String roleId, String roleName, int roleLevel, int vipLevel, String roleExpand) {
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.vipLevel = vipLevel;
        this.roleExpand = roleExpand;
    }

    /**
     * True for null or when any of server id, server name, role id or role name is null or empty;
     * the levels and roleExpand are never checked, so a role at level 0 still counts as present.
     */
    public static boolean isEmpty(RoleInfo info) {
        if (info == null)
            return true;
        if (TextUtils.isEmpty(info.getServerId())
                || TextUtils.isEmpty(info.getServerName())
                || TextUtils.isEmpty(info.getRoleId())
                || TextUtils.isEmpty(info.getRoleName()))
            return true;
        return false;
    }

    public String getRoleExpand() {
        return roleExpand;
    }

    public String getRoleId() {
        return roleId;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    /**
     * Setters change this instance in place; a map already built by toMap keeps the old values.
     */
    public void setRoleExpand(String roleExpand) {
        this.roleExpand = roleExpand;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    /**
     * Builds a new ArrayMap with seven keys; null strings become empty strings and the two levels
     * are boxed Integers. For example, roleExpand null and roleLevel 12 give "roleExpand" -> ""
     * and "roleLevel" -> 12.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> params = new ArrayMap<>();
        params.put("serverId", serverId == null ? "" : serverId);
        params.put("serverName", serverName == null ? "" : serverName);
        params.put("roleId", roleId == null ? "" : roleId);
        params.put("roleName", roleName == null ? "" : roleName);
        params.put("roleLevel", roleLevel);
        params.put("vipLevel", vipLevel);
        params.put("roleExpand", roleExpand == null ? "" : roleExpand);

        return params;
    }

    @Override
    public String toString() {
        // Prints nulls as the text null, unlike toMap.
        return "RoleInfo{" +
                "serverId='" + serverId + '\'' +
                ", serverName='" + serverName + '\'' +
                ", roleId='" + roleId + '\'' +
                ", roleName='" + roleName + '\'' +
                ", roleLevel=" + roleLevel +
                ", vipLevel=" + vipLevel +
                ", roleExpand='" + roleExpand + '\'' +
                '}';
    }
}
