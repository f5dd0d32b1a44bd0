/*
 * Builds, without showing it, a loading dialog with a spinning image and a message.
 */
package com.talmelia.mobileoa.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.talmelia.mobileoa.R;

/**
 * 加载中对话框：旋转的图片和提示文字
 */
public class WFProgressDialog {

	public static Dialog createLoadingDialog(Context context, String msg) {
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		// The spin starts when the dialog is built, before it is shown.
		v.findViewById(R.id.img).startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_animation));
		((TextView) v.findViewById(R.id.tipTextView)).setText(msg);
		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		// Not cancelable, so the back key cannot close it; the caller has to dismiss it.
		dialog.setCancelable(false);
		dialog.setContentView(v);
		return dialog;
	}
}
