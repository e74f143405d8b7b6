package tv.dalbenia.android.model;

/**
 * Keys of the stored information about one program.
 */
public enum ProgramColumns {
	/**
	 * _id matches the row ID column name Android cursors expect.
	 */
	_id,
	epgId,
	pvrId,
	date,
	channelKey,
	name,
	shortDescription,
	startTimestamp,
	timeShiftEnabled,
	endTimestamp,
	npvrEnabled,
	recorded
}
