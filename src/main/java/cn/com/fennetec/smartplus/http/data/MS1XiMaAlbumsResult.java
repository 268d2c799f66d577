/*
 * One page of an album listing: the totals across all pages, the number of the page returned, and
 * the albums on it, each a nested XiMaAlbumInfo. The counts and the list are independent fields,
 * so nothing here ties albums.size() to total_count or current_page to total_page.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of Ximalaya albums.
 */
public class MS1XiMaAlbumsResult {
    /**
     * All three counts default to 0, so an unfilled reply reads as zero albums on zero pages.
     */
    private int total_count;
    private int total_page;
    private int current_page;
    /**
     * Starts empty and is returned live by getAlbums, so an unset reply iterates as no albums
     * rather than failing on null.
     */
    private List<XiMaAlbumInfo> albums = new ArrayList<XiMaAlbumInfo>();

    public int getTotal_count() {
        return total_count;
    }

    public void setTotal_count(int total_count) {
        this.total_count = total_count;
    }

    public int getTotal_page() {
        return total_page;
    }

    public void setTotal_page(int total_page) {
        this.total_page = total_page;
    }

    public int getCurrent_page() {
        return current_page;
    }

    public void setCurrent_page(int current_page) {
        this.current_page = current_page;
    }

    public List<XiMaAlbumInfo> getAlbums() {
        return albums;
    }

    public void setAlbums(List<XiMaAlbumInfo> albums) {
        this.albums = albums;
    }

    /**
     * An album: title, tags and cover images.
     */
    public static class XiMaAlbumInfo {
        private long id;
        private String title;
        /**
         * tags is one string, not a list; any splitting is up to the reader.
         */
        private String tags;
        private String cover_url_small;
        private String cover_url_large;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTags() {
            return tags;
        }

        public void setTags(String tags) {
            this.tags = tags;
        }

        public String getCover_url_small() {
            return cover_url_small;
        }

        public void setCover_url_small(String cover_url_small) {
            this.cover_url_small = cover_url_small;
        }

        public String getCover_url_large() {
            return cover_url_large;
        }

        public void setCover_url_large(String cover_url_large) {
            this.cover_url_large = cover_url_large;
        }
    }
}
