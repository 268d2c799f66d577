/*
 * Wraps a list of MS1ArtistInfo entries that starts empty rather than null and that setArtists
 * replaces whole.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 艺人信息列表
 * 
 *
 */
public class MS1ArtistInfoList {
	private List<MS1ArtistInfo> artists = new ArrayList<MS1ArtistInfo>();

	public List<MS1ArtistInfo> getArtists() {
		return artists;
	}

	public void setArtists(List<MS1ArtistInfo> artists) {
		this.artists = artists;
	}

}
