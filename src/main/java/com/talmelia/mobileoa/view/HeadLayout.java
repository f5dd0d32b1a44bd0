/*
 * A header bar view that inflates common_layout into itself and exposes its left, centre and right
 * areas. Every constructor runs init(Context), which inflates the layout and caches the child
 * views, so the setters can be called right after construction. Callers pick a preset with
 * init(headtype), set titles and attach click callbacks, which the views forward to
 * caller-supplied listener interfaces.
 */
package com.talmelia.mobileoa.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmelia.mobileoa.R;

public class HeadLayout extends LinearLayout {

	public HeadLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public HeadLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HeadLayout(Context context) {
		super(context);
		init(context);
	}

	private View mHeader;
	private LinearLayout layout_left;
	private LinearLayout layout_center;
	private LinearLayout layout_right;
	private ImageButton leftimg;
	private TextView lefttext;
	private Button leftbtn;
	private TextView midtext;
	private Button midbtn;
	private Button rightbtn;
	private ImageButton rightimg;

	private void init(Context context) {
		// A null root means the layout_* attributes on common_layout's root element are ignored,
		// and addView gives that root default LinearLayout parameters.
		mHeader = LayoutInflater.from(context).inflate(R.layout.common_layout,
				null);
		this.addView(mHeader);
		initView();
	}

	public static enum headtype {
		Default, RightBtn, LeftAndRight, LeftBtn, AllBtn
	}

	/**
	 * Only Default and AllBtn are handled. RightBtn, LeftAndRight and LeftBtn fall through the
	 * switch and leave every view as inflated, and a null type throws NullPointerException.
	 */
	public void init(headtype type) {
		switch (type) {
		case Default:
			Default();
			break;
		case AllBtn:
			AllBtn();
			break;
		}
	}

	/**
	 * Uses INVISIBLE rather than GONE, so the hidden image and text views keep their space and the
	 * three buttons stay where the layout places them.
	 */
	private void AllBtn() {
		leftimg.setVisibility(INVISIBLE);
		lefttext.setVisibility(INVISIBLE);
		midtext.setVisibility(INVISIBLE);
		rightimg.setVisibility(INVISIBLE);
	}

	private void initView() {
		layout_left = (LinearLayout) mHeader.findViewById(R.id.head_layout_left);
		layout_center = (LinearLayout) mHeader.findViewById(R.id.head_layout_center);
		layout_right = (LinearLayout) mHeader.findViewById(R.id.head_layout_right);
		leftimg = (ImageButton) mHeader.findViewById(R.id.head_img_left);
		lefttext = (TextView) mHeader.findViewById(R.id.head_text_left);
		leftbtn = (Button) mHeader.findViewById(R.id.head_btn_left);
		midtext = (TextView) mHeader.findViewById(R.id.head_text_center);
		midbtn = (Button) mHeader.findViewById(R.id.head_btn_center);
		rightbtn = (Button) mHeader.findViewById(R.id.head_btn_right);
		rightimg = (ImageButton) mHeader.findViewById(R.id.head_img_right);
	}

	/**
	 * GONE takes the centre and right areas and the left image and button out of layout, leaving
	 * the left text as the only visible title, set through setDefaultTitle.
	 */
	private void Default() {
		layout_center.setVisibility(GONE);
		layout_right.setVisibility(GONE);
		leftimg.setVisibility(GONE);
		leftbtn.setVisibility(GONE);
	}
	
	public void setDefaultTitle(String title){
		lefttext.setText(title);
	}
	
	private onLeftButtonClickListener mLeftButtonClickListener;
	private onMidButtonClickListener mMidButtonClickListener;
	private onRightButtonClickListener mRightButtonClickListener;

	/**
	 * Listeners are stored in fields and read at click time. A null listener fails with
	 * NullPointerException only when its button is clicked, and calling this method again replaces
	 * all three listeners.
	 */
	public void setAllBtn(onLeftButtonClickListener leftListener,
			onMidButtonClickListener midListener,
			onRightButtonClickListener rightListener) {
		this.mLeftButtonClickListener = leftListener;
		this.mMidButtonClickListener = midListener;
		this.mRightButtonClickListener = rightListener;
		leftbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLeftButtonClickListener.onLeftClick();
			}
		});
		midbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mMidButtonClickListener.onMidClick();
			}
		});
		rightbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mRightButtonClickListener.onRightClick();
			}
		});
	}
	
	private onImageLeftClickListener monImageLeftClickListener;
	/**
	 * Follows the same pattern for the left image: the listener is read when the image is tapped,
	 * so it must be non-null by then.
	 */
	public void setImgLeft(Drawable drawable,onImageLeftClickListener listener){
		this.monImageLeftClickListener=listener;
		leftimg.setImageDrawable(drawable);
		leftimg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				monImageLeftClickListener.onclick();
			}
		});
	}

	public interface onLeftButtonClickListener {
		/**
		 * 左按钮的点击事件
		 */
		public void onLeftClick();
	}

	public interface onRightButtonClickListener {
		/**
		 * 右按钮的点击事件
		 */
		public void onRightClick();
	}

	public interface onMidButtonClickListener {
		/**
		 * 中间按钮的点击事件
		 */
		public void onMidClick();
	}

	public interface onImageLeftClickListener {
		/**
		 * 左图标的点击事件
		 */
		public void onclick();
	}

	/**
	 * In the Default preset the centre area is GONE, and in AllBtn midtext is INVISIBLE, so this
	 * text shows only when neither preset has been applied.
	 */
	public void setMidTitle(CharSequence str) {
		midtext.setText(str);
	}

}
