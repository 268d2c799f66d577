/*
 * Five callbacks, each given the frame; the position callback also gets a touch flag, a status
 * byte and the indicator object.
 */
package cn.com.fennetec.smartplus.pull;

public interface PtrUIHandler {

	public void onUIReset(PtrFrameLayout frame);

	public void onUIRefreshPrepare(PtrFrameLayout frame);

	public void onUIRefreshBegin(PtrFrameLayout frame);

	public void onUIRefreshComplete(PtrFrameLayout frame);

	public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator);

}
