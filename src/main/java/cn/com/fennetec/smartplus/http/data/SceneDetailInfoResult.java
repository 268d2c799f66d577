/*
 * Response wrapper that adds one scene detail to the result fields inherited from BaseResult; the
 * detail is null until set.
 */
package cn.com.fennetec.smartplus.http.data;

public class SceneDetailInfoResult extends BaseResult {

	private SceneDetailInfo scenedetail;

	public SceneDetailInfo getScenedetail() {
		return scenedetail;
	}

	public void setScenedetail(SceneDetailInfo scenedetail) {
		this.scenedetail = scenedetail;
	}
	
}
