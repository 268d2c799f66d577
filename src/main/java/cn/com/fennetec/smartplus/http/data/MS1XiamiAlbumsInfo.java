/*
 * One album entry: a long id, a name, a logo link and the artist's name.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * A Xiami album.
 */
public class MS1XiamiAlbumsInfo {
    /**
     * album_id is a long that defaults to 0 when unset.
     */
    private long album_id;
    private String album_name;
    private String album_logo;
    /**
     * The artist appears only by name, with no id field to join on MS1ArtistInfo's artist_id.
     */
    private String artist_name;

    public long getAlbum_id() {
        return album_id;
    }

    public void setAlbum_id(long album_id) {
        this.album_id = album_id;
    }

    public String getAlbum_name() {
        return album_name;
    }

    public void setAlbum_name(String album_name) {
        this.album_name = album_name;
    }

    public String getAlbum_logo() {
        return album_logo;
    }

    public void setAlbum_logo(String album_logo) {
        this.album_logo = album_logo;
    }

    public String getArtist_name() {
        return artist_name;
    }

    public void setArtist_name(String artist_name) {
        this.artist_name = artist_name;
    }
}
