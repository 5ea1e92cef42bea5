/*
 * Runs the game's main loop and keeps the battle, menu and ending state for the whole program.
 * `run()` repeats one frame at a time: it handles any pending key, ticks the frame, then does the
 * work for the current `gameState` number, redraws, and sleeps until `frameDelay` milliseconds
 * have passed. Actors, the active-actor index list, the 20 effect slots, and the image and
 * animation caches are static and shared by all methods. `initCaches` must run before
 * `loadImageCached` or `loadAnimCached`, because those methods fill the arrays it creates.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends ScreenCanvas implements Runnable {
	static final String[] mainMenuItems = { "开始游戏", "帮助信息", "游戏设置", "QQ游戏中心", "退出游戏" };
	static final String[] levelMenuItems = { "关卡选择", "游戏教学" };
	static final String[] pauseMenuItems = { "返回游戏", "操作说明", "游戏设置", "退出游戏" };
	static final String[] stageNames = { "破阵退曹军", "纵火焚新野", "长坂救幼主", "赤壁震奸雄" };
	static final String[] onOffOptions = { "关闭", "开启" };
	static final String[] soundLabels = { "音乐音效:" };
	static final String[] itemMenuItems = { "道具装备", "更换武器", "当前任务" };
	static final String[] cheatMenuItems = { "破解所有关卡", "返回主菜单" };
	static final String[] cheatMenuItems2 = { "血值满60秒内不减", "愤怒满60秒内不减", "开启所有关卡", "破解终极必杀" };
	static final String[] reviveMenuItems = { "破解复活", "退出游戏" };
	static final String[] heroNames;
	static String resourcePath;
	/**
	 * The state that `run()` goes back to when state 16 has lasted `stateDuration` ticks.
	 */
	byte returnState;
	byte effectLevel;
	/**
	 * Selects the branch taken in `run()` each frame; -1 releases the music player, exits the
	 * application and ends the loop.
	 */
	static byte gameState;
	MenuPanel dialogPanel;
	MenuPanel aboutMenu;
	MenuPanel actionPanel;
	MenuPanel itemMenu;
	MenuPanel endingPanel;
	MenuPanel reviveMenu;
	MenuPanel subMenu;
	/**
	 * Target frame length in milliseconds; `run()` sleeps for whatever the frame's work did not
	 * use, and the code sets it to 80, 160 or 240.
	 */
	public static int frameDelay;
	static Actor player;
	/**
	 * Effect slots 0 to 19, filled by `addEffect` and emptied by `updateEffects` once a sprite
	 * reports `finished`.
	 */
	static Sprite[] sprites;
	Sprite currentWeapon;
	static int cameraX;
	static int cameraY;
	String hintText = null;
	String[] lines;
	int currentIndex;
	int readPos;
	int stateTicks;
	long elapsedTicks;
	/**
	 * Counts frames in state 11; `maybeSpawnEffect` reads it as a timer.
	 */
	int dragStartX;
	boolean autoUpdate;
	int stateDuration;
	int attackerTeam;
	boolean alertFlag;
	static byte imageCount;
	static String[] imageKeys;
	static Image[] imageCache;
	static byte animCount;
	static String[] animKeys;
	static Animation[] animCache;
	static Actor[] actors;
	int actorCount;
	/**
	 * Rebuilt every frame; entry 0 is always actor 0 (the player), and the rest are indices of
	 * actors that pass `inAttackRange`.
	 */
	static int[] activeIndices;
	static int activeCount;
	Actor currentActor;
	boolean infiniteHealth;
	boolean infiniteRage;
	byte[] data;
	Image backBuffer2;
	int tileWidth;
	int tileHeight;
	int columnCount;
	int rowCount;
	int mapCols;
	int mapEndY;
	int actorIndex;
	int actorDir;
	int animTimer;
	int animLength;
	boolean animating;
	int choiceIndex;
	int choiceCount;
	/**
	 * Set to 3 after scripted moves and state changes.
	 */
	public static int inputCooldown;
	static ResourceLoader packLoader;
	static ResourceLoader scriptLoader;
	static ResourceLoader battleRes;
	static Image hkImage;
	static Image backgroundImage;
	static Image bgImage2;
	static Image menuImage;
	static Image cloudImage;
	static Image buffImage;
	static Image iconImage2;
	static Image cacheImageA;
	static Image actionImage;
	static Image bonusImage;
	int delayCounter;
	int frameMax;
	public static byte[] recordSettings;
	Actor battleSound;
	public static Engine musicPlayer;
	static int[] fillPixels;
	public static boolean keyPending;
	public static boolean scriptFinished;
	public static int lastKey;
	boolean playerIdle;
	int bossPhase;
	boolean bossAlive;
	int goalAction;
	int goalPhase;
	boolean goalReached;
	boolean trackTarget;
	int targetIndex;

	private void showIntro() {
		stateTicks = 0;
		backBuffer2 = null;
		data = null;
		lines = null;
		actors = null;
		currentActor = null;
		// Creates new empty caches so that images cached for the battle are not returned while the
		// ending loads.
		initCaches();
		System.gc();
		logMemory();
		packLoader = null;
		packLoader = new ResourceLoader("/oe.pak", true);
		cacheImageA = packLoader.loadImage("/m.png");
		actionImage = packLoader.loadImage("/vic1.png");
		String[] introLines = wrapText(
				"\n\n曹操在孙、刘两家联手之下，败于赤壁，仓皇北归。诸葛亮则趁机以曹军旗帜设奇兵夺得数座城池。刘备军迅速整顿兵马，又派赵云、关、张等大将连下数城，荆州遂在囊中。后以荆州为根基，取西川、平汉中，东合孙权，北拒曹操，天下终成三分鼎足之势。赵云亦因助刘备创下霸业，而被封为“五虎上将”之一，名传千秋。\n\n"
						+ "全剧终！\n\n感谢您的支持！\n",
				ScreenCanvas.screenWidth - 40);
		// Line height is 6/5 of the font height; for example, a 16-pixel font gives 19 pixels.
		int lineHeight = ScreenCanvas.smallFont.getHeight() * 6 / 5;
		// The panel starts at y 187 and shows as many rows as fit below that; a 320-pixel screen
		// with 19-pixel lines gives (320-187)/19 = 7 rows.
		endingPanel = new MenuPanel(introLines, null, 0, 187,
				(ScreenCanvas.screenHeight - 187) / lineHeight, ScreenCanvas.screenWidth - 35,
				lineHeight);
		endingPanel.textColor = 0xffffff;
		endingPanel.scrollStep = 2;
		endingPanel.layout();
		endingPanel.setMargins(2, 5);
		endingPanel.showFrame = false;
		endingPanel.autoScroll = true;
		endingPanel.selectable = false;
		endingPanel.showCursor = false;
		// In state 17, `run()` updates this panel and plays action 2 on `battleSound` every frame.
		gameState = 17;
	}

	private void moveUnit() {
		player.resetAnimation();
		player.setDirection(getAttackDirection(actors[currentIndex], currentActor));
		// Directions 1 to 4 move +Y, -X, -Y and +X; the switch flips to the opposite direction
		// when one step of 30 times `speed` would reach a map edge. For example, with speed 2 the
		// step is 60, so at posY 500 on a 540-pixel-high map, 560 >= 540 and the direction becomes
		// 3.
		int step = player.speed * 30;
		// Turn back when the step would leave the map
		switch (player.direction) {
		case 1:
			if (player.posY + step >= rowCount * tileHeight) {
				player.setDirection(3);
			}
			break;
		case 2:
			if (player.posX - step <= 0) {
				player.setDirection(4);
			}
			break;
		case 3:
			if (player.posY - step <= 0) {
				player.setDirection(1);
			}
			break;
		case 4:
			if (player.posX + step >= columnCount * tileWidth) {
				player.setDirection(2);
			}
			break;
		}
		// In state 18, `run()` waits until this action reaches its last frame and then opens the
		// revive menu.
		player.setAction((byte) 12);
		frameDelay = 240;
		gameState = 18;
	}

	private void showReviveMenu() {
		frameDelay = 80;
		reviveMenu = new MenuPanel(reviveMenuItems, menuImage, 0, 0,
				reviveMenuItems.length, 55, 26);
		reviveMenu.layout();
		reviveMenu.alignCenter();
		reviveMenu.resetSelection();
		reviveMenu.setVisible(true);
		reviveMenu.showCursor = false;
		// State 38 has no case of its own, so `run()` only redraws while the menu is up.
		gameState = 38;
	}

	public final void run() {
		while (true) {
			if (gameState == -1) {
				musicPlayer.release();
				AppController.exit();
				return;
			}

			long frameStart = System.currentTimeMillis();

			// Keys are applied on this thread at the start of a frame, so the state changes they
			// cause come before that frame's update.
			if (keyPending) {
				handleKey(lastKey);
				keyPending = false;
			}

			// State 53 is the only state that skips `tickFrame`.
			if (gameState != 53) {
				tickFrame();
			}

			stateTicks++;
			elapsedTicks += 1L;

			switch (gameState) {
			case 11:
			case 15:
			case 16: {
				if (gameState == 11) {
					dragStartX++;
					if (infiniteHealth) {
						player.health = player.maxHealth;
					}
					if (infiniteRage) {
						player.rage = player.maxRage;
					}

					// Slot 0 is always the player; other actors are checked from index 1 to
					// `actorCount` inclusive, and only those in range are updated this frame.
					activeCount = 1;
					activeIndices[0] = 0;
					currentActor = null;
					int i;
					for (i = 1; i <= actorCount; i++) {
						currentActor = actors[i];
						if (currentActor != null) {
							if (inAttackRange(currentActor)) {
								activeIndices[activeCount] = i;
								activeCount++;
								currentActor.update();
							} else if (currentActor.action == 12) {
								removeNpc(i);
							}
						}
					}

					checkGoal(bossAlive);

					// A scripted move runs while `animTimer` is at most `animLength`, so it lasts
					// `animLength`+1 frames from 0. After that the actor is reset, input waits 3
					// frames, and `actorIndex` goes back to -1.
					if (animating) {
						Actor actor = actors[actorIndex];
						if (animTimer++ <= animLength) {
							if (actorIndex == 0) {
								playerIdle = false;
								movePlayer(actorDir);
								player.update();
							} else if (canMove(actor)) {
								stepActor(actor);
							}
						} else {
							actor.resetAnimation();
							animating = false;
							inputCooldown = 3;
							actorIndex = -1;
						}
					} else {
						// AI runs from index 1, because slot 0 is the player, who is driven by
						// `handleInput`.
						handleInput();
						for (i = 1; i < activeCount; i++) {
							currentActor = null;
							currentActor = actors[activeIndices[i]];
							if (currentActor != null) {
								updateUnitAI(currentActor);
							}
						}
						// The tracked target keeps its AI running even when it is outside the
						// range that put actors on the active list.
						if (trackTarget && actors[targetIndex] != null
								&& !inAttackRange(actors[targetIndex])) {
							updateUnitAI(actors[targetIndex]);
						}
					}
					maybeSpawnEffect();
					updateEffects();
				} else {
					// States 15 and 16 rebuild the active list without updating actors; only state
					// 16 then updates them, including the player, and it times out back to
					// `returnState`.
					if (autoUpdate) {
						updateAnim();
					}
					activeCount = 1;
					activeIndices[0] = 0;
					currentActor = null;
					int i;
					for (i = 1; i <= actorCount; i++) {
						currentActor = actors[i];
						if (currentActor != null && inAttackRange(currentActor)) {
								activeIndices[activeCount] = i;
								activeCount++;
						}
					}

					if (gameState == 16) {
						for (i = 0; i < activeCount; i++) {
							if (actors[activeIndices[i]] != null) {
								actors[activeIndices[i]].update();
							}
						}
						if (stateTicks >= stateDuration) {
							inputCooldown = 3;
							gameState = returnState;
						}
					}
				}
				refreshScreen();
				break;
			}

			case 14:
				// Adds the frame length in milliseconds each frame, so with `frameDelay` 80 and
				// `choiceIndex` 2000 the dialog ends after 25 frames; a `choiceIndex` of 0 never
				// times out.
				choiceCount += frameDelay;
				dialogPanel.update();
				if (choiceIndex != 0 && choiceCount >= choiceIndex) {
					resetState();
				}
				refreshScreen();
				break;

			case 17:
			case 107:
				if (endingPanel != null) {
					endingPanel.update();
				}
				if (gameState == 17) {
					battleSound.setAction((byte) 2);
					battleSound.update();
				}
				refreshScreen();
				break;

			case 18:
				// Waits for the last frame of the player's action 12 before the revive menu
				// appears.
				if (player.action == 12 && player.actionFrame >= player.actionFrameCount - 1) {
					showReviveMenu();
				} else {
					handleInput();
					refreshScreen();
				}
				break;

			case 51:
				// Stays in this state for `frameMax`+1 frames, then returns to battle with the
				// player in action 13.
				if (delayCounter < frameMax) {
					delayCounter++;
				} else {
					delayCounter = 0;
					gameState = 11;
					player.resetAnimation();
					player.setAction((byte) 13);
				}
				updateEffects();
				refreshScreen();
				break;

			case 52:
				// Frame 3 slows the animation to 160 ms per frame. On the second-to-last frame, on
				// even ticks only, every active actor with `typeId` under 100 that is not in
				// action 12 is hit. For actors with rank under 10, those not on `attackerTeam`
				// take `damageUnit(...,120,0)`, and any that survive go into action 10. Actors
				// with rank 10 or more only go into action 10. All of them turn to face the
				// player. The last frame restores 80 ms and returns to state 11.
				if (player.animFrame == 3) {
					frameDelay = 160;
				} else if (player.animFrame == player.animFrameCount - 2 && (stateTicks & 1) == 0) {
					for (int i = 1; i < activeCount; i++) {
						currentActor = actors[activeIndices[i]];
						if (currentActor != null && currentActor.typeId < 100 && currentActor.action != 12) {
							currentActor.resetAnimation();
							if (currentActor.rank < 10) {
								if (currentActor.team != attackerTeam) {
									damageUnit(currentActor,
											120, 0);
								}
								if (currentActor.health > 0) {
									currentActor.resetAnimation();
									currentActor.setAction((byte) 10);
								}
							} else {
								currentActor.setAction((byte) 10);
							}
							currentActor.setDirection(getAttackDirection(currentActor, player));
						}
					}
				} else if (player.animFrame == player.animFrameCount - 1) {
					frameDelay = 80;
					gameState = 11;
					inputCooldown = 3;
				}
				player.update();
				refreshScreen();
				break;

			case 100:
				// On tick 8, `hkImage` is loaded when `GameConfig.showLogo` is set; from tick 3
				// on, `loadBattleAssets` is called every frame for as long as the state stays 100.
				if (stateTicks == 8 && GameConfig.showLogo) {
					hkImage = packLoader.loadImage("/HKN.png");
				}
				if (stateTicks > 2) {
					loadBattleAssets();
				}
				refreshScreen();
				break;

			case 104: {
				int threshold = 0;
				// Plays the `battleSound` action for the selected entry and restarts it when the
				// panel's tick count passes that entry's threshold. For entry 0, action 2 shows
				// during ticks 21 to 34 and action 0 otherwise, repeating after 50 ticks.
				if (actionPanel.ticks > 5) {
					switch (actionPanel.selection) {
					case 0:
						battleSound.setAction((byte) 0);
						if (actionPanel.ticks > 20 && actionPanel.ticks < 35) {
							battleSound.setAction((byte) 2);
						}
						threshold = 50;
						break;
					case 1:
						battleSound.setAction((byte) 3);
						threshold = 11;
						break;
					case 2:
						battleSound.setAction((byte) 4);
						threshold = 13;
						break;
					case 3:
						battleSound.setAction((byte) 5);
						threshold = 13;
						break;
					}
					if (actionPanel.ticks > threshold) {
						battleSound.resetAnimation();
						actionPanel.ticks = 0;
					}
				}
				battleSound.update();
				refreshScreen();
				break;
			}

			default:
				refreshScreen();
				break;
			}

			long elapsed;
			// With `frameDelay` 80 and 30 ms of work, the loop sleeps 50 ms; a frame that takes
			// longer than the delay does not sleep.
			if ((elapsed = System.currentTimeMillis() - frameStart) < frameDelay) {
				try {
					Thread.sleep(frameDelay - elapsed);
				} catch (Exception ex) {
				}
			}
		}
	}

	private void checkGoal(boolean enabled) {
		// `goalReached` is set once the player performs `goalAction`; goal 4 also needs
		// `bossPhase` to equal `goalPhase`. The success text then shows only when the player is
		// back in action 1, which also clears the flag.
		if (enabled) {
			if (goalAction == 4) {
				if (player.action == goalAction && bossPhase == goalPhase) {
					goalReached = true;
				}
			} else if (player.action == goalAction) {
				goalReached = true;
			}

			if (goalReached && player.action == 1) {
				goalReached = false;
				showText("操作成功！", 0, false);
			}
		}
	}

	// Rectangle overlap test; touching edges count as overlapping
	public static boolean hitTest(int top, int left, int height, int width,
			int otherTop, int otherLeft, int otherHeight, int otherWidth) {
		// Edges that touch count as a hit: a 10x10 box at left 0 and another at left 10 overlap,
		// because 10 is not greater than 0+10.
		if (otherLeft + otherWidth < left || otherLeft > left + width
				|| otherTop + otherHeight < top || otherTop > top + height) {
			return false;
		}
		return true;
	}

	private void maybeSpawnEffect() {
		// Spawns only on every 600th frame of state 11, and then only when the random value mod
		// 100 is under 50.
		if (dragStartX == 0 || dragStartX % 600 != 0
				|| Math.abs(ScreenCanvas.random.nextInt()) %
				100 >= 50) {
			return;
		}
		currentWeapon = new Sprite(null, 0, bonusImage, -cameraX, -cameraY,
				bonusImage.getWidth(), bonusImage.getHeight());
		addEffect(currentWeapon);
		// The sprite now belongs to the effect slots, so the field is cleared.
		currentWeapon = null;
	}

	public static boolean addEffect(Sprite effect) {
		// Takes the first free slot of 20; when all are full, the effect is not added and the
		// method returns false.
		for (int i = 0; i < 20; i++) {
			if (sprites[i] == null) {
				sprites[i] = effect;
				return true;
			}
		}
		return false;
	}

	private static void updateEffects() {
		for (int i = 0; i < 20; i++) {
			if (sprites[i] != null) {
				// A finished sprite frees its slot before any update, so `addEffect` can reuse
				// that slot in the same frame.
				if (sprites[i].finished) {
					sprites[i] = null;
				} else {
					sprites[i].update();
				}
			}
		}
	}

	public static void drawRegion(Graphics graphics, Image image, int srcX,
			int srcY, int width, int height, int transform, int x, int y) {
		// Rotating transforms swap the drawn width and height
		if (transform < 4) {
			graphics.setClip(x, y, width, height);
			graphics.clipRect(x, y, width, height);
		} else {
			graphics.setClip(x, y, height, width);
			graphics.clipRect(x, y, height, width);
		}
		// Anchor 20 is TOP|LEFT, so x and y are the top-left corner of the drawn area.
		graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y,
				20);
		// The clip is reset to the full screen, so any clip the caller had set is replaced.
		graphics.setClip(0, 0, ScreenCanvas.screenWidth,
				ScreenCanvas.screenHeight);
	}

	public static void drawFrame(Graphics graphics, Image image, int x, int y,
			int frame, int frameWidth, int frameHeight, int transform) {
		// Frames are stored row by row: a 96-pixel-wide image with 32-pixel frames has 3 columns,
		// so frame 4 is read from x 32 in the second row.
		int columns = image.getWidth() / frameWidth;
		drawRegion(graphics, image, frame % columns * frameWidth, frame
				/ columns * frameHeight, frameWidth, frameHeight, transform, x,
				y);
	}

	public static void drawImage(Graphics graphics, Image image, int x, int y,
			int transform) {
		drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(),
				transform, x, y);
	}

	private static void drawOutlinedText(Graphics graphics, String text, int x,
			int y, int outlineColor, int textColor) {
		// Draws the text at the four diagonal one-pixel offsets in the outline colour, then draws
		// it again on top in the text colour.
		graphics.setColor(outlineColor);
		graphics.drawString(text, x + 1, y - 1, 20);
		graphics.drawString(text, x - 1, y + 1, 20);
		graphics.drawString(text, x - 1, y - 1, 20);
		graphics.drawString(text, x + 1, y + 1, 20);
		graphics.setColor(textColor);
		graphics.drawString(text, x, y, 20);
	}

	// Breaks text into lines at '\n' or when the line reaches maxWidth pixels
	public static String[] wrapText(String text, int maxWidth) {
		int start = 0;
		int count = 0;
		int lineWidth = 0;
		Vector vector = new Vector();
		// The extra '\n' makes sure the last line is flushed. A leading "\n\n" produces two empty
		// lines, because each '\n' adds the text since the last break.
		String padded = new StringBuffer().append(text).append('\n').toString();

		for (int i = 0; i < padded.length(); i++) {
			if ((lineWidth += ScreenCanvas.smallFont.charWidth(padded.charAt(i))) >= maxWidth
					|| padded.charAt(i) == '\n') {
				vector.addElement(new String(padded.substring(start, i)));
				// When a line breaks on width, the character that crossed the limit becomes the
				// first character of the next line; a '\n' is skipped instead.
				start = i;
				if (padded.charAt(i) == '\n') {
					start++;
				}
				lineWidth = 0;
			}
		}

		String[] result;
		result = new String[vector.size()];

		for (int i = 0; i < vector.size(); i++) {
			result[i] = (String) vector.elementAt(i);
		}

		return result;
	}

	// Distributes '|'-terminated fields over up to six column arrays, row by row
	private static void splitFields(String text, int maxRows, int columns,
			String[] col0, String[] col1, String[] col2, String[] col3,
			String[] col4, String[] col5) {
		int fieldIndex = 0;
		int fieldStart = 0;

		// Field k goes to column k % columns, row k / columns. With 3 columns, "a|b|c|d|" puts a,
		// b, c in row 0 of columns 0 to 2 and d in row 0 of column 0... row 1 of column 0. A null
		// column array drops its fields, and text after the last '|' is ignored.
		for (int pos = 0; pos < text.length(); pos++) {
			if (text.charAt(pos) == '|') {
				if (fieldIndex % columns == 0 && col0 != null) {
					col0[fieldIndex / columns] = new String(text.substring(
							fieldStart, pos));
				} else if (fieldIndex % columns == 1 && col1 != null) {
					col1[fieldIndex / columns] = new String(text.substring(
							fieldStart, pos));
				} else if (fieldIndex % columns == 2 && col2 != null) {
					col2[fieldIndex / columns] = new String(text.substring(
							fieldStart, pos));
				} else if (fieldIndex % columns == 3 && col3 != null) {
					col3[fieldIndex / columns] = new String(text.substring(
							fieldStart, pos));
				} else if (fieldIndex % columns == 4 && col4 != null) {
					col4[fieldIndex / columns] = new String(text.substring(
							fieldStart, pos));
				} else if (fieldIndex % columns == 5 && col5 != null) {
					col5[fieldIndex / columns] = new String(text.substring(
							fieldStart, pos));
				}

				fieldIndex++;
				// Stops as soon as `maxRows` full rows have been filled.
				if (fieldIndex / columns >= maxRows) {
					return;
				}
				fieldStart = pos + 1;
			}
		}
	}

	private void loadMap(String mapName) {
		// Drops the previous images and stops the old music first, so that memory can be reclaimed
		// by `System.gc` before the map script loads.
		hkImage = null;
		backgroundImage = null;
		bgImage2 = null;
		cloudImage = null;
		buffImage = null;
		iconImage2 = null;
		fillPixels = null;

		if (musicPlayer != null) {
			Engine.stopMusic();
			musicPlayer = null;
		}

		// Starts the looping MIDI track for the map before the player and variables are set up.
		musicPlayer = new Engine("/gbg.mid",
				"audio/midi", true);
		Engine.playMusic();
		battleRes = null;
		initPlayer();
		delayCounter = 0;
		loadVars();
		packLoader = null;
		System.gc();
		logMemory();
		cameraY = 0;
		cameraX = 0;
		resetState("");
		scriptFinished = false;
		// Runs only after the camera is reset to 0,0 and `scriptFinished` is cleared.
		loadScript(scriptLoader, mapName);
		refreshScreen();
	}

	private static void initCaches() {
		imageKeys = null;
		imageCache = null;
		// Holds up to 30 images and 20 animations, with counts starting from 0.
		imageKeys = new String[30];
		imageCache = new Image[30];
		imageCount = 0;

		animKeys = null;
		animCache = null;
		animKeys = new String[20];
		animCache = new Animation[20];
		animCount = 0;
	}

	public static Image loadImageCached(ResourceLoader loader, String key) {
		int index = 0;

		System.out.println(new StringBuffer().append("setImgMax = ").append(
				imageCount).toString());

		// Looks up the key by a linear search of the filled entries. On a miss, the image loads
		// into the next slot; a null result does not advance `imageCount`, so that slot is reused
		// on the next load.
		for (int i = 0; i < imageCount; i++) {
			if (key.compareTo(imageKeys[i]) == 0) {
				return imageCache[i];
			}
		}

		imageCache[imageCount] = loader.loadImage(key);

		if (imageCache[imageCount] != null) {
			imageKeys[imageCount] = key;
			imageCount++;
			return imageCache[imageCount - 1];
		} else {
			return null;
		}
	}

	public static Animation loadAnimCached(ResourceLoader loader, String key) {
		int index = 0;
		System.out.println(new StringBuffer().append("setCrdMax = ").append(
				animCount).toString());

		// Uses the same lookup as `loadImageCached`, but on a miss the loaded bytes are parsed
		// into an `Animation`; when no bytes come back, the cache is left unchanged.
		for (int i = 0; i < animCount; i++) {
			if (key.compareTo(animKeys[i]) == 0) {
				return animCache[i];
			}
		}

		byte[] bytes;

		if ((bytes = loader.loadBytes(key)) != null) {
			animKeys[animCount] = key;
			animCache[animCount] = new Animation(bytes);
			animCount++;
			return animCache[animCount - 1];
		} else {
			return null;
		}
	}

	private static void boostMorale() {
		// Raises the rage limit by 50, capped at 150, so 120 becomes 150; health is also refilled
		// to the maximum.
		player.maxRage += 50;
		if (player.maxRage >= 150) {
			player.maxRage = 150;
		}
		player.health = player.maxHealth;
	}

	private void saveBest(int score) {
		// Element 3 of `recordSettings` holds the best value, and records are saved only when the
		// new score beats it.
		if (score > recordSettings[3]) {
			recordSettings[3] = (byte) score;
			saveRecords();
		}
	}

	private void enterStage(String stageName) {
		infiniteHealth = false;
		infiniteRage = false;
		gameState = 13;
		// The stage name is kept in `hintText` and is also the resource name from which the new
		// pack loader reads.
		hintText = stageName;
		unloadMap();
		initCaches();
		packLoader = null;
		System.gc();
		packLoader = new ResourceLoader(stageName, true);
	}

	private int firstVisibleColumn() {
		if (columnCount <= 0) {
			return 0;
		}
		// Shifting right by 4 divides by 16, so a camera offset of -100 gives column 6.
		return Math.abs(cameraX) >> 4;
	}

	private int firstVisibleRow() {
		if (rowCount <= 0) {
			return 0;
		}
		return Math.abs(cameraY) >> 4;
	}

	private int visibleColumns() {
		// Adds one more column unless the map's right edge lines up exactly with the screen edge,
		// since a partly scrolled tile then shows at both sides.
		if (tileWidth * columnCount + cameraX == ScreenCanvas.screenWidth) {
			return mapCols;
		}
		return mapCols + 1;
	}

	private int visibleRows() {
		// Does the same as `visibleColumns` for rows, measured against the play area height.
		if (tileHeight * rowCount + cameraY == ScreenCanvas.playHeight) {
			return mapEndY;
		}
		return mapEndY + 1;
	}

	private byte readByte() {
		// Reads `data` in order and advances `readPos` by one on each call.
		byte value = data[readPos];
		readPos++;
		return value;
	}
}
