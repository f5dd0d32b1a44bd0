/*
 * Shows one image full screen from the URL in the "extra_url" intent extra, with pinch zoom
 * provided by PhotoViewAttacher. The image is loaded through Universal Image Loader, and the
 * progress bar stays visible until loading succeeds or fails. A failure shows a toast for its
 * reason, and a tap on the photo closes the screen. MYTask is a separate AsyncTask that downloads
 * a URL with HttpClient and puts the decoded Bitmap straight into the same view.
 */
package com.talmelia.mobileoa.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.talmelia.mobileoa.R;
import com.talmelia.mobileoa.baseactivity.BaseActivity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageShowActivity extends BaseActivity {

	private PhotoViewAttacher mAttacher;
	private ImageView mImageView;

	private String mImageUrl;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details_imageshow);
		// initView must run first, because the loading callbacks use progressBar and mAttacher.
		initView();
		initData();
	}

	private void initData() {
		// The extra must be present, since the trim call needs a non-null string.
		mImageUrl = getIntent().getStringExtra("extra_url");
		ImageLoader.getInstance().displayImage(mImageUrl.trim(), mImageView,
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						String message = null;
						switch (failReason.getType()) {
						case IO_ERROR:
							message = "下载错误";
							break;
						case DECODING_ERROR:
							message = "图片无法显示";
							break;
						case NETWORK_DENIED:
							message = "网络有问题，无法下载";
							break;
						case OUT_OF_MEMORY:
							message = "图片太大无法显示";
							break;
						case UNKNOWN:
							message = "未知的错误";
							break;
						}

						Toast.makeText(ImageShowActivity.this, message,
								Toast.LENGTH_SHORT).show();

						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						progressBar.setVisibility(View.GONE);
						// After the bitmap arrives the attacher must recompute its scale and
						// bounds for the new image size.
						mAttacher.update();
					}
				});
	}

	private void initView() {
		mImageView = (ImageView) findViewById(R.id.image);
		// The attacher takes over touch handling on the view for zoom and pan, and a tap on the
		// photo finishes the screen.
		mAttacher = new PhotoViewAttacher(mImageView);
		mAttacher
				.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

					@Override
					public void onPhotoTap(View view, float x, float y) {
						ImageShowActivity.this.finish();
					}
				});
		progressBar = (ProgressBar) findViewById(R.id.loading);
	}

	/**
	 * Downloads the image at params[0] and sets it on mImageView when done.
	 */
	public class MYTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// 下载图片
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(params[0]);
			Bitmap bitmap = null;
			try {
				// 执行httpget方法，返回HttpResponse对象
				HttpResponse httpResponse = httpClient.execute(httpGet);
				// 获得状态码
				int state = httpResponse.getStatusLine().getStatusCode();
				// Any status other than 200, or any exception, leaves bitmap null, so
				// onPostExecute sets null and clears the view.
				if (state == HttpStatus.SC_OK) {
					// 获得响应实体
					HttpEntity httpEntity = httpResponse.getEntity();

					// The whole response body is held in memory before decoding.
					byte[] data = EntityUtils.toByteArray(httpEntity);
					// 将二进制数据生成Bitmap
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			} catch (Exception e) {
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			mImageView.setImageBitmap(result);
		}
	}
}
