/*
 * Holds the logged-in user's tokens, id and name. Unlike the other beans, every field starts as
 * null, so the example's login callback prints "uid=null" when uID was never set.
 */
package cn.tellevel.qysdk.bean;

/**
 * 登录用户信息
 */
public class UserBean {

    private String token;
    private String userToken;
    private String channelToken;
    private String uID;
    private String userName;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getChannelToken() {
        return channelToken;
    }

    public void setChannelToken(String channelToken) {
        this.channelToken = channelToken;
    }

    /**
     * The accessor names getuID and setuID follow the field uID exactly.
     */
    public String getuID() {
        return uID;
    }

    public void setuID(String uID) {
        this.uID = uID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
