package com.mivorio.dev628627.app955116;

/**
 * Hands on the generated resource ids that views read by index.
 */
final class ResourceIds
{

	static final class Styleables
	{
		/**
		 * Indexes: 0 flags, 1 height ratio, 2 target id, 3 width ratio.
		 */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}

}
