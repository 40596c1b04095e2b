package com.prilano.sport.content;

/**
 * Restricts the implementing class to listen to a few straightforward changes in the immediate screen.
 */
public interface OnImmediateScreenChangeListener {

	/**
	 * Called when entering the immediate screen.
	 */
	void onImmediateScreenEnter();

	/**
	 * Called when exiting the immediate screen.
	 */
	void onImmediateScreenExit();
}
