/*
 * Fills one grid cell from a MovieEntity. onFinishInflate looks up the child views and fills
 * static strings shared by every instance. setData then picks the subtitle, the start time, the
 * title, the cover image, the icon and the text colours. The choices depend on the entity's type,
 * whether it comes from a locked channel, whether it can be played, and its recording state. An
 * isMovie flag, cleared for unplayable EPG items and for recordings that are not done, chooses
 * between the normal and the greyed colour sets. Any exception while binding is logged, not
 * thrown.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ConfigService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.util.DateTimeUtil;

public class MovieGridEntityView extends LinearLayout {

  private TextView vTitle;

  private TextView vSubtitle;

  private TextView vStartTime;

  private ImageView vIcon;

  private ImageView vCoverImage;

  private ImageView vPausedImage;

  private MovieEntity mMovieEntity;

  /**
   * Static fields are shared by all instances. They are filled inside a lock on a class object
   * while this flag is false.
   */
  private static boolean staticVariablesInitialized = false;

  /**
   * App bullet string with a space on each side.
   */
  private static String mSeparator;

  /**
   * Base URL added in front of relative cover image paths.
   */
  private static String mImagesUrl;


  public MovieGridEntityView(Context context) {
    super(context);
  }

  public MovieGridEntityView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public MovieGridEntityView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    // Lookups and service calls are skipped in the layout editor.
    if (!isInEditMode()) {
      vCoverImage = (ImageView) findViewById(R.id.coverImage);
      vPausedImage = (ImageView) findViewById(R.id.pausedImage);
      vIcon = (ImageView) findViewById(R.id.icon);
      vTitle = (TextView) findViewById(R.id.title);
      vSubtitle = (TextView) findViewById(R.id.subtitle);
      vStartTime = (TextView) findViewById(R.id.startTime);

      if (!staticVariablesInitialized) {
        synchronized (MovieListEntityView.class) {
          if (!staticVariablesInitialized) {
            mSeparator = " " + this.getContext().getString(R.string.app_bullet) + " ";
            mImagesUrl = SL.get(getContext(), ConfigService.class).getImagesUrl();
          }
        }
      }
    }
  }

  /**
   * Needs onFinishInflate to have set the views and a non-null entity. Otherwise the exception is
   * caught below and only logged.
   */
  public void setData(MovieEntity movieEntity) {
    this.mMovieEntity = movieEntity;
    try {

      boolean isMovie = true;
      Channel channel = null;
      // Cleared first so that old text does not stay when neither genres nor a channel supply a
      // value.
      vSubtitle.setText("");
      vSubtitle.setVisibility(MovieEntity.TYPE_CHANNEL.equalsIgnoreCase(movieEntity.type) ? GONE
          : VISIBLE);
      if (movieEntity.genres != null && movieEntity.genres.length > 0) {
        vSubtitle.setText(TextUtils.join(", ", movieEntity.genres));
      }

      // A channel name replaces the genres. An unknown channel key leaves the subtitle blank.
      if (!TextUtils.isEmpty(movieEntity.channelKey)) {
        channel =
            SL.get(getContext(), ChannelInfoService.class).getChannel(movieEntity.channelKey);
        vSubtitle.setText(channel != null ? channel.name : "");
      }

      // A start time is shown only for EPG and NPVR entries that have a timestamp.
      if ((MovieEntity.TYPE_EPG.equalsIgnoreCase(movieEntity.getEntityType()) || MovieEntity.TYPE_NPVR
          .equalsIgnoreCase(movieEntity.getEntityType())) && (movieEntity.startTimestamp != null)) {
        vStartTime
            .setText(DateTimeUtil.getRelativeDate(getContext(), movieEntity.startTimestamp));
      } else {
        vStartTime.setText("");
      }

      // Title order: a locked non-channel entity gets the locked text, then a channel type with a
      // known channel gets its name, then the title, with the year added when it is non-zero.
      // Example: "Heat" with year 1995 becomes "Heat (1995)".
      if (movieEntity.isFromLockedChannel()
          && !MovieEntity.TYPE_CHANNEL.equalsIgnoreCase(movieEntity.type)) {
        vTitle.setText(getResources().getString(R.string.app_channelIsLocked));
      } else {
        if (MovieEntity.TYPE_CHANNEL.equalsIgnoreCase(movieEntity.type) && channel != null) {
          vTitle.setText(channel.name);
        } else if (movieEntity.year == null || movieEntity.year == 0) {
          vTitle.setText(movieEntity.title);
        } else {
          vTitle.setText(movieEntity.title + " (" + movieEntity.year + ")");
        }
      }

      if (movieEntity.isFromLockedChannel()
          && !MovieEntity.TYPE_CHANNEL.equalsIgnoreCase(mMovieEntity.type)) {
        vCoverImage.setImageResource(R.drawable.default_movie_img);
        vCoverImage.setVisibility(VISIBLE);
      } else {
        // Relative paths get the base URL. The entity's own field is overwritten, so getData
        // returns the prefixed value.
        if (!TextUtils.isEmpty(movieEntity.coverImage)
            && !movieEntity.coverImage.toLowerCase().startsWith("http")) {
          movieEntity.coverImage = mImagesUrl + movieEntity.coverImage;
        }

        SL.get(getContext(), ImageLoaderService.class).displayImage(movieEntity.coverImage,
            vCoverImage);
      }
      // The icon is chosen by type. The clock icons mark unplayable EPG entries and recordings
      // that are not done, and those clear isMovie.
      if (MovieEntity.TYPE_OPVR.equalsIgnoreCase(movieEntity.getEntityType())) {
        vIcon.setImageResource(R.drawable.ic_channel_vod);
      } else if (MovieEntity.TYPE_EPG.equalsIgnoreCase(movieEntity.getEntityType())) {
        if (movieEntity.isPlayable(getContext())) {
          vIcon.setImageResource(R.drawable.ic_channel);
        } else {
          vIcon.setImageResource(R.drawable.ic_clock);
          isMovie = false;
        }
      } else if (MovieEntity.TYPE_CHANNEL.equalsIgnoreCase(movieEntity.getEntityType())) {
        vIcon.setImageResource(R.drawable.ic_channel);
      } else {
        if (movieEntity.isRecording()) {
          if (MovieEntity.RECORDING_STATE_DONE.equalsIgnoreCase(movieEntity.getRecordingState())) {
            vIcon.setImageResource(R.drawable.ic_play_circle_ov);
          } else {
            vIcon.setImageResource(R.drawable.ic_clock_ov);
            isMovie = false;
          }
        } else {
          vIcon.setImageResource(R.drawable.ic_channel_vod);
        }
      }

      // Playable items get their title colour from the scheme flag, the EPG type or the recording
      // state. Their subtitle and start time use the past-content colour.
      if (isMovie) {
        if (newEpgScheme()) {
          vTitle.setTextColor(this.getContext().getResources().getColor(R.color.textColorDefault));
        } else if (MovieEntity.TYPE_EPG.equalsIgnoreCase(movieEntity.getEntityType())) {
          vTitle
              .setTextColor(this.getContext().getResources().getColor(R.color.textColorHighlight));
        } else if (movieEntity.isRecording()) {
          vTitle.setTextColor(this.getContext().getResources()
              .getColor(R.color.textColorDonwloading));

        } else {
          vTitle.setTextColor(this.getContext().getResources().getColor(R.color.textColorDefault));
        }
        vSubtitle.setTextColor(this.getContext().getResources()
            .getColor(R.color.textColorPastContent));
        vStartTime.setTextColor(this.getContext().getResources()
            .getColor(R.color.textColorPastContent));
      } else {
        if (newEpgScheme()) {
          vTitle.setTextColor(this.getContext().getResources()
              .getColor(R.color.isDisabledGrey));
        } else if (movieEntity.isRecording()) {
          vTitle.setTextColor(this.getContext().getResources()
              .getColor(R.color.textColorRecording));
        } else if (movieEntity.endTimestamp != null
            && movieEntity.endTimestamp > System.currentTimeMillis()) {
          vTitle.setTextColor(this.getContext().getResources().getColor(R.color.textColorDefault));
          vIcon.setImageResource(R.drawable.ic_channel);
        } else {
          vTitle.setTextColor(this.getContext().getResources()
              .getColor(R.color.isDisabledGrey));
        }
        vSubtitle.setTextColor(this.getContext().getResources()
            .getColor(R.color.isDisabledGrey));
        vStartTime.setTextColor(this.getContext().getResources()
            .getColor(R.color.isDisabledGrey));
      }

      if (!movieEntity.isFromLockedChannel()) {
        // The paused overlay shows only when a watch position is stored and the channel is not
        // locked.
        vPausedImage.setVisibility(movieEntity.watchPosition > 0 ? VISIBLE : GONE);
      } else {
        vPausedImage.setVisibility(GONE);
      }
    } catch (Exception ex) {
      DebugLog.wtf("Unknown error in Moview rendering", ex);
    }

  }

  /**
   * Reads the resource again on every call.
   */
  public boolean newEpgScheme() {
    return getResources().getBoolean(R.bool.newEpgScheme);
  }

  public MovieEntity getData() {
    return mMovieEntity;
  }
}
