package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Songs found by a Xiami song search.
 */
public class XiamiSongList {
    private int total;
    private List<XiamiSong> songs = new ArrayList<XiamiSong>();

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<XiamiSong> getSongs() {
        return songs;
    }

    public void setSongs(List<XiamiSong> songs) {
        this.songs = songs;
    }

    /**
     * A song found by the search.
     */
    public static class XiamiSong {
        private long song_id;
        private String song_name;
        private String artist_name;
        private String album_name;
        private String album_logo;
        private String listen_file;

        public long getSong_id() {
            return song_id;
        }

        public void setSong_id(long song_id) {
            this.song_id = song_id;
        }

        public String getSong_name() {
            return song_name;
        }

        public void setSong_name(String song_name) {
            this.song_name = song_name;
        }

        public String getArtist_name() {
            return artist_name;
        }

        public void setArtist_name(String artist_name) {
            this.artist_name = artist_name;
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

        public String getListen_file() {
            return listen_file;
        }

        public void setListen_file(String listen_file) {
            this.listen_file = listen_file;
        }
    }
}
