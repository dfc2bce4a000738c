/*
 * Plays one of nine keyframe sequences on a group of three sprites, with one of them visible at a
 * time. begin shows the first row and arms the timer. Each update subtracts speed and, once the
 * timer is negative, shows the next row; when the rows run out, finished is set. setGroup picks
 * the sprite group that paint, showStep and each row's sprite column index into.
 */
import javax.microedition.lcdui.Graphics;

public class SequenceAnimation {
  
   /**
    * Row counts vary from 3 to 5, and anims 3 to 5 end with a -128 ball row; the code takes each
    * count as length/6.
    */
   private final static int sequenceSteps[][] = 
   {
      //    X   Y Sprite Frm BallX BallY
      {	50, 28, 0  ,   0 ,0 ,0,	//anim 0
        44, 28, 0  ,   1 ,0 ,0,
	31, 21, 0  ,   2 ,32,23,
        21, 25, 0  ,   3 ,22,39,
        14, 29, 0  ,   4 ,12,47,
      },  
      
      {	50, 28, 0  ,   0 ,0    ,       0, //anim 1
        44, 28, 0  ,   1 ,0    ,       0,
        30, 24, 0  ,   9 ,28   ,      31,
        20, 28, 0  ,   10,22   ,      31,
        12, 32, 0  ,   8 ,10   ,      50,
      },  

      {	50, 28, 0  ,   0 ,0,          0, //anim 2
        48, 28, 0  ,   5 ,0,          0,
        35, 30, 0  ,   6 ,0,          0,
        26, 34, 0  ,   7 ,26,        49,
        9,  31, 0  ,   8 ,14,        48,
      },
      
      {	50, 28, 0  ,   0 ,0,          0, //anim 3
        51, 21, 1  ,   3 ,63,    20,            
        51, 28, 1  ,   4 ,65,    29,
        52, 35, 1  ,   5 ,-128,  -128,
      }, 
      
     {	50, 28, 0  ,   0 ,0,          0, //anim 4
        48, 30, 1  ,   0 ,61,    40,
        
        48, 33, 1  ,   1 ,-128,  -128,
      }, 
      
     {	50, 28, 0  ,   0 ,0,          0, //anim 5
        49, 30, 1  ,   2 ,61,    48,
        48, 33, 1  ,   1 ,-128,  -128,
      }, 
      
      {	50, 28, 0  ,   0 ,0,          0, //anim 6
        54, 28, 2  ,   0 ,0,    0,            
        67, 21, 2  ,   1 ,94,    22,
        77, 26, 2  ,   2 ,101,   38,
        84, 29, 2  ,   3 ,111,   47,
      },  

       {	50, 28, 0  ,   0     ,0,          0, //anim 7
        54, 28, 2  ,   0     ,0,          0,
        68, 24, 2  ,   8     ,0,          0,
        78, 28, 2  ,   9     ,102,31,
        86, 32, 2  ,   7     ,115,49
        
      },  
      
       {	50, 28, 0  ,   0 ,0,          0, //anim 8
        50, 28, 2  ,   4 ,0,          0,
        63, 30, 2  ,   5 ,0,          0,
        72, 34, 2  ,   6 ,96,        49,
        89, 31, 2  ,   7 ,110,49
        
      },  
      
  };  
     
    /**
     * Two groups of sprite ids; a row's Sprite column picks entry 0, 1 or 2 of the chosen group.
     */
    private final static int sequenceSprites[][] = 
    {
        {1,2,3},
        {4,5,6}
            
    };
    
    private int spriteGroup;
  
    private int sequence;
    private int step;
    private int speed;
    private int timer;
    private boolean finished;
   
  
  /**
   * Draws all three sprites; the ones showStep hid are skipped by the visible check in
   * FrameSprite.draw.
   */
  public void paint(Graphics g)
  {
     
      for(int i = 0; i < sequenceSprites[spriteGroup].length;i++)
      {
        FrameSprite s = Penalty.getSprite(sequenceSprites[spriteGroup][i]);
        if (s != null) s.draw(g);
      }
    
  }
  
  public void update()
  {
      advance();
  }
  
  
  public boolean isFinished()
  {
      return finished;
  }
  
  public int getBallX()
  {
      // Rows are six ints: x, y, sprite index within the group, frame, then the ball's x and y
      // while the keeper holds it (0 before the catch).
      return (sequenceSteps[sequence][step*6 + 4]);
  }
  
  public int getBallY()
  {
      return (sequenceSteps[sequence][step*6 + 5]);
  }
  
  public void setGroup(int _group)
  {
      spriteGroup = _group;
  }
  
  
  /**
   * Returns the first step where the keeper holds the ball and writes the ball's x and y into
   * result, or -1 when none or when seq is out of range.
   */
  public int findCatch(int seq,int result[])
  {
     if(seq < sequenceSteps.length)
     {
        for(int i = 0; i < sequenceSteps[seq].length;i++)
        {
             // For anim 1 the first nonzero ball x is in row 2, so result gets 28 and 31 and 2 is
             // returned.
             int ballX = sequenceSteps[seq][i*6 + 4];
             if(ballX != 0)
             {
                result[0] = ballX;
                result[1] = sequenceSteps[seq][i*6 + 5];
                return i;
             }
        }
        return -1;
     }
      
     return -1;   
  }
  //Set sprites to keyframe
    private void showStep(int seq,int stp)
    {
        // An out-of-range seq or step leaves every sprite as it was.
        if(seq < sequenceSteps.length)
        if(stp < sequenceSteps[seq].length /6)
        {
        // Hides the whole group first, so only the row's own sprite is left visible.
        for(int i = 0; i < sequenceSprites[spriteGroup].length;i++)
        {
          Penalty.getSprite(sequenceSprites[spriteGroup][i]).setVisible(false);
        }
      
        int offs = stp * 6;
        int id = sequenceSteps[seq][offs +2];
        Penalty.getSprite(sequenceSprites[spriteGroup][id]).setPosition(sequenceSteps[seq][offs],sequenceSteps[seq][offs + 1]);
        Penalty.getSprite(sequenceSprites[spriteGroup][id]).setFrameIndex(sequenceSteps[seq][offs + 3]);
        Penalty.getSprite(sequenceSprites[spriteGroup][id]).setVisible(true);
        }
        else return;
        else return;
    }
    
   public void begin(int seq, int time,int start)
   {
       sequence = seq;
       speed = time;
       step = 0;
       // The first delay is start+20 without the shift, while later ones are 20<<16. At speed
       // 65536 with start 0, the timer is already -65516 after one update, so step 1 shows at once
       // and each later row lasts 21 updates.
       timer = start + 20;
       finished = false;
       showStep(sequence,step);        
       
   }
    
   
   private void advance()
   {
       if(finished)
        return;
       
       // A speed of 0 or less never drives the timer negative, so the sequence never finishes.
       timer -= speed;
       
       if(timer < 0 )
       {
           step++;
           
           // For anim 4 this is 3 rows, so reaching step 3 ends the sequence.
           if(step < sequenceSteps[sequence].length/6)
           {           
               showStep(sequence,step);
               //set time 
               timer = (20 << 16);
           }
           else
           {
               // Keeps step on the last row so getBallX and getBallY stay valid after
               // finishing.
               step--;
               finished = true;
           }
       }
       
   }
  
}
