import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSprite {

  protected int x, y; //location in world coordinates.
  protected boolean visible;
  protected boolean clipped;
  protected int frameIndex; //Currently displayed frame
  protected int frameHeight,frameWidth; //Width and height of a single frame
  
  private int frameCount; //Total frames in sprite image
  Image image;

  /**
  * @param image The Image containing all frames
  * @param frames Total frames in sprite.
  */
  FrameSprite(Image image, int frames) {
    frameCount = frames;
    // All frames are stacked vertically in one image, so frameHeight is the image height divided
    // by the frame count.
    frameHeight = image.getHeight() / frameCount;
    frameWidth = image.getWidth();

    this.image = image;
  }

  /**
  * Change frame to idx-th one, starting from 0
  */
  void setFrameIndex( int idx ) {
    // Index wraps modulo frameCount, so callers may pass any nonnegative counter.
    frameIndex = idx % frameCount;

  }

  /**
  *  Move sprite to x,y
  */
  void setPosition( int x, int y ) {
    this.x = x;
    this.y = y;

    if ( this.y > 128 || (this.y + frameHeight ) < 0  )
      clipped = true;
    else
      clipped = false;
      
      //Clipping is overridden; sprites are never clipped
      clipped = false;

  }

  void setVisible( boolean v ) {
    visible = v;

  }

  void draw( Graphics g ) {
    
    if ( visible && !clipped ) {
      g.setClip(x,y,frameWidth,frameHeight);
      // Image is shifted up by whole frames and the clip rectangle shows only the selected frame,
      // then the clip is reset to the 128x128 screen.
      g.drawImage( image, x, y - frameIndex * frameHeight, Graphics.TOP | Graphics.LEFT);
      g.setClip(0,0,128,128);
    }

  }
}
