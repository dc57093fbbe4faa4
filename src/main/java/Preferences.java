/*
 * Keeps game settings and progress in memory and persists them as a single record in an RMS record
 * store. The constructor builds the 24 save slots once and then calls resetAll. resetAll restores
 * defaults, asks the game to reset its world and ends with resetSession, which replaces
 * game.player and clears the per-session fields. save serializes every field into one byte array
 * and load reads it back in exactly the same order, so a field added to one must be added at the
 * same position in the other. Both return false on an exception and close the store in their
 * finally blocks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

///////////////////////////////////////////////////////////////
// settings and progress kept in an RMS record
final class Preferences implements Drawable
{
	boolean vibration;

	int tips;

	String lastName;
	String language = "en";

	int selected;
	String playerName;
	int music;

	SaveSlot[] slots;
	int[] bestScores;
	boolean[] unlocked;
	int[][] stars;
	int[][] times;
	int lives;
	boolean loaded;

	// ==== rms storage
	private String storeName = "prefs";
	private Game game;

	// ==== constructor
	Preferences(Game g)
	{
		game = g;
		loaded = false;
		// The slot array is built here and in load only; resetAll leaves it alone, so slot
		// contents survive a reset.
		slots = new SaveSlot[24];
		for (int i = 0; i < 24; i++)
		{
			slots[i] = new SaveSlot();
			slots[i].locked = false;
		}
		resetAll();
	}

	///////////////////////////////////////////////////////////////
	// reset all fields to default values
	final void resetAll()
	{
		music = 1;
		game.resetWorld();
		vibration = true;
		tips = 0;

		// Only a null lastName is replaced, so a name already set is kept across resets.
		if (lastName == null) lastName = "";

		bestScores = new int[6];
		unlocked = new boolean[6];
		for (int i = 0; i < 6; i++)
		{
			unlocked[i] = true;
			bestScores[i] = 0;
		}
		times = new int[6][];
		for (int i = 0; i < 6; i++)
		{
			times[i] = new int[3];
			for (int j = 0; j < 3; j++) times[i][j] = 0;
		}
		// resetSession runs last so a full reset also clears the session fields and replaces
		// game.player.
		resetSession();
	}

	///////////////////////////////////////////////////////////////
	// reset the session fields to default values
	final void resetSession()
	{
		game.player = new SaveSlot();
		selected = 1;
		lives = 0;
		playerName = "";
		stars = new int[12][];
		for (int i = 0; i < 12; i++)
		{
			stars[i] = new int[2];
			for (int j = 0; j < 2; j++) stars[i][j] = 0;
		}
	}

	///////////////////////////////////////////////////////////////
	// save to an RMS record
	final boolean save()
	{
		RecordStore rs = null;
		try
		{
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			DataOutputStream dOut = new DataOutputStream(bOut);

			// The flag is forced to true before writing, so every stored record carries true and
			// load sets loaded to true.
			loaded = true;
			dOut.writeBoolean(loaded);
			dOut.writeInt(music);
			dOut.writeBoolean(vibration);
			dOut.writeInt(tips);
			dOut.writeInt(selected);
			dOut.writeInt(lives);
			dOut.writeUTF(playerName);
			dOut.writeUTF(lastName);

			for (int i = 0; i < 6; i++)
			{
				dOut.writeBoolean(unlocked[i]);
				dOut.writeInt(bestScores[i]);
			}

			for (int i = 0; i < 24; i++)
			{
				dOut.writeBoolean(slots[i].locked);
				dOut.writeInt(slots[i].bodyColor);
				dOut.writeInt(slots[i].topColor);
				dOut.writeInt(slots[i].bottomColor);
				dOut.writeInt(slots[i].hairColor);
				dOut.writeInt(slots[i].extraColor);
				dOut.writeInt(slots[i].hairStyle);
				dOut.writeInt(slots[i].extraStyle);
				dOut.writeInt(slots[i].topShape);
				dOut.writeInt(slots[i].bottomShape);
				dOut.writeBoolean(slots[i].compact);
				dOut.writeUTF(slots[i].label);
			}

			for (int i = 0; i < 12; i++)
			{
				for (int j = 0; j < 2; j++)
				{
					// Each star value is written as one byte and read back with readByte, so only
					// values in -128..127 return unchanged; for example 200 would load as -56.
					dOut.writeByte(stars[i][j]);
				}
			}

			for (int i = 0; i < 6; i++)
				for (int j = 0; j < 3; j++)
					dOut.writeInt(times[i][j]);
			dOut.writeUTF(language);

			byte[] data = bOut.toByteArray();

			rs = RecordStore.openRecordStore(storeName, true);
			// The store holds one record: the first save adds it and later saves overwrite record
			// id 1.
			if (rs.getNumRecords() == 0)	rs.addRecord(data, 0, data.length);
			else					 rs.setRecord(1, data, 0, data.length);
		}
		catch (Exception err) { System.out.println("error in save prefs"); return false; }
		finally { try { if (rs != null) rs.closeRecordStore(); } catch (Exception err) { } }
		return true;
	}

	///////////////////////////////////////////////////////////////
	// load from an RMS record
	final boolean load()
	{
		RecordStore rs = null;
		try
		{
			// Passing false means a missing store throws instead of being created, which lands in
			// the catch and returns false.
			rs = RecordStore.openRecordStore(storeName, false);
			if (rs.getNumRecords() == 0) return false;

			// If reading fails partway, the fields already read keep their new values and the rest
			// keep their old ones.
			byte[] data = rs.getRecord(1);
			ByteArrayInputStream bIn = new ByteArrayInputStream(data);
			DataInputStream dIn = new DataInputStream(bIn);

			loaded = dIn.readBoolean();
			music = dIn.readInt();
			vibration = dIn.readBoolean();
			tips = dIn.readInt();
			selected = dIn.readInt();
			lives = dIn.readInt();
			playerName = dIn.readUTF();
			lastName = dIn.readUTF();

			bestScores = new int[6];
			unlocked = new boolean[6];
			for (int i = 0; i < 6; i++)
			{
				unlocked[i] = dIn.readBoolean();
				bestScores[i] = dIn.readInt();
			}

			slots = new SaveSlot[24];
			for (int i = 0; i < 24; i++)
			{
				slots[i] = new SaveSlot();
				slots[i].locked = dIn.readBoolean();
				slots[i].bodyColor = dIn.readInt();
				slots[i].topColor = dIn.readInt();
				slots[i].bottomColor = dIn.readInt();
				slots[i].hairColor = dIn.readInt();
				slots[i].extraColor = dIn.readInt();
				slots[i].hairStyle = dIn.readInt();
				slots[i].extraStyle = dIn.readInt();
				slots[i].topShape = dIn.readInt();
				slots[i].bottomShape = dIn.readInt();
				slots[i].compact = dIn.readBoolean();
				slots[i].label = dIn.readUTF();
			}

			stars = new int[12][];
			for (int i = 0; i < 12; i++)
			{
				stars[i] = new int[2];
				for (int j = 0; j < 2; j++)
					stars[i][j] = dIn.readByte();
			}

			times = new int[6][];
			for (int i = 0; i < 6; i++)
			{
				times[i] = new int[3];
				for (int j = 0; j < 3; j++)
					times[i][j] = dIn.readInt();
			}
			language = dIn.readUTF();
			return true;
		}
		catch (Exception err) { System.out.println("error in load prefs"); }
		finally { try { if (rs != null) rs.closeRecordStore(); } catch (Exception err) { } }
		return false;
	}
}
