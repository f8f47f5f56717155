/*
 * Holds each game object's state (id, state, mode, direction, position, image and animation
 * frames) and also static scene-wide state, and reads the game's binary resources under /images:
 * scene item tables, routes, dialogs and images. handleEvent applies one script event at a time.
 * An event can switch scenes through loadSceneItems and loadScene, change an object's fields,
 * start a dialog with loadDialog or open the letter. refreshStates matches the event triple in
 * GameScreen.eventArgs, together with each object's id, state and mode, against the first two rows
 * of every script. The remaining helpers compute integer distances for path walking, test the
 * cursor against hotspot rectangles on a 5-pixel grid, and lay out map slot positions;
 * checkHotspots reads the frames that setupCharacters attaches.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 场景对象[SceneData]类
 * <br>保存单个精灵/物品的状态，并负责场景加载、脚本事件处理和对话读取
 */
public final class SceneData {
	// ---------- 基础信息 ----------
	/** 对象ID */
	public int id;
	/** 状态 */
	public int state;
	/** 位置 */
	public int posX, posY;
	/** 宽度 */
	public int width;
	/** 高度 */
	public int height;
	/** 模式 */
	public int mode;
	/** 计时 */
	public int timer;
	/** 图片 */
	public Image sprite;
	/** 序列帧 */
	public short[][][][] frames;
	/** 方向（当前使用的动画序列） */
	public int direction;
	
	// ---------- 时间变量 ----------
	/** 对话开始时间 */
	public static int startTime;
	/** 类加载时的毫秒时间戳 */
	public static long startMillis = System.currentTimeMillis();
	// ---------- 速度与移动参数 ----------
	public static short speedLimit = 6;
	public static short speedStep = 2;
	
	/** 静态新建对象,创建一个指定ID的[SceneData] */
	public static final SceneData create(int i) {
		// 将其他信息初始化
		SceneData d = new SceneData();
		// Only id comes from the argument; every other field is reset to zero or null, so the
		// object has no image or frames until they are assigned later.
		d.id = i;
		d.state = 0;
		d.posX = d.posY = 0;
		d.width = 0;
		d.height = 0;
		d.mode = 0;
		d.timer = 0;// 计时器清零
		d.sprite = null;
		d.frames = null;
		d.direction = 0;
		return d;
	}
	
	public static short spawnIndex = 0;
	/** 脚本偏移量 */
	public static int scriptOffset = 0;
	/** 当前检查的脚本 */
	public static int[][] currentRoute;
	/** 脚本条件长度 */
	public static int routeLength;
	/** 匹配的脚本索引 */
	public static int matchIndex = -1;
	/** 匹配成功状态 */
	public static boolean routeFound = false;
	public static int eventType;
	
	/** 槽位配置：每个场景 7 个槽位，{目标编号, 0=从左填充/1=从右填充} */
	public static final short[][][] slotTable = new short[][][] {
			new short[0][],
			new short[][] {
					new short[] { -1, -1 }, // slot 0
					new short[] { -1, -1 }, // slot 1
					new short[] { 2, 0 }, // slot 2
					new short[] { 1, 0 }, // slot 3
					new short[] { -1, -1 }, // slot 4
					new short[] { -1, -1 }, // slot 5
					new short[] { 0, 0 }, // slot 6
				},
			new short[][] {
					new short[] { -1, -1 }, // slot 0
					new short[] { 2, 1 }, // slot 1
					new short[] { -1, -1 }, // slot 2
					new short[] { 5, 1 }, // slot 3
					new short[] { -1, -1 }, // slot 4
					new short[] { -1, -1 }, // slot 5
					new short[] { 4, 1 }, // slot 6
					},
			new short[][] {
					new short[] { -1, -1 }, // slot 0
					new short[] { 1, 1 }, // slot 1
					new short[] { 5, 0 }, // slot 2
					new short[] { -1, -1 }, // slot 3
					new short[] { -1, -1 }, // slot 4
					new short[] { -1, -1 }, // slot 5
					new short[] { 3, 1 }, // slot 6
				},
			new short[0][],
			new short[0][],
			new short[][] {
					new short[] { -1, -1 }, // slot 0
					new short[] { 0, 1 }, // slot 1
					new short[] { 4, 0 }, // slot 2
					new short[] { 3, 0 }, // slot 3
					new short[] { -1, -1 }, // slot 4
					new short[] { -1, -1 }, // slot 5
					new short[] { -1, -1 }, // slot 6
			},

	};
	/** 光标位置（以 5 像素为单位） */
	public static int cursorX, cursorY;
	/**
	 * backgroundImage is replaced by loadScene on each scene change; bottomImage and patchImage
	 * are loaded in setupCharacters.
	 */
	public static Image backgroundImage, bottomImage, patchImage;
	/** 角色图片数组 */
	public static Image[] characterImages;
	/** 信件图片 */
	public static Image paperImage;
	/** 状态标志 */
	public static boolean sceneReady, playerShown, cursorShown, travelling,
			dialogActive, scriptRunning, loaded;
	
	
	// --- 场景名称数组 ---
	/** 每个场景图片的文件名 */
	public static final String[] sceneNames = {
			"house_out", // 0
			"house_in", // 1
			"forest", // 2
			"post_out", // 3
			"post_in", // 4
			"shop_out", // 5
			"shop_in", // 6
			"karta" }; // 7
	// --- 物品名称数组 ---
	public static final String[] itemNames = {
			"pheodor", // 0
			"place", // 1
			"cursor", // 2
			"jam", // 3
			"cover", // 4
			"sharik", // 5
			"matroskin", // 6
			"letter", // 7
			"pechkin", // 8
			"murka", // 9
			"korzina", // 10
			"berry", // 11
			"konvert", // 12
			"konvert2", // 13
			"vedro", // 14
			"metla", // 15
			"lv", // 16
			"kapusta", // 17
			"all", // 18
			"obed", // 19
			"zina", // 20
			"fairy", // 21
			"phout", // 22
			"berry", // 23
			"berry", // 24
			"berry", // 25
			"berry", // 26
			"berry", // 27
			"marka" // 28
	};

	// --- 角色名称数组 ---
	/** 角色图片文件名 */
	public static final String[] characterNames = { "pheodor", // 0
			"matroskin", // 1
			"sharik", // 2
			"pechkin", // 3
			"zina" }; // 4
	
	/** 当前对话每一句的编号 */
	public static int dialogIndex[] = null;
	/** 对话内容数组 */
	public static char dialogText[][] = null;
	/** 当前对话句数 */
	public static int dialogCount = 0;
	
	/** 加载场景背景并设置玩家出生点 [参数] index-要加载的场景索引 */
	public static final void loadScene(final int index) {
		// 1. 从场景数据中找到类型为2的条目，作为玩家位置
		short[][] temp = loadSceneItems(index);
		// Every entry of type 2 overwrites the player position with its columns 3 and 4, so the
		// last such entry in the file wins; with none, the player keeps its old position.
		for (int i = 0; i < temp.length; ++i) {
			if (temp[i][0] == 2) {
				GameScreen.playerSprite.posX = temp[i][3];
				GameScreen.playerSprite.posY = temp[i][4];
			}
		}
		// 2. 加载场景背景图
		try {
			// The name comes from sceneNames, e.g. index 2 gives /images/forest.png; on failure
			// the previous background stays and only a message is printed.
			backgroundImage = Image.createImage(new StringBuffer().append("/images/").append(sceneNames[index]).append(".png")
					.toString());
		} catch (final Exception e) {
			System.err.println(new StringBuffer().append("1111 = ").append(backgroundImage).append(" scene = ").append(index)
					.toString()); // 打印错误
		}
	}
	
	/** 加载场景物品数据[参数index-场景索引];[返回值]每条 7 个值的数据数组
	 * <p>文件格式：2字节条目数，6个short头部，之后每个值为2字节小端序
	 */
	public static final short[][] loadSceneItems(final int index) {
		final String path = new StringBuffer().append("/images/").append(sceneNames[index]).append(".bin").toString();
		// path.getClass() is String.class, and the leading slash makes getResourceAsStream resolve
		// the name from the classpath root.
		final DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		short[][] items = null;
		int count=0,i;
		try {
			// The count is little-endian 16-bit: bytes 0x03, 0x01 give 3 + 256 = 259. If the first
			// read fails, count stays 0 and an empty array is returned.
			count = (stream.readByte() & 0xFF) << 0;
			count += (stream.readByte() & 0xFF) << 8;
			// Six readShort calls skip the 12-byte header; their big-endian order is irrelevant
			// because the values are discarded.
			for (i = 1; i < 7; i++) {
				stream.readShort(); // 跳过头部
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
		int x, y;
		items = new short[count][7];
		try {
			for (x = 0; x < count; ++x) { // 每个值由两个字节拼成
				for (y = 0; y < 7; ++y) {
					// Each of the 7 columns is low byte then high byte, so a record is 14 bytes;
					// casting the shifted high byte to short makes values from 0x8000 up negative,
					// so columns are signed 16-bit.
					items[x][y] = (short) ((stream.readByte() & 0xFF) << 0);
					items[x][y] += (short) ((stream.readByte() & 0xFF) << 8);
				}
			}
			stream.close();
		} catch (IOException e) {
			System.err.println("LoadItems");
		}
		return items;
	}
	
	/** 根据存档数据初始化角色与物品状态，并加载相关图片[参数records]-每个对象的{?, 状态, 模式, 方向} */
	public static final void setupCharacters(final byte[][] records) {
		// Rows 0, 1 and 2 feed the player, screenState and cursor objects; the final loop reads
		// rows 0 to 28, so records needs 29 rows of at least 4 signed bytes.
		GameScreen.playerSprite.state = records[0][1];
		GameScreen.playerSprite.mode = records[0][2];
		GameScreen.playerSprite.direction = records[0][3];
		GameScreen.screenState.state = records[1][1];
		GameScreen.screenState.mode = records[1][2];
		GameScreen.screenState.direction = records[1][3];
		GameScreen.cursorSprite.state = records[2][1]; // 光标
		GameScreen.cursorSprite.mode = records[2][2];
		GameScreen.cursorSprite.direction = records[2][3];
		// 加载物品（索引3到28）的图片和序列帧
		for (int i = 3; i < 29; i++) {
			// Each item has its own try, so a missing image or frame file prints a message and the
			// loop continues with the next item.
			try {
				GameScreen.sprites[i].sprite = Image.createImage(new StringBuffer().append("/images/items/").append(itemNames[i]).append(".png")
						.toString());// 图片保存
				GameScreen.sprites[i].frames = GameScreen.loadSprites(new StringBuffer().append("/images/items/").append(itemNames[i]).append(".bin")
						.toString());// 序列帧存储
			} catch (IOException e) {
				System.out.println("RunOnceScenario");
			}
		}
		// One shared try: the first failure skips every load after it in this block, including the
		// character portraits.
		try { // 界面与角色图片
			bottomImage = Image.createImage("/images/ingame/bottom.png");
			patchImage = Image.createImage("/images/ingame/zaplatka.png");
			GameScreen.cursorSprite.sprite = Image.createImage("/images/items/cursor.png");
			GameScreen.cursorSprite.frames = GameScreen.loadSprites("/images/items/cursor.bin");
			GameScreen.playerSprite.sprite = Image.createImage("/images/items/pheodor.png");
			GameScreen.playerSprite.frames = GameScreen.loadSprites("/images/items/pheodor.bin");
			GameScreen.walkerSprite.sprite = Image.createImage("/images/items/phout.png");
			GameScreen.walkerSprite.frames = GameScreen.loadSprites("/images/items/phout.bin");
			characterImages = new Image[characterNames.length];
			for (int i = 0; i < characterNames.length; i++) {
				characterImages[i] = Image.createImage(new StringBuffer().append("/images/ingame/").append(characterNames[i])
						.append(".png").toString());
			}
		} catch (IOException e) {
			System.out.println("bottom");
		}
		
		// Runs after the images load; for i from 0 to 2 it copies the same record values already
		// given to the player, screenState and cursor objects into the matching sprites entries.
		for (int i = 0; i < 29; i++) {
			GameScreen.sprites[i].state = records[i][1];
			GameScreen.sprites[i].mode = records[i][2];
			GameScreen.sprites[i].direction = records[i][3];
		}
	}
	
	/** 加载路径数据[参数path]-文件路径;[返回值]每条路径：两个4值的首行，之后是若干4值节点 */
	public static final int[][][] loadRoutes(final String path) {
		final DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		int routes[][][] = null;
		int count = 0;
		final int[][] header = new int[][] { new int[4], new int[4] };
		try {
			// readByte is signed, so the route count and every later field lie in -128..127.
			count = stream.readByte(); // 路径条数
		} catch (IOException e) {
			e.printStackTrace();
		}
		routes = new int[count][][];
		int i, len, j, k;
		try {
			for (i = 0; i < count; i++) {
				// Both header rows are read into the shared header buffer and then copied, so each
				// route owns its rows and the buffer is reused for the next route.
				for (j = 0; j < 2; j++) { // 前两行
					for (k = 0; k < 4; k++) {
						header[j][k] = stream.readByte();
					}
				}
				len = stream.readByte(); // 节点数
				// Per route: 8 header bytes, 1 node-count byte, then 4 bytes per node; with len 3
				// the route has 5 rows of 4, rows 0-1 header and rows 2-4 nodes.
				routes[i] = new int[len + 2][4];
				System.arraycopy(header[0], 0, routes[i][0], 0, header[0].length);
				System.arraycopy(header[1], 0, routes[i][1], 0, header[1].length);
				for (j = 0; j < len; j++) {
					for (k = 0; k < 4; k++) {
						routes[i][j + 2][k] = stream.readByte();
					}
				}
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return routes;
	}
	
	/** 用当前事件和每个对象的状态查找匹配的脚本 */
	public final static void refreshStates() {
		int i, j;
		// matchIndex is reset once before the scan, so afterwards it holds the last script that
		// matched any object, and routeFound stays true once any match occurred.
		matchIndex = -1;
		for (i = 0; i < 29; i++) {
			// Object 0 is read from playerSprite rather than sprites[0]; spriteBuffer holds the
			// object's id, state and mode for the comparison below.
			if (i == 0) {
				GameScreen.spriteBuffer[0] = GameScreen.playerSprite.id;
				GameScreen.spriteBuffer[1] = GameScreen.playerSprite.state;
				GameScreen.spriteBuffer[2] = GameScreen.playerSprite.mode;
			} else {
				GameScreen.spriteBuffer[0] = GameScreen.sprites[i].id;
				GameScreen.spriteBuffer[1] = GameScreen.sprites[i].state;
				GameScreen.spriteBuffer[2] = GameScreen.sprites[i].mode;
			}
			for (j = 0; j < GameScreen.scripts.length; j++) {
				currentRoute = GameScreen.scripts[j];
				routeLength = 2;
				// A script matches when the first three values of row 0 equal eventArgs and the
				// first three of row 1 equal the object's id, state and mode; column 3 of these
				// rows is not compared.
				if (currentRoute[0][0] == GameScreen.eventArgs[0] && currentRoute[0][1] == GameScreen.eventArgs[1]
						&& currentRoute[0][2] == GameScreen.eventArgs[2] && currentRoute[1][0] == GameScreen.spriteBuffer[0]
						&& currentRoute[1][1] == GameScreen.spriteBuffer[1] && currentRoute[1][2] == GameScreen.spriteBuffer[2]) { // [条件满足]
					matchIndex = j;
					routeFound = true;
				} else if (j == GameScreen.scripts.length - 1 && matchIndex == -1) {
					routeFound = false;
				}
			}
		}
	}

	/**
	 * 执行脚本事件
	 * <p>type-事件类型, arg-目标, value-新值
	 */
	public final static void handleEvent(final int type, final int arg, final int value) {
		switch (type) {
			case 0: // 场景切换事件
				GameScreen.moveFinished = false;
				// Scenes 2 and 3 set the player's direction to 1, all others to 0.
				if (arg == 2 || arg == 3)
					GameScreen.playerSprite.direction = 1;
				else
					GameScreen.playerSprite.direction = 0;
				// Cell 12 on the 5-pixel cursor grid is pixel 60 on each axis.
				cursorX = cursorY = 12;
				// The scene's item table is read here for mapObjects and again inside loadScene
				// for the player spawn point.
				GameScreen.mapObjects = loadSceneItems(arg);
				loadScene(arg);
				// 记录当前事件
				GameScreen.eventArgs[0] = type;
				GameScreen.eventArgs[1] = 1;
				GameScreen.eventArgs[2] = arg;
				GameScreen.sprites[1].state = arg;
				GameScreen.redrawNeeded = true;
				break;
			case 1:
				GameScreen.sprites[arg].mode = 1;
				break;
			case 2:
				GameScreen.sprites[arg].mode = 2;
				break;
			case 3:
				GameScreen.sprites[arg].mode = 0;
				break;
			case 4: // 开始对话
				// The int cast keeps only the low 32 bits of the millisecond clock.
				startTime = (int) System.currentTimeMillis();
				loadDialog("/images/dialogs.bin", arg);
				dialogActive = true;
				break;
			case 5: // 设置状态
				// For arg 0 or 1, both the dedicated object and sprites[arg] receive the value;
				// cases 6 and 7 follow the same pattern.
				if (arg == 0) {
					GameScreen.playerSprite.state = value;
				} else if (arg == 1) {
					GameScreen.screenState.state = value;
				}
				GameScreen.sprites[arg].state = value;
				break;
			case 6: // 设置模式
				if (arg == 0) {
					GameScreen.playerSprite.mode = value;
				} else if (arg == 1) {
					GameScreen.screenState.mode = value;
				}
				GameScreen.sprites[arg].mode = value;
				break;
			case 7: // 设置方向
				if (arg == 0) {
					GameScreen.playerSprite.direction = value;
				} else if (arg == 1) {
					GameScreen.screenState.direction = value;
				}
				GameScreen.sprites[arg].direction = value;
				break;
			case 8: // 偏移脚本
				// value is added, so repeated events accumulate and negative values move the
				// offset back.
				scriptOffset += value;
				break;
			case 9: // 特殊动作
				// Only arg 7 has an effect (openLetter); every arg returns from handleEvent here.
				switch (arg) {
					case 7:
						openLetter();
						// fallthrough
					default:
						return;
				}
			default:
				break;
		}
	}

	/** 从对话文件中加载指定编号的对话 */
	public static final void loadDialog(final String path, final int dialogId) {
		final DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		int count = 0;
		try {
			// The file starts with a little-endian 16-bit entry count; each entry begins with a
			// 16-bit dialog id.
			count = (stream.readByte() & 0xFF) << 0;
			count += (stream.readByte() & 0xFF) << 8;
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			int i, j, start;
			for (i = 0; i < count; i++) {
				start = (stream.readByte() & 0xFF) << 0;
				start += (stream.readByte() & 0xFF) << 8;
				// A matching entry holds the line count, 2 skipped bytes, then per line a 16-bit
				// index, a 16-bit length and that many 2-byte chars; a line of length 2 takes 8
				// bytes.
				if (dialogId == start) { // 找到需要的对话
					start = (stream.readByte() & 0xFF) << 0;
					start += (stream.readByte() & 0xFF) << 8;
					stream.skipBytes(2);
					// The dialog arrays are replaced only when the id is found; otherwise
					// dialogText and dialogCount keep the earlier dialog.
					dialogCount = start;
					dialogIndex = new int[start];
					dialogText = new char[start][];
					for (j = 0; j < start; j++) {
						dialogIndex[j] = (stream.readByte() & 0xFF) << 0;
						dialogIndex[j] += (stream.readByte() & 0xFF) << 8;
						int len = (stream.readByte() & 0xFF) << 0;
						len += (stream.readByte() & 0xFF) << 8;
						dialogText[j] = new char[len];
						for (int k = 0; k < len; k++) {
							char ch = (char) ((stream.readByte() & 0xFF) << 0);
							// Low byte plus high byte shifted by 8 gives one UTF-16 code unit,
							// e.g. 0x41, 0x00 gives 'A'.
							ch += (char) ((stream.readByte() & 0xFF) << 8);
							dialogText[j][k] = ch;
						}
					}
				} else { // 跳过其他对话
					// Other entries skip the line count, then read a 16-bit size in 2-byte units
					// and skip that far, e.g. 10 skips 20 bytes; the scan continues after a match,
					// so a repeated id would overwrite the earlier result.
					stream.skipBytes(2);
					stream.skipBytes(2 * (((stream.readByte() & 0xFF) << 0) + ((stream.readByte() & 0xFF) << 8)));
				}
			}
			stream.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/** 根据槽位配置，从地图数据中取出对应目标的坐标，按配置从左或从右填入 6 个位置 */
	public final static short[][] buildSlots(final int slot) {
		final short[][] slots = new short[6][2];
		// The row is chosen by GameScreen.savedScreen and the column by slot; config[0] is matched
		// against column 2 of type-2 map entries, and config[1] picks the fill direction.
		final short config[] = slotTable[GameScreen.savedScreen][slot];
		// Positions come from columns 3 and 4 of scene 7's item table.
		final short[][] mapItems = loadSceneItems(7);
		int left = 0, right = 5;
		for (int i = 0; i < mapItems.length; i++) { // [类型为2]
			// Left filling uses slots 0, 1, 2 and so on, right filling 5, 4, 3 and so on; with
			// config {5, 1} the first match lands in slot 5 and the next in slot 4. Unfilled slots
			// stay (0, 0).
			if (mapItems[i][0] == 2 && mapItems[i][2] == config[0] && config[1] == 0) {
				slots[left][0] = mapItems[i][3];
				slots[left][1] = mapItems[i][4];
				left++;
			} else if (mapItems[i][0] == 2 && mapItems[i][2] == config[0] && config[1] == 1) {
				slots[right][0] = mapItems[i][3];
				slots[right--][1] = mapItems[i][4];
			}
		}
		return slots;
	}
	
	/** 使用指定场景中第一个有效槽位生成坐标 */
	public final static short[][] findSlots(final int siteState) {
		short res[][] = new short[6][2];
		// Takes the first column of row siteState with a target of 0 or more, e.g. row 1 gives
		// slot 2, which buildSlots then applies to the row of GameScreen.savedScreen; with no such
		// column, zeros are returned.
		for (int i = 0; i < 7; i++) {
			if (slotTable[siteState][i][0] >= 0) {
				res = buildSlots(i);
				break;
			}
		}
		return res;
	}
	
	/** 行走者到当前路径点的距离是否不小于当前点到下一个路径点的距离 */
	public final static boolean isNextCloser(final int curPt) {
		boolean isMinCost = false;
		
		// True once the walker is at least as far from point curPt as point curPt + 1 is, so curPt
		// + 1 must be a valid index into pathPoints.
		if (distance(GameScreen.pathPoints[curPt][0], GameScreen.pathPoints[curPt][1], GameScreen.walkerSprite.posX,
				GameScreen.walkerSprite.posY) >= distance(GameScreen.pathPoints[curPt][0], GameScreen.pathPoints[curPt][1],
						GameScreen.pathPoints[(curPt + 1)][0], GameScreen.pathPoints[(curPt + 1)][1])) {
			isMinCost = true;
		}
		return isMinCost;
	}
	
	/** 计算两点之间的欧几里德距离，四舍五入为整数 */
	public final static int distance(final int oldx, final int oldy, final int newx, final int newy) {
		int dis = 0;
		// sqrt returns ten times the root, and roundTenth turns it back into a rounded whole
		// number: (0,0)-(2,1) gives 5, then 22, then 2; (0,0)-(3,4) gives 25, then 50, then 5.
		dis = sqrt((newx - oldx) * (newx - oldx) + (newy - oldy) * (newy - oldy));
		dis = roundTenth(dis);
		return dis;
	}
	
	/** 整数平方根（逐次减奇数），返回放大 10 倍后的结果，即 sqrt(num * 100) 的整数部分 */
	public final static int sqrt(final int num) {
	  int rest, sub, res;
	  // Scaling by 100 adds one decimal digit of precision; num must stay below Integer.MAX_VALUE
	  // / 100 for the product to fit in an int.
	  rest = num * 100;
	  sub = 1;
	  res = 0;
	  // Subtracting 1, 3, 5 and so on counts how many odd numbers fit, which is floor(sqrt(rest)):
	  // for num 2, rest 200 allows 14 (1+3+...+27 = 196). A num of zero or less returns 0.
	  while (rest > 0) {
		 rest = rest - sub;
		 sub = sub + 2;
		 res = res + (rest >= 0 ? 1 : 0);
	  }
	  return res;
	}
	
	/** 除以 10 并四舍五入；负数向负方向舍入 */
	public final static int roundTenth(final int value) {
	  // Division truncates toward zero, then a remainder of 5 or more adds a step away from zero:
	  // 14 gives 1, 15 gives 2, -15 gives -2.
	  return value / 10 + (Math.abs(value) % 10 < 5 ? 0 : 1) * (value >= 0 ? 1 : -1);
	}
	

	/** 检测光标是否落在热区矩形内，并据此切换光标样式 */
	public final static void checkHotspots(final short[][] hotspots) {
		if (hotspots == null) {
			return;
		}
		// Columns 3 to 6 are the hotspot's left, top, right and bottom, inclusive, in pixels;
		// cursor cell 12 is tested as pixel 60.
		for (int i = 0; i < hotspots.length; i++) {
			// 光标坐标以 5 像素为单位
			if (cursorX * 5 >= hotspots[i][3] && cursorX * 5 <= hotspots[i][5]
			 && cursorY * 5 >= hotspots[i][4] && cursorY * 5 <= hotspots[i][6]) {
			 // For a type-2 hotspot with a non-zero target, outside screenState 7 and with no
			 // dialog open, the cursor reverts to style 0 unless it overlaps the player
			 // horizontally.
			 if (hotspots[i][0] == 2 && hotspots[i][1] != 0 && GameScreen.screenState.state != 7 && !dialogActive) {
				// 光标与玩家当前帧不重叠时恢复默认光标
				int playerFrame = GameScreen.frameAt(GameScreen.playerSprite.frames[GameScreen.playerSprite.direction], GameScreen.playerSprite.timer, true);
				// Width is column 2 minus column 0 of row 1 of the frame that frameAt picks from
				// the sprite's timer, in the current direction's sequence.
				int playerWidth = GameScreen.playerSprite.frames[GameScreen.playerSprite.direction][playerFrame][1][2] - GameScreen.playerSprite.frames[GameScreen.playerSprite.direction][playerFrame][1][0];
				int cursorFrame = GameScreen.frameAt(GameScreen.cursorSprite.frames[GameScreen.cursorSprite.direction], GameScreen.cursorSprite.timer, true);
				int cursorWidth = GameScreen.cursorSprite.frames[GameScreen.cursorSprite.direction][cursorFrame][1][2] - GameScreen.cursorSprite.frames[GameScreen.cursorSprite.direction][cursorFrame][1][0];
				// The cursor's left edge is taken one cell to the left, at (cursorX - 1) * 5; only
				// x is tested, not y.
				if ((cursorX - 1) * 5 + cursorWidth > GameScreen.playerSprite.posX && (cursorX - 1) * 5 <= GameScreen.playerSprite.posX + playerWidth) {
				 
				} else {
				 GameScreen.cursorSprite.direction = 0;
				}
			 
			 } else if(hotspots[i][1] == 1 && hotspots[i][2] != 7 && GameScreen.screenState.state == 7) {
			 GameScreen.cursorSprite.direction = 0;
			 } else if(hotspots[i][1] > 2 && (GameScreen.sprites[hotspots[i][1]].mode == 4
			 || GameScreen.sprites[hotspots[i][1]].mode == 3 || GameScreen.sprites[hotspots[i][1]].mode == 5)) {
			 // Objects above index 2 in mode 3, 4 or 5 switch the cursor to style 2.
			 GameScreen.cursorSprite.direction = 2;
			 }
			 // Set for every hotspot containing the cursor, whatever branch ran; later hotspots in
			 // the array can override the style an earlier one set.
			 cursorShown = true;
			}
		}
	}
	/** 显示信件图片并加载信件内容 */
	public final static void openLetter() {
		try {
			 // A failed image load is only printed, and the dialog still loads.
			 paperImage = Image.createImage("/images/pismo.png");
		} catch(final Exception e) {
			 e.printStackTrace();
		}
		// Copies the first line of dialog 24 into Main.buffer, which needs that dialog to exist
		// with at least one line.
		loadDialog("/images/dialogs.bin", 24);
		Main.buffer = new String(dialogText[0]).toCharArray();
		// A separate copy, so later edits to blankOffsets leave Main.offsets unchanged.
		GameScreen.blankOffsets = new int[Main.offsets.length];
		System.arraycopy(Main.offsets, 0, GameScreen.blankOffsets, 0, Main.offsets.length);
		GameScreen.cursorSprite.posX = 23;
		GameScreen.cursorSprite.posY = 18;
		GameScreen.cursorIndex = 0;
		loaded = true;
	}
}
