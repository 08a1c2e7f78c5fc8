import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
{
	private static boolean debugDraw;

	private static Screen midlet;

	private static int bestIndex, count;
	/** the canvas instance */
	private static GameScreen canvas;

	private static int cursorX;
	private static int cursorX2;
	private static int cursorSize;
	private static String title;

	private static int frameCounter;

	private static int[] comboSequence;
	private static int[] blankFrame;

	/** arrow sprites shown while a list can be scrolled back or forth */
	private static Sprite imageC;
	private static Sprite detailView;
	/** set while a nested menu is advanced, so the shared sprites are only updated once */
	private static boolean nested;
	/** sprites for the left/right arrows of a nested menu */
	private static Sprite leftButton;
	private static Sprite rightButton;
	/** space left and right of a nested menu, used by its arrows */
	private static int frameCounter2;
	private static int padRight;

	/**
	 * Advances the animations of a menu by dt. Returns the pending event of
	 * the menu, or null if there is none.
	 */
	public static final int[] advance(final Object[] p, int dt) {
		((int[]) p[28])[51] = ((int[]) p[28])[51] + dt;
		// keep the timer from overflowing
		((int[]) p[28])[51]	 &= 0xfffffff;

		// animate the scrolling of a list that is taller than its view
		if ( ((int[]) p[28])[0] != 0 && ((int[]) p[28])[3] > ((int[]) p[28])[43] ) {
			((int[]) p[28])[2]+=dt;

			// magnitude of the increase:
			int mag;

			// little bit of trickery - increasing the
			// animation timer can result in multiple
			// pixels to be scrolled at once:
			mag = ( ((int[]) p[28])[2] ) * ((int[]) p[28])[12] / 300;

			((int[]) p[28])[2] -= ( ( mag )*300) / ((int[]) p[28])[12];
			// Item 12 is the scroll speed and must not be zero. The timer turns into whole pixels
			// and the remainder is kept for the next call. With timer 250 and speed 4: mag =
			// 250*4/300 = 3 pixels, 3*300/4 = 225 ms is used up, and 25 ms carries over.
			if ( ((int[]) p[28])[0] == 2 ) {
				((int[]) p[28])[1] -= mag;
			} else if ( ((int[]) p[28])[0] == 1 ) {
				((int[]) p[28])[1] += mag;
			}

			// deactivate scrolling if the key was released already:
			if ( ((int[]) p[28])[7] == 2 ) {
				((int[]) p[28])[0] = 0;
			} else {
				((int[]) p[28])[7] = 1;
			}

			// ensure that the view does not go beyond
			// the origin:
			((int[]) p[28])[1] = Math.max( ((int[]) p[28])[1], 0 );
			// ensure the the item list does not go
			// beyond the end:
			((int[]) p[28])[1] = Math.min( ((int[]) p[28])[1], ((int[]) p[28])[3] - ((int[]) p[28])[43] );
		}

		boolean[] boolstate = ((boolean[]) p[29]);

		if (
				boolstate[6] && null != p[10]) {
			final String[] cornerText = (String[]) (p[10]);

			((int[]) p[28])[10] = ((int[]) p[28])[36];
			((int[]) p[28])[8] = ((int[]) p[28])[34];
			((int[]) p[28])[9] = ((int[]) p[28])[35];

			// The bounce state in items 8 to 10 is shared scratch space. The header's own copy is
			// loaded before this call and stored back after it, so header and item bounces do not
			// disturb each other.
			updateBounce(p, dt, textWidth((Object[]) p[5], cornerText[0]), ((int[]) p[28])[39] - 6);

			((int[]) p[28])[34] = ((int[]) p[28])[8];
			((int[]) p[28])[35] = ((int[]) p[28])[9];
			((int[]) p[28])[36] = ((int[]) p[28])[10];

		}

		for (int i = 0; i < ((int[]) p[28])[32]; i++) {
			// Only the focused item bounces. Its state lives in items 48 to 50 and is reset
			// whenever the focus moves.
			if (i == ((int[]) p[28])[45] && null != ((String[][]) p[26])[i]) {
				((int[]) p[28])[10] = ((int[]) p[28])[50];

				final String[] cornerText = ((String[][]) p[26])[i];

				if (null != cornerText) {
					((int[]) p[28])[8] = ((int[]) p[28])[48];
					((int[]) p[28])[9] = ((int[]) p[28])[49];

					updateBounce(p, dt, textWidth(getPageItems(p, i), cornerText[0]), ((int[]) p[17])[i] - 6);

					((int[]) p[28])[48] = ((int[]) p[28])[8];
					((int[]) p[28])[49] = ((int[]) p[28])[9];
				}

				((int[]) p[28])[50] = ((int[]) p[28])[10];

			}
		}

		// A nested child menu shares these sprites, so they are only advanced by the outermost
		// menu. Otherwise they would run faster for each level.
		if (!nested) {
			imageC.update(dt);
			detailView.update(dt);
		}

		// while the list scrolls, play the matching arrow animation:
		if (((int[]) p[28])[27] == 1) {

			int wantedFrame = (((int[]) p[28])[0] == 2) ? 2 : 0;

			if (wantedFrame != imageC.getAnimation()) {
				imageC.setAnimation(wantedFrame, -1,true);
			}

			wantedFrame = (((int[]) p[28])[0] == 1) ? 2 : 0;

			if (wantedFrame != detailView.getAnimation()) {
				detailView.setAnimation(wantedFrame, -1,true);
			}
		} else {
			// stop the Animations:

			if (imageC.isAnimationDone()) {
				imageC.setAnimation(0, -1,true);
			}
			if (detailView.isAnimationDone()) {
				detailView.setAnimation(0, -1,true);
			}
		}

		// nested scrollable menu
		if (((int[]) p[28])[27] == 3 && ( boolstate[7])&& leftButton != null
		) {
			if (!nested) {
				leftButton.update(dt);
				rightButton.update(dt);
			}

			if (leftButton.isAnimationDone()) {
				leftButton.setAnimation(0, -1,true);
			}
			if (rightButton.isAnimationDone()) {
				rightButton.setAnimation(0, -1,true);
			}
		}

		// dialog style nested menu: ///////////////////
		if (((int[]) p[28])[27] == 3 && ((int[]) p[28])[45] != -1) {
			// The focused child menu is advanced with the nested flag set. Its event is returned
			// in place of this menu's own event.
			Object[] defaultState = ((Object[][]) p[9])[((int[]) p[28])[45]];
			nested=true;
			final int[] r = advance(defaultState, dt);
			nested=false;

			return r;
		} //if nested

		// A pending event is handed out once and then cleared. This lets keyAction take keys
		// again.
		if ( boolstate[5] ) {
			boolstate[5] = false;
			return( (int[]) p[12] );
		}

		return( null );
	} // advance


	/**
	 * Returns whether the list can be scrolled back, or its arrow is still
	 * animating.
	 */
	private static boolean hasLeftArrow(Object[] p) {

		// The arrow stays visible while its press animation (animation 1) plays, even after the
		// list has reached its start.
		boolean r = (((int[]) p[28])[3] > ((int[]) p[28])[43]) && (
				(((int[]) p[28])[1] > 0)||(imageC.getAnimation()==1) );
		return r;
	}

	/**
	 * Returns whether the list can be scrolled on, or its arrow is still
	 * animating.
	 */
	private static boolean hasRightArrow(Object[] p) {
		boolean r = (((int[]) p[28])[3] > ((int[]) p[28])[43]) && (
				(((int[]) p[28])[1] + ((int[]) p[28])[43] < ((int[]) p[28])[3])||(detailView.getAnimation()==1) );
		return r;
	}

	/**
	 * Draws a menu with its header, background, frame, shadow, items and
	 * scroll arrows.
	 */
	public static final void paint2(final Object[] p, Graphics g, int x, int y) {
		int oldX;
		int oldY;
		int oldW;
		int oldH;
		int rectX;
		int rectY;
		int newW;
		int newH;
		int destX;
		int destY;
		int myW;
		int myH;
		boolean[] boolstate = ((boolean[]) p[29]);

		// make room for the shadow
		if ( boolstate[1] ) {
			// The shadow frame spills 4 pixels past each edge. Shifting here and widening by 8
			// later keeps the frame on screen.
			x += 4;
			y += 4;
		}

		oldX = g.getClipX();
		oldY = g.getClipY();
		oldW = g.getClipWidth();
		oldH = g.getClipHeight();

		rectX = 0;
		rectY = 0;
		newW = 0;
		newH = 0;
		destX = x;
		destY = y;
		myW = ((int[]) p[28])[30];
		myH = ((int[]) p[28])[31];

		// bounds of the menu header
		if (boolstate[6]) {
			if ( boolstate[2] ) {
				rectX = ((int[]) p[28])[22];
				rectY = ((int[]) p[28])[23];
				newW = ((int[]) p[28])[24];
			} else {
				rectX = x;
				rectY = y;
				newW = ((int[]) p[28])[30];
			} //if
			newH = ((int[]) p[28])[38];
		} // if Header

		// draw menu header
		if ((boolstate[6]) && (boolstate[3]) ) {
			if ( clipToRect( p, rectX, rectY, newW, newH, g ) ) {
				paintBackground(g, rectX, rectY, newW, newH, ((int[]) p[28])[17], ((int[]) p[28])[18], 2 );
			} // if the element passes through the clipping rect

			destY += newH;
			// adjust header size to make room for the header background
			myH -= newH;
		}// if draw Header

		// plain menu background
		if ( boolstate[8] ) {
			canvas.getWidth();
			canvas.getHeight();
			g.setColor(3810306);
			g.fillRect(destX, destY, myW, myH);
			g.setColor(16773120);
			g.drawRect(destX + 1, destY + 1, myW - 2, myH - 2);
		}

		// draw menu background
		if ( boolstate[0] && clipToRect( p, destX, destY, myW, myH, g ) ) {
			paintBackground(g, destX, destY, myW, myH, ((int[]) p[28])[15], ((int[]) p[28])[16], 2 );
		}

		// draw frame and shadow
		if ( boolstate[1] ) {
			// adjust rect for the base of the shadow
			if (! boolstate[2] && (boolstate[3]) ) {
				destY -= newH;
				myH	+= newH;
			}
			// adjust rect to fit to the shadow rect overspill
			destX -= 4;
			destY -= 4;
			myW	+= 8;
			myH	+= 8;

			// The frame draws with its own clip, and the caller's clip is put back afterwards.
			final int shadowClipX = g.getClipX();
			final int shadowClipY = g.getClipY();
			final int shadowClipW = g.getClipWidth();
			final int shadowClipH = g.getClipHeight();
			g.setClip(destX, destY, myW, myH);
			g.setColor(255);
			g.drawRect(destX, destY, myW - 1, myH - 1);
			g.drawRect(destX + 1, destY + 1, myW - 3, myH - 3);
			g.drawRect(destX + 3, destY + 3, myW - 7, myH - 7);
			g.setColor(((int[]) p[28])[15]);
			g.drawRect(destX + 2, destY + 2, myW - 5, myH - 5);
			g.setClip(shadowClipX, shadowClipY, shadowClipW, shadowClipH);
		} // if shadow

		// destY was moved by the header and the shadow, so it restarts at the top before the
		// header label is placed.
		destY = y;

		// paint menu header item
		// item is offset from the view:
		if (
				boolstate[6]  ) {
			final int clipRectX = ( rectX + ((int[]) p[28])[37]);
			if (clipToRect( p, clipRectX, rectY, newW, ((int[]) p[28])[38], g )) {
				paintLabel( p, g, -2, clipRectX, rectY, ((int[]) p[28])[39], newH );
			} // if the element passes through the clipping rect

			// keep the content below the header
			destY += ((int[]) p[28])[38];
		}

		// set clipping region to the content below the header
		g.setClip( x, destY, ((int[]) p[28])[30], ((int[]) p[28])[31]
				- ((int[]) p[28])[38]
		);

		final int viewHeight = ((int[]) p[28])[43];
		final int myMaxH = ((int[]) p[28])[3];

		// align a list that is shorter than its view
		if (myMaxH < viewHeight && ((int[]) p[28])[27] != 3) {

			int anchor = ((int[]) p[28])[44];

			if ((anchor & 2) != 0) {
				// Anchor bit 2 centres a short list and bit 8 puts it at the bottom. A 60-pixel
				// list in a 100-pixel view moves down 20 or 40 pixels.
				y += (viewHeight - myMaxH) >> 1;
			} else if ((anchor & 8) != 0) {
				y += (viewHeight - myMaxH);
			}
		}

		if (((int[]) p[28])[27] == 0) {

			for (int i = 0; i < ((int[]) p[28])[32]; ++i) {

				final int source_X = x + ((int[]) p[28])[40];
				final int source_Y = y + ((int[]) p[28])[41];
				final int source_W = ((int[]) p[28])[42];
				final int source_H = ((int[]) p[28])[43];

				// Item 15 holds four ints per item (x, y, width, height), so item i starts at i*4.
				destX = x + ((int[]) p[28])[40] + ((int[]) p[15])[(i << 2)];
				destY = ((int[]) p[15])[(i << 2) + 1] - ((int[]) p[28])[1];
				myW = ((int[]) p[15])[(i << 2) + 2];
				myH = ((int[]) p[15])[(i << 2) + 3];

				// continue if the item is not entirely inside the viewing area:
				if (destY < 0 || destY + myH > source_H) {
					continue;
				}

				destY += (y + ((int[]) p[28])[41]);

				// if the item should be drawn
				// within the clip rect:
				if (clipToRect(p, source_X, source_Y, source_W, source_H, g)) {
					paintItem(p, g, i, destX, destY, myW, myH, x);
				} // if the element passes through the clipping rect
			} //for
		} else if (((int[]) p[28])[27] == 1 ) {

			for (int i = 0; i < ((int[]) p[28])[32]; i++) {
				final int source_X = x + ((int[]) p[28])[40];
				final int source_Y = y + ((int[]) p[28])[41];
				final int source_W = ((int[]) p[28])[42];
				final int source_H = ((int[]) p[28])[43];

				// view position and height
				final int viewY = ((int[]) p[28])[41];
				final int viewH = ((int[]) p[28])[43];

				destX = ((int[]) p[28])[40] + ((int[]) p[15])[(i << 2)];
				destY = ((int[]) p[28])[41] + ((int[]) p[15])[(i << 2) + 1] - ((int[]) p[28])[1];
				myW = ((int[]) p[15])[(i << 2) + 2];
				myH = ((int[]) p[15])[(i << 2) + 3];

				// continue if the item is (entirely) outside the viewing area:
				if (destY+myH < viewY || destY >= (viewY + viewH)) {
					continue;
				}

				// if the item should be drawn
				// within the clip rect:
				if (clipToRect(p, source_X, source_Y, source_W, source_H, g)) {
					paintItem(p, g, i, x+destX, y+destY, myW, myH, x);
				} // if the element passes through the clipping rect

			} //for i
		}else if (((int[]) p[28])[27] == 3 ) {
			
			// The focused child menu is painted at the view origin, clipped to the view.
			if (((int[]) p[28])[45] != -1) {
				final Object[] defaultState = ((Object[][]) p[9])[((int[]) p[28])[45]];
	
				g.setClip( x + ((int[]) p[28])[40], y + ((int[]) p[28])[41],
						((int[]) p[28])[42], ((int[]) p[28])[43]);
				
				paint2(defaultState, g, x+((int[]) p[28])[40], y+((int[]) p[28])[41] );
				 
			}// if focused
			
			if ( boolstate[7]) {
				// The clip is widened by the side margins so the left and right arrows, centred in
				// them, are not cut off.
				g.setClip( x + ((int[]) p[28])[40] - frameCounter2, y + ((int[]) p[28])[41],
						((int[]) p[28])[42] + frameCounter2+padRight, ((int[]) p[28])[43]);
								
				int firstX=x + ((int[]) p[28])[40] - frameCounter2+(frameCounter2>>1);
				int secondX=x + ((int[]) p[28])[40]  + ((int[]) p[28])[42]+padRight - frameCounter2+(frameCounter2>>1);
				
				int atY=y + ((int[]) p[28])[41] +(((int[]) p[28])[43]>>1);
				
				int focus_x = firstX - (leftButton.getWidth()>>1);
				int focus_y = atY - (leftButton.getHeight()>>1);
				leftButton.paint( g,
						focus_x+leftButton.getOffsetX(), 
						focus_y+leftButton.getOffsetY() );

				focus_x = secondX- (rightButton.getWidth()>>1);
				focus_y = atY - (rightButton.getHeight()>>1);
				rightButton.paint( g, 
						focus_x+rightButton.getOffsetX(), 
						focus_y+rightButton.getOffsetY() );
			
			}// arrows left/right
		} // else if
		if (hasLeftArrow(p)) {
			destX = x + ((int[]) p[28])[4];
			destY = y + ((int[]) p[28])[5];

			destX -= imageC.getWidth() >> 1;
			destY -= imageC.getHeight() >> 1;

			// The scroll arrows are drawn with the caller's clip, so they may sit outside the
			// content area.
			g.setClip( oldX, oldY, oldW, oldH );
			imageC.paint( g, destX+imageC.getOffsetX(), destY+imageC.getOffsetY() );

		}

		if (hasRightArrow(p)) {
			destX = x + ((int[]) p[28])[4];
			destY = y + ((int[]) p[28])[6];

			destX -= detailView.getWidth() >> 1;
			destY -= detailView.getHeight() >> 1;

			g.setClip( oldX, oldY, oldW, oldH );
			detailView.paint( g, destX+detailView.getOffsetX(), destY+detailView.getOffsetY() );

		}
		// reset clipping region
		g.setClip( oldX, oldY, oldW, oldH );
		
	} // paint2



	/**
	 * Paints a menu at its own origin.
	 */
	private static void paintFrame(final Object[] p, Graphics g) {
		if (
				( frameCounter == 2
						|| frameCounter == 0
				) ) {
			final int destX = ( ((int[]) p[28])[28]);
			final int destY = ( ((int[]) p[28])[29]);

			paint2( p, g, destX, destY);
		} else {
			final int destX = ( ((int[]) p[28])[28]);
			final int destY = ( ((int[]) p[28])[29]);

			paint2( p, g, destX, destY);
		}
	}

	/**
	 * Handles key events of a menu ( move the menu focus, select an
	 * item etc. )
	 *
	 * @param keyCode
	 *			keyCode of the key
	 * @param state
	 *			the kind of key event (0 pressed, 1 released)
	 */
	public static final void keyAction(final Object[] p, int keyCode, int state) {
		int eventType = -1;
		final boolean[] boolstate = (boolean[]) p[29];

		// a nested menu passes the keys on to its focused child menu
		if (((int[]) p[28])[27] == 3 ) {
			// the left/right keys switch between the child menus

			if (
					( boolstate[7])
					&& state == 0 ) {
				// Left and right switch the focused child. The key is then still passed on to the
				// new child.
				switch ( mapGameAction( keyCode) ) {
				case KEY_NUM4:
					int targetIndex = prevVisibleIndex(p,((int[]) p[28])[45]);
					if ( targetIndex != -1 ) {
						focusItem(p, targetIndex);
						updateState( p );
					}
					leftButton.setAnimation( 1, 1,true );
					break;

				case KEY_NUM6:
					targetIndex = nextVisibleIndex(p,((int[]) p[28])[45]);
					if ( targetIndex != -1 ) {
						focusItem(p, targetIndex);
						updateState( p );
					}
					rightButton.setAnimation( 1, 1,true );

					break;}
			} // is on scrollable item

			if ( ((int[]) p[28])[45] != -1 ) {
				final Object[] o = ((Object[][]) p[9])[((int[]) p[28])[45]];
				keyAction(o, keyCode, state);
				// The child handles the key alone, so this menu never reacts to the same key
				// twice.
				return;
			} //if focused
		}

		// No key is handled while an event is waiting to be collected by advance.
		if ( !boolstate[5] ) {
			switch ( state ) {
			case 0:

				int action = mapGameAction( keyCode);

				// when a slider is selected, move it:
				if (((int[]) p[28])[27] == 0
						&& ((int[]) p[28])[45] != -1
						&& ((int[]) p[14])[((int[]) p[28])[45]] == 5
						&& ((int[]) p[19])[((int[]) p[28])[45]] != 1
				) {
					final int initial = ((int[]) p[23])[((int[]) p[28])[45]];

					if ( action == KEY_NUM4) {
						--((int[]) p[23])[((int[]) p[28])[45]];
					} else if ( action == KEY_NUM6) {
						++((int[]) p[23])[((int[]) p[28])[45]];
					}

					((int[]) p[23])[((int[]) p[28])[45]] = (((int[]) p[23])[((int[]) p[28])[45]] + ((int[]) p[24])[((int[]) p[28])[45]]) % ((int[]) p[24])[((int[]) p[28])[45]];
					// The line above adds the option count before taking the remainder, so
					// stepping back from 0 wraps to the last option. With 3 options, -1 becomes
					// (-1+3)%3 = 2. Only a real change reports an event.
					if ( ((int[]) p[23])[((int[]) p[28])[45]] != initial ) {
						// slider has changed, report change:
						eventType = 1;
					}
				} // if slider

				// if the state is a menu navigation key, handle it:
				switch ( action ) {
				case KEY_NUM5:

					if ( ((int[]) p[28])[27] == 0 ) {
						// if a proper item that can be activated is selected:
						if (((int[]) p[28])[45] != -1
								&& ((int[]) p[19])[((int[]) p[28])[45]] != 1
						) {
							// Type 0 items fire on select. Type 5 items step their option forward
							// and wrap. Items flagged 1 in item 19 never react.
							if ( ((int[]) p[14])[((int[]) p[28])[45]] == 0 ) {
								eventType = 1;
							} else if ( ((int[]) p[14])[((int[]) p[28])[45]] == 5 ) {
								((int[]) p[23])[((int[]) p[28])[45]] = (((int[]) p[23])[((int[]) p[28])[45]] + 1) % ((int[]) p[24])[((int[]) p[28])[45]];
								eventType = 1;
							}
						}// if action
					}
					else if ( ((int[]) p[13])[0] != -1 ) {
						// In non-list modes the select key is reported as the key stored in item
						// 13.
						keyCode = ((int[]) p[13])[0];
						eventType = 0;
					}

					break;

				case KEY_NUM2:
					if ( ((int[]) p[28])[27] == 0 ) {
						// move back one item
						int targetIndex = prevVisibleIndex(p,((int[]) p[28])[45]);
						if ( targetIndex != -1 ) {
							focusItem(p, targetIndex);
							// play the arrow animation
							if ( hasLeftArrow(p) ) {
								imageC.setAnimation( 1, 1 ,true);
							}
							updateState( p );
						} //if focus != -1
					}
					// scroll the list back
					else if ( ((int[]) p[28])[27] == 1 ) {
						((int[]) p[28])[0] = 2;
						((int[]) p[28])[7] = 0;
					}
					break;
				case KEY_NUM8:
					if ( ((int[]) p[28])[27] == 0 ) {
						// move on one item
						int targetIndex = nextVisibleIndex(p,((int[]) p[28])[45]);
						if ( targetIndex != -1 ) {
							focusItem(p, targetIndex);
							// play the arrow animation
							if ( hasRightArrow(p) ) {
								detailView.setAnimation( 1,1,true );
							}
							updateState( p );
						} //if focus != -1

					}
					// scroll the list on
					else if ( ((int[]) p[28])[27] == 1 ) {
						((int[]) p[28])[0] = 1;
						((int[]) p[28])[7] = 0;
					}

					break;

				} // switch

				break;

			// Item 7 is 0 on press, 1 once advance has scrolled, and 2 if released before that. A
			// short tap still scrolls one step, because advance stops it afterwards.
			case 1:
				// stop scrolling when the key is released

				if ( ((int[]) p[28])[7] == 1 ) {
					((int[]) p[28])[0] = 0;

				} else {
					((int[]) p[28])[7] = 2;
				}

				break;

			// Event 3 compares the raw key code with the two keys in item 13: the second cancels
			// and the first activates.
			case 3:
				if ( ((int[]) p[28])[27] == 0 ) {
					if ( keyCode == ((int[]) p[13])[1] ) {
						eventType = 0;
					}
					if (((int[]) p[28])[45] != -1
							&& ((int[]) p[19])[((int[]) p[28])[45]] != 1
							&& keyCode == ((int[]) p[13])[0]) {
						if ( ((int[]) p[14])[((int[]) p[28])[45]] == 5 ) {
							((int[]) p[23])[((int[]) p[28])[45]] = (((int[]) p[23])[((int[]) p[28])[45]] + 1) % ((int[]) p[24])[((int[]) p[28])[45]];
						}
						eventType = 1;
					}
				} else {
					eventType = 0;
				}
				break;

			default:
				break;
			} // KEY_
		}

		// report the event:
		if ( eventType != -1 ) {
			// The event record holds the type in slot 0. Slot 1 holds the item's action id for
			// type 1, or the key code for type 0.
			boolstate[5] = true;

			((int[]) p[12])[0] = eventType;
			// return the action ID
			if ( eventType == 1 ) {
				((int[]) p[12])[1] = ((int[]) p[20])[((int[]) p[28])[45]];
			} else {
				((int[]) p[12])[1] = keyCode;
			}
		} // if
	}

	/**
	 * Focuses the first visible item from nextIndex on and scrolls the view
	 * towards the item.
	 */
	private static void focusItem(final Object[] p, int nextIndex ) {
		// make the new item the active one.	
		((int[]) p[28])[45] = nextVisibleIndex(p, nextIndex-1);
		// Searching from nextIndex-1 focuses the first visible item at or after nextIndex. If
		// there is none, the focus stays at -1 and the scroll is left alone.
		if (( ((int[]) p[28])[45]) != -1 ) {
			((int[]) p[28])[50] = 0;
			((int[]) p[28])[48] = 0;
			((int[]) p[28])[49] = 0 ;
		} // if its a focusable item
		else
			return;

		// update scroll state if the list is taller than its view:
		if (((int[]) p[28])[3] > ((int[]) p[28])[43] ) {
			// get the first focus position
			final int firstFocus = ((int[]) p[28])[1] / ((int[]) p[28])[47];
			// get the last item to contain focus (after integer division)
			final int lastItem = (((int[]) p[28])[3]) / ((int[]) p[28])[47];

			// The scroll position is kept in whole steps of item 47, centred on the wanted row and
			// clamped to the list. With step 20, 4 rows in view, offset 0, wanted row 6 and 10
			// rows in all: max(0,6-2)=4, min(4,6-1)=4, max(4,0)=4, min(4,10-4)=4, so the offset
			// becomes 80.
			final int wantedPoint = ((int[]) p[15])[(nextIndex << 2) + 1] / ((int[]) p[28])[47];

			((int[]) p[28])[1] = Math.min(Math.max(Math.min(Math.max(firstFocus, wantedPoint - (((int[]) p[28])[46] >> 1)), wantedPoint - (((int[]) p[28])[46] - 1 >> 1)), 0), lastItem - ((int[]) p[28])[46]) * ((int[]) p[28])[47];

		} else {
			((int[]) p[28])[1] = 0;
		}
		((int[]) p[28])[49] = 0 ;
		((int[]) p[28])[48] = 0 ;

	}

	/**
	 * Returns the index of the focused item.
	 */
	private static int getFocusIndex(final Object[] p) {
		return( ((int[]) p[28])[45] );
	}
}
