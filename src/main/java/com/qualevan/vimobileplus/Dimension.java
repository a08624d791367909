package com.qualevan.vimobileplus;

/**
 * Immutable width/height pair with static helpers that compute sizes keeping the aspect ratio,
 * using integer division that truncates.
 */
public class Dimension {
	public final int width;
    public final int height;
    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }
    
    /**
     * Shrinks imgSize until both sides fit inside boundary and never enlarges it. Example:
     * 1920x1080 into 320x240 gives width 320 and height 320*1080/1920 = 180, which fits under 240,
     * so the result is 320x180.
     */
    public static Dimension getScaledDimension(Dimension imgSize, Dimension boundary) {

        int original_width = imgSize.width;
        int original_height = imgSize.height;
        int bound_width = boundary.width;
        int bound_height = boundary.height;
        int new_width = original_width;
        int new_height = original_height;

        // first check if we need to scale width
        if (original_width > bound_width) {
            // scale width to fit
            new_width = bound_width;
            // scale height to maintain aspect ratio
            new_height = (new_width * original_height) / original_width;
        }

        // then check if we need to scale even with the new height
        if (new_height > bound_height) {
            // scale height to fit instead
            new_height = bound_height;
            // scale width to maintain aspect ratio
            new_width = (new_height * original_width) / original_height;
        }

        return new Dimension(new_width, new_height);
    }
    
 	/**
 	 * Same computation as getScaledDimension: shrinks only and keeps the aspect ratio.
 	 */
 	public static  Dimension shrinkToFit(Dimension imgSize, Dimension boundary) {
 	  int original_width = imgSize.width;
      int original_height = imgSize.height;
      int bound_width = boundary.width;
      int bound_height = boundary.height;
      int new_width = original_width;
      int new_height = original_height;
      // first check if we need to scale width
      if (original_width > bound_width) {
          //shrink width
          new_width = bound_width;
          //shrink height to maintain aspect ratio
          new_height = (new_width * original_height) / original_width;
      }
     // then check if we need to scale even with the new height
      if (new_height > bound_height) {
          //shrink height to fit
          new_height = bound_height;
          //shrink width to maintain aspect ratio
          new_width = (new_height * original_width) / original_height;
      }
       	   return new Dimension(new_width, new_height);
  	}

    /**
     * Enlarges the width to the boundary, caps the height if it then overflows, and finally passes
     * the result through getScaledDimension. Example: 160x90 into 320x240 gives 320x180.
     */
    public static  Dimension scaleToFit(Dimension imgSize, Dimension boundary){
    	int original_width = imgSize.width;
        int original_height = imgSize.height;
        // A zero side would be a divisor below, so such sizes return 0x0 instead.
        if(original_width ==0||original_height==0){
        	 return new Dimension(0, 0);
        }
        int bound_width = boundary.width;
        int bound_height = boundary.height;
        int new_width = original_width;
        int new_height = original_height;
       // first check if we need to scale width
        if (original_width < bound_width) {
            //scale width to fit
            new_width = bound_width;
            //scale height to maintain aspect ratio
            new_height = (new_width * original_height) / original_width;
        }
       // then check if we need to scale even with the new height
        if (new_height > bound_height) {
            //scale height to fit
            new_height = bound_height;
            //scale width to maintain aspect ratio
            new_width = (new_height * original_width) / original_height;
        }
	 return getScaledDimension(new Dimension(new_width, new_height),boundary);
}

}
