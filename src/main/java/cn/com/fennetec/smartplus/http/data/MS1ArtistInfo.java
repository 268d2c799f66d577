/*
 * One artist entry: a numeric id, a display name and a logo link.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * A Xiami artist.
 */
public class MS1ArtistInfo {
    /**
     * Fields and accessors keep the underscores, so the bean properties are named artist_id,
     * artist_name and artist_logo; renaming either side changes those names.
     */
    private long artist_id;
    private String artist_name;
    private String artist_logo;

    public long getArtist_id() {
        return artist_id;
    }

    public void setArtist_id(long artist_id) {
        this.artist_id = artist_id;
    }

    public String getArtist_name() {
        return artist_name;
    }

    public void setArtist_name(String artist_name) {
        this.artist_name = artist_name;
    }

    public String getArtist_logo() {
        return artist_logo;
    }

    public void setArtist_logo(String artist_logo) {
        this.artist_logo = artist_logo;
    }
}
