// Stand-in for Google's ads SDK, which cannot be had here: the banner size Main asks for.
package com.google.android.gms.ads;

public final class AdSize {
	/**
	 * BANNER here has no width or height, unlike the SDK's, which fixes its dimensions.
	 */
	public static final AdSize BANNER = new AdSize();
}
