/*
 * Wraps a list of MS1XiamiAlbumsInfo entries that starts empty rather than null; setAlbums
 * replaces the list object itself.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 虾米专辑 列表信息
 * 
 *
 */
public class MS1XiamiAlbumListInfo {
	private List<MS1XiamiAlbumsInfo> albums = new ArrayList<MS1XiamiAlbumsInfo>();

	public List<MS1XiamiAlbumsInfo> getAlbums() {
		return albums;
	}

	public void setAlbums(List<MS1XiamiAlbumsInfo> albums) {
		this.albums = albums;
	}


}
