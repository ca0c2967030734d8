/*
 * A full-screen, titleless, transparent dialog that inflates a shared shell layout with a
 * container and a close button, scales the shell by XDView's transform scale, and redirects every
 * setContentView and addContentView call into that container. The container exists only after
 * onCreate has run, which happens on the first show or create, so content set before then is
 * dropped.
 */
package com.xd.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.utils.DensityUtil;

public class XDDialog extends Dialog {

	public XDDialog(Context context) {
		super(context, android.R.style.Theme_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		if(null != window) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.setBackgroundDrawableResource(android.R.color.transparent);
		}
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The shell is set through super.setContentView because the overrides below look for a
		// container that is not there yet.
		super.onCreate(savedInstanceState);
		//dialog 布局
		super.setContentView(Res.layout(getContext(), "xdsdk__dialog"));

		//按缩放比例适配窗口大小
		View rootView = findViewById("root");
		if (null != rootView) {
			float scale = XDView.getTransformScale();
			rootView.setScaleX(scale);
			rootView.setScaleY(scale);
			// At scale 1 the window keeps its default size; otherwise it is resized from XDView's
			// window size passed through DensityUtil.dp2px times the scale, e.g. a converted width
			// of 1000 with scale 0.8 gives 800.
			if (scale != 1.0f) {
				WindowManager.LayoutParams attributes = getWindow().getAttributes();
				DisplayMetrics windowSize = XDView.getXDWindowSize();

				attributes.width = (int) (DensityUtil.dp2px(windowSize.widthPixels) * scale);
				attributes.height = (int) (DensityUtil.dp2px(windowSize.heightPixels) * scale);

				getWindow().setAttributes(attributes);
			}
		}

		//关闭按钮
		findViewById("close").setOnClickListener(new View.OnClickListener() {
			// The shell's close button just dismisses the dialog.
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void setContentView(int layoutResID) {
		ViewGroup container = (ViewGroup) findViewById("container");
		if(null != container) {
			// Replacing content clears the container first, whereas addContentView appends to it.
			container.removeAllViews();
			LayoutInflater.from(getContext()).inflate(layoutResID, container);
		}
	}

	@Override
	public void setContentView(View view) {
		ViewGroup container = (ViewGroup) findViewById("container");
		if(null != container) {
			container.removeAllViews();
			container.addView(view);
		}
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		ViewGroup container = (ViewGroup) findViewById("container");
		if(null != container) {
			container.removeAllViews();
			container.addView(view, params);
		}
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		ViewGroup container = (ViewGroup) findViewById("container");
		if(null != container) {
			container.addView(view, params);
		}
	}
	protected View findViewById(String id) {
		return findViewById(Res.id(getContext(), id));
	}
}
