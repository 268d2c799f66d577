/*
 * One collection entry: a long id, a name, a logo link and a song count.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * A Xiami collection (play list).
 */
public class MS1XiaMiCollectInfo {
    /**
     * list_id is a long, so ids above the int range fit; the field keeps its underscore name,
     * giving the bean property list_id.
     */
    private long list_id;
    private String collect_name;
    private String collect_logo;
    /**
     * song_count is a stored number that defaults to 0; nothing here counts songs.
     */
    private int song_count;

    public long getList_id() {
        return list_id;
    }

    public void setList_id(long list_id) {
        this.list_id = list_id;
    }

    public String getCollect_name() {
        return collect_name;
    }

    public void setCollect_name(String collect_name) {
        this.collect_name = collect_name;
    }

    public String getCollect_logo() {
        return collect_logo;
    }

    public void setCollect_logo(String collect_logo) {
        this.collect_logo = collect_logo;
    }

    public int getSong_count() {
        return song_count;
    }

    public void setSong_count(int song_count) {
        this.song_count = song_count;
    }
}
