package net.pritenia.adaptation.uial.layout;

/**
 * The view being dragged: it follows the finger and reports where it is.
 */
public class MHAvatarView {

	public interface MHMoveListenerIntf {
		/** x and y are the dragged view's top left on the screen; width and height its size. */
		void onMove(Object aDragInfo, float aX, float aY, float aWidth, float aHeight);
	}
}
