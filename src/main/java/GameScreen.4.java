/*
 * Routes every key press on the game screen through a state machine chosen by the static state
 * byte. Each case first passes the key to the MenuPanel open for that state, then reads its
 * selection and does one of three things: builds the next panel, changes state, or acts on the
 * player. Panels are created on demand, measured, centred, refreshed and shown, then set to null
 * when left, so only the panel for the current state needs to be non-null. previousState and
 * cheatLevel record where to return, and stageUnlocked, cheatUnlocked and recordSettings are
 * persistent flags written back with saveRecords after each change.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends ScreenCanvas implements Runnable
{
	/**
	 * Lines paged through in state 12; moving past its last index ends that screen.
	 */
	static String[] chapterList;

	boolean bossAlive;

	static final String[] mainMenuItems = {
		"开始游戏", "帮助信息", "游戏设置", "QQ游戏中心", "退出游戏"
	};
	static final String[] cheatMenuItems2 = {
		"血值满60秒内不减", "愤怒满60秒内不减", "开启所有关卡", "破解终极必杀"
	};
	static final String[] levelMenuItems = {
		"关卡选择", "游戏教学"
	};
	static final String[] pauseMenuItems = {
		"返回游戏", "操作说明", "游戏设置", "退出游戏"
	};
	static final String[] aboutMenuItems = {
		"游戏简介", "操作说明", "关于游戏"
	};
	static final String[] heroNames;
	static final String[] stageNames = {
		"破阵退曹军", "纵火焚新野", "长坂救幼主", "赤壁震奸雄"
	};
	static String lastMessage = "";

	static final String[] onOffOptions = {
		"关闭", "开启"
	};
	static final String[] soundLabels = {
		"音乐音效:"
	};
	static final String[] itemMenuItems = {
		"道具装备", "更换武器", "当前任务"
	};
	Actor battleSound;
	MenuPanel actionPanel;
	int introTimer;
	int resultCode;
	/**
	 * One-use flags for the health and rage helpers, cleared whenever an unlocked chapter is
	 * loaded from state 106.
	 */
	boolean healthCheatUsed;
	boolean rageCheatUsed;
	MenuPanel mainMenu;
	static Actor player;
	MenuPanel ingameMenu;
	MenuPanel itemMenu;
	MenuPanel infoPanel;
	MenuPanel weaponMenu;
	MenuPanel confirmMenu;
	MenuPanel unlockMenu;
	MenuPanel cheatMenu;
	MenuPanel reviveMenu;
	MenuPanel optionMenu;
	MenuPanel heroMenu;
	MenuPanel aboutMenu;
	MenuPanel auxMenu;
	String currentTask;
	int characterLevel;
	/**
	 * State to return to when an overlay such as the sound, weapon, info, action or confirm panel
	 * closes.
	 */
	byte previousState;
	int bossPhase;
	int cursorIndex;
	int cursorIndex2;
	int countdownTicks;
	int countdownSeconds;
	/**
	 * Counts attack presses that came closer together than doubleTapWindow; a value of 2 advances
	 * the combo.
	 */
	int doubleTapCount;
	/**
	 * Counts quick direction presses rather than seconds; reaching 1 arms comboReady and resets
	 * it.
	 */
	int elapsedSeconds;
	MenuPanel bottomPanel;
	MenuPanel chapterMenu;
	MenuPanel soundMenu;
	/**
	 * Time of the previous attack press, compared against doubleTapWindow.
	 */
	long lastSoftKeyTime;
	/**
	 * Time of the previous direction press, used only for double-tap detection here.
	 */
	long lastSaveTime;
	boolean comboReady;
	/**
	 * Return state for the unlock offer in state 110; the value 127 is handled separately on every
	 * exit path.
	 */
	int cheatLevel;
	static byte state;
	public static int frameCount;
	static Entity[] entities;
	public static int transition;
	static ResourceLoader resourcePack;
	static Image menuImage;
	/**
	 * Persistent settings: index 0 is music on or off, 1 is a one-bit toggle, 2 is how many
	 * chapter names are listed, 3 is how many weapons are owned.
	 */
	public static byte[] recordSettings;
	/**
	 * One byte per stage, 1 when that stage can be loaded.
	 */
	public static byte[] stageUnlocked;
	/**
	 * Index 1 set to 1 enables the third special attack.
	 */
	public static byte[] cheatUnlocked;
	public static Engine musicPlayer;
	public static boolean dirUp;
	public static boolean dirDown;
	public static boolean dirLeft;
	public static boolean cheatEnabled;
	public static int doubleTapWindow;

	private void handleKey(int keyCode) {
	    // Negative key codes are folded to their absolute value, so the same case labels serve
	    // both signs.
	    int key = Math.abs(keyCode);

		switch (state) {
			case 11: {
				switch (key) {
					case 6: {
						// Opens the pause menu over gameplay; state 31 then sends keys to
						// mainMenu.
						mainMenu = new MenuPanel(pauseMenuItems, menuImage, 0, 0, pauseMenuItems.length, 55, 26);
						mainMenu.measure();
						mainMenu.alignCenter();
						mainMenu.refresh();
						mainMenu.setVisible(true);
						state = 31;
						return;
					}
					case 42: {
						// Special attacks are ignored while player.nameLabels is 13; the chosen
						// type is stored on the player before useItem runs.
						if (player != null && player.nameLabels != 13) {
							player.specialType = 1;
							useItem();
							break;
						}
						break;
					}
					case 48: {
						if (player != null && player.nameLabels != 13) {
							player.specialType = 2;
							useItem();
							break;
						}
						break;
					}
					case 35: {
						if (player != null) {
							// When cheatUnlocked[1] is still 0 a notice is shown instead; when it
							// is set but nameLabels is 13, nothing happens.
							if (player.nameLabels != 13 && cheatUnlocked[1] == 1) {
								player.specialType = 3;
								useItem();
							} else if (cheatUnlocked[1] == 0) {
								layoutText("超级必杀还没破解", 0, false);
							}
						}
						break;
					}
					case 7: {
						ingameMenu = new MenuPanel(itemMenuItems, menuImage, 0, 0, itemMenuItems.length, 55, 26);
						ingameMenu.measure();
						ingameMenu.alignCenter();
						ingameMenu.refresh();
						ingameMenu.setVisible(true);
						state = 32;
						return;
					}
					case 1:
					case 2:
					case 3:
					case 4:
					case 50:
					case 52:
					case 54:
					case 56: {
						// two direction presses within doubleTapWindow arm the next attack
						if (player.busyTicks == 0) {
							// Presses made while player.busyTicks is non-zero neither count nor
							// move the timestamp. Example: with a 300 ms window, two presses 200
							// ms apart raise elapsedSeconds to 1, which arms comboReady at once.
							if (System.currentTimeMillis() - lastSaveTime < doubleTapWindow) {
								elapsedSeconds++;
							} else {
								elapsedSeconds = 0;
							}
							lastSaveTime = System.currentTimeMillis();
						}
						if (elapsedSeconds == 1) {
							elapsedSeconds = 0;
							comboReady = true;
						}
						// Both codes of each pair set the same static flag; codes 54 and 4 set
						// cheatEnabled.
						switch (key) {
							case 50:
							case 1:
								dirUp = true;
								return;
							case 52:
							case 3:
								dirLeft = true;
								return;
							case 54:
							case 4:
								cheatEnabled = true;
								return;
							case 56:
							case 2:
								dirDown = true;
								return;
						}
						return;
					}
					case 53:
					case 5: {
						// An armed combo turns this attack press into action 4 with bossPhase 1
						// and uses up the arm, skipping the normal attack.
						if (comboReady) {
							bossPhase = 1;
							player.setAction((byte) 4);
							comboReady = false;
							return;
						}

						player.setAction((byte) 3);
						// quick repeated attack presses in action 3 or 4 advance the combo
						if ((player.nameLabels == 3 || player.nameLabels == 4) && player.comboFlags[player.comboIndex]) {
							// The count only advances while the current step's entry in comboFlags
							// is true; any slow press resets it to 0.
							if (System.currentTimeMillis() - lastSoftKeyTime < doubleTapWindow) {
								doubleTapCount++;
							} else {
								doubleTapCount = 0;
							}
						}
						// Two quick follow-ups move the chain on: from action 3 to 4 with
						// bossPhase 0, or from 4 to 5. clearAction runs first so the new action
						// replaces the current one. Example: after a slow press resets the count,
						// two presses inside the window raise it to 1 and then 2, which triggers
						// the step.
						if (doubleTapCount == 2) {
							doubleTapCount = 0;
							if (player.nameLabels == 3) {
								bossPhase = 0;
								player.clearAction();
								player.setAction((byte) 4);
							} else if (player.nameLabels == 4) {
								player.clearAction();
								player.setAction((byte) 5);
							}
						}
						// The timestamp is updated on every attack press, even when the count was
						// not checked.
						lastSoftKeyTime = System.currentTimeMillis();
						return;
					}
					case 8: {
						return;
					}
					case 57: {
						return;
					}
				}
				return;
			}
			case 31: {
				// The menu sees the key first, so cursor moves apply before the selection is read.
				mainMenu.onKey(key);
				switch (key) {
					case 7: {
						mainMenu = null;
						state = 11;
						return;
					}
					case 6:
					case 53:
					case 5: {
						int sel = mainMenu.getSelection();
						switch (sel) {
							case 3: {
								showText("返回主界面\n请稍候...", 2000, false);
								// Quitting to the title unloads the level and resets the player's
								// recordTags, nameLabels and dialogLines before the main menu
								// appears.
								unloadLevel();
								player.recordTags = 9999;
								player.nameLabels = (player.dialogLines = 0);
								showMainMenu();
								return;
							}
							case 2: {
								// The sound menu gets its own copy of soundLabels. Setting
								// previousState to 31 makes state 34 return here and also stop
								// passing keys to that menu.
								String[] arr = new String[soundLabels.length];
								int i2 = 0;
								int len = arr.length;
								while (i2 < len) {
									arr[i2] = soundLabels[i2];
									i2++;
								}
								soundMenu = new MenuPanel(arr, menuImage, 0, 0, arr.length, 100, 50);
								soundMenu.measure();
								soundMenu.alignCenter();
								soundMenu.setMargin(5, 5);
								soundMenu.refresh();
								soundMenu.setVisible(true);
								previousState = 31;
								state = 34;
								return;
							}
							case 1: {
								showHelpPanel();
								return;
							}
							case 0: {
								mainMenu = null;
								state = 11;
								return;
							}
						}
						return;
					}
				}
				return;
			}
			case 106: {
				chapterMenu.onKey(key);
				switch (key) {
					case 7: {
						chapterMenu = null;
						state = 105;
						return;
					}
					case 6:
					case 53:
					case 5: {
						cursorIndex2 = chapterMenu.getSelection();
						// An unlocked stage clears both one-use helper flags and loads map /N.s,
						// where N is the index plus one, so index 0 loads /1.s. A locked stage
						// passes 106 to buildCheatMenu instead.
						if (stageUnlocked[cursorIndex2] == 1) {
							healthCheatUsed = false;
							rageCheatUsed = false;
							loadMap("/" + (cursorIndex2 + 1) + ".s");
						} else {
							buildCheatMenu(106);
						}
						return;
					}
				}
				return;
			}
			case 17: {
				switch (key) {
					case 5: {
						showText("返回主界面\n请稍候...", 2000, false);
						unloadLevel();
						infoPanel = null;
						showMainMenu();
						break;
					}
				}
				break;
			}
			case 14: {
				// In state 14 only key 7 responds, calling resetState.
				if (key == 7) {
					resetState();
					return;
				}
				return;
			}
			case 37: {
				cheatMenu.onKey(key);
				switch (key) {
					case 7: {
						cheatMenu = null;
						state = 32;
						return;
					}
					case 6:
					case 53:
					case 5: {
						int sel = cheatMenu.getSelection();
						switch (sel) {
							case 0: {
								// Each helper runs at most once per loaded stage and only after
								// GameConfig.confirmPurchase returns true. The health and rage
								// fills start a 60-second countdown with countdownTicks set to 1.
								if (!healthCheatUsed && GameConfig.confirmPurchase()) {
									fillHealth(player.maxHealth);
									healthCheatUsed = true;
									countdownTicks = 1;
									countdownSeconds = 60;
								}
								return;
							}
							case 1: {
								if (!rageCheatUsed && GameConfig.confirmPurchase()) {
									fillRage(player.maxRage);
									rageCheatUsed = true;
									countdownTicks = 1;
									countdownSeconds = 60;
								}
								return;
							}
							case 2: {
								// Unlocking all stages is offered only while fewer than four
								// entries are marked 1; it marks every entry and saves the array.
								int cnt = 0;
								for (int i = 0; i < stageUnlocked.length; i++) {
									if (stageUnlocked[i] == 1) {
										cnt++;
									}
								}
								if (cnt < 4 && GameConfig.confirmPurchase()) {
									for (int i = 0; i < stageUnlocked.length; i++) {
										stageUnlocked[i] = 1;
									}
									saveRecords();
								}
								return;
							}
							case 3: {
								// Sets the same cheatUnlocked[1] flag that the in-game
								// special-attack key checks.
								if (cheatUnlocked[1] == 0 && GameConfig.confirmPurchase()) {
									cheatUnlocked[1] = 1;
									saveRecords();
								}
								return;
							}
						}
						return;
					}
				}
				return;
			}
			case 38: {
				reviveMenu.onKey(key);
				switch (key) {
					case 5:
					case 6:
					case 53: {
						int sel = reviveMenu.getSelection();
						switch (sel) {
							case 0: {
								// Reviving needs a confirmed purchase; it restarts the player at
								// action 1, sets reviveCount to 1, and refills health and rage. If
								// the purchase is declined, the menu stays open in state 38.
								if (GameConfig.confirmPurchase()) {
									player.clearAction();
									player.setAction((byte) 1);
									player.reviveCount = 1;
									reviveMenu = null;
									fillHealth(player.maxHealth);
									fillRage(player.maxRage);
									state = 11;
								}
								return;
							}
							case 1: {
								// Declining the revive shows a failure notice, unloads the level
								// and returns to the title.
								layoutText("游戏失败！\n返回主界面...", 2000, false);
								unloadLevel();
								showMainMenu();
								return;
							}
						}
						return;
					}
				}
				return;
			}
			case 105: {
				bottomPanel.onKey(key);
				// The selection is read after onKey, so it reflects this press.
				int ans = bottomPanel.getSelection();
				switch (key) {
					case 7: {
						bottomPanel = null;
						state = 103;
						return;
					}
					case 6:
					case 53:
					case 5: {
						switch (ans) {
							case 0: {
								bossAlive = false;
								// Only the first recordSettings[2] stage names are listed, so that
								// byte must not exceed stageNames.length.
								String[] names = new String[recordSettings[2]];
								for (int j = 0; j < recordSettings[2]; j++) {
									names[j] = stageNames[j];
								}
								chapterMenu = new MenuPanel(names, menuImage, 0, 100, names.length, 70, 26);
								chapterMenu.measure();
								chapterMenu.alignCenter();
								chapterMenu.refresh();
								chapterMenu.setVisible(true);
								state = 106;
								return;
							}
							case 1: {
								// The tutorial entry sets bossAlive and loads map /0.s directly,
								// with no unlock check.
								bossAlive = true;
								loadMap("/0.s");
								return;
							}
						}
						return;
					}
				}
				return;
			}
			case 107:
			case 108: {
				infoPanel.onKey(key);
				switch (key) {
					case 7: {
						infoPanel = null;
						// States 107 and 108 share the info panel; leaving 108 also sets
						// transition to 3 before returning to previousState.
						if (state == 108) {
							transition = 3;
						}
						state = previousState;
						return;
					}
				}
				break;
			}
			case 110: {
				unlockMenu.onKey(key);
				switch (key) {
					case 5:
					case 6:
					case 53: {
						int sel = unlockMenu.getSelection();
						// Confirming sets state 106 first. A confirmed purchase unlocks and saves
						// every stage and stays in 106, unless cheatLevel is 127, which sets
						// transition 3 instead. A declined purchase returns to state cheatLevel,
						// or stays in 110 when cheatLevel is 127.
						state = 106;
						if (sel == 0) {
							if (GameConfig.confirmPurchase()) {
								for (int i = 0; i < stageUnlocked.length; i++) {
									stageUnlocked[i] = 1;
								}
								saveRecords();
								if (cheatLevel == 127) {
									transition = 3;
									return;
								}
							} else {
								if (cheatLevel == 127) {
									state = 110;
									return;
								}
								state = (byte) cheatLevel;
								return;
							}
						} else {
							if (cheatLevel == 127) {
								resetConfigState();
								showMainMenu();
								return;
							}
							state = (byte) cheatLevel;
							return;
						}
						return;
					}
					case 7: {
						// Backing out matches the offer's second entry: with cheatLevel 127 the
						// config state is reset and the title shown, otherwise state becomes
						// cheatLevel.
						if (cheatLevel == 127) {
							resetConfigState();
							showMainMenu();
							return;
						}
						state = (byte) cheatLevel;
						return;
					}
				}
				return;
			}
			case 104: {
				actionPanel.onKey(key);
				switch (key) {
					case 1:
					case 50: {
						// After actionPanel has taken the key, up and down only clear
						// battleSound's action.
						battleSound.clearAction();
						return;
					}
					case 2:
					case 56: {
						battleSound.clearAction();
						return;
					}
					case 7: {
						battleSound.clearAction();
						actionPanel = null;
						state = previousState;
						return;
					}
				}
				return;
			}
			case 35: {
				weaponMenu.onKey(key);
				switch (key) {
					case 5:
					case 6:
					case 53: {
						int sel = weaponMenu.getSelection();
						// Entries below recordSettings[3] are owned weapons: choosing a different
						// one loads it with loadCharacter and closes the menu. A later entry asks
						// for a purchase, which sets the owned count to 4, saves, and rebuilds the
						// menu in place.
						if (sel < recordSettings[3]) {
							if (characterLevel != sel) {
								loadCharacter(sel);
							}
							weaponMenu = null;
							state = previousState;
							return;
						}
						if (GameConfig.confirmPurchase()) {
							recordSettings[3] = 4;
							saveRecords();
							buildWeaponMenu();
							return;
						}
						return;
					}
					case 11:
					case 7: {
						// Codes 11 and 7 both close the weapon menu without changing the
						// character.
						weaponMenu = null;
						state = previousState;
						return;
					}
				}
				return;
			}
			case 34: {
				if (previousState != 31) {
					soundMenu.onKey(key);
				}
				switch (key) {
					case 4:
					case 3:
					case 52:
					case 54: {
						// Left or right toggles the highlighted setting. Entry 0 flips
						// recordSettings[0] and stops or starts music when musicPlayer exists.
						// Entry 1 flips the low bit of recordSettings[1]: 1 becomes (1+1)&1 = 0,
						// and 0 becomes 1.
						int sel = soundMenu.getSelection();
						switch (sel) {
							case 0: {
								if (recordSettings[0] == 1) {
									recordSettings[0] = 0;
									if (musicPlayer != null) {
										musicPlayer.stop();
									}
								} else {
									recordSettings[0] = 1;
									if (musicPlayer != null) {
										Engine.play();
									}
								}
								break;
							}
							case 1: {
								recordSettings[1] = (byte) (recordSettings[1] + 1 & 1);
								break;
							}
						}
						break;
					}
					case 7: {
						// Closing refreshes the menu underneath, trying itemMenu before mainMenu.
						soundMenu = null;
						state = previousState;
						if (itemMenu != null) {
							itemMenu.refresh();
						} else if (mainMenu != null) {
							mainMenu.refresh();
						}
						break;
					}
				}
				break;
			}
			case 33: {
				aboutMenu.onKey(key);
				switch (key) {
					case 7: {
						aboutMenu = null;
						state = 103;
						return;
					}
					case 6:
					case 53:
					case 5: {
						switch (aboutMenu.getSelection()) {
							case 0: {
								// The intro and about texts are skipped when the screen width is
								// 208.
								if (ScreenCanvas.screenWidth != 208) {
									showMessagePanel("\n\n真三国无双II\n\n三国有虎将，子龙世无双！东汉末年，群雄割据，赵云身为刘备帐下大将之一，不仅武艺盖世，更兼品德无双、智谋出众。其身经百战，建功无数，终辅刘备成就霸业。英雄气概冠于寰宇，传奇事迹老幼皆知，无愧为“三国第一虎将”！本作着重描述赵云数场经典战役，关卡设计巧妙，在游戏的同时，从一定程度上良好地体现了《三国演义》原作精髓。\n\n", null, 16777215, false, true, false);
								}
								break;
							}
							case 1: {
								showHelpPanel();
								break;
							}
							case 2: {
								if (ScreenCanvas.screenWidth != 208) {
									// The about text is kept in lastMessage before it is
									// displayed.
									lastMessage = GameConfig.aboutText;
									showMessagePanel(lastMessage, null, 16777215, true, true, false);
								}
								break;
							}
							case 3: {
								showMessagePanel("\n\n真三国无双II\n\n出品人: 钱文\n项目经理: 孙力\n策划顾问: 吴青\n\n策划: 郑平\n美术: 冯远 何静 许安\n程序: 孙力 杜海\n测试: 罗欣 唐悦\n\n特别感谢:\n曹然 邓飞 蒋云 小林(玩家)\n", null, 16777215, false, true, false);
								break;
							}
						}
						break;
					}
				}
				break;
			}
			case 32: {
				ingameMenu.onKey(key);
				switch (key) {
					case 7: {
						ingameMenu = null;
						state = 11;
						return;
					}
					case 6:
					case 53:
					case 5: {
						switch (ingameMenu.getSelection()) {
							case 0:
								// Entry 0 opens the purchasable helper menu, which state 37
								// handles.
								cheatMenu = new MenuPanel(cheatMenuItems2, menuImage, 0, 0, cheatMenuItems2.length, 150, 26);
								cheatMenu.measure();
								cheatMenu.alignCenter();
								cheatMenu.refresh();
								cheatMenu.setVisible(true);
								state = 37;
								break;
							case 1:
								buildWeaponMenu();
								// Key 2 is fed to the new weapon menu once for each step of
								// characterLevel, so the highlight starts on the current weapon.
								int i = 0;
								while (i < characterLevel) {
									weaponMenu.onKey(2);
									i++;
								}
								weaponMenu.textColor = 16567206;
								weaponMenu.measure();
								weaponMenu.alignCenter();
								weaponMenu.setMargin(5, 5);
								// previousState becomes 32 here, so closing the weapon menu
								// returns to the item menu.
								previousState = state;
								state = 35;
								break;
							case 2:
								layoutText(new StringBuffer().append("当前任务:\n").append(currentTask).toString(), 0, false);
								break;
						}
						break;
					}
				}
				break;
			}
			case 36: {
				confirmMenu.onKey(key);
				int sel = confirmMenu.getSelection();
				switch (key) {
					case 6:
					case 53:
					case 5: {
						confirmMenu = null;
						// Entry 1 replaces the resource pack with a newly opened /oe.pak and loads
						// /1.s; entry 0 returns to previousState, just as key 7 does.
						switch (sel) {
							case 1:
								resourcePack = null;
								resourcePack = new ResourceLoader("/oe.pak", true);
								loadMap("/1.s");
								return;
							case 0:
								state = previousState;
						}
						return;
					}
					case 7: {
						confirmMenu = null;
						state = previousState;
						return;
					}
				}
				return;
			}
			case 103: {
				itemMenu.onKey(key);
				resultCode = itemMenu.getSelection();
				// Entry 4 can only stay selected when GameConfig.hostedMode is set; otherwise the
				// selection snaps back to 0 before any action.
				if (resultCode == 4 && !GameConfig.hostedMode) {
					itemMenu.selection = 0;
					resultCode = itemMenu.getSelection();
				}
				switch (key) {
					case 6:
					case 53:
					case 5: {
						switch (resultCode) {
							case 0: {
								// In hosted mode the first entry launches GameConfig.launchTarget;
								// otherwise it sets state -1, as the last entry does.
								if (GameConfig.hostedMode) {
									AppController.instance.launch(GameConfig.launchTarget);
								} else {
									state = -1;
								}
								break;
							}
							case 1: {
								bottomPanel = new MenuPanel(levelMenuItems, menuImage, 0, 100, levelMenuItems.length, 120, 26);
								bottomPanel.measure();
								bottomPanel.alignCenter();
								bottomPanel.refresh();
								bottomPanel.setVisible(true);
								state = 105;
								break;
							}
							case 2: {
								String[] arr = new String[aboutMenuItems.length];
								int i = 0;
								int len = arr.length;
								do {
									if (i >= len) {
										break;
									}
									arr[i] = aboutMenuItems[i];
									i++;
								} while (true);
								aboutMenu = new MenuPanel(arr, menuImage, 0, 0, arr.length, 53, 26);
								aboutMenu.alignCenter();
								aboutMenu.measure();
								aboutMenu.refresh();
								aboutMenu.setVisible(true);
								state = 33;
								break;
							}
							case 3: {
								buildSoundMenu();
								break;
							}
							case 4: {
								state = -1;
								break;
							}
						}
						break;
					}
				}
				break;
			}
			case 102: {
				if (key != 5 && key != 53) {
					return;
				}
				// On the splash screen, only codes 5 and 53 build the title menu, which has no
				// background image and is not measured or shown here.
				itemMenu = new MenuPanel(mainMenuItems, null, 0, 60, mainMenuItems.length, 116, 30);
				state = 103;
				return;
			}
			case 12: {
				// Input is ignored until introTimer passes 3, and moving up stops at 0. Moving
				// past the last line sets transition to 3, returns to previousState and records 12
				// as previousState. Example: with three lines, the third advance makes cursorIndex
				// 3 and ends the screen.
				if (introTimer <= 3) {
					return;
				}

				switch (key) {
					case 1:
					case 50: {
						cursorIndex--;
						if (cursorIndex < 0) {
							cursorIndex = 0;
							return;
						}
						break;
					}
					case 2:
					case 5:
					case 53:
					case 56: {
						cursorIndex++;
						if (cursorIndex >= chapterList.length) {
							transition = 3;
							state = previousState;
							previousState = 12;
							return;
						}
						break;
					}
				}
				return;
			}
			case 53: {
				// In state 53 any key dismisses the prompt.
				dismissPrompt();
				return;
			}
			case 39: {
				optionMenu.onKey(key);
				switch (key) {
					case 6:
					case 53:
					case 5: {
						int sel = optionMenu.getSelection();
						switch (sel) {
							case 2: {
								// Entry 2 opens a four-row hero list from heroNames in state 40;
								// other entries do nothing.
								heroMenu = new MenuPanel(heroNames, menuImage, 0, 0, 4, 55, 26);
								heroMenu.measure();
								heroMenu.alignCenter();
								heroMenu.refresh();
								heroMenu.setVisible(true);
								state = 40;
								break;
							}
						}
						break;
					}
					case 7: {
						optionMenu = null;
						state = 37;
						break;
					}
				}
				return;
			}
			case 40: {
				heroMenu.onKey(key);
				switch (key) {
					case 6:
					case 53:
					case 5: {
						heroMenu.getSelection();
						break;
					}
					case 7: {
						// Key 7 closes the hero list and returns to the option menu in state 39.
						heroMenu = null;
						state = 39;
						break;
					}
				}
				return;
			}
		}
	}

}
