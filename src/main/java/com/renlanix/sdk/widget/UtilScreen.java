package com.renlanix.sdk.widget;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

class UtilScreen {
	private static final String TAG = UtilScreen.class.getSimpleName();

    enum AnimType {IN, OUT};
	static AnimationSet buildAnim(String effectName, AnimType animType, long durationMs) {
        AnimationSet anim = new AnimationSet(true);
        if (effectName.equals("fade")) {
            Animation fadeAnim;
            if (animType == AnimType.IN) {
                fadeAnim = new AlphaAnimation(0, 1);
            } else {
                fadeAnim = new AlphaAnimation(1, 0);
            }
            anim.addAnimation(fadeAnim);
        } else if (effectName.equals("re")) {
            if (animType == AnimType.IN) {
                anim.addAnimation(new AlphaAnimation(0, 1));
                anim.addAnimation(new TranslateAnimation(0, 1, 0, 1));
                anim.addAnimation(new RotateAnimation(90, 0));
            } else {
                anim.addAnimation(new AlphaAnimation(1, 0));
                anim.addAnimation(new TranslateAnimation(1, 0, 1, 0));
                anim.addAnimation(new RotateAnimation(0, 90));
            }

        } else if (effectName.equals("jump")) {
            if (animType == AnimType.IN) {
                anim.addAnimation(new AlphaAnimation(0, 1));
                anim.addAnimation(new ScaleAnimation(0.5f, 1, 0.5f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
                anim.setInterpolator(new AccelerateInterpolator(0.5f));
            } else {
                anim.addAnimation(new AlphaAnimation(1, 0));
                anim.addAnimation(new ScaleAnimation(1, 0.5f, 1, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
                anim.setInterpolator(new AccelerateInterpolator(0.5f));
            }
        }
        anim.setDuration(durationMs);
        return anim;
    }


}
