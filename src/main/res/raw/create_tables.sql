CREATE TABLE IF NOT EXISTS channel (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    channelId INTEGER,
    channelKey TEXT,
    channelNumber INTEGER,
    weight INTEGER,
    purchased INTEGER DEFAULT 0,
    parentalControl INTEGER DEFAULT 0,
    channelName TEXT,
    originalLanguage TEXT,
    trailer INTEGER DEFAULT 0,
    logo TEXT,
    timeShiftEnabled INTEGER DEFAULT 0,
    startOverTvEnabled INTEGER DEFAULT 0,
    pauseTvEnabled INTEGER DEFAULT 0,
    liveTvPlayable INTEGER DEFAULT 0,
    recordTvPlayable INTEGER DEFAULT 0,
    npvrEnabled INTEGER DEFAULT 0,
    npvrForStartedProgram INTEGER DEFAULT 0,
    npvrForEndedProgram INTEGER DEFAULT 0,
    epgStartOverlap INTEGER DEFAULT 0,
    epgEndOverlap INTEGER DEFAULT 0,
    storedMediaDuration INTEGER DEFAULT 0,
    iptv INTEGER DEFAULT 0,
    dvb INTEGER DEFAULT 0,
    dvbChannelName TEXT,
    dvbChannelType TEXT
);
CREATE INDEX IF NOT EXISTS channel_key ON channel (channelKey);
CREATE TABLE IF NOT EXISTS program (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    epgId INTEGER,
    pvrId INTEGER,
    date TEXT,
    channelKey TEXT,
    name TEXT,
    shortDescription TEXT,
    startTimestamp INTEGER,
    timeShiftEnabled INTEGER DEFAULT 0,
    endTimestamp INTEGER,
    npvrEnabled INTEGER DEFAULT 0,
    recorded INTEGER DEFAULT 0
);
CREATE INDEX IF NOT EXISTS program_day ON program (date, channelKey);
CREATE INDEX IF NOT EXISTS program_epg ON program (epgId);
