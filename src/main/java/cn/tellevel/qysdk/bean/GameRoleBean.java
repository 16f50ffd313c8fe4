/*
 * Holds a game role's attributes as strings, plus a createRole flag. The class is plain getters
 * and setters with no validation. Every string starts as "", so getters return empty text rather
 * than null until set. A setter still accepts null, and the getter then returns null.
 */
package cn.tellevel.qysdk.bean;

/**
 * 游戏角色信息，字段名即上报参数名
 */
public class GameRoleBean {

    /**
     * Role and server ids are strings, so values such as "10086" or "1" are never parsed or
     * range-checked here.
     */
    private String gameRoleID = "";
    private String serverID = "";
    private String serverName = "";
    private String gameRoleName = "";
    /**
     * level stays a string, for example "12" as the example game sets it; no numeric check is
     * made.
     */
    private String level = "";
    private String vipLevel = "";
    /**
     * gameBalance and gameRolePower are free text, so a number sent in any format passes through
     * unchanged.
     */
    private String gameBalance = "";
    private String partyName = "";
    private String partyId = "";
    /**
     * No date or time format is enforced; whatever string is set is returned as is.
     */
    private String roleCreateTime = "";
    private String gameRoleGender = "";
    private String gameRolePower = "";
    private String partyRoleId = "";
    private String partyRoleName = "";
    private String professionId = "";
    private String profession = "";
    /**
     * The friend list is a single string; any structure inside it is up to whoever fills it.
     */
    private String friendlist = "";
    /**
     * Defaults to false; only setCreateRole changes it.
     */
    private boolean createRole;

    public String getGameRoleID() {
        return gameRoleID;
    }

    public void setGameRoleID(String gameRoleID) {
        this.gameRoleID = gameRoleID;
    }

    public String getServerID() {
        return serverID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getGameRoleName() {
        return gameRoleName;
    }

    public void setGameRoleName(String gameRoleName) {
        this.gameRoleName = gameRoleName;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
    }

    public String getGameBalance() {
        return gameBalance;
    }

    public void setGameBalance(String gameBalance) {
        this.gameBalance = gameBalance;
    }

    public String getPartyName() {
        return partyName;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public String getPartyId() {
        return partyId;
    }

    public void setPartyId(String partyId) {
        this.partyId = partyId;
    }

    public String getRoleCreateTime() {
        return roleCreateTime;
    }

    public void setRoleCreateTime(String roleCreateTime) {
        this.roleCreateTime = roleCreateTime;
    }

    public String getGameRoleGender() {
        return gameRoleGender;
    }

    public void setGameRoleGender(String gameRoleGender) {
        this.gameRoleGender = gameRoleGender;
    }

    public String getGameRolePower() {
        return gameRolePower;
    }

    public void setGameRolePower(String gameRolePower) {
        this.gameRolePower = gameRolePower;
    }

    public String getPartyRoleId() {
        return partyRoleId;
    }

    public void setPartyRoleId(String partyRoleId) {
        this.partyRoleId = partyRoleId;
    }

    public String getPartyRoleName() {
        return partyRoleName;
    }

    public void setPartyRoleName(String partyRoleName) {
        this.partyRoleName = partyRoleName;
    }

    public String getProfessionId() {
        return professionId;
    }

    public void setProfessionId(String professionId) {
        this.professionId = professionId;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public String getFriendlist() {
        return friendlist;
    }

    public void setFriendlist(String friendlist) {
        this.friendlist = friendlist;
    }

    /**
     * The example game prints this value in its role-upload success callback.
     */
    public boolean isCreateRole() {
        return createRole;
    }

    public void setCreateRole(boolean createRole) {
        this.createRole = createRole;
    }
}
