/*
 * Lists the audio or subtitle tracks of the hosting RemoteControlActivity's remote control, picked
 * by the "mode" argument ("audio" or "subtitle"), and sends the id of a tapped track back through
 * that remote control. onViewCreated creates the adapter and fills it through updateAdapter, and
 * update() clears and refills it. The mTracks field is shared: updateAdapter sets it, and the
 * adapter's bindView reads the current audio or subtitle id from it to colour the selected row.
 */
package tv.dalbenia.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.utils.LocaleUtils;

import java.util.Locale;

import tv.dalbenia.android.R;
import tv.dalbenia.android.RemoteControlActivity;
import tv.dalbenia.android.remote.AudioSubtitleTracks;

public class RemoteTracksFragment extends SherlockListFragment implements Handler.Callback, IRefreshable {
	private TracksAdapter mAdapter;
	private AudioSubtitleTracks mTracks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		v.setBackgroundColor(getResources().getColor(R.color.videoControlBackground));
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id here is the track id from TracksAdapter.getItemId, not the row position,
				// so the added "none" subtitle row sends -1.
				String mode = getArguments().getString("mode");
				if("audio".equals(mode)){
					((RemoteControlActivity)getActivity()).getRemoteControl().setAudioTrack((int) id);
				}
				if("subtitle".equals(mode)){
					((RemoteControlActivity)getActivity()).getRemoteControl().setSubtitleTrack((int) id);
				}
			}
		});
		// The mode tells the adapter which selected id (audio or subtitle) to compare rows
		// against.
		mAdapter = new TracksAdapter(getActivity(), R.layout.li_audio_subtitle_track, getArguments().getString("mode"));
		updateAdapter();
		setListAdapter(mAdapter);
	}

	private void updateAdapter() {
		// Returns with the adapter unfilled when the fragment is detached or the activity has no
		// remote control yet.
		if (getActivity() == null || ((RemoteControlActivity)getActivity()).getRemoteControl() == null) {
			return;
		}
		mTracks = ((RemoteControlActivity)getActivity()).getRemoteControl().
				getAudioSubtitleTracks();
		String mode = getArguments().getString("mode");
		if("audio".equals(mode)){
			for (AudioSubtitleTracks.Track t : mTracks.audioTracks) {
				mAdapter.add(t);
			}
		}
		if("subtitle".equals(mode)){
			// A "none" row with id -1 is put first only when at least one subtitle exists; for
			// subtitles [cze, eng] the rows are none(-1), cze, eng.
			if(mTracks.subtitleTracks.length>0){
				AudioSubtitleTracks.Track nt = new AudioSubtitleTracks.Track();
				nt.language = getString(R.string.none);
				nt.id = -1;
				mAdapter.add(nt);
			}
			for (AudioSubtitleTracks.Track t : mTracks.subtitleTracks) {
				mAdapter.add(t);
			}
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		// Every message is consumed with no action.
		return true;
	}

	class TracksAdapter extends ArrayAdapter<AudioSubtitleTracks.Track> {
		private final String mMode;
		private int mResource;

		public TracksAdapter(final Context context, int resource, String mode) {
			// The text view id 0 is never used, because getView is overridden and binds the row
			// itself.
			super(context, resource, 0);
			this.mMode = mode;
			this.mResource = resource;
		}

		@Override
		public long getItemId(final int position) {
			// Returning the track id makes the click listener's id argument the value sent to the
			// remote control.
			return super.getItem(position).id;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// A recycled row is reused as is, but bindView runs every time so no stale text or
			// colour stays.
			if (convertView == null) {
				convertView = newView(getContext(), parent, position);
			}
			bindView(convertView, getContext(), position);
			return convertView;
		}

		public View newView(final Context context, final ViewGroup parent, final int position) {
			return LayoutInflater.from(context).inflate(mResource, parent, false);
		}

		public void bindView(final View view, final Context context, final int position) {
			final AudioSubtitleTracks.Track item = getItem(position);
			// The language is looked up as a three-letter ISO code; when no Locale matches, as for
			// the "none" row, the raw string is shown.
			Locale l = LocaleUtils.findLanguageByISO3Code(item.language);
			TextView text = (TextView) view.findViewById(R.id.name);

			if(l!=null){
				text.setText(l.getDisplayLanguage());
			}else{
				text.setText(item.language);
			}


            // Any mode other than "audio" compares against the subtitle id; a null id leaves every
            // row in the normal colour.
            Integer trackId;
            if ("audio".equals(mMode)) {
                trackId = mTracks.audio;
            } else {
                trackId = mTracks.subtitle;
            }
            if(trackId != null  && item.id == trackId) {
                text.setTextColor(getResources().getColor(R.color.selectedVideoControlText));
            } else {
                text.setTextColor(getResources().getColor(R.color.videoControlText));
            }

			text = (TextView) view.findViewById(R.id.info);
			text.setText(item.channels);
		}

	}

	@Override
	public void refresh() {
	}

	@Override
	public void onOffline() {
	}

	/**
	 * mAdapter is created in onViewCreated, so this relies on being called after the view exists;
	 * clearing first keeps rows from being appended twice.
	 */
	public void update() {
		mAdapter.clear();
		updateAdapter();
		mAdapter.notifyDataSetChanged();
	}
}
