/*
 * Two-button control built in code: a centered title, an up ImageButton and a down ImageButton. In
 * orientation 0 the buttons sit at the top and bottom; any other orientation puts them at the left
 * and right. Images, margins, sizes, orientation, title and the three backgrounds come from styled
 * attributes, but only in the two-argument constructor. init consumes those fields and
 * setButtonEnable needs the buttons it creates, so every constructor calls them in that order.
 * While enabled, pressing a button swaps the whole view's background to that button's pressed
 * drawable and restores the default on release or cancel.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;

public class BLRMControlBtnView extends RelativeLayout{
	
	
	/**
	 * These drawable defaults apply only to the one- and three-argument constructors; XML
	 * inflation overwrites them with 0 when the attribute is absent.
	 */
	private int UPBUTTON_BG = R.drawable.rm_icon_wind_up;
	private int DOWNBUTTON_BG = R.drawable.rm_icon_wind_down;
	
	private int upButton_marginTop = 0;
	private int upButton_marginBottom = 0;
	private int upButton_marginLeft = 0;
	private int upButton_marginRight = 0;
	private String upButtonStr = "";
	private int upButtonTextSize = 0;
	private int upButtonColor = 0;
	private int upButton_Height = 0;
	private int upButton_Width = 0;
	
	private int downButton_marginTop = 0;
	private int downButton_marginBottom = 0;
	private int downButton_marginLeft = 0;
	private int downButton_marginRight = 0;
	private String downButtonStr = "";
	private int downButtonTextSize = 0;
	private int downButtonColor = 0;
	private int downButton_Height = 0;
	private int downButton_Width = 0;
	
	/**
	 * 0 places the buttons top and bottom; every other value places them left and right.
	 */
	private int orientation = 0;
	
	private ImageButton mPlusBtn = null;
	private ImageButton mDownBtn = null;
	private TextView mTitleView = null;
	private String title;
	
	/**
	 * Whole-view backgrounds shown while the up or the down button is held.
	 */
	private int mUpClickBG = R.drawable.tv_btn_up_bg;
	private int mDownClickBG = R.drawable.tv_btn_low_bg;
	
	/**
	 * Background of the whole view when neither button is held.
	 */
	private int mViewBG = R.drawable.tv_btn_default_bg;
	
	public BLRMControlBtnView(Context context) {
		super(context);
		init(context);
		setButtonEnable(true);
	}
	
	public BLRMControlBtnView(Context context,AttributeSet attrs) {
		super(context, attrs);

		// Attributes are read by raw styleable index, so these indexes must match the order of the
		// declared BLRMControlBtnView attributes.
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.BLRMControlBtnView);
			// A missing image attribute yields 0, which later gives that button a match-parent
			// height and no image.
			UPBUTTON_BG = a.getResourceId(0, 0);
			DOWNBUTTON_BG = a.getResourceId(1, 0);
			
			downButton_marginTop = a.getDimensionPixelSize(11, 0);
			downButton_marginBottom = a.getDimensionPixelSize(9, 0);
			downButton_marginRight = a.getDimensionPixelSize(8, 0);
			downButton_marginLeft = a.getDimensionPixelSize(10, 0);
			downButton_Height = a.getDimensionPixelSize(13, 0);
			downButton_Width = a.getDimensionPixelSize(12, 0);
			
			upButton_marginTop = a.getDimensionPixelSize(2, 0);
			upButton_marginBottom = a.getDimensionPixelSize(4, 0);
			upButton_marginLeft = a.getDimensionPixelSize(5, 0);
			upButton_marginRight = a.getDimensionPixelSize(3, 0);
			upButton_Height = a.getDimensionPixelSize(7, 0);
			upButton_Width = a.getDimensionPixelSize(6, 0);
			
			// A missing orientation attribute yields 0, the top-and-bottom layout.
			orientation = a.getInt(24, 0);
			
			title = a.getString(14);
			
			mViewBG = a.getResourceId(21, R.drawable.tv_btn_default_bg);
			
			mUpClickBG = a.getResourceId(23, R.drawable.tv_btn_up_bg);
			mDownClickBG = a.getResourceId(22, R.drawable.tv_btn_low_bg);
			
			a.recycle();
		}
		// Must run after the attribute reads, because init builds the children from these fields.
		init(context);
		setButtonEnable(true);
	}
	
	public BLRMControlBtnView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		setButtonEnable(true);
	}
	
	public void init(Context context) {
		mPlusBtn = new ImageButton(context);
		mDownBtn = new ImageButton(context);
		// Clearing the buttons' own backgrounds leaves the view's background as the only pressed
		// feedback.
		mPlusBtn.setBackgroundResource(0);
		mDownBtn.setBackgroundResource(0);
		
		// creatTitleView;
		mTitleView = new TextView(context);
		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mTitleView.setLayoutParams(textParams);
		mTitleView.setText(title);
		
		// creatUpImageButton;
		LayoutParams plusParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		if (orientation == 0) {
			plusParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			plusParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		} else {
			plusParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			plusParams.addRule(RelativeLayout.CENTER_VERTICAL);
			
		}
		// With no image the button fills the parent's height; an explicit size below overrides
		// this.
		if (UPBUTTON_BG == 0)
			plusParams.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
		// Explicit size is applied only when both height and width are non-zero, e.g. 40px by 0
		// keeps wrap content.
		if (upButton_Height != 0 && upButton_Width != 0) {
			plusParams.height = upButton_Height;
			plusParams.width = upButton_Width;
		}
		
		plusParams.topMargin = upButton_marginTop;
		plusParams.leftMargin = upButton_marginLeft;
		mPlusBtn.setLayoutParams(plusParams);
		mPlusBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mPlusBtn.setImageResource(UPBUTTON_BG);
		
		// createDownImageButton;
		LayoutParams downParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		if (orientation == 0) {
			downParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			downParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		} else {
			downParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			downParams.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		if (DOWNBUTTON_BG == 0)
			downParams.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
		if (downButton_Width != 0 && downButton_Height != 0) {
			downParams.height =  downButton_Height;
			downParams.width = downButton_Width;
		}
		
		downParams.bottomMargin = downButton_marginBottom;
		downParams.rightMargin = downButton_marginRight;
		mDownBtn.setLayoutParams(downParams);
		mDownBtn.setImageResource(DOWNBUTTON_BG);
		mDownBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		// Title is added first, so the buttons are drawn above it where they overlap.
		addView(mTitleView);
		addView(mPlusBtn);
		addView(mDownBtn);
		this.setBackgroundResource(mViewBG);
	}

	/**
	 * Replaces the button images, not the view background.
	 */
	public void setBackground(int upMore,int upLess){
		mPlusBtn.setImageResource(upMore);
		mDownBtn.setImageResource(upLess);
	}
	
	/**
	 * Each call replaces both buttons' touch listeners. Enabled, they swap the view background on
	 * down, up and cancel. Disabled, the listeners do nothing, so the background stays at its
	 * default while the click listeners still run.
	 */
	public void setButtonEnable(boolean enable) {
		if (enable) {
		mPlusBtn.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					BLRMControlBtnView.this.setBackgroundResource(mUpClickBG);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					BLRMControlBtnView.this.setBackgroundResource(mViewBG);
					break;
				}
				// Returning false leaves the event unconsumed, so the button still handles it and
				// its click listener fires.
				return false;
			}
		});
		mDownBtn.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					BLRMControlBtnView.this.setBackgroundResource(mDownClickBG);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					BLRMControlBtnView.this.setBackgroundResource(mViewBG);
					break;
				}
				return false;
			}
		});
		} else {
			// These no-op listeners return false too, so clicks still reach the buttons; only the
			// background feedback is switched off.
			mPlusBtn.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
			mDownBtn.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		}
	}
	
	
	/**
	 * Takes a string resource id, unlike the attribute title, which is a plain string.
	 */
	public void setTitle(int title) {
		mTitleView.setText(title);
	}
	
	
	/**
	 * Each button keeps a single click listener; a new call replaces the previous one.
	 */
	public void setOnUpClickListener(View.OnClickListener l){
		mPlusBtn.setOnClickListener(l);
	}
	
	public void setOnDownClickListener(View.OnClickListener l){
		mDownBtn.setOnClickListener(l);
	}
}
