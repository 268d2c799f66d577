/*
 * Wraps a list of MS1XiaMiCollectInfo entries that starts empty, not null; setCollects stores the
 * given list itself, null included.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 虾米精选集 列表信息
 *
 */
public class MS1XiaoMiCollectListInfo {
	private List<MS1XiaMiCollectInfo> collects = new ArrayList<MS1XiaMiCollectInfo>();

	public List<MS1XiaMiCollectInfo> getCollects() {
		return collects;
	}

	public void setCollects(List<MS1XiaMiCollectInfo> collects) {
		this.collects = collects;
	}


}
