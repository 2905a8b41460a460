package net.pritenia.adaptation.uial;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * Helper animations for the screens.
 */
public class MHAnimationsHelpController {

	/**
	 * Turns a view round its centre until stopped: the sign of work in progress.
	 */
	public static class MHRotationIllusion {
		private final View iView;

		public MHRotationIllusion(View aView) {
			iView = aView;
		}

		public void start() {
			RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotation.setDuration(1000);
			rotation.setRepeatCount(Animation.INFINITE);
			rotation.setInterpolator(new LinearInterpolator());
			iView.startAnimation(rotation);
		}

		public void stop() {
			iView.clearAnimation();
		}
	}
}
