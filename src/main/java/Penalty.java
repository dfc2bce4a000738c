/*
 * Runs a penalty-kick game on a 128 by 128 screen, with its menus, forms, lists, alerts and
 * canvases all described by the packed screenTable. buildScreen turns those table entries into
 * LCDUI displayables, and commandAction and handleCommand move between screens through a stack of
 * screen ids. On screens 4, 5 and 6, update handles the last key in processKey, advances the
 * current state in updateState and draws into an off-screen buffer that paintScreen copies out.
 * Every state change goes through setState, which runs exitState on the old state before
 * enterState on the new one, so images and sprites created in one are released in the other.
 * Static caches hold the images, sprites, language data and settings, and two record stores keep
 * the best score and the settings.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Penalty extends MIDlet implements CommandListener
{
	///////////////////////////////////////////////////////////////////////////
	// IDs
	///////////////////////////////////////////////////////////////////////////
	public int				screenId;
	
	///////////////////////////////////////////////////////////////////////////
	// UI
	///////////////////////////////////////////////////////////////////////////
	private List			menuList;
	private Form			form;
	/**
	 * Text of the form fields, by slot. buildScreen seeds each TextField from its slot and
	 * leaveScreen writes the edited text back; it has a single slot.
	 */
	private String[]		fieldValues;

	///////////////////////////////////////////////////////////////////////////
	// Resources
	///////////////////////////////////////////////////////////////////////////
	// Images
	private static Image[]	images = new Image[22];
	// Sprites
	private static FrameSprite[] sprites = new FrameSprite[39];
	// Image index and frame count per sprite
	private static int[]	spriteTable = {
		3,9,4,11,5,6,6,10,7,11,8,6,9,10,17,4,18,4,10,3,10,3,10,3,
		11,2,14,3,15,3,16,3,13,2,13,2,13,2,13,2,13,2,13,2,13,2,13,2,13,2,13,2,21,1,
		19,3,19,3,19,3,19,3,20,3,20,3,20,3,19,3,20,3,20,3,20,3,19,3
	};
	// Screens
	private Vector			fieldIndexes;
	/**
	 * Command tag for each item of the list being built, in item order, so commandAction can turn
	 * the selected index of an implicit list into a tag.
	 */
	private Vector			listCommandIds;
	/**
	 * Last selected index of each implicit list, packed by putSelection with the screen id above
	 * the low 8 bits; only those low 8 bits are read back.
	 */
	private Vector			listSelections;
	/**
	 * Screen ids pushed by commands with tag bit 10 set and popped on back, so back returns to the
	 * screen that opened the current one.
	 */
	private Vector			screenStack;
	/**
	 * screenTable code of the last canvas, form or list built. leaveScreen reads its bits 0 to 3
	 * for the screen kind and bits 4 to 7 for the list type to decide what to save.
	 */
	private int				lastScreenCode;
	// Pairs of item code and flags, the low 10 flag bits give the screen id
	private int[]			screenTable = 
	{
		3602,3,
		-16711483,1027,
		-16694907,1027,
		-16678827,1027,
		-16662315,1027,
		-16646091,1027,
		-16629643,1027,
		-16760555,3,
		3378,7,
		16842771,7,
		-16776859,7,
		-16777067,7,
		-16776811,7,
		131190,9,
		49,8,
		-16777147,8,
		16826387,1032,
		113,9,
		-16777083,9,
		16826387,1033,
		49152032,1025,
		49152048,1026,
		48,4100,
		48,4101,
		48,4102
	};
	// Text and binary data
	public static byte[]	langData;
	/**
	 * Three flags from the settings record: index 0 gates sounds, index 1 sets the backlight on or
	 * off, and index 2 gates vibration. The checked items of screen 7 show and edit them.
	 */
	public static boolean[] settings;
	
	///////////////////////////////////////////////////////////////////////////
	// States
	///////////////////////////////////////////////////////////////////////////
	public boolean			started;
	public boolean			running;
	public boolean			paused;
	/**
	 * Game state, 1 to 9 in the single game and 101 to 109 in the shoot-out. Only setState assigns
	 * it.
	 */
	public int				state;
	/**
	 * State left by the last setState; the quit dialogs return to it with the right soft key.
	 */
	public int				previousState;
	/**
	 * Raised by enterState while it swaps images and sprites, and lowered when it ends.
	 */
	public boolean			rendering;
	private Image			buffer;
	private Graphics		bufferGraphics;
	private Font			font;
	private int				fontHeight;
	public Random			random;
	/**
	 * Last key stored by setKey. processKey acts on it once and resets it to 0, so only the latest
	 * key before each update counts.
	 */
	public int				keyCode;
	private SoundPlayer		soundPlayer;

	// Objects
	private Projectile		ball;
	private SequenceAnimation keeper;
	private ImpactAnimation	kicker;
	
	// Game status
	private int				attempts;
	/**
	 * In the single game, counts kicks that went in on kicking turns plus saves on keeping turns.
	 */
	private int				goals;
	/**
	 * Keypad column 0 to 2 picked in a choice state, or -1 while none has been picked.
	 */
	private int				pendingChoice;
	/**
	 * Goal columns of the shot and of the keeper's dive. In the shoot-out a save is exactly the
	 * case where they match.
	 */
	private int				shooterSide;
	private int				keeperSide;
	private boolean			saved;
	private int				goalPercent;
	private int				bestGoals;
	private int				bestAttempts;
	private int				bestPercent;
	private boolean			newBest;
	private int				leftGoals;
	private int				rightGoals;
	/**
	 * Team picked on the choice screen: 0 for the left sprite and 1 for the right one.
	 */
	private int				side;
	/**
	 * Flipped on each entry to states 2 and 102, so turns alternate. Starting from false, the
	 * first turn is a kicking turn.
	 */
	private boolean			kickerTurn;
	/**
	 * 0 while undecided, 1 when leftGoals leads and 2 when rightGoals leads. It is set only in
	 * exitState of state 103.
	 */
	private int				winnerSide;
	private boolean			suddenDeath;
	private int[][]			roundHistory = new int[2][5]; // 1 marks a goal in that round
	/**
	 * Ball destination x and y, filled by aimShot for a goal or by keeper.findCatch for a save.
	 */
	private int[]			target = new int[2];
	private int				power;
	private int				angle;
	private boolean			soundPlayed;
	/**
	 * keeperSide * 3 plus a random 0 to 2, set in aimShot.
	 */
	private int				keeperTarget;
	/**
	 * 16.16 fixed point, so 6 * 65536 stands for 6.0.
	 */
	private int				ballSpeed;
	private int				ballOffset;
	private int				indicatorId;
	private int				indicatorFrame;
	private int				indicatorTicks;
	private int				indicatorCycles;
	private boolean			indicatorUp;
	/**
	 * Shared by blinkTick8 and blinkTick6. Each state that starts a blink resets it together with
	 * blinkOn.
	 */
	private int				blinkCounter;
	private boolean			blinkOn;
	// Per sprite: x, y, frame, countdown, step, direction
	private int[]			animationTable = 
	{
		1,3,0,0,0,0,
		64,-8,0,0,0,0,
		99,-4,0,0,0,0,
		116,-3,0,0,0,0,
		6,6,0,0,0,0,
		70,-5,0,0,0,0,
		108,-2,0,0,0,0,
		82,-3,0,0,0,0,
		116,6,0,0,0,0,
		15,-4,0,0,0,0,
		27,-4,0,0,0,0,
		52,-3,0,0,0,0
	};
	/**
	 * Only screens entered through enterScreen become current here, and commandAction drops events
	 * from any other displayable.
	 */
	private Displayable		currentDisplayable;
	

	/////////////////////////////////////////////////////////////////////////// 
	// Lifecycle
	/////////////////////////////////////////////////////////////////////////// 
	public Penalty()
	{
		// All drawing for the game screens goes to this image, which paintScreen copies to the
		// canvas.
		buffer = Image.createImage(128,128);
		bufferGraphics = buffer.getGraphics();
		font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
		fontHeight = font.getHeight();
		// The device locale is tried first, as lang/<locale>.lng. loadLanguage leaves langData
		// null when the file is missing or short, and that null triggers the fallbacks below.
		loadLanguage(System.getProperty("microedition.locale"));
		if (langData == null)
		{
			// Try default language
			loadLanguage("en");
		}
		if (langData == null)
		{
			loadLanguage("en");
		}
		if (langData == null)
		{
			// Nothing found
			destroyApp(true);
		}

		System.out.println("Compiled on 08/29/03 16:44:17");
		// IDs
		screenId = -1;
		// UI
		screenStack = new Vector();
		listSelections = new Vector();
		fieldValues = new String[1];
		// Load config data
		settings = loadSettings(1,3);
		// The backlight goes to level 100 or 0 according to settings[1]. Exceptions are swallowed,
		// so a device without this control still starts.
		if (settings[1])
		{
			try
			{
				DeviceControl.setLights(0,100);
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			try
			{
				DeviceControl.setLights(0,0);
			}
			catch (Exception e)
			{
			}
		}
		// Best scores come from record 1 of the byte store, or are zero when that record is
		// absent.
		loadBest();
		// Initialize stuff
		soundPlayer = new SoundPlayer();
		random = new Random();
		ball = new Projectile();
		keeper = new SequenceAnimation();
		kicker = new ImpactAnimation();
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// Thread methods
	/////////////////////////////////////////////////////////////////////////////
	public synchronized void setPaused(boolean pause)
	{
		paused = pause;
	}

	protected void startApp()
	{
		// started is set by buildScreen when it builds a game canvas. Once it is set, startApp
		// after a pause only resumes; before that, it opens screen 1.
		if (started)
		{
			running = true;
			setPaused(false);
		}
		else
		{
			goToScreen(1);
		}
	}
	
	protected void pauseApp()
	{
		running = false;
		setPaused(true);
	}
	
	protected void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}

	/////////////////////////////////////////////////////////////////////////////
	// Command methods
	/////////////////////////////////////////////////////////////////////////////
	public void commandAction(Command command, Displayable displayable)
	{
		if (displayable != currentDisplayable)
		{
			// Ignore
			return;
		}
		if (command == List.SELECT_COMMAND)
		{
			// Implicit list selection uses the command stored for the selected item
			handleCommand(((Integer)listCommandIds.elementAt(menuList.getSelectedIndex())).intValue() & 0x3fff,false);
		}
		else
		{
			// Normal command action
			handleCommand(command.getPriority() & 0x3fff,command.getCommandType() == Command.BACK);
		}
	}

	private int indexOfSelection(int screenId)
	{
		// Linear search on the part of each packed entry above the low 8 bits. It returns -1 when
		// the screen has no entry.
		for (int i = 0; i < listSelections.size(); i++)
		{
			if (((Integer)listSelections.elementAt(i)).intValue() >>> 8 == screenId)
			{
				return i;
			}
		}
		return -1;
	}
	
	private void putSelection(int screenId, int index)
	{
		// Example: screen 2 with index 3 packs to 3 | 512 = 515. The index must stay below 256 or
		// it spills into the screen id.
		int element = index | (screenId << 8);
		int elementIndex = indexOfSelection(screenId);
		if (elementIndex == -1)
		{
			listSelections.addElement(new Integer(element));
		}
		else
		{
			listSelections.setElementAt(new Integer(element),elementIndex);
		}
	}
	
	private int getSelection(int screenId)
	{
		int index = indexOfSelection(screenId);
		if (index == -1)
		{
			return 0;
		}
		// A screen with no stored entry starts on item 0.
		return ((Integer)listSelections.elementAt(index)).intValue() & 0xff;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// UI methods
	/////////////////////////////////////////////////////////////////////////////
	public void pushScreen(int screenId)
	{
		screenStack.addElement(new Integer(screenId));
	}

	private int popScreen()
	{
		// Takes the most recently pushed id, so the stack must not be empty here.
		int screenId = ((Integer)screenStack.lastElement()).intValue();
		screenStack.removeElementAt(screenStack.size()-1);
		return screenId;
	}
	
	public void goToScreen(int screenId)
	{
		// leaveScreen must run while screenId still names the old screen, because it saves that
		// screen's list selection and form text. enterScreen then builds and shows the new one.
		leaveScreen();
		this.screenId = screenId;
		enterScreen();
	}

	/**
	 * Scans the whole screenTable and applies, in table order, every pair whose flag bits 0 to 9
	 * equal screenId; code bits 0 to 3 select the kind of entry. The entry creating the canvas,
	 * form, list or alert must come first, because command and item entries add to newDisplayable,
	 * form or menuList as built so far.
	 */
	private Displayable buildScreen(int screenId)
	{
		Displayable newDisplayable = null;
		for (int i = 0; i < screenTable.length; i = i+2)
		{
			int code = screenTable[i];
			int flags = screenTable[i+1];
			if (screenId == (flags & 0x03ff))
			{
				switch (code & 0x0f)
				{
					// Canvas
				case 0:
					// For a canvas, the bits above 14 are passed through as is. Flag bits 10 to 13
					// are merged with code bits 4 to 13 into one value. A game canvas (flag 0x1000)
					// starts its loop at once, and the loop runs while started is set.
					started |= (flags & 0x1000) != 0;
					newDisplayable = new GameCanvas(this,code >>> 14,(flags & 0x3c00) | (code >> 4) & 0x03ff);
					lastScreenCode = code;
					break;
					// Form
				case 1:
					// The form title is string (code >> 4) & 0x3ff. fieldIndexes starts empty
					// here, ready for the field entries that follow.
					form = new Form(getString((code >> 4) & 0x03ff));
					newDisplayable = form;
					newDisplayable.setCommandListener(this);
					fieldIndexes = new Vector();
					lastScreenCode = code;
					break;
					// List
				case 2:
					int listType;
					// Code bits 4 to 7 give the list type: 1 is implicit, 2 exclusive and 3
					// multiple.
					switch ((code >> 4) & 0x0f)
					{
					case 1:
						listType = Choice.IMPLICIT;
						break;
					case 2:
						listType = Choice.EXCLUSIVE;
						break;
					case 3:
						listType = Choice.MULTIPLE;
						break;
					default:
						listType = 0;
						break;
					}
					// The list title string id comes from code bits 8 to 17.
					menuList = new List(getString((code >> 8) & 0x03ff),listType);
					listCommandIds = new Vector();
					newDisplayable = menuList;
					newDisplayable.setCommandListener(this);
					lastScreenCode = code;
					break;
					// Command
				case 3:
					// The tag holds the target screen from code bits 14 to 23, flag bits 10 to 13
					// in place (bit 10 means push and go, bit 11 show only), and code bits from 25
					// moved up to bit 13. It travels as the command priority. Code bit 24 makes
					// the command a BACK command.
					int commandTag = ((code >>> 25) << 13) | (flags & 0x3c00) | ((code >> 14) & 0x03ff);
					newDisplayable.addCommand(new Command(getString((code >> 4) & 0x03ff),((code >> 24) & 0x01) == 1 ? Command.BACK : Command.SCREEN,commandTag));
					break;
					// Field
				case 4:
					int constraints;
					// Code bits 22 and up pick the input constraint; any value of 6 or more falls
					// back to ANY.
					switch (code >>> 22)
					{
					case 0: constraints = TextField.ANY; break;
					case 1: constraints = TextField.EMAILADDR; break;
					case 2: constraints = TextField.NUMERIC; break;
					case 3: constraints = TextField.PASSWORD; break;
					case 4: constraints = TextField.PHONENUMBER; break;
					case 5: constraints = TextField.URL; break;
					default: constraints = TextField.ANY; break;
					}
					// Packs the fieldValues slot (flag bits 10 and up) above the form item index,
					// so leaveScreen can copy the text back. For example, slot 0 at item 2 stores
					// 2.
					fieldIndexes.addElement(new Integer((flags >>> 10) << 8 | form.size()));
					// The maximum text length comes from code bits 14 to 21.
					form.append(new TextField(getString((code >> 4) & 0x03ff),fieldValues[flags >>> 10],(code >> 14) & 0xff,constraints));
					break;
					// Appended item
				case 5:
				{
					Image image = null;
					// A top code byte of 255 means no image. Any other value names the image to
					// load and attach.
					if (code >>> 24 != 255)
					{
						int imageId = code >>> 24;
						loadImage(imageId);
						image = getImage(imageId);
					}
					// An item goes to the form when one is set, otherwise to the list; form text
					// on screen 9 gets a second line with the fixed text 1.6.
					if (form != null)
					{
						if (image != null)
						{
							form.append(image);
						}
						else
						{
							if (screenId == 9)
							{
								form.append(getString((code >> 4) & 0x03ff) + "\n" + "1.6");
							}
							else
							{
								form.append(getString((code >> 4) & 0x03ff));
							}
						}
					}
					else if (menuList != null)
					{
						// List items also record their command tag (code bits 14 to 23 with flag
						// bits 10 to 13), for use when the item is chosen in an implicit list.
						menuList.append(getString((code >> 4) & 0x03ff),image);
						listCommandIds.addElement(new Integer((code >> 14) & 0x03ff | (flags & 0x3c00)));
					}
					break;
				}
				// Alert
				case 6:
					Alert newAlert = new Alert(getString((code >> 4) & 0x03ff));
					if (screenId == 9)
					{
						newAlert.setString(getString((code >> 14) & 0x03ff) + "\n" + "1.6");
					}
					else
					{
						newAlert.setString(getString((code >> 14) & 0x03ff));
					}
					// The top code byte counts 50 ms steps: 40 gives 2000 ms, and 0 keeps the
					// alert up until it is dismissed.
					int alertTimeout = (code >>> 24) * 50;
					if (alertTimeout == 0)
					{
						alertTimeout = Alert.FOREVER;
					}
					newAlert.setTimeout(alertTimeout);
					newDisplayable = newAlert;
					break;
				}
			}
		}
		// Restore the last selection of implicit lists
		if (newDisplayable instanceof List && ((lastScreenCode >> 4) & 0x0f) == 1)
		{
			int selectedIndex = getSelection(screenId);
			// An index past the end is clamped to the last item. An empty list gives -1, and the
			// exception from that is swallowed below.
			if (selectedIndex >= menuList.size())
			{
				selectedIndex = menuList.size()-1;
			}
			try
			{
				menuList.setSelectedIndex(selectedIndex,true);
			}
			catch (Exception exception)
			{
			}
		}
		return newDisplayable;
	}
	
	/**
	 * Shows a screen without leaveScreen, enterScreen or any change to screenId or
	 * currentDisplayable. The current screen's state stays as it was, and commandAction ignores
	 * commands coming from the shown screen.
	 */
	private void showScreen(int screenId)
	{
		Display.getDisplay(this).setCurrent(buildScreen(screenId));
	}

	private void enterScreen()
	{
		// Built before the screen-specific setup, because screen 7 needs menuList to exist
		// already.
		Displayable newDisplayable = buildScreen(screenId);
		switch (screenId)
		{
		case 1:
			if (settings[0])
			{
				try
				{
					soundPlayer.play(0);
				}
				catch (Exception exception)
				{
				}
			}
			loadImage(0);
			break;
		case 2:
			loadImage(1);
			break;
		case 4:
			// Single game: resets the counters and reloads the stored best before entering state
			// 1.
			running = true;
			setPaused(false);
			rendering = false;
			attempts = 0;
			goals = 0;
			pendingChoice = -1;
			goalPercent = 0;
			newBest = false;
			kickerTurn = false;
			loadBest();
			setState(1);
			break;
		// Shoot-out: clears both scores, the winner, sudden death and the round history, then
		// starts the team choice in state 101.
		case 5:
			running = true;
			setPaused(false);
			rendering = false;
			attempts = 0;
			leftGoals = 0;
			rightGoals = 0;
			pendingChoice = -1;
			kickerTurn = false;
			winnerSide = 0;
			suddenDeath = false;
			clearRoundHistory();
			setState(101);
			break;
		// The best-score view runs on the same game loop, starting in state 6.
		case 6:
			running = true;
			setPaused(false);
			rendering = false;
			setState(6);
			break;
		case 7:
			// The options list shows the three settings as its checked items.
			menuList.setSelectedFlags(settings);
			break;
		}
		// A null result leaves the previous displayable and currentDisplayable in place.
		if (newDisplayable != null)
		{
			currentDisplayable = newDisplayable;
			Display.getDisplay(this).setCurrent(newDisplayable);
		}
	}

	private void leaveScreen()
	{
		// Hard-coded stuff
		switch (screenId)
		{
		case 1:
			unloadImage(0);
			break;
		case 2:
			unloadImage(1);
			break;
		case 7:
			// Reads the checked items back into settings, applies the backlight at once and stores
			// the flags.
			menuList.getSelectedFlags(settings);
			if (settings[1])
			{
				try
				{
					DeviceControl.setLights(0,100);
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				try
				{
					DeviceControl.setLights(0,0);
				}
				catch (Exception e)
				{
				}
			}
			saveSettings(settings,1);
			break;
		}
		// Generate code
		switch (lastScreenCode & 0x0f)
		{
		// Form: copies each field's text into its fieldValues slot, using the packed entries from
		// buildScreen.
		case 1:
			for (int i = 0; i < fieldIndexes.size(); i++)
			{
				int index = ((Integer)fieldIndexes.elementAt(i)).intValue();
				this.fieldValues[index >> 8] = ((TextField)this.form.get(index & 0x00ff)).getString();
			}
			fieldIndexes = null;
			form = null;
			break;
		case 2:
			// Only implicit lists keep their selection for the next visit.
			if (((lastScreenCode >> 4) & 0x0f) == 1)
			{
				putSelection(screenId,menuList.getSelectedIndex());
			}
			menuList = null;
			listCommandIds = null;
			break;
		}
	}
	
	/**
	 * Tag bit 10 pushes the current screen and goes to the screen in bits 0 to 9, while bit 11
	 * only shows that screen. Other tags that are neither BACK nor 4 are handled by id, where 1
	 * quits. BACK commands and tag 4 return to the screen on top of the stack.
	 */
	public void handleCommand(int commandTag, boolean backwards)
	{
		// Handle special cases
		if ((commandTag & (1 << 10)) != 0)
		{
			pushScreen(screenId);
			goToScreen(commandTag & 0x03ff);
			return;
		}
		if ((commandTag & (1 << 11)) != 0)
		{
			showScreen(commandTag & 0x03ff);
			return;
		}
		if (!backwards && commandTag != 0x0004)
		{
			// Its a normal command, handle it by id
			switch (commandTag & 0x03ff)
			{
			case 0x0001:
				destroyApp(true);
				break;
			}
			return;
		}
		// Going back forgets this screen's list selection. Clearing the list type in
		// lastScreenCode makes leaveScreen skip putSelection, so the stored 0 is kept.
		putSelection(screenId,0);
		lastScreenCode &= ~0x00f0;
		goToScreen(popScreen());
	}
	
	/**
	 * Runs one game tick on screens 4 to 6 in this order: the key is handled first, then the state
	 * advances, then the frame is drawn into the buffer. A key can therefore change the state
	 * before that state's update runs.
	 */
	public void update()
	{
		switch (screenId)
		{
		case 4:
		case 5:
		case 6:
			processKey();
			updateState();
			paintState(bufferGraphics);
			break;
		}
	}
	
	/**
	 * Keys are stored only on the game screens, and a second key before the next update replaces
	 * the first.
	 */
	public void setKey(int keyCode)
	{
		switch (screenId)
		{
		case 4:
		case 5:
		case 6:
			this.keyCode = keyCode;
			break;
		}
	}

	public void onKeyReleased(int keyCode)
	{
	}

	// Key codes: -6 left soft key, -7 right soft key, -3 left, -4 right
	public void processKey()
	{
		// States 1 and 101 pick a team; 2, 102 and 103 take a keypad column; 5 to 8 and 106 to 108
		// are dialogs. Every other state ignores keys, but the key is still cleared below.
		switch (state)
		{
			// Single game
		case 1:
			switch (keyCode)
			{
			case -7:
				// The right soft key leaves the game through state 9, which saves the best score.
				setState(9);
				break;
			case -6:
			case Canvas.KEY_NUM5:
				setState(2);
				break;
			case -4:
			case Canvas.KEY_NUM6:
				side = 1;
				break;
			case -3:
			case Canvas.KEY_NUM4:
				side = 0;
				break;
			}
			break;
		case 2:
			switch (keyCode)
			{
			// Each keypad column maps to a goal column: 1, 4 and 7 give 0; 2, 5 and 8 give 1; 3, 6
			// and 9 give 2.
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM7:
				pendingChoice = 0;
				break;
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM8:
				pendingChoice = 1;
				break;
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM9:
				pendingChoice = 2;
				break;
			}
			break;
		case 5:
			// The right soft key opens the quit dialog, and any other key starts the next turn.
			if (keyCode == -7)
			{
				setState(8);
			}
			else if (keyCode != 0)
			{
				setState(2);
			}
			break;
		case 6:
			// The left soft key asks to reset the best score, and the right soft key leaves.
			if (keyCode == -6)
			{
				setState(7);
			}
			else if (keyCode == -7)
			{
				setState(9);
			}
			break;
		case 7:
			if (keyCode == -6)
			{
				// Confirming clears and saves the best score, then returns to its view.
				resetBest();
				setState(6);
			}
			else if (keyCode == -7)
			{
				setState(6);
			}
			break;
		case 8:
			if (keyCode == -6)
			{
				setState(9);
			}
			else if (keyCode == -7)
			{
				// Returns to the state before the dialog, which is the score summary when the
				// dialog was opened from state 5.
				setState(previousState);
			}
			break;
		// Shoot-out
		case 101:
			switch (keyCode)
			{
			case -7:
				setState(109);
				break;
			case -6:
			case Canvas.KEY_NUM5:
				setState(102);
				break;
			case -4:
			case Canvas.KEY_NUM6:
				side = 1;
				break;
			case -3:
			case Canvas.KEY_NUM4:
				side = 0;
				break;
			}
			break;
		case 102:
		case 103:
			switch (keyCode)
			{
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM7:
				pendingChoice = 0;
				break;
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM8:
				pendingChoice = 1;
				break;
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM9:
				pendingChoice = 2;
				break;
			}
			break;
		case 106:
			if (keyCode == -6)
			{
				// On the winner screen, the left soft key continues in sudden death by going
				// straight to state 104. Any other key ends the shoot-out.
				suddenDeath = true;
				setState(104);
			}
			else if (keyCode != 0)
			{
				suddenDeath = false;
				setState(109);
			}
			break;
		case 107:
			if (keyCode == -7)
			{
				// Round results: the right soft key opens the quit dialog, the left soft key
				// enters sudden death, and any other key starts the next normal round.
				setState(108);
			}
			else if (keyCode == -6)
			{
				suddenDeath = true;
				setState(104);
			}
			else if (keyCode != 0)
			{
				suddenDeath = false;
				setState(102);
			}
			break;
		case 108:
			if (keyCode == -6)
			{
				setState(109);
			}
			else if (keyCode == -7)
			{
				setState(previousState);
			}
			break;
		}
		// Clean for next cycle
		keyCode = 0;
	}

	/**
	 * Screens 1 and 2 draw their images directly. The game screens copy the buffer filled by
	 * update, so they show the last finished frame.
	 */
	public void paintScreen(Graphics graphics)
	{
		switch (screenId)
		{
		case 1:
		{
			Image image = getImage(0);
			if (image != null)
			{
				graphics.drawImage(image,64,64,Graphics.HCENTER|Graphics.VCENTER);
			}
			break;
		}
		case 2:
		{
			Image image = getImage(1);
			if (image != null)
			{
				graphics.drawImage(image,0,0,0);
			}
			break;
		}
		case 4:
		case 5:
		case 6:
			graphics.drawImage(buffer,0,0,Graphics.TOP|Graphics.LEFT);
			break;
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// Non-Bottleneck methods
	/////////////////////////////////////////////////////////////////////////////
	// Loads a byte record, or zeros if it is missing or of the wrong size
	private byte[] loadRecord(int id, int byteLength)
	{
		byte[] bytes;
		try
		{
			// Opening with false fails when the store does not exist, and that failure leads to
			// the zero-filled record.
			RecordStore recordStore = RecordStore.openRecordStore("ByteStorage",false);
			bytes = recordStore.getRecord(id);
			recordStore.closeRecordStore();
		}
		catch (Exception exception)
		{
			bytes = new byte[byteLength];
		}
		// Demand correctness
		if (byteLength != bytes.length)
		{
			bytes = new byte[byteLength];
		}
		return bytes;
	}

	// Saves a byte record
	private void saveRecord(byte[] bytes, int id)
	{
		try
		{
			// Record ids start at 1. Any failure is swallowed, leaving the earlier record as it
			// was.
			RecordStore recordStore = RecordStore.openRecordStore("ByteStorage",true);
			// Pad the store until the record id exists
			while (recordStore.getNumRecords() < id)
			{
				recordStore.addRecord(bytes,0,1);
			}
			recordStore.setRecord(id,bytes,0,bytes.length);
			recordStore.closeRecordStore();
		}
		catch (Exception exception)
		{
		}
	}

	// Loads boolean settings, all on if missing
	private boolean[] loadSettings(int id, int booleanLength)
	{
		// A stored 0 means on, and any other byte leaves the entry off. A record shorter than
		// booleanLength throws inside the loop, and the catch then turns every entry on.
		boolean[] boolBox = new boolean[booleanLength];
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("BooleanStorage",false);
			byte[] bytes = recordStore.getRecord(id);
			for (int i = 0; i < booleanLength; i++)
			{
				if (bytes[i] == 0)
				{
					boolBox[i] = true;
				}
			}
			recordStore.closeRecordStore();
		}
		catch (Exception exception)
		{
			for (int i = 0; i < booleanLength; i++)
			{
				boolBox[i] = true;
			}
		}
		return boolBox;
	}

	// Saves boolean settings, stored as 0 for true
	private void saveSettings(boolean[] values, int id)
	{
		byte[] byteBox = new byte[values.length];
		for (int i = 0; i < values.length; i++)
		{
			byteBox[i] = values[i] ? (byte)0 : (byte)1;
		}
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("BooleanStorage",true);
			// Pad the store until the record id exists
			while (recordStore.getNumRecords() < id)
			{
				recordStore.addRecord(byteBox,0,1);
			}
			recordStore.setRecord(id,byteBox,0,byteBox.length);
			recordStore.closeRecordStore();
		}
		catch (Exception exception)
		{
		}
	}

	// Loads the language table for the given locale
	private void loadLanguage(String locale)
	{
		try
		{
			// Reads lang/<locale>.lng from the application resources. A missing file makes
			// inputStream null, and the exception that follows is caught with langData left
			// untouched.
			InputStream inputStream = this.getClass().getResourceAsStream(new StringBuffer("lang/").append(locale).append(".lng").toString());
			byte[] byteBox = new byte[2];
			inputStream.read(byteBox,0,2);
			// Data length without the two-byte header
			int length = (((byteBox[1]+256)%256) << 8 | ((byteBox[0]+256)%256)) - 2;
			byte[] bytes = new byte[length];
			// langData is replaced only when a single read returns the full length.
			if (inputStream.read(bytes) == length)
			{
				langData = bytes;
			}
			inputStream.close();
		}
		catch (Exception exception)
		{
		}
	}
	
	// Returns the specified string from the multi-language data
	public static String getString(int id)
	{
		// langData starts with an encoding byte, followed by a table of little-endian 16-bit
		// offsets into langData. String id runs from table entry id+1 up to entry id+2: for id 0
		// the offsets sit in bytes 3 to 4 and 5 to 6, and the length is their difference.
		byte[] stringLookup = langData;
		id+=1;
		int end = 2*(id+1)+1;
		int start = 2*(id)+1;
		int stringLength = ((stringLookup[end+1]+256)%256 << 8 | (stringLookup[end]+256)%256) - ((stringLookup[start+1]+256)%256 << 8 | (stringLookup[start]+256)%256);
		int stringStart = (stringLookup[start+1]+256)%256 << 8 | (stringLookup[start]+256)%256;
		byte[] byteBox = new byte[stringLength];
		System.arraycopy(stringLookup,stringStart,byteBox,0,byteBox.length);
		switch (stringLookup[0])
		{
		case 0: // 8bit
			// Encoding 0 uses one byte per character in the platform's default encoding, and
			// carriage returns become line breaks.
			return new String(byteBox,0,byteBox.length).replace('\r','\n');
		case 1: // 16bit little-endian
			StringBuffer buffer = new StringBuffer(byteBox.length/2);
			// A trailing odd byte is skipped.
			for (int i = 0; i < byteBox.length-1; i += 2)
			{
				buffer.append((char)((byteBox[i+1]+256)%256 << 8 | (byteBox[i]+256)%256));
			}
			// Replace breaks
			return buffer.toString().replace('\r','\n');
		case 2: // Modified UTF-8, read with a prepended length
			// readUTF expects a big-endian two-byte length in front of the bytes, so one is built
			// here.
			byte[] wrappedBegin = new byte[byteBox.length+2];
			wrappedBegin[0] = (byte)(byteBox.length >>> 8);
			wrappedBegin[1] = (byte)(byteBox.length);
			System.arraycopy(byteBox,0,wrappedBegin,2,byteBox.length);
			try
			{
				DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(wrappedBegin));
				return dataStream.readUTF().replace('\r','\n');
			}
			catch (Exception exception)
			{
			}
		}
		// Unknown encodings and malformed UTF data both return null.
		return null;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// Game methods
	/////////////////////////////////////////////////////////////////////////////
	public void setState(int id)
	{
		// exitState sees the old state and enterState the new one, and previousState records the
		// old state between them.
		exitState();
		previousState = state;
		state = id;
		enterState();
	}
	
	public void enterState()
	{
		rendering = true;
		switch (state)
		{
		// Team choice: background image 12 with sprites 1 and 4 side by side, the left one
		// selected.
		case 1:
		case 101:
			loadImage(12);
			createSprite(1);
			createSprite(4);
			getSprite(1).setFrameIndex(0);
			getSprite(1).setPosition(21,51);
			getSprite(1).setVisible(true);
			getSprite(4).setFrameIndex(0);
			getSprite(4).setPosition(74,51);
			getSprite(4).setVisible(true);
			side = 0;
			break;
		case 2:
		case 102:
			loadImage(2);
			createSprite(9);
			createSprite(10);
			createSprite(11);
			createSprite(12);
			// Goal column sprites 9, 10 and 11 sit at x 30, 56 and 82, each on its own frame.
			for (int i = 0; i < 3; i++)
			{
				int id = 9+i;
				getSprite(id).setPosition(25+i*26+5,26);
				getSprite(id).setFrameIndex(i);
				getSprite(id).setVisible(true);
			}
			// The crowd is created here and lasts through the shot, until exitState of state 4 or
			// 105 destroys it.
			showCrowd();
			setupAnimation(1);
			kickerTurn = !kickerTurn;
			// In the single game the marker frame follows whose turn it is. In the shoot-out it
			// starts on frame 0, and state 103 switches it to 1.
			if (state == 2)
			{
				getSprite(12).setFrameIndex(kickerTurn ? 0 : 1);
			}
			else
			{
				getSprite(12).setFrameIndex(0);
			}
			getSprite(12).setPosition(102,102);
			getSprite(12).setVisible(true);
			blinkCounter = 0;
			blinkOn = false;
			pendingChoice = -1;
			break;
		case 3:
		case 104:
		{
			createSprite(0);
			// This condition equals kickerSide == 0 as computed below, so the sprite set follows
			// which side is kicking.
			if (kickerTurn && side == 0 || !kickerTurn && side == 1)
			{
				createSprite(7);
				createSprite(4);
				createSprite(5);
				createSprite(6);
			}
			else
			{
				createSprite(8);
				createSprite(1);
				createSprite(2);
				createSprite(3);
			}
			getSprite(0).setPosition(61,91);
			getSprite(0).setFrameIndex(0);
			int kickerSide = kickerTurn ? side : side ^ 1;
			kicker.setSide(kickerSide);
			keeper.setGroup(kickerSide ^ 1);
			// target, power, angle, saved, keeperTarget, ballSpeed and ballOffset were chosen by
			// aimShot in exitState of the previous state, which setState runs first.
			ball.launch(61,91,target[0],target[1],power,angle,!saved);
			keeper.begin(keeperTarget,ballSpeed,ballOffset);
			kicker.start(10*65536);
			// In the shoot-out the crowd restarts with staggered countdowns. After states 106 or
			// 107 the crowd was destroyed, so sudden death creates it again before this call.
			if (state == 104)
			{
				if (suddenDeath)
				{
					showCrowd();
				}
				setupAnimation(2);
			}
			placeIndicator();
			// Cleared so the kick sound plays once per shot.
			soundPlayed = false;
			break;
		}
		case 4:
			// Sound 2 plays exactly when the turn added to goals: a kick that went in, or a save
			// on a keeping turn. Otherwise sound 3 plays.
			if (kickerTurn && !saved)
			{
				if (settings[0])
				{
					try
					{
						soundPlayer.play(2);
					}
					catch (Exception exception)
					{
					}
				}
			}
			else if (!kickerTurn && saved)
			{
				if (settings[0])
				{
					try
					{
						soundPlayer.play(2);
					}
					catch (Exception exception)
					{
					}
				}
			}
			else if (settings[0])
			{
				try
				{
					soundPlayer.play(3);
				}
				catch (Exception exception)
				{
				}
			}
			if (settings[2])
			{
				try
				{
					// Vibrates at level 50 for 250 ms when settings[2] is on.
					DeviceControl.startVibra(50,250L);
				}
				catch (Exception exception)
				{
				}
			}
			break;
		case 5:
		// The summary and dialog states share background image 12, which exitState releases again.
		case 6:
		case 7:
		case 8:
		case 108:
			loadImage(12);
			break;
		case 9:
			// Saves the best score, switches to screen 3, then clears started and running, which
			// ends the game canvas loop.
			saveBest();
			goToScreen(3);
			started = false;
			running = false;
			break;
		case 103:
			// Goalkeeper's turn to choose
			getSprite(12).setFrameIndex(1);
			blinkCounter = 0;
			blinkOn = false;
			pendingChoice = -1;
			break;
		// In the shoot-out, sound 3 follows a save and sound 2 a goal, whichever team kicked.
		case 105:
			if (saved)
			{
				if (settings[0])
				{
					try
					{
						soundPlayer.play(3);
					}
					catch (Exception exception)
					{
					}
				}
			}
			else if (settings[0])
			{
				try
				{
					soundPlayer.play(2);
				}
				catch (Exception exception)
				{
				}
			}
			if (settings[2])
			{
				try
				{
					DeviceControl.startVibra(50,250L);
				}
				catch (Exception exception)
				{
				}
			}
			break;
		case 106:
		{
			loadImage(12);
			// Shows sprite 1 when winnerSide 1 goes with side 0 or winnerSide 2 goes with side 1,
			// and sprite 4 otherwise.
			int id = winnerSide == 1 && side == 0 || winnerSide == 2 && side == 1 ? 1 : 4;
			createSprite(id);
			getSprite(id).setFrameIndex(0);
			getSprite(id).setPosition(48,39);
			getSprite(id).setVisible(true);
			// Sprite 26 at the bottom edge is drawn only while blinkOn is set.
			createSprite(26);
			getSprite(26).setPosition(0,112);
			getSprite(26).setVisible(true);
			break;
		}
		case 107:
			loadImage(12);
			// Row 0 at y 42 shows roundHistory[0] and row 1 at y 76 shows roundHistory[1]. Frame 1
			// marks a goal; frame 0 marks a miss or a kick not yet taken.
			for (int i = 0; i < 5; i++)
			{
				int id = 16+i;
				createSprite(id);
				int frameIndex = roundHistory[0][i];
				getSprite(id).setFrameIndex(frameIndex);
				getSprite(id).setPosition(8+i*22,42);
				getSprite(id).setVisible(true);
				id = 21+i;
				createSprite(id);
				frameIndex = roundHistory[1][i];
				getSprite(id).setFrameIndex(frameIndex);
				getSprite(id).setPosition(8+i*22,76);
				getSprite(id).setVisible(true);
			}
			createSprite(26);
			getSprite(26).setPosition(0,112);
			getSprite(26).setVisible(true);
			blinkCounter = 0;
			blinkOn = false;
			break;
		case 109:
			goToScreen(3);
			started = false;
			running = false;
			break;
		}
		rendering = false;
	}
	
	private void exitState()
	{
		switch (state)
		{
		case 1:
		case 101:
			unloadImage(12);
			destroySprite(1);
			destroySprite(4);
			break;
		case 2:
		{
			destroySprite(9);
			destroySprite(10);
			destroySprite(11);
			destroySprite(12);
			// Single game: the outcome is a coin flip on the lowest random bit, not the player's
			// choice. On a save the two sides are then made equal.
			saved = (random.nextInt()&1) > 0;
			if (kickerTurn)
			{
				shooterSide = pendingChoice;
				if (saved)
				{
					keeperSide = shooterSide;
				}
				else
				{
					// randomRange(0,2) may pick the shooter's column as well.
					keeperSide = randomRange(0,2);
					goals++;
				}
			}
			else
			{
				keeperSide = pendingChoice;
				if (saved)
				{
					shooterSide = keeperSide;
					goals++;
				}
				else
				{
					shooterSide = randomRange(0,2);
				}
			}
			attempts++;
			// Percent in 16.16 fixed point, truncated. For example, 2 goals in 3 attempts give
			// (131072 * 100 / 3) >> 16 = 66.
			goalPercent = ((goals << 16)*100/attempts) >> 16;
			// A new best needs at least one goal and either a higher percent or the same percent
			// over more attempts. It is saved at once.
			if (goals > 0 && (goalPercent > bestPercent || goalPercent == bestPercent && attempts > bestAttempts))
			{
				newBest = true;
				bestGoals = goals;
				bestAttempts = attempts;
				bestPercent = goalPercent;
				saveBest();
			}
			else
			{
				newBest = false;
			}
			// Runs after saved and both sides are final, because aimShot reads them.
			aimShot();
			break;
		}
		case 4:
		case 105:
			destroySprite(0);
			// kickerTurn and side have not changed since enterState, so this destroys the same
			// sprite set that was created.
			if (kickerTurn && side == 0 || !kickerTurn && side == 1)
			{
				destroySprite(7);
				destroySprite(4);
				destroySprite(5);
				destroySprite(6);
			}
			else
			{
				destroySprite(8);
				destroySprite(1);
				destroySprite(2);
				destroySprite(3);
			}
			destroySprite(indicatorId);
			hideCrowd();
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 108:
			unloadImage(12);
			break;
		case 103:
		{
			destroySprite(9);
			destroySprite(10);
			destroySprite(11);
			destroySprite(12);
			// Past ten attempts, the history is cleared before kicks 11, 21 and so on are recorded.
			if (attempts >= 10 && attempts%10 == 0)
			{
				clearRoundHistory();
			}
			// Shoot-out: the shot goes in when the keeper picked a different column.
			if (shooterSide != keeperSide)
			{
				saved = false;
				if (kickerTurn)
				{
					leftGoals++;
					// The slot is (attempts % 10) / 2, so attempts 0 and 1 fill slot 0 and
					// attempts 8 and 9 fill slot 4. Kicking turns fall on even attempts, so each
					// row holds one team's kicks.
					roundHistory[0][(attempts%10)/2] = 1;
				}
				else
				{
					rightGoals++;
					roundHistory[1][(attempts%10)/2] = 1;
				}
			}
			else
			{
				saved = true;
			}
			attempts++;
			// A winner is set only after ten attempts, when both players have kicked as often, and
			// only when the scores differ.
			if (attempts >= 10 && attempts%2 == 0)
			{
				if (leftGoals > rightGoals)
				{
					winnerSide = 1;
				}
				else if (rightGoals > leftGoals)
				{
					winnerSide = 2;
				}
			}
			aimShot();
			break;
		}
		case 106:
			unloadImage(12);
			if (winnerSide == 1 && side == 0 || winnerSide == 2 && side == 1)
			{
				destroySprite(1);
			}
			else
			{
				destroySprite(4);
			}
			// Sprite 26 is kept when sudden death continues, because states 104 and 105 draw it
			// then.
			if (!suddenDeath)
			{
				destroySprite(26);
			}
			break;
		case 107:
			unloadImage(12);
			// Destroys all ten history sprites, 16 to 25, created in enterState.
			for (int i = 0; i < 10; i++)
			{
				destroySprite(16+i);
			}
			if (!suddenDeath)
			{
				destroySprite(26);
			}
			break;
		}
	}

	// Picks the ball's flight and the keeper's dive for the next shot
	private void aimShot()
	{
		// power runs from 3 to 16 and angle from -16 to 16, both inclusive.
		power = randomRange(3,16);
		angle = randomRange(-16,16);
		if (saved)
		{
			int lateral = randomRange(0,2);
			keeperTarget = keeperSide*3+lateral;
			// For a save, findCatch fills target with the catch point and returns a step count
			// that times the ball.
			int timeSteps = keeper.findCatch(keeperTarget,target);
			int distance = ball.distance(61,91,target[0],target[1]);
			// Integer math: (timeSteps * 20) / (distance / power), shifted into 16.16. For
			// timeSteps 5, distance 40 and power 8, 40 / 8 = 5 and 100 / 5 = 20, giving 20 << 16.
			ballSpeed = (timeSteps*20)/(((distance << 16)/power) >> 16) << 16;
			// Speeds below 6.0 are raised to 6.0, and ballOffset takes up the difference between
			// the flight at that speed and timeSteps * 20.
			if (ballSpeed < 6*65536)
			{
				ballSpeed = 6*65536;
				ballOffset = distance*(ballSpeed/power)-((timeSteps*20) << 16);
			}
			else
			{
				ballOffset = 0;
			}
		}
		else
		{
			int vertical = randomRange(0,2);
			// Columns 0 to 2 give x 35, 61 and 87; heights 0 to 2 give y 21, 30 and 39.
			target[0] = 25+shooterSide*26+10;
			target[1] = 20+vertical*9+1;
			int lateral = randomRange(0,2);
			keeperTarget = keeperSide*3+lateral;
			// Random speed from 6.0 to 20.0 in 16.16.
			ballSpeed = randomRange(6,20) << 16;
		}
	}
	
	private void updateState()
	{
		switch (state)
		{
		case 2:
			updateAnimation();
			blinkTick8();
			// A picked column ends the choice, and exitState(2) turns it into the shot.
			if (pendingChoice != -1)
			{
				setState(3);
			}
			break;
		case 3:
		case 104:
			kicker.update();
			// Ball and keeper wait until the kicker animation reports the kick. The kick sound
			// plays only once per shot.
			if (kicker.hasKicked())
			{
				if (!soundPlayed)
				{
					if (settings[0])
					{
						try
						{
							soundPlayer.play(1);
						}
						catch (Exception exception)
						{
						}
					}
					soundPlayed = true;
				}
				ball.update();
				keeper.update();
			}
			// Once a saved ball stops flying, it follows the keeper's ball position. A 0 in either
			// coordinate leaves the ball where it is.
			if (saved && !ball.isFlying())
			{
				int ballX = keeper.getBallX();
				int ballY = keeper.getBallY();
				if (ballX != 0 && ballY != 0)
				{
					ball.moveTo(ballX,ballY);
				}
			}
			updateAnimation();
			if (state == 104 && suddenDeath)
			{
				blinkTick6();
			}
			// The shot ends when the keeper animation finishes: state 3 moves to 4 and state 104
			// to 105.
			if (keeper.isFinished())
			{
				setState(state == 3 ? 4 : 105);
			}
			break;
		case 4:
			ball.update();
			keeper.update();
			kicker.update();
			updateAnimation();
			// indicatorCycles is counted down by animateIndicator during paintState, so the result
			// lasts a fixed number of painted frames.
			if (indicatorCycles == 0)
			{
				setState(5);
			}
			break;
		case 102:
			updateAnimation();
			blinkTick8();
			if (pendingChoice != -1)
			{
				// The kicker's column is stored before the keeper chooses in state 103.
				shooterSide = pendingChoice;
				pendingChoice = -1;
				setState(103);
			}
			break;
		case 103:
			updateAnimation();
			blinkTick8();
			if (pendingChoice != -1)
			{
				keeperSide = pendingChoice;
				pendingChoice = -1;
				setState(104);
			}
			break;
		case 105:
			ball.update();
			keeper.update();
			kicker.update();
			updateAnimation();
			if (suddenDeath)
			{
				blinkTick6();
			}
			if (indicatorCycles == 0)
			{
				// After the result, a decided winner leads to the winner screen and anything else
				// to the round history.
				if (winnerSide > 0)
				{
					setState(106);
				}
				else
				{
					setState(107);
				}
			}
			break;
		case 106:
			blinkTick6();
			break;
		case 107:
			blinkTick6();
			break;
		}
	}

	private void paintState(Graphics graphics)
	{
		switch (state)
		{
		case 1:
		case 101:
			paintTeamChoice(graphics);
			break;
		case 2:
		case 102:
		case 103:
		{
			Image image = getImage(2);
			if (image != null)
			{
				graphics.drawImage(image,0,0,0);
			}
			paintCrowd(graphics);
			FrameSprite sprite = getSprite(9);
			if (sprite != null)
			{
				sprite.draw(graphics);
			}
			sprite = getSprite(10);
			if (sprite != null)
			{
				sprite.draw(graphics);
			}
			sprite = getSprite(11);
			if (sprite != null)
			{
				sprite.draw(graphics);
			}
			if (blinkOn)
			{
				sprite = getSprite(12);
				if (sprite != null)
				{
					sprite.draw(graphics);
				}
			}
			if (state == 102)
			{
				// Shows string 15 when kickerTurn is set and 16 otherwise; state 103 reverses this
				// for the keeper's choice. The text is centred vertically on the 128-pixel screen.
				graphics.setColor(409737);
				graphics.drawString(getString(kickerTurn ? 15 : 16),64,(128-fontHeight)/2,Graphics.TOP|Graphics.HCENTER);
			}
			else if (state == 103)
			{
				graphics.setColor(409737);
				graphics.drawString(getString(!kickerTurn ? 15 : 16),64,(128-fontHeight)/2,Graphics.TOP|Graphics.HCENTER);
			}
			break;
		}
		case 3:
		case 4:
		case 104:
		case 105:
		{
			Image image = getImage(2);
			if (image != null)
			{
				graphics.drawImage(image,0,0,0);
			}
			paintCrowd(graphics);
			// Drawn back to front: keeper, then ball, then the kicker on top.
			keeper.paint(graphics);
			ball.paint(graphics);
			kicker.paint(graphics);
			if (state == 4 || state == 105)
			{
				animateIndicator(graphics);
			}
			// During sudden death the banner sprite 26 blinks over the shot.
			if ((state == 104 || state == 105) && suddenDeath && blinkOn)
			{
				FrameSprite sprite = getSprite(26);
				if (sprite != null)
				{
					sprite.draw(graphics);
				}
			}
			break;
		}
		case 5:
			paintScoreSummary(graphics);
			break;
		case 6:
			paintBestSummary(graphics);
			break;
		case 7:
			paintResetDialog(graphics);
			break;
		case 8:
		case 108:
			paintQuitDialog(graphics);
			break;
		case 106:
			paintWinner(graphics);
			if (blinkOn)
			{
				FrameSprite sprite = getSprite(26);
				if (sprite != null)
				{
					sprite.draw(graphics);
				}
			}
			break;
		case 107:
			paintShootoutResults(graphics);
			if (blinkOn)
			{
				FrameSprite sprite = getSprite(26);
				if (sprite != null)
				{
					sprite.draw(graphics);
				}
			}
			break;
		}
	}
		
	private void paintScoreSummary(Graphics graphics)
	{
		// Background image
		Image image = getImage(12);
		if (image != null)
		{
			graphics.drawImage(image,0,0,0);
		}
		int dialogY;
		graphics.setColor(16500227);
		dialogY = 12;
		// A second line appears only after a new best.
		graphics.drawString(getString(23),64,dialogY,Graphics.TOP|Graphics.HCENTER);
		if (newBest)
		{
			dialogY = dialogY+fontHeight;
			graphics.drawString(getString(10),64,dialogY,Graphics.TOP|Graphics.HCENTER);
		}
		String strAllTries = getString(19);
		String strScored = getString(20);
		String strPercent = getString(6);
		// Values start after the widest of the three labels, so they line up in one column.
		int maxWidth = Math.max(font.stringWidth(strAllTries),Math.max(font.stringWidth(strScored),font.stringWidth(strPercent)));
		dialogY = dialogY+fontHeight+fontHeight/2;
		final int INDENT = 7;
		graphics.drawString(strAllTries,INDENT,dialogY,0);
		graphics.drawString(" "+attempts,INDENT+maxWidth,dialogY,0);
		dialogY = dialogY+fontHeight;
		graphics.drawString(strScored,INDENT,dialogY,0);
		graphics.drawString(" "+goals,INDENT+maxWidth,dialogY,0);
		dialogY = dialogY+fontHeight;
		graphics.drawString(strPercent,INDENT,dialogY,0);
		graphics.drawString(" "+goalPercent+"%",INDENT+maxWidth,dialogY,0);
		
		// Right soft key label in the bottom-right corner; in state 5 that key opens the quit
		// dialog.
		drawLabel(graphics,getString(17),128,128,Graphics.RIGHT|Graphics.BOTTOM,16500227,16500227,409737);
	}

	private void paintBestSummary(Graphics graphics)
	{
		// Background image
		Image image = getImage(12);
		if (image != null)
		{
			graphics.drawImage(image,0,0,0);
		}
		int dialogY;
		graphics.setColor(16500227);
		dialogY = 12;
		graphics.drawString(getString(5),64,dialogY,Graphics.TOP|Graphics.HCENTER);
		String strAllTries = getString(19);
		String strScored = getString(20);
		String strPercent = getString(6);
		int maxWidth = Math.max(font.stringWidth(strAllTries),Math.max(font.stringWidth(strScored),font.stringWidth(strPercent)));
		dialogY = dialogY+fontHeight+fontHeight/2;
		final int INDENT = 7;
		graphics.drawString(strAllTries,INDENT,dialogY,0);
		graphics.drawString(" "+bestAttempts,INDENT+maxWidth,dialogY,0);
		dialogY = dialogY+fontHeight;
		graphics.drawString(strScored,INDENT,dialogY,0);
		graphics.drawString(" "+bestGoals,INDENT+maxWidth,dialogY,0);
		dialogY = dialogY+fontHeight;
		graphics.drawString(strPercent,INDENT,dialogY,0);
		graphics.drawString(" "+bestPercent+"%",INDENT+maxWidth,dialogY,0);
		
		// Soft key labels in the bottom corners, matching the keys handled in state 6.
		drawLabel(graphics,getString(2),0,128,Graphics.LEFT|Graphics.BOTTOM,16500227,16500227,409737);
		drawLabel(graphics,getString(1),128,128,Graphics.RIGHT|Graphics.BOTTOM,16500227,16500227,409737);
	}
	
	private void paintResetDialog(Graphics graphics)
	{
		// Background image
		Image image = getImage(12);
		if (image != null)
		{
			graphics.drawImage(image,0,0,0);
		}
		int dialogY;
		graphics.setColor(16500227);
		dialogY = 12;
		graphics.drawString(getString(5),64,dialogY,Graphics.TOP|Graphics.HCENTER);
		dialogY = dialogY+fontHeight;
		graphics.drawString(getString(2),64,dialogY,Graphics.TOP|Graphics.HCENTER);
		dialogY = dialogY+fontHeight*2;
		graphics.drawString(getString(0),64,dialogY,Graphics.TOP|Graphics.HCENTER);
		
		// Soft key labels for the left and right soft keys handled in states 7 and 8.
		drawLabel(graphics,getString(27),0,128,Graphics.LEFT|Graphics.BOTTOM,16500227,16500227,409737);
		drawLabel(graphics,getString(11),128,128,Graphics.RIGHT|Graphics.BOTTOM,16500227,16500227,409737);
	}
	
	private void paintQuitDialog(Graphics graphics)
	{
		// Background image
		Image image = getImage(12);
		if (image != null)
		{
			graphics.drawImage(image,0,0,0);
		}
		int dialogY;
		graphics.setColor(16500227);
		dialogY = 12;
		graphics.drawString(getString(17),64,dialogY,Graphics.TOP|Graphics.HCENTER);
		dialogY = dialogY+fontHeight*2;
		graphics.drawString(getString(0),64,dialogY,Graphics.TOP|Graphics.HCENTER);
		
		drawLabel(graphics,getString(27),0,128,Graphics.LEFT|Graphics.BOTTOM,16500227,16500227,409737);
		drawLabel(graphics,getString(11),128,128,Graphics.RIGHT|Graphics.BOTTOM,16500227,16500227,409737);
	}

	private void drawLabel(Graphics graphics, String label, int x, int y, int justification, int stringColor, int borderColor, int fillColor)
	{
		int labelCX = font.stringWidth(label);
		// Example: width 30 and font height 12 anchored RIGHT|BOTTOM at (128,128) put the box at
		// (95,113).
		if ((justification & Graphics.RIGHT) > 0)
		{
			x = x-(labelCX+3);
		}
		else if ((justification & Graphics.HCENTER) > 0)
		{
			x = x-(labelCX+3)/2;
		}
		if ((justification & Graphics.BOTTOM) > 0)
		{
			y = y-(fontHeight+3);
		}
		else if ((justification & Graphics.VCENTER) > 0)
		{
			y = y-(fontHeight+3)/2;
		}
		graphics.setColor(borderColor);
		// drawRect spans labelCX+3 by fontHeight+3 pixels. The fill stays inside its one-pixel
		// border, and the text is inset by 2.
		graphics.drawRect(x,y,labelCX+2,fontHeight+2);
		graphics.setColor(fillColor);
		graphics.fillRect(x+1,y+1,labelCX+1,fontHeight+1);
		graphics.setColor(stringColor);
		graphics.drawString(label,x+2,y+2,0);
	}
	
	private void paintShootoutResults(Graphics graphics)
	{
		// Background image
		Image image = getImage(12);
		if (image != null)
		{
			graphics.drawImage(image,0,0,0);
		}

		graphics.setColor(16500227);
		int dialogY = 12;
		graphics.drawString(getString(23),64,dialogY,Graphics.TOP|Graphics.HCENTER);
		final int INDENT = 8;
		// Row labels sit one font height above the history rows at y 42 and 76.
		dialogY = 42-fontHeight;
		graphics.drawString(getString(15),INDENT,dialogY,0);
		dialogY = 76-fontHeight;
		graphics.drawString(getString(16),INDENT,dialogY,0);

		for (int i = 0; i < 10; i++)
		{
			FrameSprite sprite = getSprite(16+i);
			if (sprite != null)
			{
				sprite.draw(graphics);
			}
		}

		drawLabel(graphics,getString(17),128,128,Graphics.RIGHT|Graphics.BOTTOM,16500227,16500227,409737);
	}

	private void clearRoundHistory()
	{
		for (int i = 0; i < 5; i++)
		{
			roundHistory[0][i] = 0;
			roundHistory[1][i] = 0;
		}
	}
	
	public void paintWinner(Graphics graphics)
	{
		// Background image
		Image image = getImage(12);
		if (image != null)
		{
			graphics.drawImage(image,0,0,0);
		}

		graphics.setColor(16500227);
		int dialogY = 12;
		graphics.drawString(getString(26),64,dialogY,Graphics.TOP|Graphics.HCENTER);

		if (winnerSide == 1 && side == 0 || winnerSide == 2 && side == 1)
		{
			FrameSprite sprite = getSprite(1);
			if (sprite != null)
			{
				sprite.draw(graphics);
			}
		}
		else
		{
			FrameSprite sprite = getSprite(4);
			if (sprite != null)
			{
				sprite.draw(graphics);
			}
		}

		dialogY = 64;
		// Shows string 15 for winnerSide 1 and 16 for winnerSide 2, the same strings as the turn
		// prompts.
		graphics.drawString(getString(winnerSide == 1 ? 15 : 16),64,dialogY,Graphics.TOP|Graphics.HCENTER);
	}

	private void paintTeamChoice(Graphics graphics)
	{
		Image image;
		int dialogY;
		// Background image
		image = getImage(12);
		if (image != null)
		{
			graphics.drawImage(image,0,0,0);
		}

		graphics.setColor(16500227);
		dialogY = 12;
		graphics.drawString(getString(21),64,dialogY,Graphics.TOP|Graphics.HCENTER);
		
		FrameSprite sprite;
		sprite = getSprite(1);
		if (sprite != null)
		{
			sprite.draw(graphics);
		}
		sprite = getSprite(4);
		if (sprite != null)
		{
			sprite.draw(graphics);
		}
		// Frame the selected side
		if (side == 0)
		{
			// Frames the chosen sprite at the position set for it in enterState.
			graphics.drawRect(21,51,32,25);
		}
		else
		{
			graphics.drawRect(74,51,32,25);
		}

		drawLabel(graphics,getString(1),128,128,Graphics.RIGHT|Graphics.BOTTOM,16500227,16500227,409737);
	}
	
	private void placeIndicator()
	{
		// The single game uses sprite 13 for a scored kick and 14 for a save on a keeping turn.
		// The shoot-out uses 13 for any goal. Every other case uses 15.
		if (screenId == 4 && kickerTurn && !saved
			|| screenId == 5 && !saved)
		{
			indicatorId = 13;
			createSprite(indicatorId);
			getSprite(13).setPosition(9,48);
		}
		else if (screenId == 4 && !kickerTurn && saved)
		{
			indicatorId = 14;
			createSprite(indicatorId);
			getSprite(14).setPosition(16,48);
		}
		else
		{
			indicatorId = 15;
			createSprite(indicatorId);
			getSprite(15).setPosition(0,48);
		}
		getSprite(indicatorId).setVisible(true);
		// Starts at frame 2 and counts down; states 4 and 105 move on after three cycles.
		indicatorFrame = 2;
		indicatorTicks = 1;
		indicatorCycles = 3;
		indicatorUp = true;
	}
	
	private void animateIndicator(Graphics graphics)
	{
		getSprite(indicatorId).setFrameIndex(indicatorFrame);
		FrameSprite sprite = getSprite(indicatorId);
		if (sprite != null)
		{
			sprite.draw(graphics);
		}
		// The frame steps once every two paints, down 2, 1, 0 and back up, with an extra step at
		// each end where the direction flips. One cycle is six steps, or 12 paints, so three
		// cycles last 36 paints.
		indicatorTicks--;
		if (indicatorTicks < 0)
		{
			indicatorTicks = 1;
			if (indicatorUp)
			{
				indicatorFrame--;
				if (indicatorFrame < 0)
				{
					indicatorFrame = 0;
					indicatorUp = false;
				}
			}
			else
			{
				indicatorFrame++;
				if (indicatorFrame >= 3)
				{
					indicatorFrame = 2;
					indicatorUp = true;
					indicatorCycles--;
				}
			}
		}
	}
	
	private void blinkTick8()
	{
		// Toggles on the first call, so blinkOn turns true at once, then every 8 calls: 8 ticks
		// on, 8 off.
		if (blinkCounter%8 == 0)
		{
			blinkOn = !blinkOn;
		}
		blinkCounter++;
	}
	
	private void blinkTick6()
	{
		// Same as blinkTick8 with a period of 6 calls on and 6 off.
		if (blinkCounter%6 == 0)
		{
			blinkOn = !blinkOn;
		}
		blinkCounter++;
	}
	
	private void showCrowd()
	{
		// The twelve crowd sprites are ids 27 to 38, matching the twelve 6-value rows of
		// animationTable.
		int id = 27;
		for (int i = 0; i < 12; i++)
		{
			createSprite(id);
			id++;
		}
	}
	
	private void hideCrowd()
	{
		int id = 27;
		for (int i = 0; i < 12; i++)
		{
			destroySprite(id);
			id++;
		}
	}
	
	private void setupAnimation(int stage)
	{
		// Sprites 27 to 38 must already exist. Stage 0 sets every sprite alike; stage 1 gives
		// random frames, countdowns, steps and directions; stage 2 staggers the first countdown by
		// 8 per sprite with step 3, so the crowd starts moving one sprite after another.
		int p = 0;
		int id = 27;
		for (int i = 0; i < 12; i++)
		{
			switch (stage)
			{
			case 0:
				animationTable[p+2] = 0;		// frame
				animationTable[p+3] = 10;		// countdown
				animationTable[p+4] = 0;		// step
				animationTable[p+5] = 0;		// direction
				break;
			case 1:
				animationTable[p+2] = randomRange(0,2);				// frame
				animationTable[p+3] = randomRange(0,20);			// countdown
				animationTable[p+4] = randomRange(1,4);				// step
				animationTable[p+5] = randomRange(0,1);				// direction
				break;
			case 2:
				animationTable[p+2] = 0;				// frame
				animationTable[p+3] = i*8;			// countdown
				animationTable[p+4] = 3;						// step
				animationTable[p+5] = 0;						// direction
				break;
			}
			getSprite(id).setPosition(animationTable[p],animationTable[p+1]);
			getSprite(id).setFrameIndex(animationTable[p+2]);
			getSprite(id).setVisible(true);
			p = p+6;
			id++;
		}
	}
	
	private void updateAnimation()
	{
		int p = 0;
		int id = 27;
		for (int i = 0; i < 12; i++)
		{
			// Each tick subtracts step from the countdown. At 0 or below, the countdown resets to
			// 10 and the frame moves one way between 0 and 2, turning at the ends on a tick of its
			// own. With step 3 the countdown goes 10, 7, 4, 1, -2, so the frame changes every four
			// ticks.
			animationTable[p+3] = animationTable[p+3]-animationTable[p+4];
			if (animationTable[p+3] <= 0)
			{
				animationTable[p+3] = 10;
				if (animationTable[p+5] == 0)	// Increase
				{
					if (animationTable[p+2] < 2)
					{
						animationTable[p+2]++;
					}
					else
					{
						animationTable[p+5] = 1;
					}
				}
				else					// Decrease
				{
					if (animationTable[p+2] > 0)
					{
						animationTable[p+2]--;
					}
					else
					{
						animationTable[p+5] = 0;
					}
				}
			}
			// Position and frame are written to the sprite on every tick from the table.
			getSprite(id).setPosition(animationTable[p],animationTable[p+1]);
			getSprite(id).setFrameIndex(animationTable[p+2]);
			p = p+6;
			id++;
		}
	}
	
	private void paintCrowd(Graphics graphics)
	{
		int id = 27;
		for (int i = 0; i < 12; i++)
		{
			FrameSprite sprite = getSprite(id);
			if (sprite != null)
			{
				sprite.draw(graphics);
			}
			id++;
		}
	}
	
	private void resetBest()
	{
		this.bestGoals = 0;
		this.bestAttempts = 0;
		this.bestPercent = 0;
		saveBest();
	}
	
	private void saveBest()
	{
		// Three 16-bit big-endian values in record 1: goals, attempts and percent. Values above
		// 65535 keep only their low 16 bits.
		byte[] bytes = new byte[6];
		bytes[0] = (byte)(bestGoals >>> 8);
		bytes[1] = (byte)(bestGoals);
		bytes[2] = (byte)(bestAttempts >>> 8);
		bytes[3] = (byte)(bestAttempts);
		bytes[4] = (byte)(bestPercent >>> 8);
		bytes[5] = (byte)(bestPercent);
		saveRecord(bytes,1);
	}
	
	private void loadBest()
	{
		byte[] bytes = loadRecord(1,6);
		// (b + 256) % 256 turns a signed byte into 0 to 255 before the bytes are combined. A
		// missing record reads as all zeros.
		bestGoals = (bytes[0]+256)%256 << 8 | (bytes[1]+256)%256;
		bestAttempts = (bytes[2]+256)%256 << 8 | (bytes[3]+256)%256;
		bestPercent = (bytes[4]+256)%256 << 8 | (bytes[5]+256)%256;
	}
	
	public static void loadImage(int id)
	{
		// Loads once per id: image id n comes from /images/<n+1>.png. On failure the slot stays
		// null, and the paint code checks for that.
		if (images[id] == null)
		{
			try
			{
				images[id] = Image.createImage("/images/"+(id+1)+".png");
			}
			catch (Exception exception)
			{
			}
		}
	}
	
	public static void unloadImage(int id)
	{
		images[id] = null;
	}
	
	public static Image getImage(int id)
	{
		return images[id];
	}

	public static void createSprite(int id)
	{
		// Sprite n reads spriteTable entries 2n for the image index and 2n+1 for the frame count.
		// An existing sprite is kept as it is.
		if (sprites[id] == null)
		{
			int imageId = spriteTable[id*2];
			int frames = spriteTable[id*2+1];
			loadImage(imageId);
			sprites[id] = new FrameSprite(getImage(imageId),frames);
		}
	}
	
	public static void destroySprite(int id)
	{
		// Also drops the sprite's image from the cache, so the next createSprite loads it again.
		unloadImage(spriteTable[id*2]);
		sprites[id] = null;
	}
	
	public static FrameSprite getSprite(int id)
	{
		return sprites[id];
	}

	private int randomRange(int min, int max)
	{
		if (max < min)
		{
			int tmp = min;
			min = max;
			max = tmp;
		}
		// Both bounds are inclusive once they are swapped into order. For example,
		// randomRange(-16,16) gives range 33 and results from -16 to 16.
		int range = Math.abs(max-min+1);
		if (range == 0)
		{
			return 0;
		}
		else
		{
			return min+Math.abs(random.nextInt())%range;
		}
	}
	
	// Integer square root, found bit by bit
	public static int intSqrt(int a)
	{
		int root = 0x0000;
		int bit  = 0x8000;
		while (true)
		{
			// Tries each bit from 15 down and keeps it while root * root stays at most a. For a =
			// 50, bits 4, 2 and 1 are kept, giving 7.
			root ^= bit;
			if (root*root > a)
			{
				root ^= bit;
			}
			bit >>= 1;
			if (bit == 0)		break;
		}
		return root;
	}
	
	// Fixed-point (16.16) sine of an angle in radians from 0 to 2*pi
	public static int fixedSin(int a)
	{
		int sign = 1;
		// The three thresholds split the input into four ranges. The second range is mirrored, the
		// third shifted down and negated, and the fourth mirrored and negated, so the polynomial
		// only sees the first range.
		if (a > 102943 && a <= 205887)
		{
			a = 205887-a;
		}
		else if (a > 205887 && a <= 308830)
		{
			a = a-205887;
			sign = -1;
		}
		else if (a > 308830)
		{
			a = 411774-a;
			sign = -1;
		}
		int b = (int)((long)a*a >> 16);
		// With b = a * a in 16.16, poly = 65536 - 10882 * b / 2^16 + 498 * b * b / 2^32. The
		// result is a * poly, shifted back by 16 bits, with the sign applied.
		int poly = (int)((long)((int)(498L*b >> 16)-10882)*b >> 16)+65536;
		return sign*(int)((long)poly*a >> 16);
	}
	
}
