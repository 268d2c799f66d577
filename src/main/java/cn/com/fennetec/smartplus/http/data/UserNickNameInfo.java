/*
 * Pairs a user id with that user's nickname and icon.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Nick name and icon of a user.
 */
public class UserNickNameInfo {
    private String userid;
    private String nickname;
    /**
     * icon is kept as a string and passed along unchanged.
     */
    private String icon;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
