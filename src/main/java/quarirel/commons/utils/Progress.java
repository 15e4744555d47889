/*
 * A modal dialog that cannot be cancelled and shows a spinning busy image in an 80 by 80 frame.
 * The constructor builds the view once. show starts the rotation each time the dialog appears, and
 * dismiss closes it, logging errors instead of throwing them. The context passed in must be an
 * Activity, because show casts it to check whether that Activity is finishing.
 */
package quarirel.commons.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import quarirel.commons.R;

public class Progress extends Dialog {

	AnimationDrawable frameAnimation;
	
	private FrameLayout backlayout;
	private FrameLayout whitelayout;
	private ImageView ivBox;
	private Context ctx;
	private ImageView iv;
	 

	 public Progress(Context context){
		 super(context, R.style.CustomDialog);
		 ctx = context;
		 WindowManager.LayoutParams wlmp = getWindow().getAttributes();
		 wlmp.gravity = Gravity.CENTER_HORIZONTAL;
		 
		 getWindow().setAttributes(wlmp);
		 setTitle(null);
		 // With cancelling off, the back button does not close the dialog, so callers must call
		 // dismiss.
		 setCancelable(false);
		 
		 setOnCancelListener(null);
		 
		 backlayout = new FrameLayout(context);
		 
		 
		 FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(80, 80);
		 
		 FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(50, 50);
		 iv = new ImageView(context);
		 
		 layoutParams.gravity = Gravity.CENTER;
		 iv.setLayoutParams(layoutParams);
		 backlayout.addView(iv, params);

		
		 addContentView(backlayout, params);
		 
	}
	
	/**
	 * Returns this so that building and showing can be chained, as in new
	 * Progress(ctx).showThis().
	 */
	public Progress showThis() {
		show();
		return this;
	}

	@Override
	public void show() {
		// A finishing Activity is skipped so no window is shown over it, and the isShowing check
		// keeps repeated calls from restarting the dialog and its animation.
		if (!((Activity)ctx).isFinishing()) {
			if(!isShowing()) {
				try {
					super.show();		
					
					  AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
					  alpha.setDuration(0); // Make animation instant
					  alpha.setFillAfter(true); // Tell it to persist after the animation ends
					  
					  
					  iv.setBackgroundResource(R.drawable.busy);
					  
					  // One full turn about the image centre every 1000 ms, at constant speed,
					  // repeated without end.
					  RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
					          Animation.RELATIVE_TO_SELF, 0.5f);
					  anim.setInterpolator(new LinearInterpolator());
					  anim.setRepeatCount(Animation.INFINITE);
					  anim.setDuration(1000);

					  // Start animating the image
					  iv.setAnimation(anim);
					  iv.startAnimation(anim);
					
					
				} catch (Exception ex) {
				}
			}
		}
	}
	
	@Override
	public void dismiss() {

		try {
			if(frameAnimation!=null) {
				frameAnimation.stop();
			}
			super.dismiss();
		} catch (Exception ex) {
			Log.e("Progress", ex.getMessage()==null?"":ex.getMessage());
		}
	}
	

}
