/*
 * Holds quest definitions read from a data stream into a static table indexed by id, and formats
 * each quest's description and rewards as text with | between the parts. Of all the fields,
 * progress is the only one SaveSlots writes to and reads from save records. A reward slot still
 * set to NULL_SHORT is treated as absent.
 */
import java.io.DataInputStream;

public final class Task
{
	// Marks a reward slot that is not set
	private static final short NULL_SHORT = -32768;
	
	public String title;
	
	public String description;
	
	public short rewardType1 = NULL_SHORT;
	
	public short rewardValue1;
	
	public short rewardType2 = NULL_SHORT;
	
	public short rewardValue2;
	
	public short rewardItem = NULL_SHORT;
	
	public short rewardItemCount;
	
	public short rewardAlt = NULL_SHORT;
	
	public short rewardAltCount;
	
	public short progress;
	
	public static String briefLabel = "任务简介:";
	
	public static String rewardLabel = "任务奖励:";
	
	public final String describeRewards()
	{
		StringBuffer buffer = new StringBuffer();
		// A stat reward prints a label chosen by its type, then its value. A type outside the
		// switch prints only the value.
		if (rewardType1 != NULL_SHORT)
		{
			switch (rewardType1)
			{
				case 9:
					buffer.append("经验值+");
					break;
				case 10:
					buffer.append("金钱+");
					break;
				case 2:
					buffer.append("生命值+");
					break;
				case 3:
					buffer.append("最大生命值+");
					break;
				case 4:
					buffer.append("体力值+");
					break;
				case 5:
					buffer.append("最大体力值+");
					break;
				case 0:
					buffer.append("等级+");
					break;
			}
			buffer.append(rewardValue1 + "|");
		}
		if (rewardType2 != NULL_SHORT)
		{
			switch (rewardType2)
			{
				case 9:
					buffer.append("经验值+");
					break;
				case 10:
					buffer.append("金钱+");
					break;
				case 2:
					buffer.append("生命值+");
					break;
				case 3:
					buffer.append("最大生命值+");
					break;
				case 4:
					buffer.append("体力值+");
					break;
				case 5:
					buffer.append("最大体力值+");
					break;

				case 0:
					buffer.append("等级+");
					break;
			}
			buffer.append(rewardValue2 + "|");
		}
		// Item rewards print as name * count, and each part ends with |.
		if (rewardItem != NULL_SHORT)
		{
			buffer.append(Actor2.create((short)1, rewardItem).getName());
			buffer.append(" * ");
			buffer.append(rewardItemCount);
			buffer.append("|");
		}
		if (rewardAlt != NULL_SHORT)
		{
			buffer.append(Actor2.create((short)0, rewardAlt).getName());
			buffer.append(" * ");
			buffer.append(rewardAltCount);
			buffer.append("|");
		}
		// When there are no rewards, the no-reward text is used instead. trim removes only
		// whitespace at the ends, so a trailing | is kept.
		if (buffer.length() == 0)
		{
			buffer.append("没有奖励!");
		}
		return buffer.toString().trim();
	}
	
	public static int currentId = -1;
	
	public final String describeAll()
	{
		StringBuffer buffer = new StringBuffer();
		// Joins the brief label, the description, the reward label and the reward list, each
		// separated by |.
		buffer.append(briefLabel + "|");
		buffer.append(description + "|");
		buffer.append(rewardLabel + "|");
		buffer.append(describeRewards());
		return buffer.toString();
	}
	
	/**
	 * Ids are read as bytes, so only indices 0 to 126 can be filled.
	 */
	public static Task[] tasks = new Task[127];
	
	public static final void loadTasks(DataInputStream input)
		throws Exception
	{
		// Reads a short count, then for each record: a byte id, a skipped byte, the title, the
		// description and two skipped strings. Four optional rewards follow, each after a flag
		// byte where 1 means present. A negative id throws, and a repeated id replaces the earlier
		// task.
		short count = input.readShort();
		for (int index = 0; index < count; ++index)
		{
			byte id = input.readByte();
			input.readByte();
			Task task = (tasks[id] = new Task());
			task.title = input.readUTF();
			task.description = input.readUTF();
			input.readUTF();
			input.readUTF();
			if (input.readByte() == 1)
			{
				// Each stat reward has an unused byte between its type and its value.
				task.rewardType1 = input.readShort();
				input.readByte();
				task.rewardValue1 = input.readShort();
			}
			if (input.readByte() == 1)
			{
				task.rewardType2 = input.readShort();
				input.readByte();
				task.rewardValue2 = input.readShort();
			}
			if (input.readByte() == 1)
			{
				task.rewardItem = input.readShort();
				task.rewardItemCount = input.readShort();
			}
			if (input.readByte() == 1)
			{
				task.rewardAlt = input.readShort();
				task.rewardAltCount = input.readShort();
			}
		}
	}
	
	public Task()
	{
		rewardAlt = NULL_SHORT;
	}
}
