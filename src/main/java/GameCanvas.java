/*
 * Runs one of two behaviors, picked by bit 0x1000 of mode. With the bit set, keys go to the midlet
 * and a thread updates and repaints about every 50 ms while midlet.started holds. Without it, the
 * thread waits up to timeout ms or until a key release, then hands the mode with 0x0400 added to
 * handleCommand once and ends.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {

  private Penalty midlet;

  private int timeout; //Wait time before a command times out
  private int mode;
  private long time;

  public GameCanvas(Penalty _midlet, int _timeout, int _mode ) {
    super();

    midlet = _midlet;

    mode = _mode;

    timeout = _timeout;
    // Started last, so midlet, mode and timeout are already set when run reads them.
    new Thread( this ).start();

  }

  protected void paint( Graphics g ) {

    midlet.paintScreen( g );

  }

  protected void keyPressed( int keyCode ) 
  {
      if((mode&0x1000) != 0)       midlet.setKey(keyCode);

  }

  protected void keyRepeated( int keyCode ) {}

  protected void keyReleased( int keyCode ) {
    if((mode&0x1000) != 0)    midlet.onKeyReleased(keyCode);
     else

  {                    //If other command, trigger timeout immediately   

    mode = 0x0003;
    
    synchronized ( this ) {
         notifyAll(); 
    }
  }

  }

  public void run() {
    if((mode&0x1000) != 0)
    while ( midlet.started ) {
      if ( midlet.running && !midlet.rendering && !midlet.paused) midlet.update();
        
        repaint( );
        serviceRepaints();

        // time starts at 0, so the first frame never sleeps; after that, a frame that takes 30 ms
        // sleeps 20.
        long dt = System.currentTimeMillis() - time;
        if ( dt < 50 ) {
          try {
            Thread.sleep( 50 - dt );
          }   catch ( Exception e ) {}
        }

        time = System.currentTimeMillis();
      }
    else

    {       //Basically treat all commands as "TIMEOUT"
      synchronized ( this ) {
      try {
        // A key released before this point has set mode 3 already, and its notify is gone.
        if ( mode != 0x0003 ) wait( timeout );
      } catch ( Exception e2 ) {}
      }
      
      midlet.handleCommand(mode|0x0400,false);
      
    }

  }



  public void hideNotify() {
    midlet.setPaused( true );

  }

  public void showNotify() {
    midlet.setPaused( false );

  }



}
