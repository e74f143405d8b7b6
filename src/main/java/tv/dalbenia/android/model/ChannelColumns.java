/*
 * Lists the keys of one channel's stored fields as enum constants; besides keys matching Channel
 * fields, it adds keys such as weight, purchased, originalLanguage, iptv and dvb that Channel
 * lacks.
 */
package tv.dalbenia.android.model;

/**
 * Keys of the stored information about one channel.
 */
public enum ChannelColumns {
    _id,
    channelId,
    channelKey,
    channelNumber,
    weight,
    purchased,
    parentalControl,
    channelName,
    originalLanguage,
    trailer,
    logo,
    timeShiftEnabled,
    startOverTvEnabled,
    pauseTvEnabled,
    liveTvPlayable,
    recordTvPlayable,
    npvrEnabled,
    npvrForStartedProgram,
    npvrForEndedProgram,
    epgStartOverlap,
    epgEndOverlap,
    storedMediaDuration,
    iptv,
    dvb,
    dvbChannelName,
    dvbChannelType
}
