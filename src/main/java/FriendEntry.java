public class FriendEntry
{
	public String uin = null;

	public long uinValue = 0L;

	public String rawText = null;

	public short groupIndex = 0;

	public short flags = 0;

	/**
	 * A uin that is not numeric gives a uinValue of 0 and is logged, while rawText keeps the text.
	 */
	public FriendEntry(String uin)
	{
		this.uin = uin;

		try
		{
			this.uinValue = Long.parseLong(this.uin);
		} catch (NumberFormatException e) {
			this.uinValue = 0L;

			StoreUtil.logMessage("error in friendrecord-FriendRecordItem:wrong numberformat");

			StoreUtil.logError(e);
		}

		this.rawText = uin;
	}
}
