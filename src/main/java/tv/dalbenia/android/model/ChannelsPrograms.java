package tv.dalbenia.android.model;

import android.util.SparseArray;

import java.util.ArrayList;

import tv.dalbenia.android.api.model.MovieEntity;

/**
 * Channels and its programs.
 */
public class ChannelsPrograms {

	/**
	 * Table holding programs of channels. Key is position of the channel. Value is list of its programs.
	 */
	SparseArray<ArrayList<MovieEntity>> table = new SparseArray<ArrayList<MovieEntity>>();

	/**
	 * Gets list with the programs of the specified channel. Returns null if there are no programs stored for the channel.
	 *
	 * @param channelPosition
	 *            channel position.
	 * @return programs of the specified channel.
	 */
	public ArrayList<MovieEntity> getRow(int channelPosition) {

		// SparseArray.get returns null for a position never added, and for one emptied by
		// clearRow, so callers must handle null.
		try {
			return table.get(channelPosition);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Adds programs for one channel.
	 *
	 * @param channelPosition
	 *            channel position.
	 * @param bigPreviewImages
	 *            programs for one channel.
	 */
	public void addRow(int channelPosition, ArrayList<MovieEntity> bigPreviewImages) {

		// Replaces any row stored for this position. The list is stored by reference, so later
		// changes to it show through getRow.
		table.put(channelPosition, bigPreviewImages);
	}

	/**
	 * Clears programs for one channel.
	 *
	 * @param channelPosition
	 *            channel position.
	 */
	public void clearRow(int channelPosition) {

		// The key stays in the table mapped to null, so getRow reports this row the same way as a
		// missing one.
		table.put(channelPosition, null);
	}
}
