/*
 * Wraps one writable SQLite database that holds a channel table and a program (EPG) table, and
 * gives the rest of the app typed reads and writes over them. The constructor opens the database
 * under a name taken from resources. Most reads check isClosed first and return null instead of a
 * cursor or map when the database is closed. Cursors are tagged with notification URIs from
 * Contract, and channel edits call notifyChange on those URIs. getProgramsListForChannel builds
 * one day's row of MovieEntity cells: stored programs come from getProgramsForDay, and gaps are
 * filled with placeholder cells from getEmptyCells or getTrailerRow in two-hour steps.
 */
package tv.dalbenia.android.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Pair;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.utils.IO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.core.DbOpenHelper;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.model.ChannelColumns;
import tv.dalbenia.android.model.ProgramColumns;

public class DbService {

	/**
	 * Static, so each new DbService overwrites it and every instance shares it; delete() passes
	 * this shared value to deleteDatabase.
	 */
	public static String DBName = null;
	private final Context mContext;
	private final SQLiteDatabase mDB;

	public DbService(Context context) {
		mContext = context;
		// The file name is the resource string plus ".db".
		DBName = context.getResources().getString(R.string.db_name) + ".db";
		DbOpenHelper oh = new DbOpenHelper(context, DBName);
		mDB = oh.getWritableDatabase();
		// The locale set here drives SQLite's LOCALIZED collation for this connection.
		mDB.setLocale(new Locale("cz_CZ"));
	}

	/**
	 * Update or add channel to database
	 *
	 * @param channelKey
	 * @param cv
	 */
	public void updateOrAddChannelItem(String channelKey, ContentValues cv) {
		// The key is written into cv so that the insert path also stores it. Update runs first; a
		// row is inserted only when no row matched the key, which gives one row per key.
		cv.put(ChannelColumns.channelKey.toString(), channelKey);
		try {
			int count = mDB.update("channel", cv, ChannelColumns.channelKey + " = ?", new String[]{channelKey});
			if (count == 0) {
				// insertOrThrow, unlike insert, raises SQLException on a constraint failure, so
				// the catch below logs it; the caller never sees the failure.
				mDB.insertOrThrow("channel", "_id", cv);
			}
		} catch (SQLException ex) {
			DebugLog.e("DbHelper: Update/Insert channel failed: " + ex.getMessage() + ", data: " + cv.toString());
		}

	}

	/**
	 * Gets all channels for program table
	 *
	 * @return Cursor -- Cursor to the channels table
	 */
	public Cursor getChannels() {
		Cursor c = null;
		String query = "SELECT * FROM channel ORDER BY " + ChannelColumns.channelNumber + " ASC";

		if (!isClosed()) {
			c = mDB.rawQuery(query, null);
			// Readers of this cursor get refreshed when truncateChannels notifies the same
			// channels URI.
			c.setNotificationUri(mContext.getContentResolver(), Contract.getUriChannels(mContext));
		}

		return c;
	}

	/**
	 * Loads channel information from local database. Values names are corresponding with channel information table fields.
	 *
	 * @return Map with channels information indexed by channel key
	 */
	public Map<String, Channel> getPurchasedChannelsMap() {
		Map<String, Channel> rv = new LinkedHashMap<String, Channel>();
		Cursor c = null;
		Channel item;

		if (isClosed()) {
			rv = null;
		} else {
			// This cursor is ordered by channelNumber, weight, key, and the LinkedHashMap keeps
			// that order for iteration.
			c = getPurchasedChannels(null, null);

			try {
				if (c.getCount() > 0) {
					int key = c.getColumnIndex(ChannelColumns.channelKey.toString());
					int id = c.getColumnIndex(ChannelColumns.channelId.toString());
					int name = c.getColumnIndex(ChannelColumns.channelName.toString());
					int logo = c.getColumnIndex(ChannelColumns.logo.toString());
					int parentalControl = c.getColumnIndex(ChannelColumns.parentalControl.toString());
					int timeShiftEnabled = c.getColumnIndex(ChannelColumns.timeShiftEnabled.toString());
					int startOverTvEnabled = c.getColumnIndex(ChannelColumns.startOverTvEnabled.toString());
					int pauseTvEnabled = c.getColumnIndex(ChannelColumns.pauseTvEnabled.toString());
					int liveTvPlayable = c.getColumnIndex(ChannelColumns.liveTvPlayable.toString());
					int recordTvPlayable = c.getColumnIndex(ChannelColumns.recordTvPlayable.toString());
					int trailerChannel = c.getColumnIndex(ChannelColumns.trailer.toString());
					int npvrEnabled = c.getColumnIndex(ChannelColumns.npvrEnabled.toString());
					int npvrForStartedProgram = c.getColumnIndex(ChannelColumns.npvrForStartedProgram.toString());
					int npvrForEndedProgram = c.getColumnIndex(ChannelColumns.npvrForEndedProgram.toString());
					int epgStartOverlap = c.getColumnIndex(ChannelColumns.epgStartOverlap.toString());
					int epgEndOverlap = c.getColumnIndex(ChannelColumns.epgEndOverlap.toString());
					int storedMediaDuration = c.getColumnIndex(ChannelColumns.storedMediaDuration.toString());
					int position = 0;
					// Logo columns hold a path relative to the configured images base URL; a row
					// with an empty logo leaves logoURL unset.
					String imagesUrl = SL.get(mContext, ConfigService.class).getImagesUrl();

					while (c.moveToNext()) {
						item = new Channel();
						item.channelKey = c.getString(key);
						item.channelId = c.getInt(id);
						item.name = c.getString(name);
						if (!TextUtils.isEmpty(c.getString(logo))) {
							item.logoURL = imagesUrl + c.getString(logo);
						}
						// Flags are stored as integers, and only the exact value 1 counts as true.
						item.parentalControl = c.getInt(parentalControl) == 1;
						item.timeShiftEnabled = c.getInt(timeShiftEnabled) == 1;
						item.startOverTvEnabled = c.getInt(startOverTvEnabled) == 1;
						item.pauseTvEnabled = c.getInt(pauseTvEnabled) == 1;
						item.liveTvPlayable = c.getInt(liveTvPlayable) == 1;
						item.recordTvPlayable = c.getInt(recordTvPlayable) == 1;
						item.trailerChannel = c.getInt(trailerChannel) == 1;
						item.npvrEnabled = c.getInt(npvrEnabled) == 1;
						item.npvrForStartedProgram = c.getInt(npvrForStartedProgram) == 1;
						item.npvrForEndedProgram = c.getInt(npvrForEndedProgram) == 1;
						item.epgStartOverlap = c.getInt(epgStartOverlap);
						item.epgEndOverlap = c.getInt(epgEndOverlap);
						item.storedMediaDuration = c.getInt(storedMediaDuration);
						// position is the 0-based index in display order, e.g. the third purchased
						// channel gets 2.
						item.position = position;
						position += 1;
						// If two rows share a key, the later row replaces the earlier entry, but
						// position has still advanced past both.
						rv.put(c.getString(key), item);
					}
				}
			} finally {
				IO.close(c);
			}
		}
		return rv;
	}

	/**
	 * Get rows in table that are locked by parental control
	 *
	 * @return ArrayList with keys of locked channels
	 */
	public ArrayList<String> getLockedChannels() {
		ArrayList<String> rv = new ArrayList<String>();
		Cursor c = null;
		// This query covers every channel row, not only purchased ones.
		String query = "SELECT * FROM channel WHERE " + ChannelColumns.parentalControl + "= 1";

		if (isClosed()) {
			rv = null;
		} else {
			c = mDB.rawQuery(query, null);
			c.setNotificationUri(mContext.getContentResolver(), Contract.getUriChannelsPurchased(mContext));
			try {
				if (c.getCount() > 0) {
					int key = c.getColumnIndex(ChannelColumns.channelKey.toString());
					while (c.moveToNext()) {
						rv.add(c.getString(key));
					}
				}
			} finally {
				IO.close(c);
			}
		}
		return rv;
	}

	/**
	 * Gets channels from channels database for program table
	 *
	 * @return Cursor -- Cursor to the channels appropriate table
	 */
	public Cursor getPurchasedChannels(String selection, String[] selectionArgs) {
		return getPurchasedChannels(selection, selectionArgs, null);
	}

	/**
	 * Gets channel list from local table.
	 *
	 * @param selection     Columns for where statement
	 * @param selectionArgs Values for where statement
	 * @param sortOrder     Column name for sorting (when empty, sorts by channelNumber, weight, key)
	 * @return Cursor pointing to channel table
	 */
	public Cursor getPurchasedChannels(String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		// selection is appended verbatim after AND, so it must use ? placeholders that match
		// selectionArgs in count and order.
		String query = "SELECT * FROM channel WHERE " + ChannelColumns.purchased + " = 1" + (TextUtils.isEmpty(selection) ? "" : " AND " + selection);
		if (TextUtils.isEmpty(sortOrder)) {
			// Default order is channelNumber, then weight, then key as a tie-breaker; a
			// caller-supplied sortOrder is inserted verbatim.
			query += " ORDER BY " + ChannelColumns.channelNumber + " ASC, " + ChannelColumns.weight + " ASC, " + ChannelColumns.channelKey + " ASC";
		} else {
			query += " ORDER BY " + sortOrder;
		}
		if (isClosed()) {
			c = null;
		} else {
			c = mDB.rawQuery(query, selectionArgs);
			c.setNotificationUri(mContext.getContentResolver(), Contract.getUriChannelsPurchased(mContext));
		}
		return c;
	}

	/**
	 * Update channel programNumber field after order of channels has been changed
	 */
	public void reindexChannelNumber() {
		long start = SystemClock.elapsedRealtime();
		// Reads purchased rows in the same order that getPurchasedChannels uses by default, so the
		// new numbers match the displayed order.
		String query =
				"SELECT " + ChannelColumns._id + "," + ChannelColumns.channelNumber
						+ " FROM channel"
						+ " WHERE " + ChannelColumns.purchased + " = 1"
						+ " ORDER BY " + ChannelColumns.channelNumber + " ASC, " + ChannelColumns.weight + " ASC, " + ChannelColumns.channelKey + " ASC";
		if (!isClosed()) {
			Cursor c = null;
			try {
				c = mDB.rawQuery(query, null);
				if (c.getCount() > 0) {
					c.moveToFirst();
					int first = c.getInt(1);
					c.moveToLast();
					int last = c.getInt(1);
					// numbering is already continuous from 1
					if (first == 1 && last == c.getCount()) {
						return;
					}
					// moveToLast moved the cursor, so it is reset to before the first row for the
					// loop.
					c.moveToPosition(-1);
					int channelNumber = 1;
					while (c.moveToNext()) {
						int id = c.getInt(0);
						// One UPDATE per row with no transaction of its own; callers can wrap it
						// in beginTransaction/commit/endTransaction. No change notification is
						// sent here.
						mDB.execSQL("UPDATE channel SET " + ChannelColumns.channelNumber + " =? WHERE " + ChannelColumns._id + " = ?", new String[]{"" + channelNumber, "" + id});
						channelNumber++;
					}
					DebugLog.v("DbService.reindexChannelNumber() - reindexing time: " + (SystemClock.elapsedRealtime() - start) + "ms");
				}
			} finally {
				IO.close(c);
			}
		}
	}

	/**
	 * Change for the channels position for channels order
	 *
	 * @param itemId
	 * @param from
	 * @param to
	 */
	public void changeChannelOrder(int itemId, int from, int to) {
		// from and to are 0-based positions, and the stored numbers are 1-based, so this assumes
		// numbering is continuous from 1, as reindexChannelNumber leaves it.
		int fromNumber = from + 1;
		int toNumber = to + 1;
		int direction = 1;
		int loop_start = toNumber;
		int loop_end = fromNumber - 1;
		int newChannelNumber = loop_start;
		// Moving up, from=4,to=1 gives numbers 5 and 2: rows 2..4 shift +1 to 3..5 and the item
		// takes 2. Moving down, from=1,to=4 gives 2 and 5: rows 3..5 shift -1 to 2..4 and the item
		// takes 5.
		if (fromNumber < toNumber) {
			direction = -1;
			loop_start = fromNumber + 1;
			loop_end = toNumber;
			newChannelNumber = loop_end;
		}
		// The shifted range never contains the moved item's own number, so the item is changed
		// only by the second UPDATE. This range is not limited to purchased rows.
		mDB.execSQL("UPDATE channel SET " + ChannelColumns.channelNumber + " = " + ChannelColumns.channelNumber + " + ? "
										+ " WHERE " + ChannelColumns.channelNumber + " >= ? AND " + ChannelColumns.channelNumber + " <= ?",
						new String[]{"" + direction, "" + loop_start, "" + loop_end});
		mDB.execSQL("UPDATE channel SET " + ChannelColumns.channelNumber + " = ?" + " WHERE " + ChannelColumns._id + " = ?",
						new String[]{"" + newChannelNumber, "" + itemId});
		// Notifies the purchased-channels URI so cursors from getPurchasedChannels and
		// getLockedChannels reload.
		mContext.getContentResolver().notifyChange(Contract.getUriChannelsPurchased(mContext), null);
	}

	/**
	 * Add new row into program table
	 *
	 * @param cv ContentValues with program data
	 */
	public void addNewProgramItem(ContentValues cv) {
		mDB.insert("program", "_id", cv);
	}

	/**
	 * Delete all data from channels table
	 */
	public void truncateChannels() {
		mDB.execSQL("DELETE FROM channel");
		mContext.getContentResolver().notifyChange(Contract.getUriChannels(mContext), null);
	}

	/**
	 * Truncates data from table program for selected channel
	 *
	 * @param desiredDay  The day
	 * @param channelKey Key of the channel
	 */
	public void truncateProgram(Time desiredDay, String channelKey) {
		// Deletes only rows whose date column equals the day formatted as %Y-%m-%d and whose
		// channel key matches.
		mDB.execSQL("DELETE FROM program WHERE" + getWhereForDesiredDayShow(desiredDay) + " AND " + ProgramColumns.channelKey + "=? ", new String[]{channelKey});
	}

	/**
	 * Check if for the desired day and channel key exists entry in local epg table.
	 *
	 * @param desiredDay
	 * @param channelKey
	 * @return True when exists at least one row
	 */
	public boolean isProgramForDay(Time desiredDay, String channelKey) {
		boolean result = false;
		// LIMIT 1 keeps the count at 0 or 1, so the check stops after the first match.
		String query = "SELECT _id FROM program WHERE" + getWhereForDesiredDayShow(desiredDay) + " AND " + ProgramColumns.channelKey + "=? LIMIT 1";
		if (!isClosed()) {
			Cursor c = null;
			try {
				c = mDB.rawQuery(query, new String[]{channelKey});
				result = c.getCount() > 0;
			} finally {
				IO.close(c);
			}
		}
		return result;
	}

	/**
	 * Returns EPG information for given day and channel key
	 *
	 * @param day        Time object
	 * @param channelKey EPG channel's key
	 * @return Array list with records from EPG data
	 */
	public ArrayList<MovieEntity> getProgramsListForChannel(Time day, String channelKey, boolean showProgram, boolean getDetail, boolean isProgramItem) {
		// format3339(true) gives the date-only form used in the date column. A copy of day is
		// passed only when showProgram is set, so the hour reset below never changes the caller's
		// Time. Without showProgram, aktualTime is null, and trailer rows and leading or trailing
		// padding are skipped.
		return getProgramsListForChannel(day.format3339(true), channelKey, showProgram, getDetail, isProgramItem, showProgram ? new Time(day) : null);
	}

	/**
	 * Returns EPG information for given day and channel key
	 *
	 * @param day        Date in format Y-m-d
	 * @param channelKey EPG channel's key
	 * @return Array list with records from EPG data
	 */
	public ArrayList<MovieEntity> getProgramsListForChannel(String day, String channelKey, boolean showProgram, boolean getDetail, boolean isProgramItem, Time aktualTime) {
		ArrayList<MovieEntity> listMe;
		if (aktualTime != null) {
			// Only the hour is zeroed; minutes and seconds of aktualTime stay as given.
			aktualTime.hour = 0;
		}

		// the EPG row spans from midnight up to 100799999 ms later
		if (showProgram) {
			// With showProgram the whole row is placeholder cells; aktualTime must then be
			// non-null.
			listMe = getEmptyCells(aktualTime.toMillis(true), aktualTime.toMillis(true) + 100799999L, channelKey, false, true);
		} else {
			Cursor c = getProgramsForDay(day, channelKey, getDetail);
			listMe = new ArrayList<MovieEntity>();

			if (c != null) {
				try {
					if (c.getCount() > 0) {
						int epgIdIndex = c.getColumnIndex(ProgramColumns.epgId.toString());
						int nameIndex = c.getColumnIndex(ProgramColumns.name.toString());
						int startIndex = c.getColumnIndex(ProgramColumns.startTimestamp.toString());
						int endIndex = c.getColumnIndex(ProgramColumns.endTimestamp.toString());
						int channelIndex = c.getColumnIndex(ProgramColumns.channelKey.toString());
						int pvrId = c.getColumnIndex(ProgramColumns.pvrId.toString());
						int timeShiftEnabled = c.getColumnIndex(ProgramColumns.timeShiftEnabled.toString());
						int nPvrEnabled = c.getColumnIndex(ProgramColumns.npvrEnabled.toString());
						int recorded = c.getColumnIndex(ProgramColumns.recorded.toString());
						int shortDescriptionIndex = c.getColumnIndex(ProgramColumns.shortDescription.toString());

						Channel channel = SL.get(mContext, ChannelInfoService.class).getChannel(channelKey);
						boolean trailerChannel = (channel == null) ? false : channel.trailerChannel;

						MovieEntity meBefore = null;

						// A trailer channel replaces stored programs with synthetic two-hour
						// cells. This branch is reached only when the cursor has at least one row.
						if (trailerChannel && aktualTime != null) {
							listMe.addAll(getTrailerRow(channelKey, aktualTime));
						} else {
							while (c.moveToNext()) {
								MovieEntity me = new MovieEntity();
								me.epgId = c.getInt(epgIdIndex);
								me.title = c.getString(nameIndex);
								// Stored timestamps are seconds; entities carry milliseconds.
								me.startTimestamp = c.getLong(startIndex) * 1000L;
								me.endTimestamp = c.getLong(endIndex) * 1000L;
								me.channelKey = c.getString(channelIndex);
								me.pvrProgramId = c.getInt(pvrId);
								me.timeShiftEnabled = c.getInt(timeShiftEnabled) == 1;
								me.npvrEnabled = c.getInt(nPvrEnabled) == 1;
								me.recordingState = c.getInt(recorded) == 1 ? MovieEntity.RECORDING_STATE_DONE : "";
								me.type = MovieEntity.TYPE_EPG;

								// Stored marker rows with epgId -3 or -4 are added as they are,
								// and they turn off gap filling for every later row of this day.
								if ((-3 == me.epgId) || (-4 == me.epgId)) {
									listMe.add(me);
									isProgramItem = false;
								}

								// The shortDescription column exists only when getDetail was
								// passed to getProgramsForDay; reading it otherwise would use
								// index -1.
								if (getDetail) {
									me.shortDescription = c.getString(shortDescriptionIndex);
								} else {
									me.shortDescription = "";
								}

								// Gaps between consecutive programs are filled only when over an
								// hour, with after=false. Before the first program, cells start at
								// aktualTime only if that program starts more than an hour later.
								if (isProgramItem) {
									if (meBefore != null) {
										listMe.addAll(getEmptyCells(meBefore.endTimestamp, me.startTimestamp, me.channelKey, false, false));
									} else if (aktualTime != null && ((me.startTimestamp - aktualTime.toMillis(true)) > 3600000L)) {
										listMe.addAll(getEmptyCells(aktualTime.toMillis(true), me.startTimestamp, me.channelKey, true, false));
									}
								}

								// Only positive ids are real programs; these become meBefore, so
								// gaps are measured from the last real program.
								if (me.epgId > 0) {
									listMe.add(me);
									meBefore = me;
								}
							}
						}

						if (aktualTime != null && meBefore != null) {
							// Pads from the last real program's end to the end of the 28-hour row.
							if (meBefore.endTimestamp < (aktualTime.toMillis(true) + 100799999L))
								listMe.addAll(getEmptyCells(meBefore.endTimestamp, aktualTime.toMillis(true) + 100799999L, meBefore.channelKey, true, false));
						}

					}
				} finally {
					IO.close(c);
				}
			}
		}

		return listMe;
	}

	/**
	 * Produces two-hour cells with epgId -4 from aktualTime onward. A full row has 14 cells
	 * starting at 0,2,...,26 h, and the last one ends 1 ms past the row end.
	 */
	public ArrayList<MovieEntity> getTrailerRow(String channelKey, Time aktualTime) {
		ArrayList<MovieEntity> listMe = new ArrayList<MovieEntity>();
		long actualStartTime = aktualTime.toMillis(true);
		do {
			MovieEntity me = new MovieEntity();
			me.epgId = -4;
			me.title = mContext.getResources().getString(R.string.epg_trailer_cell);
			me.startTimestamp = actualStartTime;
			me.endTimestamp = actualStartTime + 7200000L;
			me.channelKey = channelKey;
			me.pvrProgramId = 0;
			me.type = MovieEntity.TYPE_EPG;


			listMe.add(me);

			actualStartTime = actualStartTime + 7200000L;
		} while (!(actualStartTime >= (aktualTime.toMillis(true) + 100799999L)));

		return listMe;
	}

	/**
	 * epgId -1 marks the first cell of a gap and -3 the following ones. A cell that ends before
	 * emptyTo gets a title (the no-program-day text if enableAll, else the no-info text); the
	 * final, shorter cell gets an empty title.
	 */
	public ArrayList<MovieEntity> getEmptyCells(long emptyFrom, long emptyTo, String channelKey, boolean after, boolean enableAll) {
		ArrayList<MovieEntity> en = new ArrayList<MovieEntity>();
		// Gaps of an hour or less yield nothing unless after is set, in which case at least one
		// cell is made, even if its length is zero.
		if ((Math.abs(emptyTo - emptyFrom) > 3600000L) || after) {
			int k = 0;
			// split the gap into two-hour placeholder cells
			do {
				MovieEntity emptyMe = new MovieEntity();
				emptyMe.channelKey = channelKey;
				emptyMe.epgId = (k == 0) ? -1 : -3;
				emptyMe.startTimestamp = emptyFrom;
				emptyMe.pvrProgramId = 0;
				emptyMe.type = MovieEntity.TYPE_EPG;
				if ((emptyFrom + 7200000L) < emptyTo) {
					emptyMe.endTimestamp = emptyFrom + 7200000L;
					if (enableAll) {
						emptyMe.title = mContext.getResources().getString(R.string.epg_no_program_day);
					} else {
						emptyMe.title = mContext.getResources().getString(R.string.epg_no_program_info);
					}
				} else {
					emptyMe.endTimestamp = emptyTo;
					emptyMe.title = "";
				}

				en.add(emptyMe);
				emptyFrom = emptyFrom + 7200000L;
				k += 1;
			} while (!(emptyFrom >= emptyTo));
		}
		return en;
	}

	/**
	 * Returns EPG information for desired day and channel
	 *
	 * @param day
	 * @param channelKey
	 * @return Cursor to epg table
	 */
	public Cursor getProgramsForDay(String day, String channelKey, boolean getDetail) {
		Cursor c = null;

		// shortDescription is selected only on request, which keeps detail-free queries smaller.
		String fields = ProgramColumns._id + "," + ProgramColumns.epgId + ","
										+ ProgramColumns.pvrId + "," + ProgramColumns.name + ","
										+ ProgramColumns.channelKey + "," + ProgramColumns.startTimestamp + ","
										+ ProgramColumns.endTimestamp + "," + ProgramColumns.timeShiftEnabled + ","
										+ ProgramColumns.npvrEnabled + "," + ProgramColumns.recorded
										+ ((getDetail) ? "," + ProgramColumns.shortDescription : "");

		// The string overload escapes day with sqlEscapeString; channelKey is bound as an
		// argument.
		String query = "SELECT " + fields + " FROM program WHERE" + getWhereForDesiredDayShow(day) + " AND " + ProgramColumns.channelKey + "=? ";

		// Rows come back in insertion order, not start-time order, so gap filling relies on
		// programs having been inserted chronologically.
		query += "ORDER BY " + ProgramColumns._id + " ASC";

		if (isClosed()) {
			c = null;
		} else {
			c = mDB.rawQuery(query, new String[]{channelKey});
			// The URI is built from the day and channel, so only changes for that pair refresh
			// this cursor.
			c.setNotificationUri(mContext.getContentResolver(), Contract.buildProgramUri(mContext, day, channelKey));
		}
		return c;
	}

	/**
	 * Interface to load show data that are currently playing.
	 *
	 * @return Map with information about running epg items, channel's key is index
	 */
	public Map<String, Map<String, Object>> getCurrentlyPlayingPrograms() {
		Map<String, Map<String, Object>> rv = new HashMap<String, Map<String, Object>>();
		String[] columns = new String[]{
				ProgramColumns.epgId.toString(),
				ProgramColumns.pvrId.toString(),
				ProgramColumns.name.toString(),
				ProgramColumns.startTimestamp.toString(),
				ProgramColumns.endTimestamp.toString(),
				ProgramColumns.channelKey.toString()
		};
		// Seconds, to match the stored timestamps. A program is current when start <= now < end,
		// and only positive epgIds count, so placeholder markers are excluded.
		long ts = System.currentTimeMillis() / 1000;
		String where = ProgramColumns.startTimestamp + "<= " + ts + " AND " + ProgramColumns.endTimestamp + "> " + ts + " AND " + ProgramColumns.epgId + " > 0";
		Cursor c = null;
		Map<String, Object> item;

		if (isClosed()) {
			rv = null;
		} else {
			try {
				c = mDB.query("program", columns, where, null, null, null, null);
				if (c.getCount() > 0) {
					int epgIdIndex = c.getColumnIndex(ProgramColumns.epgId.toString());
					int nameIndex = c.getColumnIndex(ProgramColumns.name.toString());
					int startIndex = c.getColumnIndex(ProgramColumns.startTimestamp.toString());
					int endIndex = c.getColumnIndex(ProgramColumns.endTimestamp.toString());
					int channelIndex = c.getColumnIndex(ProgramColumns.channelKey.toString());


					while (c.moveToNext()) {
						item = new HashMap<String, Object>();
						item.put(ProgramColumns.epgId.toString(), c.getInt(epgIdIndex));
						item.put(ProgramColumns.name.toString(), c.getString(nameIndex));
						// Timestamps are read as int seconds and go into the map under their
						// column names. If a channel has overlapping current rows, the last row
						// read wins.
						item.put(ProgramColumns.startTimestamp.toString(), c.getInt(startIndex));
						item.put(ProgramColumns.endTimestamp.toString(), c.getInt(endIndex));
						rv.put(c.getString(channelIndex), item);
					}
				}
			} finally {
				IO.close(c);
			}
		}
		return rv;
	}

	/**
	 * Set recorded flag to false for all programs in table
	 */
	public void clearAllRecorderFlags() {
		if (!isClosed()) {
			ContentValues cv = new ContentValues();
			cv.put(ProgramColumns.recorded.toString(), 0);
			// A null where clause updates every program row.
			mDB.update("program", cv, null, null);
		}
	}

	/**
	 * Set recorded flag for the program with the given EPG id, inserting a row when none exists
	 *
	 * @param epgId    Program's EPG id
	 * @param pvrId    Program's PVR id
	 * @param recorded Recorded flag
	 */
	public void setRecorderFlag(int epgId, int pvrId, boolean recorded) {
		if (!isClosed()) {
			ContentValues cv = new ContentValues();
			cv.put(ProgramColumns.recorded.toString(), (recorded) ? 1 : 0);
			cv.put(ProgramColumns.pvrId.toString(), pvrId);
			// Updates by epgId, or inserts a row holding only recorded, pvrId and epgId. Such a
			// row has no date or channel key, so day-based queries will not return it.
			int count = mDB.update("program", cv, ProgramColumns.epgId + " = ?", new String[]{"" + epgId});
			if (count == 0) {
				cv.put(ProgramColumns.epgId.toString(), epgId);
				mDB.insert("program", "_id", cv);
			}
			DebugLog.v("DbService.setRecorderFlag(" + epgId + ", " + pvrId + ", " + recorded + ") - rsult: " + count);
		}
	}

	/**
	 * Load information about desired EPG id
	 *
	 * @param epgId EPG id
	 * @return Cursor to epg record. Null when desired epgId not found
	 */
	public Cursor getProgram(int epgId) {
		Cursor fc = null;
		String[] columns = new String[]{ProgramColumns.pvrId.toString(), ProgramColumns.recorded.toString()};
		// epgId is an int, so concatenating it yields a plain numeric literal.
		String where = ProgramColumns.epgId + " = " + epgId;

		if (!isClosed()) {
			// On a match the cursor is returned positioned on the first row, and the caller must
			// close it. When there is no match it is closed here and null is returned.
			Cursor c = mDB.query("program", columns, where, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				fc = c;
			} else {
				c.close();
			}
		}
		return fc;
	}

	/**
	 * Load EPG program based on given EPG Id and get pvr id and recorder flag
	 *
	 * @param epgId EPG id
	 * @return Null when program not found, Pair&lt;pvr_id, recorded&gt; when program found
	 */
	public Pair<Integer, Boolean> getProgramPvrIdAndRecorded(int epgId) {
		Cursor c = null;
		Pair<Integer, Boolean> result = null;
		try {
			// getProgram already positions the cursor, so values are read without moving it;
			// IO.close runs on both paths.
			c = getProgram(epgId);
			if (c != null) {
				result = new Pair<Integer, Boolean>(c.getInt(c.getColumnIndex(ProgramColumns.pvrId.toString())),
								(c.getInt(c.getColumnIndex(ProgramColumns.recorded.toString())) == 1));
			}
		} finally {
			IO.close(c);
		}
		return result;
	}

	public void close() {
		if (mDB == null) {
			return;
		}

		if (mDB.isOpen()) {
			mDB.close();
		}
	}

	public boolean isClosed() {
		return !((mDB != null) && mDB.isOpen());
	}

	public void delete() {
		// Uses the static DBName, which the most recently constructed instance set.
		close();
		if (DBName != null) {
			mContext.deleteDatabase(DBName);
		}
	}

	public boolean isOpen() {
		// Unlike isClosed, this dereferences mDB directly; the constructor always assigns mDB.
		return mDB.isOpen();
	}

	public void beginTransaction() {
		// Nested begins are ignored, so only one transaction level is ever open through this
		// class.
		if (isOpen() && !mDB.inTransaction()) {
			mDB.beginTransaction();
		}
	}

	public void endTransaction() {
		if (isOpen() && mDB.inTransaction()) {
			// SQLite commits at endTransaction only if commit() marked it successful first;
			// otherwise the work is rolled back. The order is beginTransaction, commit,
			// endTransaction.
			mDB.endTransaction();
		}
	}

	public void commit() {
		if (isOpen() && mDB.inTransaction()) {
			mDB.setTransactionSuccessful();
		}
	}

	private String getWhereForDesiredDayShow(Time desiredDay) {
		// The formatted date is quoted directly; %Y-%m-%d output contains no quotes.
		return " " + ProgramColumns.date + "= '" + desiredDay.format("%Y-%m-%d") + "'";
	}

	private String getWhereForDesiredDayShow(String desiredDay) {
		// Escaping wraps the caller's string in quotes and doubles any embedded quote.
		return " " + ProgramColumns.date + "= " + DatabaseUtils.sqlEscapeString(desiredDay);
	}
}
