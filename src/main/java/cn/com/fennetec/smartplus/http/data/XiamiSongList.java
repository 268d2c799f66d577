package cn.com.fennetec.smartplus.http.data;

/**
 * Songs found by a Xiami song search: the same page of songs as {@link MS1XiamiSongList}.
 */
public class XiamiSongList extends MS1XiamiSongList {
}
