/*
 * Saves and loads game state in record stores, with one record per save slot. RMS_SJL_ROL holds
 * the player character, RMS_SJL_SEN holds the map, current task, flags and task progress,
 * RMS_SJL_PUB holds the warehouse entries, and RMS_SJL_CFG holds an empty record. saveStore runs
 * serializeStore to build the bytes, and writeRecord stores them under a record id equal to the
 * slot. loadStore reads them back through readRecord and rebuilds state in deserializeStore. Each
 * store is read in the order it was written, so the writer and the reader must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.rms.RecordStore;

public final class SaveSlots
{
	public static PlayerCharacter[] slots = new PlayerCharacter[3];
	
	public static String[] slotStatus = null;
	
	public static byte defaultSlot = 1;
	
	/**
	 * Slot numbers are 1-based. The slot is marked unused in memory, and its ROL and SEN records
	 * are overwritten with a single byte. loadStore treats a record of one byte or less as empty.
	 * The stores are opened without create, so a store that is missing is not made.
	 */
	public static final void deleteSlot(int slot)
	{
		RecordStore store = null;
		try
		{
			slotStatus[slot - 1] = "此存档尚未使用!";
			slots[slot - 1] = null;
			if ((store = RecordStore.openRecordStore("RMS_SJL_ROL", false)) != null)
			{
				byte[] blank = new byte[1];
				store.setRecord(slot, blank, 0, 1);
			}
			store.closeRecordStore();
			if ((store = RecordStore.openRecordStore("RMS_SJL_SEN", false)) != null)
			{
				byte[] blank = new byte[1];
				store.setRecord(slot, blank, 0, 1);
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			// a missing store leaves nothing to clear; one whose record is missing is closed
			closeAfterFailure(store);
		}
	}
	
	/** Closes a store that a failed call left open; one that never opened is passed over. */
	private static void closeAfterFailure(RecordStore store)
	{
		try
		{
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Writes the named store's fields into out and returns what bytes has collected. RMS_SJL_CFG
	 * returns an empty array because nothing is written to it, and any unknown name returns null.
	 */
	private static byte[] serializeStore(String storeName, int slot, ByteArrayOutputStream bytes, DataOutputStream out)
		throws Exception
	{
		if (storeName.equals("RMS_SJL_ROL"))
		{
			out.writeInt(Game.player.experience);
			out.writeInt(Game.player.maxExperience);
			out.writeInt(Game.player.score);
			out.writeInt(Game.player.playTime);
			// Each array is written after its length as an int, which the loader uses to size or
			// bound its reads.
			out.writeInt(Game.player.stats.length);
			for (int i = 0; i < Game.player.stats.length; ++i)
			{
				out.writeShort(Game.player.stats[i]);
			}
			// Each collection is written as a count followed by its values. Keys are not stored,
			// because the loader rebuilds them from each item's uid.
			Enumeration equippedKeys = Game.player.equipped.keys();
			out.writeInt(Game.player.equipped.size());
			while (equippedKeys.hasMoreElements())
			{
				Actor2 actor;
				// Equipped items store both arrays; bag items below store only data, and the
				// loader reads them the same way.
				Collision.writeArray((actor = (Actor2)Game.player.equipped.get(equippedKeys.nextElement())).data, out);
				Collision.writeArray(actor.bonuses, out);
			}
			Enumeration bagKeys = Game.player.bag.keys();
			out.writeInt(Game.player.bag.size());
			while (bagKeys.hasMoreElements())
			{
				Collision.writeArray(((Actor2)Game.player.bag.get(bagKeys.nextElement())).data, out);
			}
			out.writeInt(Game.player.skills.length);
			// Six fields are written per skill, in the same order deserializeStore reads them
			// back.
			for (int i = 0; i < Game.player.skills.length; ++i)
			{
				SkillLevel skill = Game.player.skills[i];
				out.writeShort(skill.level);
				out.writeShort(skill.activeCount);
				out.writeBoolean(skill.enabled);
				out.writeShort(skill.pendingCost);
				out.writeShort(skill.limit);
				out.writeShort(skill.maxValue);
			}
			out.writeInt(Game.player.state.length);
			for (int i = 0; i < Game.player.state.length; ++i)
			{
				out.writeShort(Game.player.state[i]);
			}
			out.writeInt(Game.player.statValues.length);
			for (int i = 0; i < Game.player.statValues.length; ++i)
			{
				out.writeShort(Game.player.statValues[i]);
			}
			out.writeInt(Game.player.statBonuses.length);
			for (int i = 0; i < Game.player.statBonuses.length; ++i)
			{
				out.writeShort(Game.player.statBonuses[i]);
			}
			Enumeration summonKeys = Game.player.summons.keys();
			out.writeInt(Game.player.nextId);
			out.writeInt(Game.player.summons.size());
			while (summonKeys.hasMoreElements())
			{
				String key = (String)summonKeys.nextElement();
				Monster2 summon = (Monster2)Game.player.summons.get(key);
				// Summon keys are parsed as ints, so a key that is not numeric throws. saveStore
				// then returns false without writing the record.
				out.writeInt(Integer.parseInt(key));
				Collision.writeArray(summon.state, out);
				Collision.writeArray(summon.stats, out);
				out.writeInt(summon.buffActive.length);
				for (int i = 0; i < summon.buffActive.length; ++i)
				{
					out.writeBoolean(summon.buffActive[i]);
				}
			}
			// The mount is saved by its petId, which the loader uses to find the mount among the
			// summons; 0 is written when there is none.
			if (Game.player.mount != null)
			{
				out.writeInt(Game.player.mount.petId);
			}
			else
			{
				out.writeInt(0);
			}
			// No count is written for the key-code arrays. The loader relies on the skillKeyCodes
			// length of a new PlayerCharacter matching this one.
			for (int i = 0; i < Game.player.skillKeyCodes.length; ++i)
			{
				Collision.writeArray(Game.player.skillKeyCodes[i], out);
			}
			// The global aggression and sound settings are saved in each player record and
			// restored whenever that record is loaded.
			out.writeBoolean(Monster2.aggressive);
			out.writeBoolean(Game.soundOn);
			// The achievement arrays have fixed sizes of 5 and 15, with no length prefix.
			for (int i = 0; i < 5; ++i)
			{
				out.writeInt(Game.player.achievementProgress[i]);
			}
			for (int i = 0; i < 15; ++i)
			{
				out.writeBoolean(Game.player.achievementReached[i]);
				out.writeBoolean(Game.player.achievementRewarded[i]);
			}
			return bytes.toByteArray();
		}
		if (storeName.equals("RMS_SJL_SEN"))
		{
			out.writeByte(Game.mapIndex);
			out.writeInt(Game.currentTask);
			out.writeInt(100);
			for (int i = 0; i < 100; ++i)
			{
				out.writeShort(Game.flags[i]);
			}
			out.writeInt(Task.tasks.length);
			// A null task is skipped without writing anything, but the count still includes it.
			// The loader skips the same indices, so the record matches only while the same task
			// table is loaded.
			for (int i = 0; i < Task.tasks.length; ++i)
			{
				if (Task.tasks[i] != null)
				{
					out.writeShort(Task.tasks[i].progress);
				}
			}
			// Saving this store also makes the current player the slot's character and refreshes
			// that slot's label.
			slots[slot - 1] = Game.player;
			describeSlot((byte)slot);
			return bytes.toByteArray();
		}
		if (storeName.equals("RMS_SJL_PUB"))
		{
			// Pending entries save only their data array, while entries by id save both data and
			// bonuses.
			Enumeration keys = MenuScreen.pendingEntries.keys();
			out.writeInt(MenuScreen.pendingEntries.size());
			while (keys.hasMoreElements())
			{
				Collision.writeArray(((Actor2)MenuScreen.pendingEntries.get(keys.nextElement())).data, out);
			}
			keys = MenuScreen.entriesById.keys();
			out.writeInt(MenuScreen.entriesById.size());
			while (keys.hasMoreElements())
			{
				Actor2 entry;
				Collision.writeArray((entry = (Actor2)MenuScreen.entriesById.get(keys.nextElement())).data, out);
				Collision.writeArray(entry.bonuses, out);
			}
			return bytes.toByteArray();
		}
		byte[] result;
		if (storeName.equals("RMS_SJL_CFG"))
		{
			result = bytes.toByteArray();
		}
		else
		{
			result = null;
		}
		return result;
	}
	
	/**
	 * Reads fields in the order serializeStore wrote them. ROL builds a new PlayerCharacter in
	 * slots, while SEN and PUB overwrite global game and menu state. Every path returns true.
	 */
	private static boolean deserializeStore(String storeName, int slot, DataInputStream in)
		throws Exception
	{
		if (storeName.equals("RMS_SJL_ROL"))
		{
			int index = slot - 1;
			slots[index] = null;
			slots[index] = new PlayerCharacter();
			slots[index].experience = in.readInt();
			slots[index].maxExperience = in.readInt();
			slots[index].score = in.readInt();
			slots[index].playTime = in.readInt();
			int statCount = in.readInt();
			// stats is allocated only when the new character left it null. Otherwise the existing
			// array is filled, so statCount must fit its length or the read throws.
			if (slots[index].stats == null)
			{
				slots[index].stats = new short[statCount];
			}
			for (int i = 0; i < statCount; ++i)
			{
				slots[index].stats[i] = in.readShort();
			}
			int equippedCount = in.readInt();
			for (int i = 0; i < equippedCount; ++i)
			{
				Actor2 actor;
				(actor = new Actor2()).data = Collision.readArray(in);
				actor.bonuses = Collision.readArray(in);
				slots[index].equipped.put(actor.getUid() + "", actor);
			}
			int bagCount = in.readInt();
			for (int i = 0; i < bagCount; ++i)
			{
				Actor2 actor;
				(actor = new Actor2()).data = Collision.readArray(in);
				slots[index].bag.put(actor.getUid() + "", actor);
			}
			int skillCount = in.readInt();
			for (int i = 0; i < skillCount; ++i)
			{
				SkillLevel skill;
				(skill = new SkillLevel(i)).level = in.readShort();
				skill.activeCount = in.readShort();
				skill.enabled = in.readBoolean();
				skill.pendingCost = in.readShort();
				skill.limit = in.readShort();
				skill.maxValue = in.readShort();
				// Loaded skills go into the existing skills array, so skillCount must not exceed
				// its length.
				slots[index].skills[i] = skill;
			}
			int stateCount = in.readInt();
			slots[index].state = new short[stateCount];
			for (int i = 0; i < stateCount; ++i)
			{
				slots[index].state[i] = in.readShort();
			}
			int valueCount = in.readInt();
			slots[index].statValues = new short[valueCount];
			for (int i = 0; i < valueCount; ++i)
			{
				slots[index].statValues[i] = in.readShort();
			}
			int bonusCount = in.readInt();
			slots[index].statBonuses = new short[bonusCount];
			for (int i = 0; i < bonusCount; ++i)
			{
				slots[index].statBonuses[i] = in.readShort();
			}
			slots[index].nextId = in.readInt();
			int summonCount = in.readInt();
			for (int i = 0; i < summonCount; ++i)
			{
				int summonId = in.readInt();
				Monster2 summon;
				(summon = new Monster2()).petId = summonId;
				summon.state = Collision.readArray(in);
				summon.stats = Collision.readArray(in);
				int buffCount = in.readInt();
				for (int j = 0; j < buffCount; ++j)
				{
					summon.buffActive[j] = in.readBoolean();
				}
				slots[index].summons.put(summonId + "", summon);
			}
			int mountId = in.readInt();
			// The mount is the same object as the summon saved under the written petId, not a
			// separate copy.
			slots[index].mount = (Monster2)slots[index].summons.get(String.valueOf(mountId));
			for (int i = 0; i < slots[index].skillKeyCodes.length; ++i)
			{
				slots[index].skillKeyCodes[i] = Collision.readIntArray(in);
			}
			Monster2.aggressive = in.readBoolean();
			Game.soundOn = in.readBoolean();
			for (int i = 0; i < 5; ++i)
			{
				slots[index].achievementProgress[i] = in.readInt();
			}
			for (int i = 0; i < 15; ++i)
			{
				slots[index].achievementReached[i] = in.readBoolean();
				slots[index].achievementRewarded[i] = in.readBoolean();
			}
			return true;
		}
		if (storeName.equals("RMS_SJL_SEN"))
		{
			Game.mapIndex = in.readByte();
			Game.currentTask = in.readInt();
			// A positive saved task is resumed: it becomes the current id, and taskPhase and
			// taskStep are set to fixed values.
			if (Game.currentTask > 0)
			{
				Task.currentId = Game.currentTask;
				Game.taskPhase = 2;
				Game.taskStep = 194;
			}
			int flagCount = in.readInt();
			// The flag count comes from the record and must fit within Game.flags.
			for (int i = 0; i < flagCount; ++i)
			{
				Game.flags[i] = in.readShort();
			}
			int taskCount = in.readInt();
			for (int i = 0; i < taskCount; ++i)
			{
				if (Task.tasks[i] != null)
				{
					Task.tasks[i].progress = in.readShort();
				}
			}
			return true;
		}
		if (storeName.equals("RMS_SJL_PUB"))
		{
			// the saved warehouse replaces the one in memory, which may hold unsaved deposits
			MenuScreen.pendingEntries.clear();
			MenuScreen.entriesById.clear();
			int pendingCount;
			// A count of zero or less skips the loop, which leaves the cleared collections empty.
			if ((pendingCount = in.readInt()) > 0)
			{
				for (int i = 0; i < pendingCount; ++i)
				{
					Actor2 entry;
					(entry = new Actor2()).data = Collision.readArray(in);
					MenuScreen.pendingEntries.put(entry.getUid() + "", entry);
				}
			}
			int entryCount;
			if ((entryCount = in.readInt()) > 0)
			{
				for (int i = 0; i < entryCount; ++i)
				{
					Actor2 entry;
					(entry = new Actor2()).data = Collision.readArray(in);
					entry.bonuses = Collision.readArray(in);
					MenuScreen.entriesById.put(entry.getUid() + "", entry);
				}
				return true;
			}
		}
		else if (storeName.equals("RMS_SJL_CFG"))
		{
			;
		}
		return true;
	}
	
	/**
	 * Returns false when the record is missing, when it is a one-byte placeholder, or when parsing
	 * throws. A failed parse can leave state partly replaced, because deserializeStore writes as
	 * it reads.
	 */
	public static final boolean loadStore(String storeName, int slot)
	{
		try
		{
			byte[] record;
			if ((record = readRecord(storeName, slot)) == null || record.length <= 1)
			{
				return false;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			deserializeStore(storeName, slot, in);
			in.close();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Opening with create set to true makes an empty store if none exists. Asking for a slot
	 * beyond the record count gives null.
	 */
	private static byte[] readRecord(String storeName, int slot)
	{
		RecordStore store = null;
		try
		{
			byte[] record;
			if ((store = RecordStore.openRecordStore(storeName, true)) == null || store.getNumRecords() < slot)
			{
				if (store != null) store.closeRecordStore();
				return null;
			}
			record = store.getRecord(slot);
			store.closeRecordStore();
			return record;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The label shows stats[0] of the slot's character, or the unused text when the slot is empty.
	 * slotStatus must already be allocated before this is called.
	 */
	public static final void describeSlot(byte slot)
	{
		int index = slot - 1;
		if (slots[index] == null)
		{
			slotStatus[slot - 1] = "存档尚未使用!";
			return;
		}
		slotStatus[slot - 1] = new StringBuffer().append("记录：等级:").append(slots[index].stats[0]).toString();
	}
	
	/**
	 * Allocates the labels once, then reloads the characters from ROL records 1 to 3 and labels
	 * each one. A slot whose record is missing or blank keeps whatever character slots already
	 * held. PUB is reloaded from record 1 on every pass.
	 */
	public static final void refreshSlots()
	{
		if (slotStatus == null)
		{
			slotStatus = new String[3];
		}
		for (int index = 0; index < 3; ++index)
		{
			loadStore("RMS_SJL_ROL", 1 + index);
			loadStore("RMS_SJL_PUB", 1);
			if (slots[index] == null)
			{
				slotStatus[index] = "存档尚未使用!";
			}
			else
			{
				StringBuffer buffer;
				(buffer = new StringBuffer()).append("记录：阿龙等级:");
				buffer.append(slots[index].stats[0]);
				slotStatus[index] = buffer.toString();
			}
		}
	}
	
	/**
	 * Record ids start at 1 and grow in sequence, so padding up to the slot count makes the slot's
	 * id exist. For example, with one record and slot 3, two blanks are added and record 3 is then
	 * replaced.
	 */
	private static boolean writeRecord(String storeName, int slot, byte[] data)
	{
		RecordStore store = null;
		try
		{
			if ((store = RecordStore.openRecordStore(storeName, true)) == null)
			{
				return false;
			}
			// pad the store with placeholder records up to the slot
			while (store.getNumRecords() < slot)
			{
				byte[] blank = new byte[1];
				store.addRecord(blank, 0, 1);
			}
			store.setRecord(slot, data, 0, data.length);
			store.closeRecordStore();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			closeAfterFailure(store);
			return false;
		}
	}
	
	/**
	 * Returns the result of writeRecord, or false when serializing throws.
	 */
	public static final boolean saveStore(String storeName, int slot)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			byte[] data = serializeStore(storeName, slot, bytes, out);
			boolean written = writeRecord(storeName, slot, data);
			bytes.close();
			return written;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
