/*
 * Single touch area that behaves as two buttons: a press in the top eighth of its height is up, in
 * the bottom eighth is down, and anywhere else is ignored. On down the view sets that zone's
 * background and calls the listener's onDown. On release or cancel it restores the default
 * background and calls onUp on the listener of the zone where the press started.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import cn.com.fennetec.smartplus.R;

public class BLRMVoiceControlView extends RelativeLayout{
	
	/**
	 * Zone of the last press: 0 up, 1 down, -1 the middle; release uses it to choose which onUp to
	 * call.
	 */
	private int downType = 0;
	public BLRMVoiceControlView(Context context) {
		super(context);
		init();
	}
	
	public BLRMVoiceControlView(Context context,AttributeSet atts) {
		super(context, atts);
		init();
	}
	
	public BLRMVoiceControlView(Context context,AttributeSet atts,int defStyle) {
		super(context, atts, defStyle);
		init();
	}
		
	private OnButtonTouchListener mUpButton;
	public void setUpBtnTouchListener(OnButtonTouchListener l){
		this.mUpButton = l;
	}
	
	private OnButtonTouchListener mdownButton;
	public void setDownBtnTouchListenner(OnButtonTouchListener l){
		mdownButton = l;
	}
	
	public interface OnButtonTouchListener{
		public void onDown();
		public void onUp();
	}
	
	public void init(){
		setBackgroundResource(R.drawable.vol_default_bg);
		setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// top eighth is volume up, bottom eighth is volume down
					if (event.getY() <= (getHeight()/8)) {
						setBackgroundResource(R.drawable.vol_up_bg);
						if (mUpButton !=null ){
							mUpButton.onDown();
							// downType is recorded only when the matching listener is set.
							downType = 0;
						}
					} else 	if (event.getY() >= (getHeight()/8*7)) {
						setBackgroundResource(R.drawable.vol_down_bg);
						if (mdownButton !=null ){
							mdownButton.onDown();
							downType = 1;
						}
					} else {
						downType = -1;
					} 
					
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Background resets on every release or cancel, even after a press in the
					// middle zone.
					setBackgroundResource(R.drawable.vol_default_bg);
					if (downType == 0) {
						if (mUpButton !=null )mUpButton.onUp();
					} else if (downType == 1){
						if (mdownButton !=null )mdownButton.onUp();
					}
					return true;
				}
				// Returning true for every event, move included, keeps this view the receiver of
				// the gesture, so the release reaches it.
				return true;
			}
		});
	}
}
