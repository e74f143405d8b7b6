/*
 * Opens a single detail screen on phones, hosting either a DetailFragment for one movie entity or
 * a fragment class named in the intent. The static callEntityDetail, callPhoneFragment and
 * callPhoneSimpleFragment methods pack the request into intent extras and start the activity.
 * onCreate (on a fresh start only) and onNewIntent both pass that intent to setupHostedFragment,
 * which picks a branch from the keys present. An adapter cannot travel in an intent, so the
 * adapter-based launcher parks it in the static sAdapter, and setupHostedFragment consumes and
 * clears it; navigation requests from hosted fragments come back through the same launchers.
 */
package tv.dalbenia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Adapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.acitivity.BaseSinglePaneActivity;
import eu.inmite.android.fw.services.GlobalHandlerService;

import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.fragments.DetailFragment;
import tv.dalbenia.android.services.AppSettingsService;

public class PhoneDetailActivity extends ProjectBaseActivity {

	/**
	 * Adapter handed from the launching screen to the next setupHostedFragment call; set before
	 * startActivity and reset to null once consumed or by the launchers that pass only an entity,
	 * so an adapter from an earlier launch is not picked up.
	 */
	private static Adapter sAdapter;

	/**
	 * Call entity detail.
	 * 
	 * @param context
	 * @param adapter
	 * @param position
	 * @param section
	 */
	public static void callEntityDetail(Context context, Adapter adapter, int position, Integer section) {
		Intent intent = new Intent(context, PhoneDetailActivity.class);
		sAdapter = adapter;
		intent.putExtra("position", position);
		// The entity is sent as well so setupHostedFragment can still show it from the extras when
		// no adapter is waiting; getItem must return a MovieEntity here or the cast throws.
		intent.putExtra("entity", (MovieEntity) adapter.getItem(position));

		// The section goes in only when given, because setupHostedFragment tests
		// containsKey("section") to choose the three-argument displayDetail.
		if (section != null)
			intent.putExtra("section", section);

		context.startActivity(intent);
	}

	public static void callEntityDetail(Context context, MovieEntity entity) {
		// Clearing the adapter makes setupHostedFragment take the entity branch instead of paging
		// through an adapter left by an earlier launch.
		sAdapter = null;
		Intent intent = new Intent(context, PhoneDetailActivity.class);
		intent.putExtra("entity", entity);

		context.startActivity(intent);
	}

	/**
	 * Call improvize detail activity.
	 * 
	 * @param context
	 * @param clazz
	 */
	public static void callEntityDetail(Context context, Class<? extends Fragment> clazz) {
		Intent intent = new Intent(context, PhoneDetailActivity.class);
		intent.putExtra("class", clazz);
		context.startActivity(intent);
	}

	/**
	 * Call improvize detail activity.
	 * 
	 * @param context
	 * @param clazz
	 * @param bundle
	 *            arguments for injected fragment
	 */
	public static void callEntityDetail(Context context, Class<? extends Fragment> clazz, Bundle bundle) {
		// The fragment arguments are turned into the intent first, then the target class and the
		// "class" key are set on top of them.
		Intent intent = fragmentArgumentsToIntent(bundle);
		intent.setClass(context, PhoneDetailActivity.class);
		intent.putExtra("class", clazz);
		context.startActivity(intent);
	}

	/**
	 * Builds a MovieEntity holding only id and type; DetailFragment receives this partial entity
	 * through displayDetail(entity).
	 */
	public static void callEntityDetail(Context context, int entityId, String type) {
		sAdapter = null;
		MovieEntity entity = new MovieEntity();
		entity.entityId = entityId;
		entity.type = type;
		Intent intent = new Intent(context, PhoneDetailActivity.class);
		intent.putExtra("entity", entity);
		context.startActivity(intent);
	}

	/**
	 * Call empty fragment as root
	 * 
	 * @param context
	 * @param clazz
	 *            class of the fragment to inject.
	 */
	public static void callPhoneFragment(Context context, Class<? extends Fragment> clazz, Bundle bundle) {

		Intent intent;
		// Without a bundle a plain intent is built; the setClass below gives both paths the same
		// target.
		if (bundle != null) {
			intent = fragmentArgumentsToIntent(bundle);
		} else {
			intent = new Intent(context, PhoneDetailActivity.class);
		}

		intent.setClass(context, PhoneDetailActivity.class);
		intent.putExtra("class", clazz);
		context.startActivity(intent);
	}

	/**
	 * Call simple fragment
	 * 
	 * @param context
	 * @param clazz
	 */
	public static void callPhoneSimpleFragment(Context context, Class<? extends Fragment> clazz, Bundle bundle) {
		Intent intent = new Intent(context, PhoneDetailActivity.class);
		// Arguments are copied straight into the extras; "emptyBundle" tells setupHostedFragment
		// whether to hand those extras to the fragment as its arguments.
		if (bundle != null) {
			intent.putExtras(bundle);
			intent.putExtra("emptyBundle", false);
		} else {
			intent.putExtra("emptyBundle", true);
		}
		intent.setClass(context, PhoneDetailActivity.class);
		intent.putExtra("simpleClass", clazz);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.v("PhoneDetailActivity.onCreate()");

		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// On recreation the fragment manager restores the hosted fragment, so setup runs only on a
		// fresh start.
		if (savedInstanceState == null) {
			setupHostedFragment(getIntent());
		}

		// Each creation records the last-use time before scheduling the auto-lock check.
		AppSettingsService settings = SL.get(getApplicationContext(), AppSettingsService.class);

		settings.setLastAppUseTimestamp();
		scheduleAutoLockCheck();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new launch request reaching an existing instance goes through the same setup path,
		// replacing the hosted fragment.
		setupHostedFragment(intent);
	}

	/**
	 * Set up DetailFragment as hosted fragment
	 * 
	 * @param intent
	 */
	private void setupHostedFragment(Intent intent) {
		Bundle bundle = intent.getExtras();

		// This branch runs when either key exists; if it finds neither an adapter with items nor a
		// serialized entity, control falls through to the class checks below.
		if (bundle.containsKey("entity") || bundle.containsKey("position")) {

			final FragmentManager fm = getSupportFragmentManager();

			// An existing "detail" fragment is reused so repeated launches update one
			// DetailFragment.
			Fragment fragment = fm.findFragmentByTag("detail");
			if (fragment == null || !(fragment instanceof DetailFragment)) {
				fragment = new DetailFragment();
			}

			final FragmentTransaction ft = fm.beginTransaction();

			CharSequence title = getFragmentBreadCrumbTitle(fragment, bundle);
			if (!TextUtils.isEmpty(title)) {
				ft.setBreadCrumbTitle(title);
				setTitle(title);
			}

			// The fragment is added when nothing is under the "detail" tag, otherwise it replaces
			// the one there under the same tag.
			if (getCurrentDetailFragment() == null) {
				ft.add(R.id.phone_detail_root, fragment, "detail");
			} else {
				ft.replace(R.id.phone_detail_root, fragment, "detail");
			}
			ft.commit();

			// Position defaults to 0 when absent. A waiting adapter with at least one item wins
			// over the entity extra, and it is cleared afterwards so a later intent cannot reuse
			// it.
			int entityPosition = bundle.getInt("position");
			if (sAdapter != null && sAdapter.getCount() > 0) {
				if (bundle.containsKey("section")){
					((DetailFragment) fragment).displayDetail(sAdapter, entityPosition, bundle.getInt("section"));
				}else{
					((DetailFragment) fragment).displayDetail(sAdapter, entityPosition);	
				}				
				sAdapter = null;
				return;
			}
			MovieEntity entity = (MovieEntity) bundle.getSerializable("entity");
			if (entity != null) {
				((DetailFragment) fragment).displayDetail(entity);
				return;
			}
		}

		// start fragment injection
		if (bundle.containsKey("class")) {
			// "class" injects a fresh instance of the given fragment type as root; an explicit
			// "ABTitle" extra overrides the fragment's own breadcrumb title. newInstance needs a
			// public no-argument constructor.
			@SuppressWarnings("unchecked")
			Class<? extends Fragment> clazz = (Class<? extends Fragment>) bundle.getSerializable("class");
			try {
				Fragment fragment = clazz.newInstance();

				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				CharSequence title = null;
				if (bundle.containsKey("ABTitle")) {
					title = bundle.getString("ABTitle");
				} else {
					title = getFragmentBreadCrumbTitle(fragment, bundle);
				}
				if (!TextUtils.isEmpty(title)) {
					ft.setBreadCrumbTitle(title);
					setTitle(title);
				}

				ft.replace(R.id.phone_detail_root, fragment, BaseSinglePaneActivity.ROOT_FRAGMENT_TAG);
				ft.commit();
			} catch (Exception e) {
				// Any failure while instantiating or committing closes the activity, as it would
				// have nothing to show.
				DebugLog.wtf("PhondeDetailActivity.setupView() - error during " + clazz + " initializing", e);
				finish(); // fatal error
			}
		}

		if (bundle.containsKey("simpleClass")) {

			@SuppressWarnings("unchecked")
			Class<? extends Fragment> clazz = (Class<? extends Fragment>) bundle.getSerializable("simpleClass");
			try {
				Fragment fragment = clazz.newInstance();

				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();

				// The extras become the fragment's arguments only when the launcher supplied a
				// bundle, and the "simpleClass" key is removed first so the fragment does not
				// receive it.
				if (!bundle.getBoolean("emptyBundle")) {
					bundle.remove("simpleClass");
					fragment.setArguments(bundle);
				}
				ft.replace(R.id.phone_detail_root, fragment, BaseSinglePaneActivity.ROOT_FRAGMENT_TAG);
				ft.commit();
			} catch (Exception e) {
				DebugLog.wtf("PhondeDetailActivity.setupView() - error during " + clazz + " initializing", e);
				finish(); // fatal error
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean consumed = false;
		switch (item.getItemId()) {

		case android.R.id.home:
			// Up goes back one fragment through goToBackFragment, which finishes the activity
			// itself when there is nothing to pop; when it returns true, consumed stays false and
			// the item also reaches the base class.
			if (!goToBackFragment()) {
				finish();
				consumed = true;
			}
			break;
		}

		if (!consumed) {
			return super.onOptionsItemSelected(item);
		} else {
			return true; // consumed
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		updateTitle(fragment);
		super.onAttachFragment(fragment);
	}

	/**
	 * The title comes from the fragment's breadcrumb title computed from its arguments; an empty
	 * title leaves the current one.
	 */
	private void updateTitle(Fragment fragment) {
		if (fragment != null) {
			CharSequence title = getFragmentBreadCrumbTitle(fragment, fragment.getArguments());
			if (!TextUtils.isEmpty(title)) {
				setTitle(title);
			}

		}
	}

	@Override
	public void openDetailFragment(MovieEntity entity) {
		PhoneDetailActivity.callEntityDetail(this, entity);
	}

	@Override
	public void openDetailFragment(Adapter adapter, int position, Integer sectionId) {
		PhoneDetailActivity.callEntityDetail(this, adapter, position, sectionId);
	}

	@Override
	public boolean closeDetailFragment(Integer sectionId) {
		// Closing is posted through the global handler rather than done here; arg1 carries the
		// section id, or -1 when none is given, and true is returned without waiting for the
		// message to be handled.
		Message msg = new Message();
		msg.what = R.id.msg_close_detail_fragment;
		if (sectionId == null) {
			msg.arg1 = -1;
		} else {
			msg.arg1 = sectionId;
		}

		GlobalHandlerService handler = SL.get(getApplicationContext(), GlobalHandlerService.class);
		handler.sendMessage(msg);
		return true;
	}

	@Override
	public boolean goToBackFragment() {
		// When the base class has no earlier fragment to return to, the activity finishes; either
		// way the request counts as handled.
		if (!super.goToBackFragment()) {
			finish();
		}
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The "detail" tag holds the DetailFragment, while getCurrentFragment looks up the root tag
	 * used by injected fragments, so the two lookups find different fragments.
	 */
	public Fragment getCurrentDetailFragment() {
		return getSupportFragmentManager().findFragmentByTag("detail");
	}

	@Override
	public Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentByTag(ROOT_FRAGMENT_TAG);
	}
}
