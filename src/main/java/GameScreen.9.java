/*
 * Runs the in-game screen, where a line-based script drives each stage: it spawns and removes
 * NPCs, scrolls the camera, shows text and sets named variables. loadScript or loadScriptLines
 * reads a script into scriptLines, and runCommand executes one line at a time, choosing the
 * command by its first character. While a command is building NPCs or waiting on a camera scroll,
 * scriptState is 4; it goes back to 3 when that work ends, and the ';' command sets it to 5 to end
 * the script. NPCs live in the static npcs array, indexed by slot from 1 up to npcCount, and are
 * placed by turning tile columns and rows into pixels with tileWidth and tileHeight. Camera
 * scrolls run through startAnim, updateAnim and stopAnim, which lock input and then restore the
 * saved gameState.
 */
import java.util.Vector;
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
	 * gameState saved by startMove and command 'q' so a temporary state can hand control back;
	 * stopAnim restores it and then leaves 15 here.
	 */
	byte previousState;
	static byte gameState;
	MenuPanel mainMenuPanel;
	MenuPanel levelMenuPanel;
	MenuPanel pauseMenuPanel;
	MenuPanel stageMenuPanel;
	MenuPanel settingsMenuPanel;
	MenuPanel itemMenuPanel;
	MenuPanel cheatMenuPanel;
	MenuPanel bonusMenuPanel;
	MenuPanel reviveMenuPanel;
	static Actor player;
	static int cameraX;
	static int cameraY;
	int selectedNpc;
	int stateTimer;
	boolean headVisible;
	int headNpcSlot;
	boolean dialogOpen;
	/**
	 * Pixels still to scroll on each axis; the sign gives the direction and updateAnim moves them
	 * toward zero by moveSpeed per tick.
	 */
	int moveRemainX;
	int moveRemainY;
	int moveSpeed;
	/**
	 * Camera tile saved by setPosition so that restoreCamera can scroll back to it.
	 */
	int savedCameraCol;
	int savedCameraRow;
	static int currentEffect;
	int effectTicks;
	boolean effectRunning;
	int stateParam;
	boolean respawnEnabled;
	boolean hasHostage;
	boolean hasEscort;
	/**
	 * Slot of the NPC added by addNpcWithFlag, or -1 when none; command 'u' and removeNpc read it.
	 */
	int escortSlot;
	static Animation[] animations;
	/**
	 * Slots 1 to npcCount are in use; null entries are free and allocNpcSlot reuses them first.
	 */
	static Actor[] npcs;
	int npcCount;
	Actor tempNpc;
	boolean stageCleared;
	boolean stageFailed;
	int mapCols;
	int mapRows;
	int tileWidth;
	int tileHeight;
	public boolean cameraMoved;
	/**
	 * Index into scriptLines of the current line; loadScript resets it to 0, and runScript and ';'
	 * set it to -1.
	 */
	private static int scriptPos;
	public int scriptEntry;
	private static Vector scriptLines;
	/**
	 * StageInfo entries (name, value) appended by command '7' and looked up by name through
	 * indexOfStage.
	 */
	public static Vector variables;
	public static int scriptState;
	String scriptName;
	String currentTask;
	static ResourceLoader resources;
	static ResourceLoader fallbackResources;
	static Image messageImage;
	static Image headImage;
	int endCounter;
	public static byte[] unlockedStages;
	public static boolean inputLocked;
	boolean eventFlag;
	/**
	 * Mirror of the variable "s", kept current by setVariable.
	 */
	int stageValue;
	int jumpTarget;
	int jumpParam;
	boolean jumpDone;
	boolean eventDone;
	boolean summoning;
	int summonSlot;
	int summonTicks;

	// Places the given number of NPCs on random free tiles.
	private void spawnNpcs(int kind, int count, boolean respawns) {
		// Reset to 0 after each NPC so the next NPC's placement loop runs.
		int placed = 0;
		scriptState = 4;

		for (int n = 0; n < count; ++n) {
			// 119 is the cap on npcCount; the loop stops early and still sets scriptState back to
			// 3.
			if (npcCount >= 119) {
				scriptState = 3;
				return;
			}

			int slot = this.allocNpcSlot();
			Actor npc;
			(npc = new Actor(kind, slot, respawns, 0)).setDirection(
					Math.abs(ScreenCanvas.random.nextInt() % 4) + 1);

			// Tries random tiles until canStep accepts the NPC there, so spawning only ends once a
			// free tile is found.
			while (placed == 0) {
				int col = Math.abs(ScreenCanvas.random.nextInt() % mapCols);
				int row = Math.abs(ScreenCanvas.random.nextInt() % mapRows);
				// Offsets by the collision box so the box, not the sprite origin, starts on the
				// tile corner; for example col 3, tileWidth 16 and boxX 4 give x = 44, so the box
				// starts at 48.
				npc.x = col * tileWidth - npc.boxX;
				npc.y = row * tileHeight - npc.boxY;
				if (this.canStep(npc)) {
					placed = 1;
				}
			}

			npcs[slot] = npc;
			placed = 0;
		}

		scriptState = 3;
	}

	private Actor addNpc(int kind, int direction, int col, int row, boolean respawns) {
		// Returns null at the cap, and the caller then gets no NPC.
		if (npcCount >= 119) {
			return null;
		} else {
			scriptState = 4;
			int slot = this.allocNpcSlot();
			Actor npc;
			(npc = new Actor(kind, slot, respawns, 0)).setDirection(direction);
			npc.resetFrame();
			npc.x = col * tileWidth - npc.boxX;
			npc.y = row * tileHeight - npc.boxY;
			npcs[slot] = npc;
			scriptState = 3;
			return npc;
		}
	}

	private Actor addNpcWithFlag(int kind, int direction, int col, int row, int role) {
		if (npcCount >= 119) {
			return null;
		} else {
			scriptState = 4;
			int slot = this.allocNpcSlot();
			Actor npc;
			(npc = new Actor(kind, slot, false, 2)).setDirection(direction);
			npc.x = col * tileWidth - npc.boxX;
			npc.y = row * tileHeight - npc.boxY;
			npcs[slot] = npc;
			npc.role = role;
			// escortSlot is set for any role; role 0 also sets hasHostage and role 1 sets
			// hasEscort.
			this.escortSlot = npc.slot;
			if (role == 0) {
				this.hasHostage = true;
			} else if (role == 1) {
				this.hasEscort = true;
			}

			scriptState = 3;
			return npc;
		}
	}

	// Returns the first free NPC slot, growing the used range when none is free.
	private int allocNpcSlot() {
		// Slot 0 is never handed out here, because the search and the growth both start at 1.
		int slot = 1;
		int found = 0;

		// With npcCount 5 and npcs[3] null, this returns 3; with no gap, npcCount grows to 6 and 6
		// is returned. npcCount never shrinks here.
		for (int n = 1; n <= npcCount; ++n) {
			if (npcs[n] == null) {
				slot = n;
				found = 1;
				break;
			}
		}

		if (found == 0) {
			slot = ++npcCount;
		}

		System.out.println(new StringBuffer().append("npcMax = ").append(npcCount)
				.toString());
		return slot;
	}

	public final void removeNpc(int slot) {
		// Cleared even when the slot is already empty.
		this.selectedNpc = -1;
		Actor npc;
		if ((npc = npcs[slot]) != null) {
			// Only NPCs with side 0, state not 13, level under 100 and rank under 10 grant 5
			// energy and can drop an item.
			if (npc.side == 0 && npc.state != 13 && npc.level < 100 && npc.rank < 10) {
				addEnergy(5);
				if (Math.abs(ScreenCanvas.random.nextInt() % 100) < 5) {
					// Drop tile is the box's horizontal centre and top edge shifted right by 4,
					// assuming 16-pixel tiles; x 40, boxX 4 and boxWidth 16 give (40+4+8)>>4 = 3.
					// There is a 5% chance of kind 11, otherwise a 50% chance of kind 17 when
					// variable "s" is 42.
					this.addNpc(11, 1, npc.x + npc.boxX + (npc.boxWidth >> 1) >> 4,
							npc.y + npc.boxY >> 4, false);
				} else if (stageIdByName("s") == 42
						&& Math.abs(ScreenCanvas.random.nextInt() % 100) < 50) {
					this.addNpc(17, 1, npc.x + npc.boxX + (npc.boxWidth >> 1) >> 4,
							npc.y + npc.boxY >> 4, false);
				}
			}

			// Kind 8 always leaves a kind 12 NPC on its tile, whatever its side.
			if (npc.kind == 8) {
				this.addNpc(12, 1, npc.x + npc.boxX + (npc.boxWidth >> 1) >> 4,
						npc.y + npc.boxY >> 4, false);
			}

			if (slot == this.escortSlot) {
				this.escortSlot = -1;
			}

			// "/" means the NPC has no death script; any other name is appended to the running
			// script.
			if (npc.script.compareTo("/") != 0) {
				this.loadScriptLines(resources, npc.script);
			}

			if (this.respawnEnabled && npc.respawns) {
				this.tempNpc = null;
				// The replacement reuses the same kind and slot and is itself respawning.
				this.tempNpc = new Actor(npc.kind, slot, true, 0);
				int placed = 0;
				int areaCol = this.safeAreaCol();
				int areaRow = this.safeAreaRow();
				int areaWidth = this.safeAreaWidth();
				int areaHeight = this.safeAreaHeight();

				// Respawn anywhere outside the protected area.
				while (placed == 0) {
					int col = Math.abs(ScreenCanvas.random.nextInt() % mapCols);
					int row = Math.abs(ScreenCanvas.random.nextInt() % mapRows);
					// Bounds are inclusive, so the protected area covers width + 1 columns and
					// height + 1 rows.
					if (col >= areaCol && row >= areaRow
							&& col <= areaCol + areaWidth && row <= areaRow + areaHeight) {
						continue;
					}
					// Placed on the bare tile corner, without the box offset that spawnNpcs uses.
					this.tempNpc.x = col * tileWidth;
					this.tempNpc.y = row * tileHeight;
					if (this.canStep(this.tempNpc)) {
						placed = 1;
					}
				}

				npcs[slot] = this.tempNpc;
				// Returns early so the new actor is not overwritten by the null below.
				return;
			}

			npcs[slot] = null;
		}
	}

	private void removeSelectedNpc() {
		this.removeNpc(this.selectedNpc);
	}

	private void resetState(String name) {
		this.stateTimer = 0;
		// Locks input and clears every escort, hostage, head, dialog and summon flag, and sets the
		// task text back to its default.
		gameState = 13;
		inputLocked = true;
		this.eventFlag = false;
		this.respawnEnabled = false;
		this.hasHostage = false;
		this.hasEscort = false;
		this.escortSlot = -1;
		this.headVisible = false;
		this.headNpcSlot = -1;
		this.dialogOpen = false;
		headImage = null;
		this.currentTask = "无";
		this.summoning = false;
		this.eventDone = false;
	}

	private void endGame() {
		// Resets the end counter and stops the player's action before switching to gameState 11
		// with input unlocked.
		this.endCounter = 0;
		player.stopAction();
		gameState = 11;
		inputLocked = false;
	}

	private void loadVars() {
		// Fresh vectors drop every earlier variable and script line before "/var.s" is read.
		variables = null;
		variables = new Vector();
		scriptLines = null;
		scriptLines = new Vector();
		this.loadScript(resources, "/var.s");
		scriptState = 3;
		// Calls stepScript until the script itself sets scriptState to 5, so "/var.s" must end
		// with a ';' command.
		while (scriptState != 5) {
			stepScript();
		}
	}

	// Appends the non-empty lines of a script to the current script.
	private boolean loadScriptLines(ResourceLoader loader, String scriptName) {
		// Rejects null and one-character names, such as the "/" used for "no script".
		if (scriptName != null && scriptName.trim().length() != 1) {
			// Falls back to fallbackResources when the primary loader does not list the name.
			if (loader.indexOf(scriptName) < 0) {
				loader = fallbackResources;
			}

			scriptState = 4;
			this.scriptName = scriptName;
			// A trailing '\r' makes the last line flush like the others.
			String text = new StringBuffer().append(loader.readText(scriptName))
					.append('\r').toString();
			int start = 0;

			for (int pos = 0; pos < text.length(); ++pos) {
				if (text.charAt(pos) == '\r') {
					String line = new String(text.substring(start, pos).trim());
					// start stays on the '\r', so the next substring begins with it and trim()
					// drops it along with any '\n'; "a\r\nb" yields "a" and then "b".
					start = pos;
					if (line.trim().length() > 0) {
						// Here scriptEntry only counts appended lines; it is not reset.
						++this.scriptEntry;
						scriptLines.addElement(line);
					}
				}
			}

			System.gc();
			scriptState = 3;
			return true;
		} else {
			return false;
		}
	}

	// Replaces the current script with the non-empty lines of a script.
	private boolean loadScript(ResourceLoader loader, String scriptName) {
		// Unlike loadScriptLines, this clears the position, entry and lines even when the name is
		// rejected.
		scriptPos = 0;
		this.scriptEntry = 0;
		scriptLines.removeAllElements();
		if (scriptName != null && scriptName.trim().length() != 1) {
			if (loader.indexOf(scriptName) < 0) {
				loader = fallbackResources;
			}

			scriptState = 4;
			this.scriptName = scriptName;
			String text = new StringBuffer().append(loader.readText(scriptName))
					.append('\r').toString();
			int start = 0;

			for (int pos = 0; pos < text.length(); ++pos) {
				if (text.charAt(pos) == '\r') {
					String line = new String(text.substring(start, pos).trim());
					start = pos;
					if (line.trim().length() > 0) {
						// scriptEntry becomes the index of the first line starting with 'I'; if
						// that line is at index 0 the value stays 0 and a later 'I' line can set
						// it.
						if (line.charAt(0) == 'I' && this.scriptEntry == 0) {
							this.scriptEntry = scriptLines.size();
						}

						scriptLines.addElement(line);
					}
				}
			}

			System.gc();
			scriptState = 3;
			return true;
		} else {
			return false;
		}
	}

	private void runScript(String scriptName) {
		// The 5 is overwritten by loadScript's 3 when the load succeeds, and stays when the name
		// is rejected.
		scriptState = 5;
		this.loadScript(resources, scriptName);
		// Set after loading because loadScript resets the position to 0; -1 matches what ';'
		// leaves.
		scriptPos = -1;
	}

	private void setVariable(String name, int value) {
		StageInfo variable;
		(variable = (StageInfo) variables.elementAt(indexOfStage(name))).value = value;
		if (name.compareTo("s") == 0) {
			this.stageValue = value;
		}

	}

	// Executes one script line; its first character selects the command.
	private boolean runCommand(String command) {
		// Lines ending in ':' are labels; they do nothing and only serve as jump targets for ':'
		// commands.
		if (command.charAt(command.length() - 1) == ':') {
			return true;
		} else {
			System.out.println(new StringBuffer().append("Cmd:")
					.append((int) command.charAt(0)).append(" [")
					.append(command.substring(1)).append("]").toString());
			// Only command '7' stores this entry; other commands ignore it.
			StageInfo entry = new StageInfo();
			switch (command.charAt(0)) {
				case '0':
					this.autoScroll(getCsvInt(command, 1), getCsvInt(command, 2));
					break;
				case '1':
					this.showSpeaker(getCsvInt(command, 1),
							getCsvField(command, 2));
					break;
				case '2': {
					this.stageCleared = false;
					this.stageFailed = false;
					int unlocked = 0;

					// Counts stages whose unlocked flag is 1; with a positive argument the cheat
					// menu opens only when exactly one is unlocked.
					for (int n = 0; n < unlockedStages.length; ++n) {
						if (unlockedStages[n] == 1) {
							++unlocked;
						}
					}

					// A zero or negative argument shows a wait message and goes back to the main
					// menu.
					if (getCsvInt(command, 1) > 0) {
						if (unlocked == 1) {
							scriptState = 4;
							this.buildCheatMenu(127);
						}
					} else {
						this.showText("返回主界面\n请稍候...", 2000, false);
						this.clearKeys();
						this.backToMainMenu();
					}
					break;
				}
				case '3':
					this.loadLevel(getCsvField(command, 1),
							getCsvField(command, 2));
					break;
				case '4': {
					int duration = getCsvInt(command, 2);
					this.showText(getCsvField(command, 1), duration,
							getCsvBoolean(command, 3));
					break;
				}
				case '5':
					this.showMessagePanel(getCsvField(command, 1), messageImage,
							16567206, false, false, true);
					// The message panel holds the script in state 4 under gameState 108.
					gameState = 108;
					scriptState = 4;
					break;
				case '6':
					this.runScript(getCsvField(command, 1));
					break;
				case '7': {
					String name = getCsvField(command, 1);
					int value = getCsvInt(command, 2);
					entry.name = name;
					entry.value = value;
					variables.addElement(entry);
					break;
				}
				case '8': {
					// Operators are tried in this order and the first one present wins, so
					// "x=a+b-c" is read as "a" plus "b-c".
					String[] operators = { "+", "-", "*", "/", "%" };
					String expr = command.substring(1, command.length());
					// The target name is the text before '='.
					StageInfo target = (StageInfo) variables
							.elementAt(indexOfStage(splitAt(expr, 1, "=")
									.trim()));
					int equalsPos = expr.indexOf(61);
					int opPos = 0;
					int op = -1;

					for (int n = 0; n < operators.length; ++n) {
						if ((opPos = expr.indexOf(operators[n])) >= 0) {
							op = n;
							break;
						}
					}

					if (op >= 0) {
						String left = expr.substring(equalsPos + 1, opPos).trim();
						String right = expr.substring(opPos + 1, expr.length())
								.trim();
						int leftValue;
						// A name that resolves to 0 through stageIdByName is parsed as a literal
						// instead, so "x=y-1" with y = 5 stores 4.
						if ((leftValue = stageIdByName(left)) == 0) {
							leftValue = parseNumber(left);
						}

						int rightValue;
						if ((rightValue = stageIdByName(right)) == 0) {
							rightValue = parseNumber(right);
						}

						int result = 0;
						switch (op) {
							case 0:
								result = leftValue + rightValue;
								break;
							case 1:
								result = leftValue - rightValue;
								break;
							case 2:
								result = leftValue * rightValue;
								break;
							case 3:
								// Division by zero prints an error and stores 0.
								if (rightValue != 0) {
									result = leftValue / rightValue;
									break;
								}
								System.out.println("cmd error!");
								break;
							case 4:
								result = leftValue % rightValue;
								break;
							default:
								break;
						}
						this.setVariable(target.name, result);
						break;
					}

					// No operator means a plain copy: a known variable's value, else a number.
					String source = expr.substring(equalsPos + 1, expr.length())
							.trim();
					if (indexOfStage(source) >= 0) {
						this.setVariable(target.name,
								stageIdByName(source));
					} else {
						this.setVariable(target.name,
								parseNumber(source));
					}
					break;
				}
				case '9':
					// When the condition fails, skip ahead to the next "a" line.
					if (!this.evalCondition(getCsvField(command, 1))) {
						String line;
						for (int pos = scriptPos; pos < scriptLines
								.size()
								&& (line = (String) scriptLines
										.elementAt(pos)).compareTo("a") != 0; ++pos) {
							++scriptPos;
						}
					}
					break;
				case ':':
					jumpToLabel(getCsvField(command, 1));
					break;
				case ';':
					// Ends the script: state 5, no lines, position -1.
					scriptState = 5;
					scriptLines.removeAllElements();
					this.scriptEntry = 0;
					scriptPos = -1;
					break;
				case '<':
					this.addNpc(
							getCsvInt(command, 1),
							parseDirection(getCsvField(command, 2)
									.toLowerCase()), getCsvInt(command, 3),
							getCsvInt(command, 4), getCsvBoolean(command, 5));
					break;
				case '=':
					this.startMove(getCsvInt(command, 1), getCsvInt(command, 2),
							getCsvInt(command, 3));
					break;
				case '>':
					player.setDirection(parseDirection(getCsvField(command, 1)
							.toLowerCase()));
					break;
				case '@':
					this.removeNpc(getCsvInt(command, 1));
					break;
				case 'B':
					this.setActorAnim(getCsvInt(command, 1),
							parseDirection(getCsvField(command, 2).toLowerCase()),
							getCsvInt(command, 3));
					break;
				case 'D':
					this.respawnEnabled = true;
					break;
				case 'E':
					this.removeSelectedNpc();
					break;
				case 'G':
					this.currentTask = getCsvField(command, 1);
					break;
				case 'H':
					this.resetState(getCsvField(command, 1));
					break;
				case 'I':
					this.endGame();
					break;
				case 'J':
					this.jumpTarget = getCsvInt(command, 1);
					this.jumpParam = getCsvInt(command, 2);
					this.jumpDone = false;
					// A target of -1 records the jump without holding the script in state 4.
					if (this.jumpTarget != -1) {
						scriptState = 4;
					}
					break;
				case 'K':
					this.showIntro();
					break;
				case 'L':
					this.initTutorialMenu();
					break;
				case 'M':
					this.enterStage(getCsvField(command, 1));
					break;
				case 'V':
					this.updateUnitAI(player.aiEnabled);
					addEnergy(player.energy);
					break;
				case '\\':
					// The value read here is discarded.
					getCsvInt(command, 1);
					break;
				case ']':
					boostMorale();
					break;
				case '^':
					this.saveBest(getCsvInt(command, 1));
					break;
				case 'd':
					this.spawnNpcs(getCsvInt(command, 1),
							getCsvInt(command, 2), getCsvBoolean(command, 3));
					break;
				case 'i':
					this.healPlayer(getCsvInt(command, 1));
					break;
				case 'j':
					addEnergy(getCsvInt(command, 1));
					break;
				case 'k':
					addScore(getCsvInt(command, 1));
					break;
				case 'l':
					addCoins(getCsvInt(command, 1));
					break;
				case 'm':
					this.setPosition(getCsvInt(command, 1),
							getCsvInt(command, 2), getCsvInt(command, 3));
					break;
				case 'n':
					this.restoreCamera();
					break;
				case 'o':
					this.addNpcWithFlag(
							getCsvInt(command, 1),
							parseDirection(getCsvField(command, 2)
									.toLowerCase()), getCsvInt(command, 3),
							getCsvInt(command, 4), getCsvInt(command, 5));
					break;
				case 'p':
					// The slot is re-read from the command for each use; an empty slot is skipped.
					if (npcs[getCsvInt(command, 1)] != null) {
						npcs[getCsvInt(command, 1)].stopAction();
						npcs[getCsvInt(command, 1)].setAction(
								(byte) getCsvInt(command, 2));
					}
					break;
				case 'q':
					this.stateTimer = 0;
					this.stateParam = getCsvInt(command, 1);
					// Saves the current state and enters gameState 16 with a fresh timer, holding
					// the script in state 4.
					this.previousState = gameState;
					gameState = 16;
					scriptState = 4;
					break;
				case 'r':
					this.setCamera(getCsvInt(command, 1),
							getCsvInt(command, 2));
					break;
				case 's':
					this.loadHead(getCsvInt(command, 1));
					break;
				case 't': {
					int col = getCsvInt(command, 3);
					int row = getCsvInt(command, 4);

					// Clear any NPC standing on the target tile first.
					for (int n = 1; n <= npcCount; ++n) {
						this.tempNpc = npcs[n];
						if (this.tempNpc != null
								&& hitTest(this.tempNpc.x + this.tempNpc.boxX,
										this.tempNpc.y + this.tempNpc.boxY,
										this.tempNpc.boxWidth, this.tempNpc.boxHeight,
										col << 4,
										row << 4, 16, 16)) {
							this.removeNpc(this.tempNpc.slot);
						}
					}

					// The summon is tracked by slot, with summonTicks restarted at 0.
					Actor summoned = this.addNpc(getCsvInt(command, 1),
							parseDirection(getCsvField(command, 2).toLowerCase()),
							col, row, getCsvBoolean(command, 5));
					this.summoning = true;
					this.summonSlot = summoned.slot;
					this.summonTicks = 0;
					break;
				}
				case 'u':
					if (this.escortSlot != -1 && npcs[this.escortSlot] != null) {
						// The escort's pixel position is turned into a 16-pixel tile; columns 0 to
						// 6 with rows 1 to 4 set variable "adou" to 1.
						int col = npcs[this.escortSlot].x >> 4;
						int row = npcs[this.escortSlot].y >> 4;
						if (col >= 0 && col < 7 && row > 0
								&& row < 5) {
							this.setVariable("adou", 1);
						}
					}
					break;
				default:
					break;
			}

			return true;
		}
	}

	private void setPosition(int col, int row, int speed) {
		// cameraX is the negated scroll offset, so -cameraX >> 4 is the camera's tile column;
		// cameraX -160 gives column 10, and a target of column 14 scrolls 4 columns.
		this.savedCameraCol = -cameraX >> 4;
		this.savedCameraRow = -cameraY >> 4;
		this.startMove(col - this.savedCameraCol, row - this.savedCameraRow, speed);
	}

	private void restoreCamera() {
		// setPosition saves the current camera again, so calling this twice swaps between two
		// spots.
		this.setPosition(this.savedCameraCol, this.savedCameraRow, this.moveSpeed);
	}

	private void startMove(int cols, int rows, int moveSpeed) {
		// Tile counts become pixels assuming 16-pixel tiles, so 3 columns is 48.
		this.moveRemainX = cols << 4;
		this.moveRemainY = rows << 4;
		this.moveSpeed = moveSpeed;
		// Saved so stopAnim can return to the state active before the scroll.
		this.previousState = gameState;
		gameState = 15;
		this.startAnim(50);
		// Holds the script until stopAnim sets scriptState back to 3.
		scriptState = 4;
	}

	private void startAnim(int effect) {
		this.clearKeys();
		currentEffect = effect;
		this.effectRunning = true;
		switch (effect) {
			case 50:
				// Effect 50, the camera scroll, locks input for its whole run.
				inputLocked = true;
				break;
			default:
				break;
		}
	}

	private void updateAnim() {
		++this.effectTicks;
		switch (currentEffect) {
			case 50:
				// Scroll the camera until the remaining distance is used up.
				if (this.moveRemainX > 0) {
					// The camera moves against the remaining distance, so a positive moveRemainX
					// scrolls the view right by lowering cameraX.
					this.moveRemainX -= this.moveSpeed;
					cameraX -= this.moveSpeed;
				}

				if (this.moveRemainX < 0) {
					this.moveRemainX += this.moveSpeed;
					cameraX += this.moveSpeed;
				}

				if (this.moveRemainY > 0) {
					this.moveRemainY -= this.moveSpeed;
					cameraY -= this.moveSpeed;
				}

				if (this.moveRemainY < 0) {
					this.moveRemainY += this.moveSpeed;
					cameraY += this.moveSpeed;
				}

				// Zero is reached only when each distance is a multiple of moveSpeed; 48 at speed
				// 4 ends after 12 ticks.
				if (this.moveRemainX == 0 && this.moveRemainY == 0) {
					this.stopAnim(50);
				}
				break;
			default:
				break;
		}
	}

	private void stopAnim(int effect) {
		this.effectRunning = false;
		currentEffect = -1;
		switch (effect) {
			case 50:
				inputLocked = false;
				// Returns to the state saved by startMove and lets the script continue.
				gameState = this.previousState;
				this.previousState = 15;
				scriptState = 3;
				break;
			default:
				break;
		}
	}

	private void setCamera(int col, int row) {
		// Camera offsets are negative tile positions in pixels; col 5 at width 16 gives cameraX
		// -80.
		cameraX = -col * tileWidth;
		cameraY = -row * tileHeight;
		this.cameraMoved = true;
	}

	private void loadHead(int kind) {
		this.headVisible = true;
		this.headNpcSlot = -1;

		// Uses the first NPC of the kind, scanning from slot 0; with none, the head is hidden.
		for (int n = 0; n <= npcCount; ++n) {
			if (npcs[n] != null && npcs[n].kind == kind) {
				this.headNpcSlot = n;
				break;
			}
		}

		if (this.headNpcSlot == -1) {
			this.headVisible = false;
		} else {
			// Only kinds 3, 13, 16 and 23 load a portrait; other kinds keep whatever headImage
			// holds.
			switch (kind) {
				case 3:
					headImage = fallbackResources
							.loadImage("/head3.png");
					break;
				case 13:
				case 16:
					headImage = fallbackResources
							.loadImage("/head2.png");
					break;
				case 23:
					headImage = fallbackResources
							.loadImage("/head6.png");
					break;
				default:
					break;
			}

		}
	}

	private static int parseDirection(String text) {
		char first;
		// Only the first letter counts: 'l' gives 2, 'r' gives 4, 'u' gives 3, and anything else
		// gives 1.
		if ((first = text.charAt(0)) == 'l') {
			return 2;
		} else if (first == 'r') {
			return 4;
		} else {
			return first == 'u' ? 3 : 1;
		}
	}

	// Compares a variable with a number using <, =, > or !.
	private boolean evalCondition(String condition) {
		String[] operators = { "<", "=", ">", "!" };
		int op = 0;
		int opPos = 0;

		// The first operator found in the order <, =, >, ! is used; "s>3" skips '<' and '=' and
		// splits at '>'.
		for (int n = 0; n < operators.length; ++n) {
			if ((opPos = condition.indexOf(operators[n])) >= 0) {
				op = n;
				break;
			}
		}

		// With no operator, the last indexOf returns -1 and the condition is false.
		if (opPos < 0) {
			return false;
		}

		// The left side is always a variable name and the right side always a number; "s>3" is
		// true when variable s exceeds 3.
		int left = stageIdByName(condition
				.substring(0, opPos));
		int right = parseNumber(condition.substring(opPos + 1,
				condition.length()));
		switch (op) {
			case 0:
				if (left < right) {
					return true;
				}

				return false;
			case 1:
				if (left == right) {
					return true;
				}

				return false;
			case 2:
				if (left > right) {
					return true;
				}

				return false;
			case 3:
				if (left != right) {
					return true;
				}

				return false;
			default:
				return true;
		}
	}

}
