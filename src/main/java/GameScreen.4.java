import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
{
	private static Screen midlet;
	
	private static boolean debugMode;
	
	/** Reference to the GameScreen. */
	private static GameScreen canvas;
	private static boolean hasPressedEvents, hasReleasedEvents;
	
	private static final int RGB_YELLOW = 0xffff00;
	
	private static boolean active;
	
	/** Height kept free below the combo dialog. */
	private static int bottomMargin;
	
	/** Index of the screen entered last. */
	private static int activeScreen;

	private static TrialScreen cachedTrialScreen;

	public static Object[] gameState;
	private static String loadedName;
	public static boolean isPortrait;

	private static int animFrame;
	private static int count;
	private static int cursorSize;
	private static int cursorX;
	private static int cursorX2;
	private static int[] columns;
	private static char[] charBuffer;

	private static int frameCount;
	/** Key sequence matched on screen 16. */
	private static int[] comboSequence;
	
	private static int frameCounter;
	private static int[][] cellStyles;
	
	private static int frameCounter2;
	
	public static boolean isAutoPlay;
	public static Object[] currentPage;
	
	private static int[] positionData;

	
	/* Screen Layout Procedures */
	
	public static final void paintScreen(Object[] pageRef, Graphics target)
	{
		if (isTransitioning(pageRef))
		{
			// Draw a progress bar when loading a screen

			int progressPercent = getScrollPercent(pageRef);

			int w = canvas.getWidth();
			int h = canvas.getHeight();
			Painter g = getLazyG();
			g.setColor(0);
			g.fillRect(0, 0, w, h);
			int barWidth = w >> 1;
			// Bar height is a 64th of the canvas, but never below 8 pixels, so the 2px inset fill
			// keeps at least 4 pixels of height.
			int barHeight = Math.max(h >> 6, 8);
			// Shift binds looser than subtraction, so this centres the bar: (w - barWidth) / 2.
			// With w 240 and barWidth 120, xPos is 60.
			int xPos = w - barWidth >> 1;
			int yPos = h - barHeight >> 1;
			// Show a small bar while screen 0 is active and nothing is loaded yet
			if (activeScreen == 0 && progressPercent == 0)
			{
				// Keeps a visible sliver while the first screen has nothing loaded yet, so the bar
				// never looks empty.
				progressPercent = 3;
			}
			// Fill width is a percentage of the bar's inner width, 2px inset each side. With
			// barWidth 120 and 50%: (116 * 50) / 100 = 58 pixels.
			int sliderPos = ((barWidth - 4) * progressPercent) / 100;
			g.setColor(RGB_YELLOW);
			g.drawRect(xPos, yPos, barWidth - 1, barHeight - 1);
			g.setColor(0xcc6600);
			g.fillRect(xPos + 2, yPos + 2, sliderPos, barHeight - 4);
			
			return;
		}
		
		final Object[] menu = (Object[]) pageRef[16];
		final int screenIndex = ((int[]) pageRef[14])[0];
		Painter painter = getLazyG();
		painter.setTarget(target);
		switch (screenIndex)
		{
		case 19:
		case 20:
			clearCanvas(target); // Draw the background
			Graphics gfx = target;
			if (MenuView.page < 0)
			{
				if (MenuView.page == -1) paint2(MenuView.firstAltForm, gfx, 0, 0);
				if (MenuView.page == -2) paint2(MenuView.secondAltForm, gfx, 0, 0);
				break;
			}
			if (MenuView.form != null)
			{
				int offset = 0;
				// When there are several pages the menu is shifted right by the arrow width plus a
				// 5px gap, leaving room for the left arrow.
				if (MenuView.pageCount > 1) offset = MenuView.rightArrow.getWidth() + 5;

				// Draw menu
				paint2(MenuView.form, gfx, offset, 0);

				// Draw page arrows
				if (MenuView.page > -1)
				{
					if (MenuView.pageCount > 1)
					{
						// Arrow offset cycles 0..4 as ticks grow, one step every 120 ticks, so the
						// arrows bob outward and back.
						int p = MenuView.ticks / 120 % 5;
						gfx.drawImage(MenuView.leftArrow,
									  5 - p, canvas.getHeight() / 2,
									  Graphics.LEFT | Graphics.VCENTER);
						gfx.drawImage(MenuView.rightArrow,
									  canvas.getWidth() - 5 + p,
									  canvas.getHeight() / 2,
									  Graphics.RIGHT | Graphics.VCENTER);
					}
				}
			}
			break;
		case 18:
			Painter g = getLazyG();
			int j, x;
			g.setColor(0x000000);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			int h = textHeight((Object[]) menu[1]);
			for (x = 0; x < ((String[]) menu[5]).length; x++)
			{
				// Centres the block of lines vertically, then places line x at (h + 1) pixels per
				// row. The shift applies to the whole difference, because shift binds looser than
				// subtraction.
				j = (canvas.getHeight() - (((String[]) menu[5]).length * h) >> 1) + x * (h + 1);
				drawText((Object[]) menu[1], target, ((String[]) menu[5])[x], canvas.getWidth() >> 1, j, Graphics.HCENTER | Graphics.TOP);
			}
			break;

		case 17:
			painter.setColor(0xffffff); // Draw the background
			painter.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			Sprite sprite = (Sprite) menu[6];
			// Only positions the sprite here; nothing in this case draws it.
			sprite.setPosition(canvas.getWidth() >> 1, canvas.getHeight() >> 1);
			break;

		case 21:
		case 22:
		case 23:
		case 26:
		case 27:
			clearCanvas(target); // Draw the background
			TrialScreen iTrialScreen = (TrialScreen) menu[0];
			gfx = target;
			if (iTrialScreen.visible && iTrialScreen.form != null)
			{
				paint2(iTrialScreen.form, gfx, 0, 0);
			}
			break;

		case 24:
			GameScreen2 game = (GameScreen2) menu[4];
			game.render(target);
			break;
        case 28:
        case 29:
        case 30:
        case 31:
            painter.setColor(0);
			painter.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            break;
		case 32:
			showSoftKey(1, 1);
			painter.setColor(0);
			painter.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

			clearCanvas(target); // Draw the background
			String title = readStringResource(49);
			drawText(gameState,
					 target,
					 title,
					 (canvas.getWidth() >> 1) - (textWidth(currentPage, title) >> 1),
					 5,
					 0);
			for (int index = 0; index < Labels.values.length; index++)
			{
				// The row at levelCount is drawn in the gameState font to mark it; every row
				// right-aligns its value by the width of value 0.
				if (index == GameScreen2.levelCount)
				{
					drawText(gameState, target, Labels.names[index], 10, 22 + (index * 12), 0);
					drawText(gameState,
							 target,
							 Labels.values[index],
							 canvas.getWidth() - textWidth(gameState, Labels.values[0]) - 10,
							 22 + (index * 12),
							 0);
				}
				else
				{
					drawText(currentPage, target, Labels.names[index], 10, 22 + (index * 12), 0);
					drawText(currentPage, target, Labels.values[index], canvas.getWidth() - textWidth(currentPage, Labels.values[0]) - 10, 22 + (index * 12), 0);
				}
			}
			break;
		}

		// Screens without an on-screen frame stop after the screen-specific painting.
		if ((Object[]) pageRef[18] == null) return;

		final Object[] frame = (Object[]) pageRef[18];
		// Background behind the on-screen frame
		if (hasWhiteBackground(frame))
		{
			Painter background = getLazyG();
			background.setColor(0xffffff);
			background.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		}
		else if (screenIndex == 16)
		{
			target.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			target.setColor(0);
			target.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		}
		else if (screenIndex == 11)
		{
			target.setColor(0);
			target.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			target.setColor(0);
			target.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		}
		else if (screenIndex != 5)
		{
			clearCanvas(target);
		}

		paintFrame(frame, target); // Draw the on-screen

		// Screen 16 may carry a dialog, draw it on top
		if (screenIndex != 16 || (Object[]) menu[11] == null) return;

		paintFrame((Object[]) menu[11], target);
	}
	
	/* Screen Key Procedures */
	
	public static final void onKeyEvent(Object[] pageRef, int keyCode, int action)
	{
		// Keys are handled only when the state machine is idle (0) or finished (5); during a
		// transition they are dropped.
		if (!(((int[]) pageRef[14])[13] != 0 && ((int[]) pageRef[14])[13] != 5))
		{
			if ((Object[]) pageRef[18] != null)
			{
				keyAction((Object[]) pageRef[18], keyCode, action);
			}

			if ((Object[]) pageRef[16] == null) return;

			final Object[] menu = (Object[]) pageRef[16];
			final int screenIndex = ((int[]) pageRef[14])[0];
			int ev = action;
			int k1 = keyCode;
			int id = screenIndex;
			final Object[] pageData = menu;
			int k3 = mapGameAction(k1);

			// A press is a mapped key 53 on event 0, or event 3 for a key whose priority is 0.
			boolean isPressed = ev == 0 && k3 == 53 || ev == 3 && getPriority(k1) == 0;

			switch (id)
			{
			case 17:
				if (isPressed) ((boolean[]) pageData[12])[0] = true;
				break;

			case 4:
			case 32:
				if (ev == 3 && k1 == 1 || ev == 0 && k3 == 53)
				{
					((boolean[]) pageData[12])[10] = true;
				}
				break;

			case 5:
			case 21:
			case 22:
			case 23:
			case 26:
			case 27:
				TrialScreen iTrialScreen = (TrialScreen) pageData[0];
				if (!iTrialScreen.visible || iTrialScreen.locked) break;

				// Forward key event
				if (iTrialScreen.form != null)
				{
					keyAction(iTrialScreen.form, k1, ev);
				}
				break;

			case 19:
			case 20:
				if (MenuView.form != null)
				{
					if (MenuView.entries != null)
					{
						int keyCode2 = 0;
						if (ev == 0) keyCode2 = mapGameAction(k1);

						// Keys 4 and 6 move the selection
						if (MenuView.page >= 0)
						{
							if (keyCode2 == 52)
							{
								// Selection wraps both ways: moving left from 0 goes to the last
								// entry, moving right past the end returns to 0.
								if (--MenuView.selectedIndex < 0) MenuView.selectedIndex = MenuView.entries.length - 1;
							}
							else if (keyCode2 == 54 && ++MenuView.selectedIndex > MenuView.entries.length - 1)
							{
								MenuView.selectedIndex = 0;
							}
						}
					}

					// Forward key event
					keyAction(MenuView.form, k1, ev);
				}
				break;

			case 18:
				if (id == 18)
				{
					if (isPressed) ((int[]) pageData[9])[0] = 0;
				}
				break;

			case 24:
			case 28:
			case 29:
			case 30:
				((GameScreen2) pageData[4]).onKeyEvent(k1, ev);
				break;

			case 16:
				((boolean[]) pageData[12])[11] = true;
				if (ev == 0 && getStringSetting(16) != null)
				{
					// Backup key for combo
					if ((int[]) pageData[8] == null)
					{
						// The ring buffer is created on first use with one slot per combo key.
						pageData[8] = new int[comboSequence.length];
					}
					((int[]) pageData[8])[((int[]) pageData[9])[1] %
										  comboSequence.length] = k3;
					// Match the keys combined
					boolean mismatch = false;
					for (int idx = 0; idx < comboSequence.length && !mismatch; idx++)
					{
						// Compares the last comboSequence.length keys in entry order: the oldest
						// key sits just after the slot written last. Until the ring has filled,
						// the zero slots make the match fail unless the sequence holds zeros.
						mismatch = ((int[]) pageData[8])[(((int[]) pageData[9])[1] + idx + 1) %
													 comboSequence.length] !=
								comboSequence[idx];
					}
					if (!mismatch)
					{
						((boolean[]) pageData[12])[3] = true;
						((GameScreen2) pageData[4]).onFirePressed();

						// Open the combo dialog
						Object[] iDialog = (Object[]) pageData;
						// The dialog takes three quarters of the canvas in each direction, minus
						// bottomMargin in height, and is centred. On 240x320 with margin 20: width
						// 180, height 220, x 30, y 50.
						final int width = canvas.getWidth() - (canvas.getWidth() >> 2);
						final int height = canvas.getHeight() - (canvas.getHeight() >> 2) - bottomMargin;
						final int x = (canvas.getWidth() - width) >> 1;
						final int y = (canvas.getHeight() - height) >> 1;
						((int[]) iDialog[9])[2] = 2000;
						Object[] dialog = new Object[30];
						initBuffers(dialog);
						iDialog[11] = dialog;
						initLayout((Object[]) iDialog[11], 1, 2, 3);
						setItem((Object[]) iDialog[11], 0, 1, readStringResource(23), -1);
						setItem((Object[]) iDialog[11], 1, 1, readStringResource(-2), -1);
						setSlotValue((Object[]) iDialog[11], 1, 0);
						applyStyle((Object[]) iDialog[11], 4);
						layoutAt((Object[]) iDialog[11], x, y, width, height);
					}
					((int[]) pageData[9])[1]++;
				}
				break;
			}
		}
	}

	/**
	 * Is the screen system state currently transitioning ?
	 * 
	 * @param page current screen definition.
	 */
	private static boolean isTransitioning(Object[] page)
	{
		// States 2 through 4 count as a transition, and the progress bar is drawn in place of the
		// screen.
		if (((int[]) page[14])[13] >= 2 && ((int[]) page[14])[13] <= 4) return true;
		else return false;
	}

	/**
	 * Screen shown callback.
	 * 
	 * @param page Page on display.
	 */
	public static final void onScreenShown(Object[] page)
	{
		if (!isTransitioning(page))
		{
			if ((Object[]) page[18] != null)
			{
				((int[]) ((Object[]) page[18])[28])[0] = 0;
			}

			((boolean[]) ((Object[]) page[16])[12])[1] = true;
		}
	}

	public static final void requestMenuRedraw(Object[] page)
	{
		((boolean[]) ((Object[]) page[16])[12])[8] = true;
	}
	
	
	
	/* Screen Change Procedures */

	/**
	 * Process a screen change request.
	 * 
	 * @param page The current page.
	 */
	private static void runStateMachine(final Object[] page)
	{
		// Transitions loop
		int state = ((int[]) page[14])[13];

		// The loop runs the states in order and stops at state 3 while ticks remain. State 5
		// returns from inside the loop and resets the state to 0.
		do
		{
			switch (state)
			{
			case 1:
				// Unload what the screen being left no longer needs
				if (((int[]) page[14])[0] != -1)
				{
					byte nextGroup = ((byte[]) page[3])[((int[]) page[14])[1]];
					byte currentGroup = ((int[]) page[14])[0] != -1 ? ((byte[]) page[3])[((int[]) page[14])[0]] : (byte) -1;
					if (currentGroup != -1)
					{
						// Resources are freed only when the group really changes and the pair is
						// not one isEitherOne treats as shared.
						if (currentGroup != nextGroup && !isEitherOne(currentGroup, nextGroup))
						{
							int group = ((boolean[]) page[11]).length;
							while (--group >= 0)
							{
								// Every loaded group except the one being entered is unloaded, and
								// its loaded flag is cleared.
								if (((boolean[]) page[11])[group] && group != nextGroup)
								{
									Object[] pageData = (Object[]) page[16];
									switch (group)
									{
									case 0:
										pageData[2] = null;
										((boolean[]) pageData[12])[9] = false;
										if ((Sprite) pageData[6] != null)
										{
											((Sprite) pageData[6]).dispose();
											pageData[6] = null;
										}
										break;
									case 2:
										((GameScreen2) pageData[4]).release();
										break;
									case 4:
										((Sprite) pageData[6]).dispose();
										pageData[6] = null;
										pageData[5] = null;
										break;
									default:
										break;
									}
									int slot = ((byte[]) page[3]).length;
									while (--slot >= 0)
									{
										// Only slots below the valid-index bound hold released
										// forms.
										if (((byte[]) page[3])[slot] == group && isValidIndex(page, slot))
										{
											releaseSlot(page, slot);
										}
									}
									((boolean[]) page[11])[group] = false;
								}
							}
						}
					}
					else if (isValidIndex(page, ((int[]) page[14])[0]))
					{
						releaseSlot(page, ((int[]) page[14])[0]);
					}
					Object[] menu = (Object[]) page[16];
					switch (((int[]) page[14])[0])
					{
					case 14:
						if ((Sprite[]) menu[7] != null)
						{
							for (int i = 0; i < ((Sprite[]) menu[7]).length; i++)
							{
								if (((Sprite[]) menu[7])[i] != null)
								{
									((Sprite[]) menu[7])[i].dispose();
								}
							}
						}
						menu[7] = null;
						break;
					default:
						break;
					}
					page[18] = null;
					page[12] = null;
					page[13] = null;
					runCleanup();
				}
				break;

			case 4:
				{
					// Mark the target slot group as loaded
					byte nextGroup = ((byte[]) page[3])[((int[]) page[14])[1]];
					// Group -1 means the target has no group, so no loaded flag is set.
					if (nextGroup != -1) ((boolean[]) page[11])[nextGroup] = true;

					flushStore(false);

					// Update system state
					int prevIndex = ((int[]) page[14])[0];
					int nextIndex = ((int[]) page[14])[1];
					((int[]) page[14])[0] = nextIndex;
					((int[]) page[14])[1] = -1;
					// Searches backward from the stored position for the new screen in page[9],
					// and keeps that position for the next lookup.
					int i = ((int[]) page[14])[7];
					while (--i >= 0)
					{
						if (((short[]) page[9])[i] == ((int[]) page[14])[0])
						{
							((int[]) page[14])[7] = i;
							break;
						}
					}

					int iCurrentSlot = ((int[]) page[14])[0];
					if (isValidIndex(page, iCurrentSlot))
					{
						page[18] = ((Object[][]) page[5])[iCurrentSlot];
						// Flag 0 forces focus to item 0; otherwise the per-screen default focus
						// byte is used, read as unsigned.
						if (((boolean[]) page[17])[0])
						{
							focusItem((Object[]) page[18], 0);
						}
						else
						{
							focusItem((Object[]) page[18], ((byte[]) page[4])[((int[]) page[14])[0]] & 0xff);
						}

						// Layout is run in phase 2, the frame is reset, then phase 3 runs. The
						// reset sits between the two phases.
						layoutScreen((Object[]) page[16], iCurrentSlot, (Object[]) page[18], 2);
						reset((Object[]) page[18]);
						layoutScreen((Object[]) page[16], iCurrentSlot, (Object[]) page[18], 3);

						boolean n = isNonRepeating(iCurrentSlot);
						((boolean[]) page[17])[1] = n;
					}
					else if (iCurrentSlot >= ((int[]) page[14])[3] && iCurrentSlot < ((int[]) page[14])[3] + ((int[]) page[14])[4])
					{
						page[12] = ((int[][]) page[0])[iCurrentSlot - ((int[]) page[14])[3]];

						boolean n = isNonRepeating(iCurrentSlot);
						((boolean[]) page[17])[1] = n;
					}
					else
					{
						setCurrentRow(page, iCurrentSlot);
					}

					final Object[] menu = (Object[]) page[16];
					final int screenIndex = ((int[]) page[14])[0];
					final Object[] item = (Object[]) page[18];
					final Object[] pageData = menu;
					switch (screenIndex)
					{
					case 2:
					case 7:
						((boolean[]) pageData[12])[6] = false;
						break;

					case 16:
						((boolean[]) pageData[12])[6] = false;
						if (prevIndex == 20)
						{
							focusItem(item, 6);
							break;
						}
						if (prevIndex == 32)
						{
							focusItem(item, 3);
							break;
						}
						if (((int[]) pageData[9])[3] != -1)
						{
							focusItem(item, ((int[]) pageData[9])[3]);
							((int[]) pageData[9])[3] = -1;
						}
						break;

					case 24:
						((boolean[]) pageData[12])[6] = true;
						break;

					case 31:
						Screen.state.exitRequested = true;
						break;

					default:
						break;
					}

					// Settings are saved when leaving screen 2, after the new screen is set up.
					if (prevIndex == 2)
					{
						saveSettings(pageData);
					}
					pageData[10] = item;

					activeScreen = screenIndex;
					enterScreen((Object[]) page[16], ((int[]) page[14])[0], 0);
					break;
				}

			case 5:
				((int[]) page[14])[13] = 0;
				return;

			default:
				break;
			}
			state++;
		}
		// Stop at state 3 while there are ticks left to run
		while (!(state == 3 && ((int[]) page[14])[8] > 0));

		switch (state)
		{
		case 3:
			flushStore(true);
			((int[]) page[14])[9] = 0;
			((boolean[]) page[17])[2] = false;
			runCleanup();
			break;
		default:
			break;
		}
		((int[]) page[14])[13] = state;
	}

	/**
	 * Prepare next transitions.
	 * 
	 * @param page current page definition.
	 */
	private static void prepareStates(final Object[] page)
	{
		boolean b;

		// Follow the chain of choice screens to the next real screen
		((int[]) page[14])[14] = ((int[]) page[14])[0];
		while (true)
		{
			int next = ((int[]) page[14])[1];
			int first = ((int[]) page[14])[3] + ((int[]) page[14])[4];
			// Only indices inside the choice-screen range are walked; the first index that is not
			// a choice ends the chain.
			if (!(next >= first && next < first + ((int[]) page[14])[6])) break;

			((int[]) page[14])[0] = ((int[]) page[14])[1];
			setCurrentRow(page, ((int[]) page[14])[1]);

			final Object[] pageData = (Object[]) page[16];
			switch (((int[]) page[14])[1])
			{
			case 33:
				b = false;
				break;

			case 34:
				b = ((boolean[]) pageData[12])[7];
				break;

			case 35:
				b = false;
				break;

			case 37:
				b = ((TrialScreen) pageData[0]).handleKey(3);
				break;

			case 38:
				b = ((TrialScreen) pageData[0]).handleKey(5);
				break;

			case 39:
				b = false;
				break;

			case 40:
				b = false;
				break;

			case 41:
				b = !((boolean[]) pageData[12])[11];
				break;

			default:
				b = false;
			}

			if (b)
			{
				// A true result follows command 0 of the row and a false result follows command 1.
				// Each command picks the next index to test.
				handleCommand(page, ((int[]) page[13])[0]);
				continue;
			}
			handleCommand(page, ((int[]) page[13])[1]);
		}

		// Compute next transitions timings
		((int[]) page[14])[0] = ((int[]) page[14])[14];
		((int[]) page[14])[10] = 0;

		byte n1, n2 = -1;
		n1 = ((byte[]) page[3])[((int[]) page[14])[1]];
		if (((int[]) page[14])[0] != -1) n2 = ((byte[]) page[3])[((int[]) page[14])[0]];
		// Check for a slot group change
		if (n1 != -1 && n1 != n2)
		{
			// Loading ticks depend on the group being entered. Group 0 costs 1 tick only when its
			// content is not yet loaded.
			if (!isEitherOne(n1, n2))
			{
				final Object[] pageData = (Object[]) page[16];
				int ticks;
				switch (n1)
				{
				case 0:
					if (!((boolean[]) pageData[12])[9])
					{
						ticks = 1;
						break;
					}
					ticks = 0;
					break;

				case 2:
					ticks = 111;
					break;

				case 3:
					ticks = 3;
					break;

				case 4:
					ticks = 20;
					break;

				case 5:
					ticks = 0;
					break;

				default:
					ticks = 0;
					break;
				}

				((int[]) page[14])[10] = ticks;
			}

			// Build the list of slots of the new group still to be loaded
			Vector slots = new Vector();
			for (int i = 0; i < ((byte[]) page[3]).length; i++)
			{
				if (((byte[]) page[3])[i] == n1 && isValidIndex(page, i) && ((Object[][]) page[5])[i] == null)
				{
					// Slot 6 is never preloaded
					if (i != 6) slots.addElement(new Short((short) i));
				}
			}

			// Flatten list
			int size = slots.size();
			page[10] = new short[size];
			for (int i = 0; i < size; i++)
			{
				((short[]) page[10])[i] = ((Short) slots.elementAt(i)).shortValue();
			}
		}
		else
		{
			int next = ((int[]) page[14])[1];
			if (isValidIndex(page, next) && ((Object[][]) page[5])[next] == null)
			{
				page[10] = new short[]{(short) next};
			}
			else page[10] = new short[0];
		}

		// Extra ticks for the target screen
		int t;
		switch (((int[]) page[14])[1])
		{
		case 7:
		case 11:
		case 14:
			t = 10;
			break;
		case 19:
		case 20:
		case 23:
		case 30:
			t = 100;
			break;
		case 24:
			t = 111;
			break;
		default:
			t = 0;
		}
		((int[]) page[14])[11] = t;

		// Compute tick count, add the number of slots to load
		int total = 0;
		// Total ticks are group ticks plus screen ticks plus one per slot to load. For example
		// screen 24 in group 2 with 3 slots: 111 + 111 + 3 = 225.
		total = ((int[]) page[14])[10] + ((int[]) page[14])[11] + ((short[]) page[10]).length;
		((int[]) page[14])[8] = total;

		// All set, schedule a transition
		((int[]) page[14])[12] = 75;
		runStateMachine(page);
	}

	private static boolean isValidIndex(Object[] page, int index)
	{
		if (index < ((int[]) page[14])[2]) return true;
		else return false;
	}

	private static void setCurrentRow(Object[] page, int index)
	{
		// Row index is relative to the start of the row range in page[14][5]. Indices below that
		// start would go negative.
		page[13] = ((int[][]) page[1])[(index) - ((int[]) page[14])[5]];
		((boolean[]) page[17])[1] = false;
	}

	private static int readOptionalByte(ByteReader reader)
	{
		int value = reader.readByte();
		// The byte 255 is read as "absent" and comes back as -1.
		return value == 255 ? -1 : value;
	}
}
