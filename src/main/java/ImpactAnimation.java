/*
 * Steps kicker sprite 7 or 8, chosen by side, through six key frames, each giving a position, a
 * frame and a delay. start shows the first key frame and loads its delay shifted left 16 bits.
 * Each update subtracts speed from the timer and moves on once the timer goes negative. Reaching
 * the fourth key frame marks the kick and may vibrate.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;

public class ImpactAnimation {
  
  private final static int sideSprites[] = {
            7, 8
  };
    
    private final static int keyFrames[] = {
        // posX posY Fr  Del
        44, 61, 0,  20,
        43, 58, 1,  20,
        42, 54, 2,  10,
        38, 50, 3,  20,
        42, 52, 2,   0,
        44, 53, 0,   0,
    };
    
    private int side;               // Kicker side, index into sideSprites
    private int frame;              // Current key frame index.
    private int speed;              // Time consumed from the timer per tick
    private int timer;              // Time until next keyframe
    private boolean finished;       // Animation completed.
    
     private boolean vibrated;
     
     public void paint(Graphics g)
  {
     
      
      FrameSprite s = Penalty.getSprite(sideSprites[side]);
      if (s != null) s.draw(g);
    
  }
  
  public void update()
  {
      tick();
  }
  
  public void setSide(int theSide)
  {
      side = theSide;
  }
  
  public boolean hasKicked()
  {
      return vibrated;
  }
  
    private void showFrame(int frameIndex)
    {
        int offs = frameIndex * 4;  
        Penalty.getSprite(sideSprites[side]).setPosition(keyFrames[offs],keyFrames[offs + 1]);
        Penalty.getSprite(sideSprites[side]).setFrameIndex(keyFrames[offs + 2]);
        Penalty.getSprite(sideSprites[side]).setVisible(true);
    }
    
   public void start(int timeScale)
   {
       speed = timeScale;
       frame = 0;
       // A delay of 20 becomes 1310720; at a speed of 65536 the timer first goes negative, at
       // -65536, on the 21st tick.
       timer = keyFrames[3] << 16;
       finished = false;
       vibrated = false;        
       showFrame(frame);       
   }
    
   private void tick()
   {
       if(finished)
        return;
       
       timer -= speed;
       
       if(timer < 0 )
       {
           frame++;
           
           if(frame < keyFrames.length/4)
           {
               if(frame == 3)
               {
                   if (!vibrated && Penalty.settings[2]){
						try{
							DeviceControl.startVibra(50,50);
						}catch(Exception e){}			
					}
                   // Set even when settings[2] turns vibration off, so hasKicked reports the kick
                   // either way.
                   vibrated = true;
               }
               
                showFrame(frame);
               //set time 
               timer = keyFrames[frame*4 + 3] << 16;
           }
           else
           {
               // Returns to the last key frame index, 5, which stays shown; later ticks return at
               // once.
               frame--;
               finished = true;
           }
       }
       
   }
  
}
