/*
 * Drop-down menu with four entries. Each click is mapped to an item of the main_page menu and
 * handed to the parent TabHostActivity's onOptionsItemSelected, so these entries run the same code
 * as the options menu.
 */
package com.talmelia.mobileoa.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import com.talmelia.mobileoa.R;
import com.talmelia.mobileoa.activity.TabHostActivity;

/**
 * “更多”页的菜单，各项交给所在的主界面 TabHostActivity 的菜单处理
 */
public class MorePopupWindow extends PopupWindow implements View.OnClickListener {

	private Activity context;

	public MorePopupWindow(Activity context) {
		super(LayoutInflater.from(context).inflate(R.layout.add_popup_dialog, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.context = context;
		View content = getContentView();
		content.findViewById(R.id.main_menu_signin).setOnClickListener(this);
		content.findViewById(R.id.menu_relogin).setOnClickListener(this);
		content.findViewById(R.id.main_menu_exit).setOnClickListener(this);
		content.findViewById(R.id.menu_delFileAtt).setOnClickListener(this);
		// Being focusable and outside-touchable, with a background set, lets a touch outside
		// dismiss the window.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0));
	}

	public void showPopupWindow(View parent) {
		// The same call both opens and closes the menu.
		if (isShowing()) {
			dismiss();
		} else {
			showAsDropDown(parent);
		}
	}

	@Override
	public void onClick(View v) {
		// Any id the switch doesn't match, menu_delFileAtt included, falls through to the
		// delete-attachments item.
		int menuId = R.id.menu_delFileAtt;
		switch (v.getId()) {
		case R.id.main_menu_signin:
			menuId = R.id.menu_signin;
			break;
		case R.id.menu_relogin:
			menuId = R.id.menu_relogin;
			break;
		case R.id.main_menu_exit:
			menuId = R.id.menu_exit;
			break;
		}
		dismiss();
		// This PopupMenu only inflates main_page to obtain real MenuItem objects and is never
		// shown.
		PopupMenu menu = new PopupMenu(context, v);
		// The cast requires this activity's parent to be a TabHostActivity.
		menu.inflate(R.menu.main_page);
		((TabHostActivity) context.getParent()).onOptionsItemSelected(menu.getMenu().findItem(menuId));
	}
}
