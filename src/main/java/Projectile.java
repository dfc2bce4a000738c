/*
 * Moves ball sprite 0 from a start point to an end point and then, if asked, bounces it, as a
 * small state machine. launch stores the path and enters flight. Each update runs stepFlight or
 * stepBounce, and when one returns false, setState runs exitState, switches state, then runs
 * applyState to go to bounce or idle. The bounce rests on the posX and posY where the flight
 * stopped.
 */
import javax.microedition.lcdui.Graphics;

public class Projectile {
  
   final int PROJ_IDLE    = 0;
   final int PROJ_FLIGHT  = 1;
   final int PROJ_BOUNCE  = 2;

  
  private int state;
  
  //Position
  private int startX; 
  private int startY; 
  private int posX;
  private int posY; 
  
  //Flight params
  private int deltaX;
  private int deltaY;
  private int distance; //overall
  private int travelled;
  private int speed;
  private int bend;
  private boolean bounce; //bounce after the flight
  
  //bounce variables
  private int arcHeight;
  private int arcAmplitude;
  private int bounceCount;
  private int bounceIndex;
  private boolean upward;
  private int slideStep;
  private int totalSteps;
  private int stepIndex;
  
  //Anim variables
  private int frameBase;
  private int frameCounter;
  private int frameStep;
    
  public void paint(Graphics g)
  {
     
      
      FrameSprite s = Penalty.getSprite(0);
      if (s != null) s.draw(g);
    
  }
  
  public void update()
  {
      updateState();
  }
  
  
  private void setState(int _state)
  {
      exitState();
      state = _state;
      applyState();
  }
  
  private void applyState()
  {
      switch(state)
      {
        case PROJ_IDLE:

            break;

        case PROJ_FLIGHT:
            Penalty.getSprite(0).setVisible(true);
            break;
            
        case PROJ_BOUNCE:
            setupBounce();
            break;
      
      }
  }
  
  private void exitState()
  {
      switch(state)
      {
        case PROJ_IDLE:
            break;

        case PROJ_FLIGHT:
            
            break;
      
      }
  }
  
  private void updateState()
  {
      switch(state)
      {

        case PROJ_FLIGHT:
            if(!stepFlight())
            if(bounce) setState(PROJ_BOUNCE);
            else setState(PROJ_IDLE);

            break;
            
        case PROJ_BOUNCE:
            if(!stepBounce())
            setState(PROJ_IDLE);

            break;        
      }
    
  }
  
  public boolean isFlying()
  {
      return state == PROJ_FLIGHT;
  }
  
  public int distance(int x1, int y1, int x2, int y2)
  {
      int dx = x2 - x1;
      int dy = y2 - y1;
      return Penalty.intSqrt(dx * dx + dy * dy);
  }
  
  /**
   * The start and end points must differ: a zero distance makes the divisions in stepFlight throw
   * ArithmeticException.
   */
  public void launch(int sx,int sy,int ex,int ey,int sp,int bnd,boolean _bounce)
  {
      startX = sx;
      startY = sy;
      speed = sp;
      bend = bnd;
      bounce = _bounce;
      
      deltaX = ex - sx;
      deltaY = ey - sy;
      
      distance = Penalty.intSqrt( deltaX * deltaX + deltaY * deltaY);

      travelled = 0;
      
      frameCounter = 0;
      frameStep = sp;
      
      if(frameStep > 8) frameStep = 8;
      
      // The animation rate is speed capped at 8, divided by 4, in 16.16 form; speed 8 gives
      // 131072, two frames per tick.
      frameStep = (frameStep << 16 )/4;
  
      //setState TO FLIGHT
      setState(PROJ_FLIGHT);
      
  }
  
  private boolean stepFlight()
  {
       
       // The angle runs from 0 to about 102943 as travelled reaches distance; the sine, shifted
       // down 16, is the fraction of each delta covered.
       posX = startX + ((deltaX * Penalty.fixedSin((102943/distance)*travelled)) >> 16);
       posY = startY + ((deltaY * Penalty.fixedSin((102943/distance)*travelled)) >> 16);

       //horizontal bend
       posX += ( bend * Penalty.fixedSin((205887/distance)*travelled) ) >> 16;

       
       //UPDATE SPRITE
       Penalty.getSprite(0).setPosition(posX, posY);
       // Splits the path into thirds that use frame sets 0, 3 and 6; with distance 60 and
       // travelled 30, 3276*30>>16 is 1, so the base is 3.
       frameBase = ( (((196608/distance)*travelled) >> 16) * 3);
       int currentFrame = ( (frameCounter >> 16) % 3);
       
       Penalty.getSprite(0).setFrameIndex(frameBase + currentFrame );
       frameCounter += frameStep;
       

       //UPDATE STATE
       
       travelled += speed;
       
       if(travelled >= distance) return false;
             
       return true;
  }
  
  private void setupBounce()
  {
       // Height of the first drop: with posY 13, 30*19945>>16 is 9, so arcHeight is 43-22, or 21.
       arcHeight = 43 - (posY + (((43-posY) * 19945) >> 16));  
       bounceCount  = 4;
       bounceIndex= 0;
       upward = false;
       // distance is reused as the length of each half-bounce, 12 units, so the flight length is
       // gone from here on.
       distance = bounceCount * 3;
       travelled = 0;
       arcAmplitude = ( Penalty.fixedSin(102943 + (102943/bounceCount)*bounceIndex) * arcHeight) >> 16;
       
      if(speed > 8)
      {
         speed = 8; 
      }
       
       if(deltaX < 0)
       {
        // Slides toward x 25 for leftward shots or toward 98 for rightward ones, by at most speed,
        // and goes the other way when bend has the same sign as deltaX.
        slideStep = -Math.min(speed , posX - 25);
        
         if(bend < 0) slideStep = -slideStep;
         
       }
       else if (deltaX == 0)
       {        
         slideStep = 0;
       } 
       else
       {
         slideStep = Math.min(speed , 98 - posX);
         
         if(bend > 0) slideStep = -slideStep;
       }
       
       totalSteps = distance*bounceCount;
       stepIndex = 0;
  }
  
    /**
     * Draws one point of a half-bounce: x slides by a sine of stepIndex over totalSteps, with
     * 32768 added so the shift rounds, and y moves from posY plus arcHeight by up to arcAmplitude.
     */
    private boolean stepBounce()
    {
       //bounce, drawn relative to the landing position
       int x = posX + (( (Penalty.fixedSin((102943/totalSteps)*stepIndex) * slideStep) + 32768) >> 16);
       stepIndex++;
       int y;
       if(upward)
       {
            y = posY + arcHeight - ( (Penalty.fixedSin((102943/distance)*travelled) * arcAmplitude) >> 16 );
       }
       else
       {
            y = posY + arcHeight - ( (Penalty.fixedSin((102943/distance)*(distance - travelled)) * arcAmplitude) >> 16 );
       }
  
       
       Penalty.getSprite(0).setPosition(x, y);
       
       int currentFrame = ( (frameCounter >> 16) % 3 );       
       Penalty.getSprite(0).setFrameIndex(frameBase + currentFrame );
       frameCounter += frameStep;
       


       travelled += speed;
       // With speed 8 a half-bounce takes two ticks (8, then 16); with speed 4 it takes four,
       // since 12 is not past 12.
       if(travelled > distance)
       {
           travelled = 0;
           upward = !upward;
           if(upward)
            {
           // Each upward turn counts one bounce, and the fifth ends the bounce after five falls
           // and four rises.
           bounceIndex++;   
           
           
           
           //If done, no next peak.
           if(bounceIndex > bounceCount) return false;
            arcAmplitude = ( Penalty.fixedSin(102943 + (102943/bounceCount)*bounceIndex) * arcHeight) >> 16;
            
            }
                
       }
      
      
       return true;
    }
    
    public void moveTo(int x,int y)
    {
       Penalty.getSprite(0).setPosition(x,y);
    }
  
}
