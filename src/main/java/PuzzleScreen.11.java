import com.synorex.midp.CapcomMIDlet;
import com.synorex.midp.GameHandler;
import com.synorex.midp.GameScreen;
import com.synorex.midp.SoundPlayer;
import com.synorex.midp.SoundPlayer2;
import com.synorex.midp.Sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PuzzleScreen implements GameHandler
{
	private static final String[] checkStrings;

	public static byte difficulty;

	public static byte screenState;

	private static byte animationId;
	private static byte animationSpeed;

	private static byte cheatItem7;

	private static byte currentPuzzle;
	private static byte[] infoText;
	private static byte[] errorText;

	private static int keyLeft;
	private static int keyRight;
	private static int keyBack2;

	private static boolean initialized = false;

	private boolean running = false;
	private boolean answersVisible = false;
	private byte academyIndex;
	private boolean ready;

	private CapcomMIDlet midlet;
	private GameScreen canvas;
	private SoundPlayer controller;
	private Image[] biodataImgs;
	private String[] strings;

	private byte musicState;
	private byte lastState;
	private String message;
	private int messageLeft;
	private int messageLeftNarrow;
	private int cursorIndex;
	private int helpYPos;
	private int animFrame;
	private byte saveState;
	private int elapsedTime;

	private Sprite activeMenu;
	private ThemedTextList dialog;

	private byte branchFlag;

	private byte gridSize;
	private short[][][] cellData;
	private byte[][] board;
	private byte[] cornerMarks;
	private byte[] centerMarks;
	private int currentIndex;
	private byte difficulty2;
	private byte difficultyIndex;
	private String[] dataNames;
	private String hintText;
	private Random random;
	private boolean answered;
	private byte[] solution;
	private short bitOffset;

	private long accumulatedTime;
	private byte progress;

	private byte[][] cachedSlots;
	private byte[] cellFlags;
	private byte[] bestTimes;
	private byte introDone;

	private int subscriptionState;
	private StatusChecker subscription;

	/**
	 * Runs the active menu for this frame and applies its selection, either to the current board
	 * or to the saved progress records.
	 */
	private void handleInput()
	{
		if (this.activeMenu != null)
		{
			this.activeMenu.update();
			this.activeMenu.advance(this.elapsedTime);
		}
		if (this.activeMenu != null && this.activeMenu.isSelected())
		{
			if (animationSpeed == 5)
			{
				screenState = 5;
				if (this.activeMenu.getSelectedIndex() == 0)
				{
					// The solution is row-major (i = y * gridSize + x) while the board is indexed
					// [x][y]. For example, gridSize 6 and i 8 give board[2][1].
					for (int i = 0; i < this.solution.length; i++)
					{
						this.board[i % this.gridSize][i / this.gridSize] = this.solution[i];
					}
				}
				else
				{
					if (this.activeMenu.getSelectedIndex() == 1)
					{
						this.answersVisible = (!this.answersVisible);
					}
					else
					{
						if (this.activeMenu.getSelectedIndex() == 2)
						{
							this.answered = (!this.answered);
						}
					}
				}
				setPendingState((byte) -1, (byte) 3);
			}
			else
			{
				animationId = animationSpeed;
				changeScreen((byte) 3, false);
				setPendingState((byte) 0, (byte) 2);

				// difficulty2 is reused to choose which record 3 entry is loaded and written. It
				// is restored at the end so the current puzzle's difficulty is unchanged.
				int savedDifficulty = this.difficulty2;

				// Saved progress is loaded before the selection is applied, so progress is only
				// ever raised here, never lowered.
				loadRecord((byte) 3);
				if (this.activeMenu.getSelectedIndex() == 0)
				{
					if (this.progress < 1)
					{
						this.progress = 1;
					}
				}
				else if (this.activeMenu.getSelectedIndex() == 1)
				{
					if (this.progress < 2)
					{
						this.progress = 2;
					}
				}
				else if (this.activeMenu.getSelectedIndex() == 2)
				{
					if (this.progress < 3)
					{
						this.progress = 3;
					}
				}
				else if (this.activeMenu.getSelectedIndex() == 3)
				{
					if (this.progress < 4)
					{
						this.progress = 4;
					}
				}
				else if (this.activeMenu.getSelectedIndex() == 4)
				{
					// Academies are grouped four per difficulty record, so academyIndex 0..15
					// selects record 0..3.
					this.difficulty2 = (byte) (this.academyIndex / 4);
					loadRecord((byte) 3);
					// The completion bit for an academy sits at bit position bitOffset +
					// academyIndex % 4. For example, bitOffset 30 and academyIndex 6 give position
					// 32, which is byte 4, bit 0.
					this.cellFlags[((this.bitOffset + this.academyIndex % 4) / 8)] |= 1 << (this.bitOffset + this.academyIndex % 4) % 8;
					saveRecord((byte) 3);
				}
				else if ((this.activeMenu.getSelectedIndex() > 4) && (this.activeMenu.getSelectedIndex() < 10))
				{
					this.difficulty2 = (byte) (this.activeMenu.getSelectedIndex() - 5);
					loadRecord((byte) 3);
					// Fill whole bytes first, then the remaining bits of the next byte
					int i = 0;
					while (i < this.cellFlags.length && i < this.bitOffset / 8)
					{
						this.cellFlags[i] = -1;
						i++;
					}
					if (i < this.cellFlags.length)
					{
						for (int j = 0; j < this.bitOffset % i; j++)
						{
							this.cellFlags[i] |= 1 << j;
						}
					}
				}
				else if (this.activeMenu.getSelectedIndex() == 10)
				{
					// Sets every flag byte to -1 (all bits set) in all five difficulty records.
					for (int i = 0; i < 5; i++)
					{
						this.difficulty2 = (byte) i;
						loadRecord((byte) 3);
						for (int j = 0; j < this.cellFlags.length; j++)
						{
							this.cellFlags[j] = -1;
						}
						saveRecord((byte) 3);
					}
					this.progress = 4;
				}
				saveRecord((byte) 3);
				this.difficulty2 = (byte) savedDifficulty;
			}
		}
		if ((consumeKeyFlag(keyLeft)) && (this.activeMenu.getSelectedIndex() == 4))
		{
			// academyIndex wraps within 0..15 and is shown to the player counting from 1.
			this.academyIndex -= 1;
			if (this.academyIndex < 0)
			{
				this.academyIndex = 15;
			}
			((ListScreen) this.activeMenu).setMessage(new StringBuffer().append("COMPLETE ACADEMY : ").append(this.academyIndex + 1).toString(), 4);
		}
		if ((consumeKeyFlag(keyRight)) && (this.activeMenu.getSelectedIndex() == 4))
		{
			this.academyIndex += 1;
			if (this.academyIndex > 15)
			{
				this.academyIndex = 0;
			}
			((ListScreen) this.activeMenu).setMessage(new StringBuffer().append("COMPLETE ACADEMY : ").append(this.academyIndex + 1).toString(), 4);
		}
		if (consumeKeyFlag(keyBack2))
		{
			if (animationSpeed == 5)
			{
				screenState = animationSpeed;
				setPendingState((byte) -1, (byte) 3);
			}
			else
			{
				animationId = animationSpeed;
				changeScreen((byte) 3, false);
				setPendingState((byte) 0, (byte) 2);
			}
		}
	}

	private byte[] loadPackedData(int index, byte difficultyIndex)
	{
		String path = GameScreen.resolvePath(new StringBuffer().append(this.dataNames[difficultyIndex]).append("data").toString());

		try
		{
			DataInputStream loadData = new DataInputStream(getClass().getResourceAsStream(path));

			// Skip the length-prefixed entries before the requested one
			for (int i = 0; i < index; i++)
			{
				// Entries are prefixed by a signed 16-bit length and walked in order, so reaching
				// an entry costs one read per earlier entry.
				loadData.skipBytes(loadData.readShort());
			}
			int size = loadData.readShort();
			byte[] data = new byte[size];
			loadData.read(data, 0, data.length);
			return data;
		}
		catch (Exception ex)
		{
			new StringBuffer().append("Error reading packed data file: ").append(ex).toString();
		}
		// Any read failure yields null. loadPuzzle then fails to wrap it in a stream and returns
		// null too.
		return null;
	}

	/**
	 * Returns the groups of the puzzle, or null on failure. As it reads, it also sets gridSize,
	 * answered, solution and hintText.
	 */
	private short[][][] loadPuzzle(int puzzleIndex, byte difficultyIndex)
	{
		short[][][] coords = null;
		DataInputStream intData = null;
		try
		{
			byte[] data = loadPackedData(puzzleIndex, difficultyIndex);

			intData = new DataInputStream(new ByteArrayInputStream(data));

			byte[] headerBytes;
			byte[] headerInPuzzleFile = headerBytes = new byte[2];
			headerBytes[0] = intData.readByte();
			headerBytes[1] = intData.readByte();
			byte b;
			// Low nibble: grid size, high nibble: answered flag, second byte: group count
			byte sizeX = (byte) (headerInPuzzleFile[0] & 0xF);
			byte questionOrAnswer = (byte) ((headerInPuzzleFile[0] & 0xF0) >> 4);
			byte[] headerInfo = new byte[] { sizeX, questionOrAnswer, headerInPuzzleFile[1] };

			this.gridSize = headerInfo[0];
			this.answered = (headerInfo[1] == 1 ? true : false);
			coords = new short[headerInfo[2]][][];

			for (int i = 0; i < coords.length; i++)
			{
				byte[] xy;
				byte[] headerInData = xy = new byte[2];
				xy[0] = intData.readByte();
				xy[1] = intData.readByte();

				// Each group header is two bytes: byte 0 plus the top six bits of byte 1 form a
				// 14-bit value, and the low two bits of byte 1 give the operator index. For
				// example, bytes 0x34, 0x09 give the value 0x234 (564) and operator 1.
				short[] position = {
					(short) (0 | ((short) (headerInData[0] & 0xFF)) | (short) (((short) ((byte) ((headerInData[1] & 0xFC) >> 2) & 0x3F)) << 8)),
					(short) (0 | ((short) (byte) (headerInData[1] & 0x3))) };

				// Rows 0 and 1 hold the group's value and operator index, with the second column
				// left at zero. Each cell of the group is then appended as an {x, y} row, so a
				// group of n cells has length n + 2.
				coords[i] = new short[2][2];
				coords[i][0][0] = position[0];
				coords[i][1][0] = position[1];
			}

			this.solution = new byte[headerInfo[0] * headerInfo[0]];
			for (int i = 0; i < this.solution.length; i++)
			{
				b = intData.readByte();
				// Low 3 bits: cell value, upper 5 bits: group index
				byte[] headerInCell;
				byte value = (byte) (b & 0x7);
				byte x = (byte) ((b & 0xF8) >> 3);
				headerInCell = new byte[] { value, x };
				this.solution[i] = headerInCell[0];

				short[] position = {
						(short) (i % this.gridSize),
						(short) (i / this.gridSize) };
				short[][] temp = new short[coords[headerInCell[1]].length + 1][2];
				System.arraycopy(coords[headerInCell[1]], 0, temp, 0, coords[headerInCell[1]].length);

				temp[(temp.length - 1)] = position;
				coords[headerInCell[1]] = temp;
			}
			if (!this.answered)
			{
				boolean[] operator = new boolean[4];
				for (int i = 0; i < coords.length; i++)
				{
					// A length above 3 means the group has at least two cells, so single-cell
					// groups add no operator to the hint.
					if (coords[i].length > 3)
					{
						operator[coords[i][1][0]] = true;
					}
				}
				this.hintText = "";
				for (int i = 0; i < 4; i++)
				{
					if (operator[i])
					{
						// Operator names are strings 154 to 157. They are appended in operator
						// order, each at most once, however many groups use it.
						this.hintText = new StringBuffer().append(this.hintText).append(this.strings[(i + 154)]).toString();
					}
				}
			}
			else
			{
				this.hintText = "";
			}
		}
		catch (Exception ex)
		{
			new StringBuffer().append("error reading puzzle file").append(ex).toString();
			coords = null;
		}
		finally
		{
			try {
				intData.close();
			} catch (Exception e) { }
		}
		return coords;
	}

	private void setPuzzle(int puzzleIndex, byte difficultyIndex)
	{
		this.difficultyIndex = difficultyIndex;
		if (puzzleIndex == -1)
		{
			// nextInt() % bitOffset can be negative, so the sign is flipped to give
			// 0..bitOffset-1. bitOffset must be non-zero.
			puzzleIndex = this.random.nextInt() % this.bitOffset;
			if (puzzleIndex < 0)
			{
				puzzleIndex = -puzzleIndex;
			}
		}
		this.cellData = loadPuzzle(puzzleIndex, difficultyIndex);

		this.currentIndex = puzzleIndex;
	}

	private int randomInt(int bound)
	{
		// The result is in 0..bound-1, and bound must be non-zero.
		return Math.abs(this.random.nextInt() % bound);
	}

	private byte[] buildSaveData()
	{
		if (this.board == null)
			return null;
		// Layout: 12 header bytes, then the board, corner marks and centre marks, each gridSize *
		// gridSize bytes. For example, gridSize 6 gives 12 + 108 = 120 bytes.
		byte[] data = new byte[12 + this.gridSize * this.gridSize * 3];

		data[0] = this.gridSize;
		data[1] = this.difficultyIndex;
		// The index is stored offset by -128 so that 0..255 fits a signed byte. For example, index
		// 130 is stored as 2.
		data[2] = (byte) (byte) (this.currentIndex + -128);

		// Calendar fields 5, 2 and 1 are DAY_OF_MONTH, MONTH and YEAR. MONTH is zero-based, hence
		// the + 1, and the year is cut to its last two digits.
		data[3] = (byte) Calendar.getInstance().get(5);
		data[4] = (byte) (Calendar.getInstance().get(2) + 1);
		int data5 = Calendar.getInstance().get(1);
		while (data5 > 99)
		{
			data5 -= 100;
		}
		data[5] = (byte) data5;

		// Fields 10, 12 and 13 are HOUR (12-hour clock), MINUTE and SECOND; field 9 is AM_PM.
		data[6] = (byte) Calendar.getInstance().get(10);
		data[7] = (byte) Calendar.getInstance().get(12);
		data[8] = (byte) Calendar.getInstance().get(13);
		if ((data[6] < 13) && (Calendar.getInstance().get(9) == 0))
		{
			data[6] += 12;
		}
		// Accumulated milliseconds are stored as hours, total minutes and seconds within the
		// minute, each cast to a byte.
		data[9] = (byte) (int) (this.accumulatedTime / 1000L / 60L / 60L);
		data[10] = (byte) (int) (this.accumulatedTime / 1000L / 60L);
		data[11] = (byte) (int) (this.accumulatedTime / 1000L % 60L);

		byte b = (byte) (this.gridSize * this.gridSize);
		for (int i = 0; i < b; i++)
		{
			data[(i + 12)] = this.board[(i % this.gridSize)][(i / this.gridSize)];
			data[(i + 12 + b)] = this.cornerMarks[i];
			data[(i + 12 + (b << 1))] = this.centerMarks[i];
		}
new StringBuffer().append("save data size = ").append(data.length).toString();
		return data;
	}

	private byte[] packBoard()
	{
		// Same three planes as buildSaveData, without the 12-byte header.
		byte[] data = new byte[this.gridSize * this.gridSize * 3];
		byte s = (byte) (this.gridSize * this.gridSize);
		for (int i = 0; i < s; i++)
		{
			data[i] = this.board[(i % this.gridSize)][(i / this.gridSize)];
			data[(i + s)] = this.cornerMarks[i];
			data[(i + (s << 1))] = this.centerMarks[i];
		}
		return data;
	}

	private void initSound()
	{
		try
		{
			this.controller = new SoundPlayer2(1, 7, 1);

			byte[] lengths = new byte[7];

			byte[] notes = new byte[7];
			byte[] instruments = new byte[7];

			byte[] volumes = null;
			byte[] pitches = {
				-1, -1, -1, -1, -1, -1, 1 };
			notes[0] = 0;
			notes[1] = 1;
			notes[2] = 2;
			notes[3] = 3;
			notes[4] = 4;
			notes[5] = 5;
			notes[6] = 6;
			volumes = new byte[] { 100, 100, 100, 100, 100, 100, 100 };
			this.controller.loadSounds(lengths, notes, instruments, pitches);
			for (byte i = 0; i < 7; i = (byte) (i + 1))
			{
				this.controller.prefetch(i);
			}
		}
		catch (Exception ex)
		{
			new StringBuffer().append("init sound Exception: ").append(ex).toString();
		}
	}

	private void playSound(int type, int volume)
	{
		if (this.controller == null)
		{
			return;
		}
		if (type < 0)
		{
			return;
		}
		// Sounds play only while musicState is above 0, and the same sound is stopped before it is
		// played.
		if (this.musicState > 0)
		{
			this.controller.stop((byte) type);
			this.controller.play((byte) type);
		}
	}

	private void stopSound()
	{
		if (this.controller != null)
		{
			this.controller.stopAll();
		}
	}

	private void saveRecord(byte recordType)
	{
		switch (recordType)
		{
			case 0:
			{
				GameScreen.writeRecordByte(recordType, 0, (byte) 0);

				break;
			}
			case 1:
			{
				GameScreen.writeRecordByte(recordType, 0, (byte) this.musicState);
				GameScreen.writeRecordByte(recordType, 2, difficulty);

				GameScreen.writeRecordByte(recordType, 3, (byte) this.introDone);

				break;
			}
			case 2:
			{
				GameScreen.writeRecord(recordType, (byte) currentPuzzle, buildSaveData());
				break;
			}
			case 3:
			{
				GameScreen.writeRecord(recordType, (byte) this.difficulty2, this.cellFlags);
				GameScreen.writeRecordByte(recordType, 5, (byte) this.progress);
				GameScreen.writeRecordByte(recordType, 6, (byte) this.branchFlag);
				break;
			}
			case 4:
			{
				GameScreen.writeRecord(recordType, (byte) this.difficulty2, this.bestTimes);
				break;
			}
			case 5:
				if (initialized)
				{
					// Stored as a space-padded 14 character decimal string
					String str = new StringBuffer().append(this.subscription.startTime).toString();
					byte[] data = new byte[14];
					while (str.length() < 14)
					{
						str = new StringBuffer().append(" ").append(str).toString();
					}
					for (int i = 0; i < 14; i++)
					{
						data[i] = (byte) str.charAt(i);
					}
					GameScreen.writeRecord(recordType, 0, data);
				}
				break;
		}
		// Every save ends by committing the store with its check string, even for types that wrote
		// nothing.
		GameScreen.commitRecordStore(recordType, checkStrings[recordType]);
	}

	private void loadRecord(byte recordType)
	{
		switch (recordType)
		{
			case 0:
			{
				this.saveState = 0;

				break;
			}
			case 1:
			{
				if (GameScreen.openRecordStore(recordType, checkStrings[recordType]))
				{
					this.musicState = GameScreen.readRecordByte(recordType, 0);
					difficulty = GameScreen.readRecordByte(recordType, 2);

					this.introDone = GameScreen.readRecordByte(recordType, 3);
				}
				else
				{
					this.musicState = 1;
					difficulty = 0;

					this.introDone = 0;
				}
				break;
			}
			case 2:
			{
				if (GameScreen.openRecordStore(recordType, checkStrings[recordType]))
				{
					for (int j = 0; j < this.cachedSlots.length; ++j)
					{
						this.cachedSlots[j] = GameScreen.readRecord(recordType, j);
					}
				}
				else
				{
					// If the store cannot be opened, only the current slot is cleared; the other
					// cached slots keep their contents.
					this.cachedSlots[currentPuzzle] = null;
				}
				break;
			}
			case 3:

				if (GameScreen.openRecordStore(recordType, checkStrings[recordType]))
				{
					this.cellFlags = GameScreen.readRecord(recordType, this.difficulty2);
					this.progress = GameScreen.readRecordByte(recordType, 5);
					this.branchFlag = GameScreen.readRecordByte(recordType, 6);
				}
				else
				{
					// On first use the five flag records are created zeroed. Records 0..3 get room
					// for four extra academy bits. For example, bitOffset 30 gives 5 bytes for
					// records 0..3 and 4 bytes for record 4.
					this.cellFlags = new byte[(this.bitOffset + 4) / 8 + 1];
					GameScreen.writeRecord(recordType, 0, new byte[(this.bitOffset + 4) / 8 + 1]);
					GameScreen.writeRecord(recordType, 1, new byte[(this.bitOffset + 4) / 8 + 1]);
					GameScreen.writeRecord(recordType, 2, new byte[(this.bitOffset + 4) / 8 + 1]);
					GameScreen.writeRecord(recordType, 3, new byte[(this.bitOffset + 4) / 8 + 1]);
					GameScreen.writeRecord(recordType, 4, new byte[this.bitOffset / 8 + 1]);
					this.progress = 0;
					GameScreen.writeRecordByte(recordType, 5, (byte) this.progress);
					this.branchFlag = 0;
					GameScreen.writeRecordByte(recordType, 6, (byte) this.branchFlag);
				}
				break;

			case 4:
				if (GameScreen.openRecordStore(recordType, checkStrings[recordType]))
				{
					this.bestTimes = GameScreen.readRecord(recordType, this.difficulty2);
				}
				else
				{
					// Best times take three bytes per entry, and records 0..3 carry four extra
					// entries. For example, bitOffset 30 gives 102 bytes for records 0..3 and 90
					// bytes for record 4.
					this.bestTimes = new byte[(this.bitOffset + 4) * 3];
					GameScreen.writeRecord(recordType, 0, new byte[(this.bitOffset + 4) * 3]);
					GameScreen.writeRecord(recordType, 1, new byte[(this.bitOffset + 4) * 3]);
					GameScreen.writeRecord(recordType, 2, new byte[(this.bitOffset + 4) * 3]);
					GameScreen.writeRecord(recordType, 3, new byte[(this.bitOffset + 4) * 3]);
					GameScreen.writeRecord(recordType, 4, new byte[this.bitOffset * 3]);
				}
				break;
			case 5:
				if (initialized)
					if (GameScreen.openRecordStore(recordType, checkStrings[recordType]))
					{
						String data = "";
						byte[] dataByte = GameScreen.readRecord(recordType, 0);
						for (int i = 0; i < 14; i++)
						{
							data = new StringBuffer().append(data).append((char) dataByte[i]).toString();
						}
						// Trimming removes the padding, and text that does not parse resets
						// startTime to 0.
						data = data.trim();
						try
						{
							this.subscription.startTime = Long.parseLong(data);
						}
						catch (NumberFormatException ex)
						{
							this.subscription.startTime = 0L;
						}
					}
			}
	}

	/**
	 * Wipes every store and recreates them with record counts 1, 4, 5, 7 and 5. Records 5 and 6 of
	 * store 3 hold the progress and branchFlag bytes. Defaults are then saved for each record
	 * type.
	 */
	private void initRecords()
	{
		this.board = null;

		this.saveState = 0;

		this.musicState = 1;

		this.introDone = 0;

		this.cachedSlots = new byte[5][];
		this.cellFlags = new byte[(this.bitOffset + 16) / 8 + 1];

		GameScreen.clearRecordStores();

		GameScreen.setRecordStoreCount(5);

		GameScreen.setRecordCount(0, 1);
		GameScreen.setRecordCount(1, 4);
		GameScreen.setRecordCount(2, 5);
		GameScreen.setRecordCount(3, 7);
		GameScreen.setRecordCount(4, 5);

		GameScreen.writeRecord(3, 0, new byte[(this.bitOffset + 4) / 8 + 1]);
		GameScreen.writeRecord(3, 1, new byte[(this.bitOffset + 4) / 8 + 1]);
		GameScreen.writeRecord(3, 2, new byte[(this.bitOffset + 4) / 8 + 1]);
		GameScreen.writeRecord(3, 3, new byte[(this.bitOffset + 4) / 8 + 1]);
		GameScreen.writeRecord(3, 4, new byte[(this.bitOffset + 4) / 8 + 1]);
		this.progress = 0;
		GameScreen.writeRecordByte(3, 5, (byte) this.progress);
		this.branchFlag = 0;
		GameScreen.writeRecordByte(3, 6, (byte) this.branchFlag);
		this.bestTimes = new byte[(this.bitOffset + 4) * 3];
		GameScreen.writeRecord(4, 0, new byte[(this.bitOffset + 4) * 3]);
		GameScreen.writeRecord(4, 1, new byte[(this.bitOffset + 4) * 3]);
		GameScreen.writeRecord(4, 2, new byte[(this.bitOffset + 4) * 3]);
		GameScreen.writeRecord(4, 3, new byte[(this.bitOffset + 4) * 3]);
		GameScreen.writeRecord(4, 4, new byte[this.bitOffset * 3]);


		saveRecord((byte) 0);
		this.saveState = 0;
		saveRecord((byte) 1);
		for (int i = 0; i < 5; i++)
		{
			currentPuzzle = (byte) i;
		}
		saveRecord((byte) 2);
		saveRecord((byte) 3);
		saveRecord((byte) 4);

		System.gc();
	}

	private void updateMessageBox()
	{
		this.dialog.update();
		this.dialog.setLayout(this.elapsedTime);
	}

	private void paintSubscription(Graphics graphics)
	{
		drawBackground(graphics, -20);
		setPendingState((byte) 0, (byte) 2);
		setMessage(new String("Subscription Status"));
		drawMessage(graphics, this.message, true);
		switch (screenState)
		{
			case 47:
				// subscriptionState remembers which text the dialog shows (0 confirmed, 1
				// confirming, 2 error, 3 info), so setText runs only when the state changes.
				if ((this.subscription.active) && (subscriptionState != 0))
				{
					subscriptionState = 0;
					this.dialog.setText("CONFIRMED!", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, GameScreen.screenWidth * 90 / 100, GameScreen.screenHeight * 50 / 100, 0, 2, true);
				}
				else if ((subscriptionState != 1) && (!this.subscription.active))
				{
					subscriptionState = 1;
					this.dialog.setText("CONFIRMING...!", GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, GameScreen.screenWidth * 90 / 100, GameScreen.screenHeight * 50 / 100, 0, 2, true);
				}
				break;
			case 48:
				if (subscriptionState != 3)
				{
					subscriptionState = 3;


					this.dialog.setText(new String(infoText), GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, GameScreen.screenWidth * 90 / 100, GameScreen.screenHeight * 50 / 100, 0, 2, true);
				}
				break;
			case 49:
				if (subscriptionState != 2)
				{
					subscriptionState = 2;


					this.dialog.setText(new String(errorText), GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, GameScreen.screenWidth * 90 / 100, GameScreen.screenHeight * 50 / 100, 0, 2, true);
				}
				break;
		}
		if (this.dialog != null)
		{
			this.dialog.paint(graphics);
		}
	}

	static CapcomMIDlet getMidlet(PuzzleScreen gamescreen)
	{
		return gamescreen.midlet;
	}

	static GameScreen getRecordStore(PuzzleScreen gamescreen)
	{
		return gamescreen.canvas;
	}

	static void saveSubscription(PuzzleScreen gamescreen, byte recordType)
	{
		gamescreen.saveRecord((byte) 5);
	}
}
