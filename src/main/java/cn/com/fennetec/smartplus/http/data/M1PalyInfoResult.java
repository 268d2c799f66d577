/*
 * Snapshot of a player's state. It is Serializable with a fixed serialVersionUID so it can be
 * passed whole; every field is set through its own accessor, and none is checked.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;

/**
 * What an M1 / MS1 player is playing: state, song, artist, source url and position / length in seconds.
 */
public class M1PalyInfoResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * command and status are free strings; nothing here limits them to known values.
     */
    private String command;
    private String status;
    private String name;
    private String artist;
    private String url;
    /**
     * Both times are ints, so progress needs a cast first: 30 of 240 seconds gives 0 in int
     * division but 0.125 as a double, and a totaltime of 0, the default, would throw on int
     * division.
     */
    private int curtime;
    private int totaltime;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getCurtime() {
        return curtime;
    }

    public void setCurtime(int curtime) {
        this.curtime = curtime;
    }

    public int getTotaltime() {
        return totaltime;
    }

    public void setTotaltime(int totaltime) {
        this.totaltime = totaltime;
    }
}
