/*
 * Draws every screen of the game from one paint method that branches on the shared static
 * screenState, which covers the in-level view, loading bar, intro, menus, shop, pause and story
 * panels. Each branch reads counters such as tick and effectFrame plus images and panels prepared
 * elsewhere, and most guard against a still-null image or panel. Painting also changes state: the
 * cloud reveal builds itemMenu and moves screenState from 102 to 103, the intro calls
 * loadMenuAssets when it ends, and the boost countdown is advanced once per paint. The number of
 * repaints therefore sets the pace of these effects. Header overlays and the countdown are drawn
 * last, over whatever the branch painted.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends ScreenCanvas implements Runnable
{

	/**
	 * Entries of the title menu; its length is also passed to MenuPanel as the row count, and with
	 * four cloud rows the fourth entry gets no row of its own.
	 */
	static final String[] mainMenuItems =
	{ "\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f",
			"\u6e38\u620f\u8bbe\u7f6e", "QQ\u6e38\u620f\u4e2d\u5fc3",
			"\u9000\u51fa\u6e38\u620f" };
	static final String[] levelMenuItems =
	{ "\u5173\u5361\u9009\u62e9", "\u6e38\u620f\u6559\u5b66" };
	static final String[] pauseMenuItems =
	{ "\u8fd4\u56de\u6e38\u620f", "\u64cd\u4f5c\u8bf4\u660e",
			"\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f" };
	static final String[] stageNames =
	{ "\u7834\u9635\u9000\u66f9\u519b", "\u7eb5\u706b\u711a\u65b0\u91ce",
			"\u957f\u5742\u6551\u5e7c\u4e3b",
			"\u8d64\u58c1\u9707\u5978\u96c4" };
	/**
	 * Index 0 and 1 are the two choices drawn on the sound screen; which one is highlighted
	 * follows recordSettings[0].
	 */
	static final String[] onOffOptions =
	{ "\u5173\u95ed", "\u5f00\u542f" };
	static final String[] soundLabels =
	{ "\u97f3\u4e50\u97f3\u6548:" };
	static String resourcePath;
	byte lastState;
	byte effectLevel;
	/**
	 * Selects the branch paint draws; paint itself sets it to 103 once the cloud reveal of state
	 * 102 is complete.
	 */
	static byte screenState;
	int cursorIndex2;
	MenuPanel mainMenu;
	MenuPanel ingameMenu;
	MenuPanel infoPanel;
	MenuPanel aboutMenu;
	MenuPanel actionPanel;
	MenuPanel itemMenu;
	MenuPanel soundMenu;
	MenuPanel bottomPanel;
	MenuPanel chapterMenu;
	MenuPanel storyPanel;
	MenuPanel optionPanel;
	MenuPanel confirmPanel;
	MenuPanel crackPanel;
	MenuPanel shopPanel;
	MenuPanel revivePanel;
	MenuPanel unavailablePanel;
	MenuPanel lockedFeaturePanel;
	static Actor heroActor;
	/**
	 * Scene sprites drawn in two passes: entries whose front flag is false go under the actors,
	 * the rest over them; paint walks indexes 0 to 19, so the array needs at least 20 slots.
	 */
	static Sprite[] sprites;
	Sprite currentWeapon;
	/**
	 * Added to world coordinates when sprites and actors are drawn, so it shifts the whole scene,
	 * not the screen.
	 */
	static int cameraX;
	static int cameraY;
	String hintText = null;
	int tick;
	int phase;
	boolean finished;
	boolean hasHostage;
	static Animation[] animations;
	static Actor[] actors;
	static int[] battleStage;
	/**
	 * While either boost flag is set, paint shows the countdown and counts countdownSeconds down;
	 * both flags are cleared together when it reaches zero.
	 */
	boolean firstBoostActive;
	boolean secondBoostActive;
	/**
	 * The map, back sprites, actors and mission icon are drawn only when both counts are nonzero.
	 */
	int mapColumns;
	int mapRows;
	/**
	 * Text rows listed one at a time in the bottom strip of state 12, starting at cursorIndex.
	 */
	static String[] chapterList;
	int cursorIndex;
	/**
	 * Items loaded so far; with loadTotal it gives the percentage and the fill height of the
	 * loading bar.
	 */
	private static int loadedCount;
	public int loadTotal;
	static Image hkImage;
	static Image backgroundImage;
	static Image bgImage2;
	static Image introImageA;
	static Image introImageB;
	static Image arrowImage;
	static Image adImage;
	static Image pauseImage;
	static Image cloudImage;
	static Image buffImage;
	static Image iconImage2;
	static Image flagImage;
	static Image labelFrameImage;
	static Image loadBarImage;
	static Image cacheImageA;
	static Image actionImage;
	static Image bulletImage;
	int[] frameWidths;
	int[] frameHeights;
	int[] frameHeight;
	int[] frameIndex;
	/**
	 * These four arrays, indexed by effect frame, give the source rectangle inside bulletImage for
	 * each attack particle frame.
	 */
	public static byte[] particleX;
	public static byte[] particleY;
	public static byte[] particleWidth;
	public static byte[] particleHeight;
	int effectFrame;
	/**
	 * Entry 0 equal to 1 makes the sound screen highlight onOffOptions[1] instead of
	 * onOffOptions[0].
	 */
	public static byte[] recordSettings;
	/**
	 * Entries equal to 1 are counted as unlocked; four or more switch the shop header to its
	 * all-open text.
	 */
	public static byte[] stageUnlocked;
	public static byte[] cheatUnlocked;
	/**
	 * In state 103 it is the menu row whose side markers are drawn, at 25 pixels per row.
	 */
	int resultCode;
	Actor battleSound;
	/**
	 * Only 11, 32 and 42 draw a mission icon, each with the count looked up by stageIdByName.
	 */
	int missionType;
	/**
	 * Counts paint calls while a boost runs; every tenth call takes one from countdownSeconds.
	 */
	int countdownTicks;
	int countdownSeconds;
	/**
	 * In state 102, false makes paint build the menus and return at once instead of playing the
	 * cloud reveal.
	 */
	boolean afterSave;
	/**
	 * 127 swaps the left soft-key label on the state 110 screen.
	 */
	int cheatLevel;

	/**
	 * Sets the small font, draws the branch for screenState, then the header overlay for shop,
	 * revive, crack and unavailable screens, and finally the boost countdown and a memory log; the
	 * countdown and log run on every frame except the early return in state 102.
	 */
	public final void paint(Graphics paramGraphics)
	{
		paramGraphics.setFont(ScreenCanvas.smallFont);
		switch (screenState)
		{
			case 11:
			case 12:
			case 15:
			case 16:
			case 18:
			case 31:
			case 32:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 51:
				// Any exception in the in-level drawing is printed and the rest of this branch is
				// dropped for the frame, while the overlays after the switch still run.
				try
				{
					if (mapColumns != 0 && mapRows != 0)
					{
						paramGraphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
						paramGraphics.setColor(0);
						paramGraphics.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
						// The map is scrolled before it is drawn, so the camera and map agree
						// within the same frame.
						scrollMap();
						drawMapWrapped(paramGraphics);
						// Back pass: sprites without the front flag go under the actors.
						for (int idx = 0; idx < 20; idx++)
							if (sprites[idx] != null && !sprites[idx].front)
								sprites[idx].draw(paramGraphics, cameraX, cameraY);
						drawActorsSorted(paramGraphics);
						// -1 means no mission icon; only the three mission types below choose one
						// of the 18x18 frames of flagImage.
						int iconIndex = -1;
						int labelValue = 0;
						if (missionType == 11)
						{
							iconIndex = 2;
							labelValue = stageIdByName("door");
						} else if (missionType == 32)
						{
							iconIndex = 0;
							labelValue = stageIdByName("box");
						} else if (missionType == 42)
						{
							iconIndex = 1;
							labelValue = stageIdByName("flag");
						}

						if (iconIndex != -1)
						{
							drawFrame(paramGraphics, flagImage, 5, 5, iconIndex, 18, 18, 0);
							drawDigitString(paramGraphics, labelFrameImage, new StringBuffer().append("").append(labelValue).toString(), 23, 8, 12, 0);
						}

						// Attack effects are drawn only in state 51, centred on the hero's current
						// frame box: actorX + cameraX + frameOffsetX + (frameWidth -
						// particleWidth) / 2, and the same for y.
						if (screenState == 51)
						{
							int step = 0;
							switch (heroActor.attackMode)
							{
								case 1:
								{
									// Each particle frame is held for two paints: effectFrame 0
									// and 1 show frame 0, 2 and 3 frame 1.
									int frame = effectFrame / 2;
									drawRegion(paramGraphics, bulletImage, particleX[frame], particleY[frame], particleWidth[frame], particleHeight[frame], 0, heroActor.actorX + cameraX + heroActor.frameOffsetX[heroActor.frameIndex] + (heroActor.frameWidth[heroActor.frameIndex] - particleWidth[frame])
											/ 2,
											heroActor.actorY + cameraY + heroActor.frameOffsetY[heroActor.frameIndex] + (heroActor.frameHeight[heroActor.frameIndex] - particleHeight[frame]) / 2);
									break;
								}
								case 2:
									// Mode 2 waits ten paints; its particles start at effectFrame
									// 11, which maps to frame 0.
									if (effectFrame > 10)
									{
										int frame = (effectFrame - 11) / 2;

										drawRegion(paramGraphics, bulletImage, particleX[frame], particleY[frame], particleWidth[frame], particleHeight[frame], 0, heroActor.actorX + cameraX + heroActor.frameOffsetX[heroActor.frameIndex] + (heroActor.frameWidth[heroActor.frameIndex] - particleWidth[frame])
												/ 2,
												heroActor.actorY + cameraY + heroActor.frameOffsetY[heroActor.frameIndex] + (heroActor.frameHeight[heroActor.frameIndex] - particleHeight[frame]) / 2);
									}
									break;
								case 3:
									// Mode 3 is clipped to the play area so the flashes below
									// leave the HUD rows alone.
									paramGraphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.playHeight);
									if (effectFrame < 8)
									{
										int frame = effectFrame / 2;

										drawRegion(paramGraphics, bulletImage, particleX[frame], particleY[frame], particleWidth[frame], particleHeight[frame], 0, heroActor.actorX + cameraX + heroActor.frameOffsetX[heroActor.frameIndex] + (heroActor.frameWidth[heroActor.frameIndex] - particleWidth[frame])
												/ 2,
												heroActor.actorY + cameraY + heroActor.frameOffsetY[heroActor.frameIndex] + (heroActor.frameHeight[heroActor.frameIndex] - particleHeight[frame]) / 2);
										// Leaving here skips the hero redraw at the end of mode 3
										// while particles are shown.
										break;
									} else if (effectFrame < 15)
									{
										paramGraphics.setColor(0);
										paramGraphics.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.playHeight);
										if (effectFrame > 10)
										{
											paramGraphics.setColor(16777215);
											// The line grows quadratically across the middle of
											// the play area: effectFrame 11 gives 0, 12 gives 20,
											// 13 gives 80 and 14 gives 180 pixels.
											int lineEnd = (effectFrame - 11) * (effectFrame - 11) * 20;
											paramGraphics.drawLine(0, ScreenCanvas.playHeight >> 1, lineEnd, ScreenCanvas.playHeight >> 1);
										}
									} else
									{
										// From effectFrame 15 the play area is filled white, and
										// the hero is then drawn on top.
										paramGraphics.setColor(16777215);
										paramGraphics.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.playHeight);
									}
									heroActor.draw(paramGraphics, cameraX, cameraY);
									break;
							}
						}
					}
					// Front actors and front-flag sprites are drawn even when the map counts are
					// zero.
					drawFrontActors(paramGraphics);
					for (int idx = 0; idx < 20; idx++)
						if (sprites[idx] != null && sprites[idx].front)
							sprites[idx].draw(paramGraphics, cameraX, cameraY);
					// The clip is reset to the full screen because the mode 3 effect may have
					// narrowed it.
					paramGraphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
					drawHud(paramGraphics);
					switch (screenState)
					{
						case 12:
							if (tick > 3)
							{
								int height = ScreenCanvas.smallFont.getHeight();
								// Centres one text row in the 32-pixel bottom strip; with a
								// 16-pixel font textY is screenHeight - 32 + 8. The shift binds
								// after the subtraction.
								int textY = ScreenCanvas.screenHeight - 32 + (32 - height * 1 >> 1);
								for (int row = 0; row < 1; row++)
								{
									if (cursorIndex + row < chapterList.length)
									{
										paramGraphics.setColor(16777215);
										paramGraphics.drawString(chapterList[cursorIndex + row], 8, textY + height * row, 20);
									}
								}

								// An arrow is drawn at the top of the strip when earlier entries
								// exist and at its bottom when later ones exist; both calls centre
								// it as (screenWidth - width) >> 1.
								if (cursorIndex > 0)
									drawImage(paramGraphics, adImage, ScreenCanvas.screenWidth - adImage.getWidth() >> 1, ScreenCanvas.screenHeight - 32, 1);
								if (cursorIndex + 1 < chapterList.length)
									drawImage(paramGraphics, adImage, ScreenCanvas.screenWidth - adImage.getWidth() >> 1, ScreenCanvas.screenHeight - adImage.getHeight(), 0);
							}
							break;
						case 31:
							if (mainMenu != null)
								mainMenu.draw(paramGraphics);
							break;
						case 32:
							if (ingameMenu != null)
								ingameMenu.draw(paramGraphics);
							break;
						case 35:
							if (optionPanel != null)
								optionPanel.draw(paramGraphics);
							break;
						case 36:
							if (confirmPanel != null)
								confirmPanel.draw(paramGraphics);
							break;
						case 37:
							if (shopPanel != null)
								shopPanel.draw(paramGraphics);
							break;
						case 38:
							if (revivePanel != null)
								revivePanel.draw(paramGraphics);
							break;
						case 39:
							if (unavailablePanel != null)
								unavailablePanel.draw(paramGraphics);
							break;
						case 40:
							if (lockedFeaturePanel != null)
								lockedFeaturePanel.draw(paramGraphics);
							break;
					}
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
				break;
			case 13:
				paramGraphics.setColor(0);
				paramGraphics.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
				if (loadTotal != 0)
				{
					int pad1 = 0;
					int pad2 = 0;
					int width = loadBarImage.getWidth();
					int height = loadBarImage.getHeight();
					paramGraphics.setColor(3945008);
					paramGraphics.fillRect(78, 85, width, height);
					// Both values use integer division; with 3 of 12 loaded and a 40-pixel bar,
					// percent is 25 and fillHeight 10, filled upward from y 115.
					int percent = 100 * loadedCount / loadTotal;
					int fillHeight = loadedCount * height / loadTotal;
					paramGraphics.setColor(9325056);
					paramGraphics.fillRect(78, 85 + height - fillHeight, width, fillHeight);
					paramGraphics.drawImage(loadBarImage, 78, 85, 20);
					paramGraphics.setColor(16777215);
					String loadingText = new StringBuffer().append("\u6e38\u620f\u8f7d\u5165\u4e2d... ").append(percent).append("%").toString();
					paramGraphics.drawString(loadingText, ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth(loadingText) >> 1, 260, 20);
				}
				break;
			case 14:
				if (infoPanel != null)
					infoPanel.draw(paramGraphics);
				break;
			case 17:
				if (actionImage != null)
				{
					paramGraphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
					paramGraphics.setColor(0);
					paramGraphics.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
					int pad = 0;
					// Java's remainder keeps the sign, so scrollX runs from -239 to 0; the second
					// copy at scrollX + 240 covers the gap. At tick 250 the copies sit at -10 and
					// 230.
					int scrollX = -(1 * tick) % 240;
					drawRegion(paramGraphics, cacheImageA, 0, 131, 240, 123, 0, scrollX, 0);
					drawRegion(paramGraphics, cacheImageA, 0, 131, 240, 123, 0, scrollX + 240, 0);
					// Ground tiles scroll four pixels per tick with tileX in -31..0; nine 32-pixel
					// tiles cover 288 pixels from that start.
					int tileX = -(4 * tick) % 32;
					for (int tile = 0; tile < 9; tile++)
						paramGraphics.drawImage(actionImage, tileX + 32 * tile, 115, 20);
					if (battleSound != null)
						battleSound.draw(paramGraphics, 102, 131);
					if (storyPanel != null)
						storyPanel.draw(paramGraphics);
				}
				break;
			case 33:
			case 34:
			case 102:
			case 103:
			case 105:
			case 106:
			case 110:
				if (backgroundImage != null)
				{
					// The background is centred as if 240 pixels wide.
					paramGraphics.drawImage(backgroundImage, (ScreenCanvas.screenWidth - 240) / 2, 0, 20);
				}
				switch (screenState)
				{
					case 33:
						if (aboutMenu != null)
							aboutMenu.draw(paramGraphics);
						break;
					case 34:
						if (soundMenu != null)
						{
							soundMenu.draw(paramGraphics);
							// Puts the second choice at the panel's right edge: panel width minus
							// the first label's width and the inset.
							int gap = soundMenu.width - ScreenCanvas.smallFont.stringWidth(onOffOptions[0]) - soundMenu.inset;
							if (recordSettings[0] == 1)
							{
								paramGraphics.setColor(0);
								paramGraphics.drawString(onOffOptions[0], soundMenu.x + soundMenu.inset, soundMenu.y + soundMenu.rowOffset + (soundMenu.height >> 1), 20);
								// The chosen option gets an outline in 0x00FF00 and the other
								// stays plain black.
								drawOutlinedText(paramGraphics, onOffOptions[1], soundMenu.x + soundMenu.inset + gap, soundMenu.y + soundMenu.rowOffset + (soundMenu.height >> 1), 0, 65280);
							} else
							{
								drawOutlinedText(paramGraphics, onOffOptions[0], soundMenu.x + soundMenu.inset, soundMenu.y + soundMenu.rowOffset + (soundMenu.height >> 1), 0, 65280);
								paramGraphics.setColor(0);
								paramGraphics.drawString(onOffOptions[1], soundMenu.x + soundMenu.inset + gap, soundMenu.y + soundMenu.rowOffset + (soundMenu.height >> 1), 20);
							}
						}
						break;
					case 102:
						if (!afterSave)
						{
							buildSoundMenu();
							itemMenu = new MenuPanel(mainMenuItems, null, 0, 60, mainMenuItems.length, 116, 30);
							// Returning here skips the header overlay, boost countdown and memory
							// log for this frame.
							return;
						}
						if (cloudImage != null)
						{
							// The reveal edge moves two pixels per tick from 22; with five rows it
							// ends when scrollY reaches 125, at tick 52.
							int scrollY = 22 + (tick << 1);
							// buffImage holds five stacked frames of height/5; colX centres them
							// across cloudImage and rowOffset centres a frame in a 25-pixel row.
							int colX = cloudImage.getWidth() - buffImage.getWidth() >> 1;
							int rowOffset = 25 - buffImage.getHeight() / 5 >> 1;
							int zero = 0;
							int rows = 5;
							if (!GameConfig.fiveRows)
							{
								rows = 4;
							}
							if (scrollY < rows * 25)
							{
								paramGraphics.setClip(2, 0, cloudImage.getWidth(), scrollY);
								for (int row = 0; row < rows; row++)
								{
									paramGraphics.clipRect(2, 25 * row, cloudImage.getWidth(), 25);
									paramGraphics.drawImage(cloudImage, 2, 25 * row, 20);
									paramGraphics.clipRect(2 + colX, 25 * row + rowOffset, buffImage.getWidth(), buffImage.getHeight() / 5);
									// With four rows the fourth row shifts up one more frame, so
									// it shows the fifth frame and the fourth frame goes unused.
									if (row == 3 && rows == 4)
									{
										rowOffset -= buffImage.getHeight() / 5;
									}
									// Subtracting frameHeight * row lines up frame number row
									// inside the clip of this row.
									paramGraphics.drawImage(buffImage, 2 + colX, 25 * row + rowOffset - buffImage.getHeight() / 5 * row, 20);
									paramGraphics.setClip(2, 0, cloudImage.getWidth(), scrollY);
								}
								// A trailing sliver narrows as the reveal proceeds: scrollY 47
								// gives 22 pixels and 125 gives 0; the cloud offset swaps by 22
								// pixels on odd and even ticks.
								int extra = (125 - scrollY) * 22 / 78;
								paramGraphics.clipRect(2, scrollY - extra, cloudImage.getWidth(), extra);
								paramGraphics.drawImage(cloudImage, 2, scrollY - extra - 25 - 22 * (tick & 1), 20);
							} else
							{
								paramGraphics.setClip(2, 0, cloudImage.getWidth(), rows * 25);
								for (int row = 0; row < rows; row++)
								{
									paramGraphics.clipRect(2, 25 * row, cloudImage.getWidth(), 25);
									paramGraphics.drawImage(cloudImage, 2, 25 * row, 20);
									paramGraphics.setClip(2, 0, cloudImage.getWidth(), 125);
									paramGraphics.clipRect(2 + colX, 25 * row + rowOffset, buffImage.getWidth(), buffImage.getHeight() / 5);
									if (row == 3 && rows == 4)
									{
										rowOffset -= buffImage.getHeight() / 5;
									}
									paramGraphics.drawImage(buffImage, 2 + colX, 25 * row + rowOffset - buffImage.getHeight() / 5 * row, 20);
									paramGraphics.setClip(2, 0, cloudImage.getWidth(), 125);
								}
								// When the reveal completes, the final rows are drawn, the menu is
								// built and the state moves to 103, whose branch repaints the same
								// rows each frame.
								itemMenu = new MenuPanel(mainMenuItems, null, 0, 60, mainMenuItems.length, 116, 30);
								screenState = 103;
							}
						}
						break;
					case 103:
						if (itemMenu != null)
						{

							int rows = 5;
							if (!GameConfig.fiveRows)
							{
								rows = 4;
							}
							int zero = 0;
							paramGraphics.setClip(2, 0, cloudImage.getWidth(), 125);
							int colX = cloudImage.getWidth() - buffImage.getWidth() >> 1;
							int rowOffset = 25 - buffImage.getHeight() / 5 >> 1;
							for (int row = 0; row < rows; row++)
							{
								paramGraphics.clipRect(2, 25 * row, cloudImage.getWidth(), 25);
								paramGraphics.drawImage(cloudImage, 2, 25 * row, 20);
								paramGraphics.setClip(2, 0, cloudImage.getWidth(), 125);
								paramGraphics.clipRect(2 + colX, 25 * row + rowOffset, buffImage.getWidth(), buffImage.getHeight() / 5);
								if (row == 3 && rows == 4)
								{
									rowOffset -= buffImage.getHeight() / 5;
								}
								paramGraphics.drawImage(buffImage, 2 + colX, 25 * row + rowOffset - buffImage.getHeight() / 5 * row, 20);
								paramGraphics.setClip(2, 0, cloudImage.getWidth(), 125);
							}
							int iconY = 25 - iconImage2.getHeight() >> 1;
							// Markers from frames 0 and 1 of iconImage2 bracket the row given by
							// resultCode, one at x 7 and one at the right edge of the cloud rows.
							drawFrame(paramGraphics, iconImage2, 7, 25 * resultCode + iconY, 0, 7, 18, 0);
							drawFrame(paramGraphics, iconImage2, 2 + cloudImage.getWidth() - 5 - 7, 25 * resultCode + iconY, 1, 7, 18, 0);

						}
						break;
					case 105:
						if (bottomPanel != null)
							bottomPanel.draw(paramGraphics);
						break;
					case 106:
						if (chapterMenu != null)
							chapterMenu.draw(paramGraphics);
						break;
					case 110:
						if (crackPanel != null)
						{
							paramGraphics.setColor(0);
							paramGraphics.fillRect(0, 0, 320, 320);
							crackPanel.draw(paramGraphics);
							paramGraphics.setColor(16776960);
							// The left soft-key label depends on cheatLevel; the right one is
							// fixed and right-aligned four pixels in.
							if (cheatLevel == 127)
							{
								paramGraphics.drawString("\u4e0b\u4e00\u5173", 4, ScreenCanvas.screenHeight - ScreenCanvas.smallFont.getHeight() - 5, 0);
							} else
							{
								paramGraphics.drawString("\u7834\u89e3", 4, ScreenCanvas.screenHeight - ScreenCanvas.smallFont.getHeight() - 5, 0);
							}
							paramGraphics.drawString("\u53d6\u6d88", ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth("\u53d6\u6d88") - 4, ScreenCanvas.screenHeight - ScreenCanvas.smallFont.getHeight() - 5, 0);
						}
						break;
				}

				break;
			case 52:
			{

				paramGraphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
				paramGraphics.setColor(0);

				// For partCount above 3 the screen flashes white on even ticks and shakes by (tick
				// % 3 - 1) * 3, that is -3, 0 or 3 pixels.
				if (heroActor.partCount > 3 && (tick & 1) == 0)
				{
					paramGraphics.setColor(16777215);
				}

				paramGraphics.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
				int shake = 0;
				if (heroActor.partCount > 3)
				{
					shake = (tick % 3 - 1) * 3;
				}
				heroActor.draw(paramGraphics, cameraX, cameraY + shake);
				int[] dx =
				{ -60, 60, -45, 45, -45, 45 };
				int[] dy =
				{ 0, 0, -32, -32, 32, 32 };

				// partCount 2 moves six copies outward by tick / 3 of each offset; at tick 3 the
				// first copy sits 60 pixels left. Any higher count draws them at full offset.
				if (heroActor.partCount == 2)
				{

					for (int n = 0; n < 6; n++)
					{
						heroActor.draw(paramGraphics, cameraX + dx[n] * tick / 3, cameraY + dy[n] * tick / 3 + shake);
					}
				} else if (heroActor.partCount > 2)
				{

					for (int n = 0; n < 6; n++)
					{
						heroActor.draw(paramGraphics, cameraX + dx[n], cameraY + dy[n] + shake);
					}
				}

				drawHud(paramGraphics);
				break;
			}
			case 53:
				paramGraphics.setColor(0);
				paramGraphics.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
				if (pauseImage != null)
					drawFramedPanel(paramGraphics, pauseImage, 20, 20, ScreenCanvas.screenWidth - 40, ScreenCanvas.screenHeight - 40, true);
				paramGraphics.setColor(16567206);
				paramGraphics.drawString("\u6e38\u620f\u6682\u505c", ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth("\u6e38\u620f\u6682\u505c") >> 1, (ScreenCanvas.screenHeight >> 1) - 20, 20);
				paramGraphics.drawString("\u4efb\u610f\u952e\u8fd4\u56de", ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth("\u4efb\u610f\u952e\u8fd4\u56de") >> 1, ScreenCanvas.screenHeight >> 1, 20);
				break;
			case 100:
				((ScreenCanvas) this).updateSize();
				paramGraphics.setColor(16777215);
				paramGraphics.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
				if (hkImage != null)
				{
					// Anchor 3 centres hkImage on the screen middle.
					paramGraphics.drawImage(hkImage, ScreenCanvas.screenWidth / 2, ScreenCanvas.screenHeight / 2, 3);
				}
				break;
			case 101:
				if (introImageA != null && introImageB != null)
				{
					int width = introImageA.getWidth();
					int height = introImageB.getHeight();
					int x0 = ScreenCanvas.screenWidth - width >> 1;
					int y0 = ScreenCanvas.screenHeight - introImageA.getHeight() >> 1;
					int zero = 0;
					// Intro timeline for a 160-pixel introImageA: still until tick 8, reveal of
					// introImageB through tick 29, hold through 35, row fill through 47, then
					// loadMenuAssets.
					if (tick <= 8)
					{
						paramGraphics.setColor(0);
						paramGraphics.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
						paramGraphics.drawImage(introImageA, x0, y0, 20);
					} else if (tick < 8 + (width >> 3) + 2)
					{
						paramGraphics.setColor(0);
						paramGraphics.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
						int sliceW;
						// (tick - 8) << 3 widens the revealed slice eight pixels per tick, capped
						// at the image width; tick 10 gives 16.
						if ((sliceW = tick - 8 << 3) > width)
						{
							sliceW = width;
						}
						// shift alternates between -1 on even ticks and 1 on odd ticks, jittering
						// both images in opposite directions.
						int shift = ((tick & 1) << 1) - 1;
						paramGraphics.drawImage(introImageA, x0 + shift, y0 - shift, 20);
						drawRegion(paramGraphics, introImageB, width - sliceW, 0, sliceW, introImageB.getHeight(), 0, x0 + width - sliceW + shift, y0 + 35 - shift);
						// The arrow rides the slice's left edge, lowered in proportion to how much
						// is revealed, cycling three frames by tick % 3; frameWidths gives the
						// source x, frameHeights the width and frameHeight the height.
						int bottomY = sliceW * height / width;
						int frameI = tick % 3;
						drawRegion(paramGraphics, arrowImage, frameWidths[frameI], 0, frameHeights[frameI], frameHeight[frameI], 0, x0 + width - sliceW + shift, y0 + 35 - shift + bottomY - (frameHeight[frameI] >> 1));
					} else if (tick < 8 + (width >> 3) + 8)
					{
						paramGraphics.setColor(0);
						paramGraphics.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
						paramGraphics.drawImage(introImageA, x0, y0, 20);
						paramGraphics.drawImage(introImageB, x0, y0 + 35, 20);
					} else if (tick < 8 + (width >> 3) + 20)
					{
						drawFillRows(paramGraphics, ScreenCanvas.screenHeight);
					} else
					{
						loadMenuAssets();
					}

				}
				break;
			case 104:
				paramGraphics.setColor(0);
				paramGraphics.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
				actionPanel.draw(paramGraphics);
				// The battleSound actor is drawn centred 32 pixels above the panel bottom only
				// while the panel state is 0 to 3.
				switch (actionPanel.state)
				{
					case 0:
					case 1:
					case 2:
					case 3:
						battleSound.draw(paramGraphics, ScreenCanvas.screenWidth >> 1, actionPanel.y + actionPanel.totalHeight() - 32);
						break;
				}
				break;
			case 107:
			case 108:
				if (screenState == 107)
				{
					if (backgroundImage != null)
					{
						paramGraphics.drawImage(backgroundImage, 0, 0, 20);
						// frameIndex[(tick >> 1) & 3] cycles four entries, changing every two
						// ticks; tick 5 picks entry 2.
						drawFrame(paramGraphics, bgImage2, 123, ScreenCanvas.screenHeight - 196, frameIndex[tick >> 1 & 3], 122, 156, 0);
					}
					drawFillRows(paramGraphics, ScreenCanvas.screenHeight);
				} else
				{
					paramGraphics.setColor(0);
					paramGraphics.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.screenHeight);
				}
				storyPanel.draw(paramGraphics);
				break;
		}
		// States 39 and 40 get a one-line banner; 110, 37 and 38 get a two-line header with a
		// title and a note; other states get nothing here.
		if (screenState != 110 && screenState != 37 && screenState != 38)
		{
			if (screenState == 39 || screenState == 40)
			{
				paramGraphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.smallFont.getHeight() + 4);
				paramGraphics.setColor(0);
				paramGraphics.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.smallFont.getHeight() + 4);
				paramGraphics.setColor(16777215);
				paramGraphics.drawString("\u6b64\u529f\u80fd\u6682\u672a\u5f00\u653e", ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth("\u6b64\u529f\u80fd\u6682\u672a\u5f00\u653e") >> 1, 2, 20);
			}
		} else
		{
			paramGraphics.setClip(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.smallFont.getHeight() * 2 + 4);
			paramGraphics.setColor(0);
			paramGraphics.fillRect(0, 0, ScreenCanvas.screenWidth, ScreenCanvas.smallFont.getHeight() * 2 + 4);
			paramGraphics.setColor(16777215);
			String note = "\u4e00\u5207\u514d\u8d39";
			if (screenState == 110)
			{
				paramGraphics.drawString(new StringBuffer().append("\u7834\u89e3").append(GameConfig.cheatTarget).toString(), ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth(new StringBuffer().append("\u7834\u89e3").append(GameConfig.cheatTarget).toString()) >> 1, 1, 20);
			} else if (screenState == 37)
			{
				int count = 0;
				// Counts unlocked stages to decide which shop header applies.
				for (int n = 0; n < stageUnlocked.length; n++)
					if (stageUnlocked[n] == 1)
						count++;
				if (shopPanel.getState() == 2 && count >= 4)
				{
					paramGraphics.drawString("\u6240\u6709\u5173\u5361\u5df2\u5f00\u542f", ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth("\u6240\u6709\u5173\u5361\u5df2\u5f00\u542f") >> 1, 1, 20);
					note = "\uff08\u5df2\u7834\u89e3\uff09";
				} else if (shopPanel.getState() == 3 && cheatUnlocked[1] == 1)
				{
					paramGraphics.drawString("\u8d85\u7ea7\u5fc5\u6740\u5df2\u7834\u89e3", ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth("\u6240\u6709\u5173\u5361\u5df2\u5f00\u542f") >> 1, 1, 20);
					note = "\uff08\u5df2\u7834\u89e3\uff09";
				} else if (shopPanel.getState() == 1)
				{
					paramGraphics.drawString(new StringBuffer().append(GameConfig.cheatTarget).append("\u7834\u89e3").toString(), ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth(new StringBuffer().append(GameConfig.cheatTarget).append("\u7834\u89e3").toString()) >> 1, 1, 20);
				} else if (shopPanel.getState() == 0)
				{
					paramGraphics.drawString(new StringBuffer().append(GameConfig.cheatTarget).append("\u7834\u89e3").toString(), ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth(new StringBuffer().append(GameConfig.cheatTarget).append("\u7834\u89e3").toString()) >> 1, 1, 20);
				} else if (shopPanel.getState() == 2)
				{
					paramGraphics.drawString(new StringBuffer().append(GameConfig.cheatTarget).append("\u5f00\u542f\u6240\u6709\u5173\u5361").toString(), ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth(new StringBuffer().append(GameConfig.cheatTarget).append("\u5f00\u542f\u6240\u6709\u5173\u5361").toString()) >> 1, 1, 20);
				} else if (shopPanel.getState() == 3)
				{
					paramGraphics.drawString(new StringBuffer().append(GameConfig.cheatTarget).append("\u7834\u89e3").toString(), ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth(new StringBuffer().append(GameConfig.cheatTarget).append("\u7834\u89e3").toString()) >> 1, 1, 20);
				}
				// The note line is replaced when the shop's first or second item matches an active
				// boost.
				if (shopPanel.getState() == 0 && firstBoostActive)
				{
					note = "\uff08\u5df2\u751f\u6548\uff09";
				}
				if (shopPanel.getState() == 1 && secondBoostActive)
				{
					note = "\uff08\u5df2\u751f\u6548\uff09";
				}
			} else if (screenState == 38)
			{
				paramGraphics.drawString(new StringBuffer().append(GameConfig.cheatTarget).append("\u590d\u6d3b,\u9001\u6ee1\u8840\u3001\u6ee1\u6012").toString(), ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth(new StringBuffer().append(GameConfig.cheatTarget).append("\u590d\u6d3b,\u9001\u6ee1\u8840\u3001\u6ee1\u6012").toString()) >> 1, 1, 20);
			} else
			{
				paramGraphics.drawString(resourcePath, ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth(resourcePath) >> 1, 2, 20);
			}
			paramGraphics.drawString(note, ScreenCanvas.screenWidth - ScreenCanvas.smallFont.stringWidth(note) >> 1, ScreenCanvas.smallFont.getHeight() + 3, 20);
		}
		if (secondBoostActive || firstBoostActive)
		{
			paramGraphics.setColor(65280);
			// Tied to paint calls, so 30 seconds lasts 300 repaints; at zero both boosts end
			// together.
			if (++countdownTicks % 10 == 0)
			{
				countdownSeconds--;
				if (countdownSeconds == 0)
				{
					firstBoostActive = false;
					secondBoostActive = false;
				}
			}
			// Anchor 17 centres the countdown text horizontally at the top edge.
			paramGraphics.drawString(new StringBuffer().append("\u8fd8\u5269\u65f6\u95f4:").append(countdownSeconds).toString(), ScreenCanvas.screenWidth / 2, 0, 17);
		}
		logMemory();
	}
}
