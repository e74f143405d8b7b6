/*
 * Applies parental-lock settings to lists of movie entities and decides for each one whether it is
 * locked, using its own flag, its audience level against a configured level, or its channel's
 * flag. The filter methods either remove locked entries from the list or mark them as coming from
 * a locked channel. removeEntitiesFromLockedChannels later drops the marked entries.
 */
package tv.dalbenia.android.core;

import android.content.Context;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.dalbenia.android.api.model.AudienceEnum;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;

public class ParentalControl {

	/**
	 * Changes the list only when hiding is chosen, the lock is locked and the listing audience
	 * filter is on; otherwise it returns untouched. Entities that checkEntity flags are removed
	 * through the iterator, so the list must support Iterator.remove.
	 */
	public static void filterEntities(Context context, List<MovieEntity> entities) {
		if (entities == null) {
			DebugLog.i("ParentalControl.filterEntities() - entities are NULL!");
			return;
		}

		final AppSettingsService prefs = SL.get(context, AppSettingsService.class);
		boolean hideAdult = prefs.getParentalDontShowLocksHideEntirely();

		if (!hideAdult || !prefs.isParentalLockLocked() || !prefs.isListingAudienceFilterActive()) {
			return;
		}

		Iterator<MovieEntity> iter = entities.iterator();
		while (iter.hasNext()) {
			MovieEntity e = iter.next();
			if (checkEntity(context, e)) {
				if (hideAdult) {
					iter.remove();
				} else {
					e.setFromLockedChannel(true);
				}
			}
		}
	}

	/**
	 * Applies only while the lock is locked and ignores the audience-filter setting. PVR programs
	 * that checkEntity flags are removed whatever the hide setting is. Other entities are judged
	 * only by whether their channelKey is in the locked-channel list: they are removed when hiding
	 * is chosen and marked otherwise.
	 */
	public static void filterEntitiesSimple(Context context, List<MovieEntity> entities) {
		final ArrayList<String> lockedChannels = SL.get(context, ChannelInfoService.class).getLockedChannels();
		if (entities == null)
			return;

		final AppSettingsService prefs = SL.get(context, AppSettingsService.class);
		boolean hideAdult = prefs.getParentalDontShowLocksHideEntirely();

		Iterator<MovieEntity> iter = entities.iterator();
		while (iter.hasNext()) {
			MovieEntity e = iter.next();
			if (!prefs.isParentalLockLocked()) {
				continue;
			}

			if (e.isPvrProgram() && checkEntity(context, e)) {
				iter.remove();
				continue;
			}

			if (lockedChannels.size() <= 0) {
				continue;
			}

			if (lockedChannels.contains(e.channelKey)) {
				if (hideAdult) {
					iter.remove();
				} else {
					e.setFromLockedChannel(true);
				}
			}
		}
	}

	/**
	 * Removes only entities that filterEntitiesSimple marked, and only while the lock is locked;
	 * when it is unlocked the marks stay but nothing is removed.
	 */
	public static void removeEntitiesFromLockedChannels(Context context, List<MovieEntity> entities) {
		final AppSettingsService prefs = SL.get(context, AppSettingsService.class);
		if (prefs.isParentalLockLocked()) {
			Iterator<MovieEntity> iter = entities.iterator();
			while (iter.hasNext()) {
				MovieEntity e = iter.next();
				if (e.isFromLockedChannel()) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * Check if entity has audience level higher than acceptable playback audience level so the playback is locked
	 *
	 * @param context 	 application context
	 * @param movieEntity EPG item
	 * @return true if locked, false if not locked
	 */
	public static boolean checkEntityForPlay(Context context, MovieEntity movieEntity) {
		return checkEntity(context, movieEntity, true);
	}

	public static boolean checkEntity(Context context, MovieEntity movieEntity) {
		return checkEntity(context, movieEntity, false);
	}

	/**
	 * Returns true (locked) when the entity's parentalControl flag is true, when its audience
	 * ranks above the configured level, when its audience name is not an AudienceEnum constant,
	 * or, for entities with no audience, when its channel is flagged. Every other path reaches
	 * false.
	 */
	private static boolean checkEntity(Context context, MovieEntity movieEntity, boolean play) {
		boolean result = true;
		if (movieEntity.parentalControl == null || !movieEntity.parentalControl) {
			if (movieEntity.audience != null) {
				AppSettingsService s = SL.get(context, AppSettingsService.class);
				AudienceEnum audience;
				if (play) {
					audience = s.getParentalPlaybackAudienceEnum();
				} else {
					audience = s.getParentalListingAudienceEnum();
				}
				if (audience != null) {
					try {
						// Ranking uses enum ordinals: an entity audience at ordinal 3 against a
						// configured ordinal 2 is locked, while equal ordinals pass. A null
						// configured level skips the comparison and leaves the entity unlocked.
						if (AudienceEnum.valueOf(movieEntity.audience).ordinal() > audience.ordinal()) {
							return result;
						}
					} catch (IllegalArgumentException e) {
						DebugLog.wtf("ParentalControl.checkEntity() - found non existing audience level: " + movieEntity.audience);
						return result;
					}
				}
			} else {
				// An entity with no audience uses its channel's flag, and an unknown channel
				// leaves it unlocked.
				if (movieEntity.channelKey != null) {
					ChannelInfoService chIS = SL.get(context, ChannelInfoService.class);
					if (chIS != null && chIS.getChannel(movieEntity.channelKey) != null && chIS.getChannel(movieEntity.channelKey).parentalControl) {
						return result;
					}
				}

			}
			result = false;
		}
		return result;
	}

}
