/*
 * Models a player status snapshot that Jackson binds from JSON, with nested types for
 * capabilities, volume, playback state, flags, current media and parental control. Every class
 * ignores unknown JSON properties, so extra fields in a payload are dropped instead of failing the
 * read. All types implement Serializable, and only PlayerInfo and Capability pin a
 * serialVersionUID. Media is the one type that defines its own equality, and it compares by a
 * subset of its fields.
 */
package tv.dalbenia.android.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerInfo implements Serializable {

    /**
     * A fixed id keeps serialized forms readable after compatible field changes. Nested classes
     * without one get a computed id, which shifts whenever their fields change.
     */
    private static final long serialVersionUID = -8725357772092286571L;

    /**
     * Jackson binds these public fields by property name. A property missing from the JSON leaves
     * the Java default: null for objects, 0 for numbers, false for flags.
     */
    public Capability capability;
    public long timestamp;
    public boolean standbyMode;
    public String mode;
    public boolean pig;
    public Volume volume;
    public State state;
    public Flags flags;
    public Media media;
    /**
     * The info subtree is kept as a raw JSON tree rather than a typed object, so any shape the
     * sender puts there is accepted.
     */
    public JsonNode info;
    public ParentalControl parentalControl;

    @Override
    public String toString() {
        return "PlayerInfo2{" +
                "capability=" + capability +
                ", timestamp=" + timestamp +
                ", standbyMode=" + standbyMode +
                ", mode='" + mode + '\'' +
                ", pig=" + pig +
                ", volume=" + volume +
                ", state=" + state +
                ", flags=" + flags +
                ", media='" + media + '\'' +
                ", info=" + info +
                ", parentalControlIsLocked=" + parentalControl +
                '}';
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ParentalControl implements Serializable {
        public boolean isLocked;
        public boolean requiredPin;
        /**
         * channelParentalControl is a boxed Boolean, so a missing or null value stays null and
         * stays distinct from false. The two primitive flags read as false in that case.
         */
        public Boolean channelParentalControl;

        @Override
        public String toString() {
            return "ParentalControl{" +
                    "isLocked=" + isLocked +
                    ", requiredPin=" + requiredPin +
                    ", channelParentalControl=" + channelParentalControl +
                    '}';
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Media implements Serializable {
        public boolean beforeStopChannel;
        public String channelKey;
        public String channelType;
        /**
         * entityId is a primitive int, so a missing value reads as 0, and that 0 takes part in
         * equals and hashCode.
         */
        public int entityId;
        public String epgId;
        public String entityType;
        public String contentProvider;
        public String tv_beforeStopChannel;
        public boolean dvb;
        public String channelName;
        public String programName;
        public String programDescription;

        @Override
        public String toString() {
            return "Media{" +
                    "beforeStopChannel=" + beforeStopChannel +
                    ", channelKey='" + channelKey + '\'' +
                    ", channelType='" + channelType + '\'' +
                    ", epgId=" + epgId +
                    ", entityId=" + entityId +
                    ", entityType='" + entityType + '\'' +
                    ", contentProvider='" + contentProvider + '\'' +
                    ", tv_beforeStopChannel='" + tv_beforeStopChannel + '\'' +
                    ", dvb=" + dvb +
                    ", channelName='" + channelName + '\'' +
                    ", programName='" + programName + '\'' +
                    ", programDescription='" + programDescription + '\'' +
                    '}';
        }

        /**
         * Two Media are equal when channelKey, epgId, entityId, entityType and dvb all match, and
         * a null string matches only null. Names, descriptions, channelType, contentProvider and
         * both before-stop fields are ignored, so the same entity with refreshed program text
         * still compares equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The exact-class check means an instance of a Media subclass is never equal to a
            // plain Media.
            if (o == null || getClass() != o.getClass()) return false;

            Media media = (Media) o;

            // Both entityType values null passes this check. If one is null and the other is "x",
            // the method returns false.
            if (entityType != null ? !entityType.equals(media.entityType) : media.entityType != null)
                return false;
            if (entityId != media.entityId) return false;
            if (epgId != null ? !epgId.equals(media.epgId) : media.epgId != null)
                return false;
            if (dvb != media.dvb) return false;
            return channelKey != null ? channelKey.equals(media.channelKey) : media.channelKey == null;
        }

        /**
         * Mixes the five fields that equals compares with the usual 31 multiplier; a null string or
         * a false flag contributes 0.
         */
        @Override
        public int hashCode() {
            int result = channelKey != null ? channelKey.hashCode() : 0;
            result = 31 * result + (epgId != null ? epgId.hashCode() : 0);
            result = 31 * result + entityId;
            result = 31 * result + (entityType != null ? entityType.hashCode() : 0);
            result = 31 * result + (dvb ? 1 : 0);
            return result;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Flags implements Serializable {
        public String aspect_ratio;
        /**
         * Underscored field names are bound exactly as written, so the JSON keys must use the same
         * spelling.
         */
        public boolean audio_subtitle_tracks;
        public boolean hd;
        public boolean teletext;
        public boolean background;
        public boolean chapters;

        @Override
        public String toString() {
            return "Flags{" +
                    "aspect_ratio='" + aspect_ratio + '\'' +
                    ", audio_subtitle_tracks=" + audio_subtitle_tracks +
                    ", hd=" + hd +
                    ", teletext=" + teletext +
                    ", background=" + background +
                    ", chapters=" + chapters +
                    '}';
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class State implements Serializable {

        public int duration;
        public boolean playing;
        public int speed;
        public int position;
        /**
         * startTime is a long, unlike the int counters around it, so it can hold values beyond int
         * range.
         */
        public long startTime;
        public boolean recording;
        public int recordingPosition;
        public boolean recordTV;
        public String recordTVType;

        @Override
        public String toString() {
            return "State{" +
                    "duration=" + duration +
                    ", playing=" + playing +
                    ", speed=" + speed +
                    ", position=" + position +
                    ", startTime=" + startTime +
                    ", recording=" + recording +
                    ", recordingPosition=" + recordingPosition +
                    ", recordTV=" + recordTV +
                    ", recordTVType='" + recordTVType + '\'' +
                    '}';
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Volume implements Serializable {

        public boolean isMuted;
        public int level;

        @Override
        public String toString() {
            return "Volume{" +
                    "isMuted=" + isMuted +
                    ", level=" + level +
                    '}';
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Capability implements Serializable {

        private static final long serialVersionUID = -4856230810348337780L;

        public boolean canFastForward;
        public boolean canPlay;
        public boolean canPause;
        public boolean canStop;
        public boolean canSeek;
        public boolean canPvr;
        public boolean canFastRewind;
        public boolean canGetPosition;
        public boolean canWatchFromBegining;
        public boolean canRecord;

        @Override
        public String toString() {
            return "Capability{" +
                    "canFastForward=" + canFastForward +
                    ", canPlay=" + canPlay +
                    ", canPause=" + canPause +
                    ", canStop=" + canStop +
                    ", canSeek=" + canSeek +
                    ", canPvr=" + canPvr +
                    ", canFastRewind=" + canFastRewind +
                    ", canGetPosition=" + canGetPosition +
                    ", canWatchFromBegining=" + canWatchFromBegining +
                    ", canRecord=" + canRecord +
                    '}';
        }
    }
}
