import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public class SoundPlayer {
  
  /**
   * Columns follow the legend below; a sound with LOADED 1 is loaded at construction and KEEP 0
   * drops it after playing.
   */
  private byte soundTable[][] = 	{    { 0,  0,  1, /*loaded*/     0,/*keep*/ 0, 0, 0,0},
                                         { 1,  1,  0,           0,  0,  0, 0,0},
                                         { 2,  2,  0,0,  0,  0, 0,0},
                                         { 3,  3,  0,0,  0,  0, 0,0},
                                    };
  
  //           ID 	LOCATOR 	LOADED 		KEEP 		- 		LOOPS 		- 	THREAD
  
  Sound sounds[] = new Sound[soundTable.length];
  private int currentIndex;
  
  public SoundPlayer()
  {
      
      for(int i =0 ;i < soundTable.length;i++)
      {
          if(soundTable[i][2] == 1) 
              loadSound(i); //soundloaded
      }
  }
  
  public void play(int soundId)
  {
      if(Penalty.settings[0] == false) return; 
      
      // Index is stored in a field because SoundThread reads it later, so a second play before
      // the thread runs can change which sound it plays.
      currentIndex = findIndex(soundId); 
      
      if(currentIndex < 0) return;

      if( soundTable[currentIndex][7] == 1)
      {
              SoundThread st = new SoundThread(this);
              st.start(); 
      }
      else if(soundTable[currentIndex][2] == 1) playLoaded(currentIndex);
                  else{ loadSound(currentIndex);playLoaded(currentIndex);}
       
  }
  
  
  private void loadSound(int soundIndex)
  {
    InputStream is = getClass().getResourceAsStream("/sound/"+soundTable[soundIndex][1]+".ott");
    
    if (is != null)
        {
    
         try
         {  // Read audio data
            // Only the first 1000 bytes are read in a single read call; longer tone files are cut
            // off.
            byte[] repArray = new byte[1000];
            is.read(repArray);
            is.close();
            
            Sound snd = new Sound(repArray,Sound.FORMAT_TONE);
            snd.init(repArray,Sound.FORMAT_TONE);
              
            sounds[soundIndex] = snd;
        } catch (Exception e) {}
        }
  }
  
  private void playLoaded(int soundIndex)
  {
    
     if(sounds[soundIndex] != null) 
     {
         
        //Check the sound's state before playing
        if(  sounds[soundIndex].getState() == 1 ) 
        {

            // Negative LOOPS plays forever with play(0); otherwise it plays LOOPS + 1 times.
            if(soundTable[soundIndex][5] < 0)
            {

              sounds[soundIndex].play(0); //Looping
            
            }
            else
            {
                sounds[soundIndex].play(soundTable[soundIndex][5]+1); //Play x times

            }
		
         
        }
        //If this is temporary sound(i.e. after repeats, delete from memory)
        if(soundTable[soundIndex][3] == 0)
        {
               sounds[soundIndex] = null; //delete from memory;
               soundTable[soundIndex][2] = 0; //load it again before the next play
        } 
	
     }
    
  
  }
  
  private int findIndex(int id)
  {
      for(int i = 0; i< soundTable.length;i++)
      {
         if(soundTable[i][0] == id) return i;
      }
       
      return -1;
      
  }

  static class SoundThread extends Thread
  {
    private final SoundPlayer owner;
    
    SoundThread(SoundPlayer _owner) {
      owner = _owner;
    }
    

    @Override
    public void run() {
        
            if(owner.soundTable[owner.currentIndex][2] == 1) owner.playLoaded(owner.currentIndex); //soundloaded
                    else{ owner.loadSound(owner.currentIndex);owner.playLoaded(owner.currentIndex);}
    }
  }
}
