public class FriendEntry
{
	public String number = null;

	public long uin = 0L;

	public String remark = null;

	public short status = 0;

	public short face = 0;

	/**
	 * A uin that is not numeric gives a uin of 0 and is logged, while remark keeps the text.
	 */
	public FriendEntry(String uin)
	{
		this.number = uin;

		try
		{
			this.uin = Long.parseLong(this.number);
		} catch (NumberFormatException e) {
			this.uin = 0L;

			StoreUtil.logMessage("error in friendrecord-FriendRecordItem:wrong numberformat");

			StoreUtil.logError(e);
		}

		this.remark = uin;
	}
}
