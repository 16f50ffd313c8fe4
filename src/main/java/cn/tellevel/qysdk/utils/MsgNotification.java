/*
 * Shows a short notification bar across the top of an Activity, with a tap callback. The
 * constructor adds an empty full-width container to the activity's content view and setMessageText
 * stores the text. show then builds a NiftyNotificationView inside that container and plays it.
 * The text is read when show runs, so set it first; the listener is read on each tap, so it may be
 * set before or after show.
 */
package cn.tellevel.qysdk.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.tellevel.qysdk.widgets.niftynotification.Configuration;
import cn.tellevel.qysdk.widgets.niftynotification.Effects;
import cn.tellevel.qysdk.widgets.niftynotification.NiftyNotificationView;

/**
 * 自定义消息通知条
 */
public class MsgNotification {

	/**
	 * Must be an Activity, since init and show both cast it.
	 */
	private Context context;
	private String tipString;
	private TipsOnClickListener clickListener;
	/**
	 * Holds the notification view; each instance adds its own container to the content view.
	 */
	RelativeLayout relativeLayout;
	
	public MsgNotification(Context context) {

		this.context = context;
		init();
	}

	private void init() {
		
		relativeLayout = new RelativeLayout(context);

		FrameLayout.LayoutParams containerParams= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		containerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

		RelativeLayout.LayoutParams  layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeLayout.setLayoutParams(layoutparams);

		// A non-Activity context fails here with ClassCastException, and a missing content view
		// throws just below.
		ViewGroup contentView = ((Activity) context).findViewById(android.R.id.content);
	    if (contentView != null) { 
	    	contentView.addView(relativeLayout, containerParams);
	    } else { throw new IllegalStateException("Unable to find activity content view for MsgNotification"); }		
	}

	// 在代码中动态设置时也调用此方法来设置文本
	public void setMessageText(String s) {

		tipString = s;
	}

	// 生成提示条（含添加布局内）
	public void show() {
		
		// Adding the gravity constants works because CENTER_HORIZONTAL (1) and CENTER_VERTICAL
		// (16) use separate bits, so their sum equals their bitwise OR.
		Configuration config = new Configuration.Builder()
				.setAnimDuration(700)
				.setDispalyDuration(3000)  
				.setBackgroundColor("#FFBDC3C7")		//背景色
				.setTextColor("#FF444444")			//文本色
				.setIconBackgroundColor("#FFFFFFFF")
				.setTextPadding(10)
				.setViewHeight(50)
				.setTextLines(2)
				.setTextGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL)
				.build(); 
	
		
		NiftyNotificationView outView = NiftyNotificationView.build((Activity) context, tipString, Effects.slideIn, relativeLayout, config);
		
	
		outView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A bar with no listener set does nothing when tapped.
				if (clickListener != null) {
					clickListener.onClick();
				}
			}
		});
		
		outView.show();
	}

	public void setOnClickListener(TipsOnClickListener listener) {

		this.clickListener = listener;
	}

	public interface TipsOnClickListener {
		
		void onClick();
	}
}
