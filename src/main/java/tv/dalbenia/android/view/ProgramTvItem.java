/*
 * A list row that shows one TV program: its title, a recording icon and, when the layout includes
 * the cp_panel container, the start time, the duration and a progress bar. onFinishInflate looks
 * up the child views once, and setData fills them from a MovieEntity. The colors come from one of
 * two schemes, chosen by a boolean resource. Both schemes look up the program's channel through
 * ChannelInfoService, obtained via SL, to decide whether the program is playable. When the layout
 * has no panel, the panel fields stay null and setData skips the panel block.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.format.Time;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.inmite.android.fw.SL;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.IMovieEntityView;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.util.DateTimeUtil;

public class ProgramTvItem extends RelativeLayout implements IMovieEntityView {

    private TextView vProgramName;
    private ImageView vRecIcon;

    private RelativeLayout mCpInfoPanel;
    private TextView mCpStartTimeDuration;
    private ProgressBar mCpProgress;
    /**
     * Captured at inflate time so that a later setData for a program that is not airing can
     * restore the default colors after an earlier call set the current-program color.
     */
    private ColorStateList mCpTimeDefaultColors;

    /**
     * Holds the last entity passed to setData, even when that entity is null.
     */
    private MovieEntity mMovieEntity = null;

    public ProgramTvItem(Context context) {
        super(context);
    }

    public ProgramTvItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("UnusedDeclaration")
    public ProgramTvItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Child views exist only after inflation, so the lookups happen here rather than in the
     * constructors. The maximum of 100 makes the value that setData computes a percentage.
     */
    @Override
    protected void onFinishInflate() {

        vProgramName = (TextView) findViewById(R.id.program_text);
        vRecIcon = (ImageView) findViewById(R.id.program_rec_icon);
        mCpInfoPanel = (RelativeLayout) findViewById(R.id.cp_panel);

        if (mCpInfoPanel != null) {
            mCpStartTimeDuration = (TextView) findViewById(R.id.cp_start_time_duration);
            if (mCpStartTimeDuration != null) {
                mCpTimeDefaultColors = mCpStartTimeDuration.getTextColors();
            }
            mCpProgress = (ProgressBar) findViewById(R.id.cp_progress);

            if (mCpProgress != null) {
                mCpProgress.setMax(100);
            }
        }
    }

    /**
     * Set TV program data
     */
    @Override
    public void setData(MovieEntity movieEntity) {
        mMovieEntity = movieEntity;

        if (movieEntity != null) {

            vProgramName.setText(movieEntity.title);

            if (newEpgScheme()) {
                setTextColor(movieEntity);
            } else {
                setTextColorOldEpgScheme(movieEntity);
            }

            // The icon is shown only for a positive pvrProgramId; a null or zero id hides it.
            vRecIcon.setVisibility(movieEntity.pvrProgramId != null && movieEntity.pvrProgramId > 0 ? VISIBLE : GONE);

            if (mCpInfoPanel != null && movieEntity.startTimestamp != null && movieEntity.endTimestamp != null) {
                // Whole minutes, truncated: a start of 0 and an end of 5,430,000 ms gives 90 min.
                int duration = (int) ((movieEntity.endTimestamp - movieEntity.startTimestamp) / 60000);
                mCpStartTimeDuration.setText(getTime(movieEntity.startTimestamp) + ", " + duration + " min");

                long currentTime = System.currentTimeMillis();
                // The start is inclusive and the end exclusive, so a program exactly at its end
                // time counts as not airing.
                if (movieEntity.startTimestamp <= currentTime && movieEntity.endTimestamp > currentTime) {
                    // Multiplying by 100 before the long division keeps precision: 1,800,000 ms
                    // into a 3,600,000 ms program gives 50.
                    mCpProgress.setProgress((int) (100 * (currentTime - movieEntity.startTimestamp) / (movieEntity.endTimestamp - movieEntity.startTimestamp)));
                    mCpProgress.setVisibility(VISIBLE);
                    mCpStartTimeDuration.setTextColor(getResources().getColor(R.color.current_program_time));
                } else {
                    mCpProgress.setVisibility(GONE);
                    // In the new scheme, setTextColor has already chosen the time color, so only
                    // the old scheme resets it here.
                    if (!newEpgScheme()) {
                        mCpStartTimeDuration.setTextColor(mCpTimeDefaultColors);
                    }
                }
            }
        }
    }

    /**
     * setData passes millisecond timestamps, which Time.set(long) expects.
     */
    private String getTime(long unixTime) {
        Time t = new Time();
        t.set(unixTime);
        return DateTimeUtil.formatTime(t);
    }

    /**
     * Uses one color for both the title and the time text. An entity with epgId -3 always gets the
     * unset color.
     */
    private void setTextColor(MovieEntity me) {
        if (isPlayable(me) && me.epgId != -3) {
            vProgramName.setTextColor(getResources().getColor(R.color.time_shift_post_recorded_available));
            mCpStartTimeDuration.setTextColor(getResources().getColor(R.color.time_shift_post_recorded_available));
        } else {
            vProgramName.setTextColor(getResources().getColor(R.color.time_shift_unset));
            mCpStartTimeDuration.setTextColor(getResources().getColor(R.color.time_shift_unset));
        }
    }

    /**
     * Colors only the title. It checks in turn whether the program has ended, is still upcoming,
     * or otherwise counts as current, which includes the case where the timestamps are null.
     */
    private void setTextColorOldEpgScheme(MovieEntity me) {
        final long c = System.currentTimeMillis();

        if (me.endTimestamp != null && me.endTimestamp < c) {
            if (isPlayable(me)) {
                vProgramName.setTextColor(getResources().getColor(R.color.time_shift_past_program));
            } else {
                vProgramName.setTextColor(getResources().getColor(R.color.time_shift_unset));
            }
        } else if (me.startTimestamp != null && me.startTimestamp > c) {
            if (isPlayable(me)) {
                vProgramName.setTextColor(getResources().getColor(R.color.time_shift_future_program));
            } else {
                vProgramName.setTextColor(getResources().getColor(R.color.time_shift_unset_future_program));
            }
        } else {
            // current program
            Channel channelInfo = SL.get(this.getContext(), ChannelInfoService.class).getChannel(me.channelKey);
            // The current-program color requires the channel to be both live-playable and
            // start-over enabled.
            if (channelInfo.liveTvPlayable && channelInfo.startOverTvEnabled) {
                vProgramName.setTextColor(getResources().getColor(R.color.time_shift_current_program));
            } else {
                vProgramName.setTextColor(getResources().getColor(R.color.time_shift_post_recorded_available));
            }
        }
    }

    /**
     * Playable means the channel is live-playable and the program is either airing now, or has
     * ended, is still stored for this channel, and has time shift enabled on both the channel and
     * the program.
     */
    private boolean isPlayable(MovieEntity me) {
        Channel channelInfo = SL.get(this.getContext(), ChannelInfoService.class).getChannel(me.channelKey);
        return channelInfo.liveTvPlayable &&
                (MovieEntity.isPlayingTVProgram(me.startTimestamp, me.endTimestamp)
                        || (MovieEntity.isEndedTVProgram(me.endTimestamp)
                        && MovieEntity.isStillStored(channelInfo, me.startTimestamp)
                        && channelInfo.timeShiftEnabled && me.timeShiftEnabled));
    }

    /**
     * Reads the resource on every call, so setData may read it twice for one entity.
     */
    public boolean newEpgScheme() {
        return getResources().getBoolean(R.bool.new_epg_scheme);
    }
}
