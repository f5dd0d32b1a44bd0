/*
 * Binds User entries into contact rows that show name, phone, English name and a portrait, and
 * passes taps on the row buttons to a caller-supplied IdoCallMSG. The portrait address is rebuilt
 * from the user's portrait link and loaded with Picasso. The result is stored on the User through
 * setPortraitTime: a failure suppresses remote retries on later rebinds for 12 hours, and a
 * success clears the mark. The inflater, the context and the view recycling entry point come from
 * AdapterBaseExt, and this class supplies only getExtView.
 */
package com.talmelia.mobileoa.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.talmelia.mobileoa.R;
import com.talmelia.mobileoa.bean.User;

import java.net.URL;
import java.util.List;

public class UserAdapter extends AdapterBaseExt<User>{

	private Context mcontext;
	private List<User> mList;
	private IdoCallMSG idoCallMSG;
	private DisplayImageOptions options;
	
	private Dialog selDialog;
	
	/**
	 * The same list object is given to the superclass and kept here, so both read the same
	 * entries.
	 */
	public UserAdapter(Context mContext, List<User> mList, IdoCallMSG idoCallMSG) {
		super(mContext, mList);
		mcontext = mContext;
		this.mList = mList;
		this.idoCallMSG = idoCallMSG;
	}

	class Holder {
		TextView userNameTextView;
		TextView userPhoneTextView;
		TextView username_2;
		
		ImageView imageView;
		ImageButton usercall;
		ImageButton usersend;
	}

	@Override
	protected View getExtView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = mLayoutInflater.inflate(R.layout.item, null);
			holder.usercall = (ImageButton) convertView.findViewById(R.id.user_call);
			holder.usersend = (ImageButton) convertView.findViewById(R.id.user_sendmsg);
			holder.userNameTextView = (TextView) convertView
					.findViewById(R.id.username_1);
			holder.userPhoneTextView = (TextView) convertView
					.findViewById(R.id.userphone_1);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.userportrait_1);		
			holder.username_2 = (TextView) convertView
					.findViewById(R.id.username_2);	
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// The User is final because the Picasso callbacks below write its portrait time after the
		// bind returns.
		final User user = mList.get(position);
		holder.userNameTextView.setText(user.getUsername());
		holder.userPhoneTextView.setText(user.getCellphone());
		holder.username_2.setText(user.getEnglishName());
		
		// The number is captured now, so each button acts on the user this row was last bound to.
		final String cellPhone = user.getCellphone();
		
		// Any exception while building or loading the URL leaves the placeholder in this row; the
		// call and message buttons below are still wired.
		String tmpImageUrl = user.getPortrait();
		try {
			URL rUrl = new URL(tmpImageUrl);
			String queryString = rUrl.getQuery();
			int port = rUrl.getPort();
			String realImageUrl;
			
			// The photo id is the last query parameter value of the portrait URL
			if (-1 != port) {
				realImageUrl = rUrl.getProtocol() 
						+ "://" 
						+ rUrl.getHost()
						+ ":"
						+ rUrl.getPort()
						+ "/hrinfophoto/l/"
						+ queryString.substring(queryString.lastIndexOf("=") + 1)
						+ ".jpg";
			} else {
				realImageUrl = rUrl.getProtocol() 
						+ "://" 
						+ rUrl.getHost()
						+ "/hrinfophoto/l/"
						+ queryString.substring(queryString.lastIndexOf("=") + 1)
						+ ".jpg";
			}
			Log.e("TEST", String.valueOf(position)+"---"+realImageUrl);
			
			// A recent load failure (within 12 hours) skips the remote request
			if (user.getPortraitTime() != 0 && System.currentTimeMillis() - user.getPortraitTime() <= 43200000) {
				// Going through Picasso instead of setting the drawable directly also replaces any
				// pending request on this recycled ImageView with the one for the current user.
				Picasso.with(mContext)
					.load("file://xx_xf_fefe_.jpg")
					.resize(200, 200)
					.centerInside()
					.placeholder(R.drawable.monkey_true)
					.error(R.drawable.monkey_true)
					.into(holder.imageView, new Callback() {
						@Override
						public void onSuccess() {
							user.setPortraitTime(0L);
						}
						@Override
						public void onError() {
							// This load always fails; the real URL's failure time stays, so the
							// portrait is requested again 12 hours after it.
						}
					});
			} else {
				Picasso.with(mContext)
				.load(realImageUrl)
				.resize(200, 200)
				.centerInside()
				.placeholder(R.drawable.monkey_true)
				.error(R.drawable.monkey_true)
				.into(holder.imageView, new Callback() {
					@Override
					public void onSuccess() {
						user.setPortraitTime(0L);
					}
					@Override
					public void onError() {
						// Recording the time sends the next bind within 12 hours down the branch
						// above.
						user.setPortraitTime(System.currentTimeMillis());
					}
				});
			}
		} catch (Exception e) {
			// No portrait for this user: the recycled row drops the previous user's request and image.
			Picasso.with(mContext).cancelRequest(holder.imageView);
			holder.imageView.setImageResource(R.drawable.monkey_true);
		}
		
		// The listeners are replaced on every bind so that a recycled row never dials the previous
		// user. When idoCallMSG is null, both buttons do nothing.
		holder.usercall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (idoCallMSG != null) {
					idoCallMSG.doCallMSG(Intent.ACTION_CALL,cellPhone);
				}
			}
		});
		
		holder.usersend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (idoCallMSG != null) {
					idoCallMSG.doCallMSG(Intent.ACTION_SENDTO,cellPhone);
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * The implementer gets Intent.ACTION_CALL or Intent.ACTION_SENDTO and the raw cellphone
	 * string, and builds and starts any intent itself.
	 */
	public interface IdoCallMSG{
		void doCallMSG(String action,String telnumber);
	}
}
