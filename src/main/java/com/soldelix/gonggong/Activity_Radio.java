/*
 * Hosts a radio screen that swaps three fragments in one container, keeps a bottom player bar in
 * step with the player state held on the application object, and shows a playlist panel that
 * slides up. Each show*Fragment call pushes a Runnable that re-shows the fragment being left onto
 * backStack, and goBack and onBackPressed replay those Runnables newest first. The player reports
 * progress through a PlaybackListener set up in initViews and cleared in onDestroy. The first
 * onResume asks for storage permissions, which also shows the main fragment; later resumes rerun
 * restoreAction to re-show the current fragment.
 */
package com.soldelix.gonggong;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Activity_Radio extends BaseActivity2 {
	private android.support.v4.b.m mainFragment = null;
	private android.support.v4.b.m secondFragment = null;
	private android.support.v4.b.m thirdFragment = null;
	private GongGong app;
	private PlaybackListener progressListener;
	private ImageView playButton;
	private ImageView nextButton;
	private ImageView playlistButton;
	private SeekBar progressBar;
	private TextView titleView;
	private TextView authorView;
	private RoundedImageView logoView;
	/**
	 * The last audio id, playing flag and buffering flag that the progress listener drew. An empty
	 * id makes the next callback redraw everything, and onResume resets it to "" for that reason.
	 */
	private String currentId = "";
	private boolean lastPlaying = false;
	private boolean lastAnimating = true;
	/**
	 * True only until the first onResume, which calls requestStoragePermission and clears it.
	 * After that, onResume re-shows the current fragment instead.
	 */
	private boolean needPermissionCheck = true;
	/**
	 * Lets onBackPressed close the playlist panel before it goes back through fragments.
	 */
	private boolean playlistShown = false;
	// Re-shows the fragment that is currently visible; pushed onto backStack when another one is shown
	private Runnable restoreAction;
	/**
	 * Last-in-first-out list of restore actions. Each entry re-shows a fragment that was left.
	 */
	public ArrayList<Runnable> backStack = new ArrayList<Runnable>();

	/**
	 * Makes the same transaction call for each fragment created so far, and skips any that were
	 * never created. Every show*Fragment calls this before showing its own fragment.
	 */
	private void hideFragments(android.support.v4.b.x transaction) {
		if (mainFragment != null) {
			transaction.b(mainFragment);
		}
		if (secondFragment != null) {
			transaction.b(secondFragment);
		}
		if (thirdFragment != null) {
			transaction.b(thirdFragment);
		}
	}

	private void requestStoragePermission () {
		showMainFragment();
		needPermissionCheck = false;
		// MOUNT_UNMOUNT_FILESYSTEMS is checked and requested only when AppUtils reports at least
		// one external storage.
		int externalDevicesNumber = AppUtils.getExternalStorages().size();
		// && binds tighter than ||. The test is read missing, or write missing, or (externals
		// present and mount missing).
		if (
			(android.support.v4.c.a_2.a(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			|| (android.support.v4.c.a_2.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			||
				(externalDevicesNumber > 0)
				&& (android.support.v4.c.a_2.a(this, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS) != PackageManager.PERMISSION_GRANTED)
		) {
			String[] permissions;
			if (externalDevicesNumber > 0) {
				permissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS};
			} else {
				permissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
			}
			// Counts the permissions for which the helper returns false. The request, with code 0,
			// is made only when all of them count. For example, with two permissions a count of 2
			// requests both, while a count of 1 only shows the toast.
			int haveUndenials = 0;
			for(int i = 0; i < permissions.length; i++) {
				if(!android.support.v4.b.a_2.a(this, permissions[i])) {
					haveUndenials++;
				}
			}
			if(haveUndenials == permissions.length) {
						android.support.v4.b.a_2.a(this, permissions, 0);
			} else {
				Toast.makeText(app, getString(R.string.radio_nopermission), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Called from onCreate and again from every onResume, so the click listeners and the player
	 * listener are reattached each time.
	 */
	private void initViews () {
		findViewById(R.id.radio_player).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				AppUtils.openActivity(Activity_Radio.this, Activity_Radio_Play.class);
			}
		});
		// Runs before titleView and the other views are looked up, so on the first call
		// showPlayerBar only sets the layout and skips filling in the text.
		if(app.player.state.playing) {
			showPlayerBar();
		} else {
			hidePlayerBar();
		}
		playButton = (ImageView) findViewById(R.id.radio_player_play);
		nextButton = (ImageView) findViewById(R.id.radio_player_next);
		logoView = (RoundedImageView) findViewById(R.id.radio_player_logo);
		titleView = (TextView) findViewById(R.id.radio_player_title);
		authorView = (TextView) findViewById(R.id.radio_player_author);
		progressBar = (SeekBar) findViewById(R.id.radio_player_progress);
		progressListener = new PlaybackListener(){
			@Override
			public void onProgress (final String audioId, final int position, final int duration, final long bufferedPosition, final long bufferedDuration) {
				// All view work is posted through runOnUiThread, so views are touched on the UI
				// thread whichever thread the player calls from.
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// On a track change, title, author and logo come from the playlist entry
						// at currentIndex. This is skipped when there is no playlist or the index
						// is -1.
						if (!audioId.equals(currentId) && app.player.state.playlist != null && app.player.state.currentIndex > -1) {
							Map<String, Object> item = app.player.state.playlist.get(app.player.state.currentIndex);
							titleView.setText((String)item.get("title"));
							authorView.setText((String)item.get("author"));
							com.a.a.t.a(getBaseContext()).a((String)item.get("logo")).c().a().a(logoView);
							if(app.player.state.playing) {
								playButton.setImageResource(R.drawable.radio_pause);
							} else {
								playButton.setImageResource(R.drawable.radio_play);
							}
						}
						// The icon is only redrawn when the playing flag changed or a new track
						// started.
						if(app.player.state.playing != lastPlaying || !audioId.equals(currentId)) {
							if(app.player.state.playing) {
								playButton.setImageResource(R.drawable.radio_pause);
							} else {
								playButton.setImageResource(R.drawable.radio_play);
							}
						}
						// While buffering, the bar pulses from full alpha to 0.4 over 1200 ms,
						// reversing and repeating. The animation is cleared once buffering stops.
						if(app.player.state.buffering != lastAnimating || !audioId.equals(currentId)) {
							if(app.player.state.buffering) {
								Animation animation = new AlphaAnimation(1, 0.4f);
								animation.setDuration(1200);
								animation.setRepeatCount(Integer.MAX_VALUE);
								animation.setRepeatMode(Animation.REVERSE);
								progressBar.setAnimation(animation);
							} else {
								progressBar.clearAnimation();
							}
						}
						// Both values are whole percentages. For example, position 45000 of
						// duration 180000 gives floor(25.0) = 25. The buffered pair fills the
						// secondary progress the same way.
						int progress = (int)Math.floor(position * 100.0 / duration);
						progressBar.setProgress(progress);
						int secondaryProgress = (int)Math.floor(bufferedPosition * 100.0 / bufferedDuration);
						progressBar.setSecondaryProgress(secondaryProgress);
						// The state is recorded after drawing, so the next callback compares
						// against what is now shown.
						currentId = audioId;
						lastPlaying = app.player.state.playing;
						lastAnimating = app.player.state.buffering;
					}
				});
			}
		};
		// The listener is stored on the shared player state, and onDestroy sets it back to null.
		app.player.state.listener = progressListener;
		if(app.player.state.playing) {
			playButton.setImageResource(R.drawable.radio_pause);
		} else {
			playButton.setImageResource(R.drawable.radio_play);
		}
		playButton.setOnTouchListener(TouchFeedback.forAlpha(playButton.getAlpha()));
		playButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				togglePlayback();
			}
		});
		nextButton.setOnTouchListener(TouchFeedback.forAlpha(nextButton.getAlpha()));
		nextButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				app.player.next();
			}
		});
		playlistButton = (ImageView) findViewById(R.id.radio_player_playlist);
		playlistButton.setOnTouchListener(TouchFeedback.forAlpha(playlistButton.getAlpha()));
		playlistButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				showPlaylist();
			}
		});
		findViewById(R.id.radio_shadowcover).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				hidePlaylist();
			}
		});
	}

	/**
	 * The icon flips before the player call, so the button changes at once. Later progress
	 * callbacks redraw it from the player state.
	 */
	private void togglePlayback () {
		if(app.player.state.playing) {
			playButton.setImageResource(R.drawable.radio_play);
			app.player.pause();
		} else {
			playButton.setImageResource(R.drawable.radio_pause);
			app.player.play();
		}
	}

	/**
	 * A bottom margin equal to the bar height keeps the fragment container from sitting under the
	 * bar. hidePlayerBar sets the margin back to 0.
	 */
	public void showPlayerBar() {
		((LinearLayout) findViewById(R.id.radio_player)).setVisibility(View.VISIBLE);
		FrameLayout fragmentContainer = ((FrameLayout) findViewById(R.id.radio_fragment));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams();
		int bottomHeight = (int) getResources().getDimension(R.dimen.radio_player_height);
		params.setMargins(0, 0, 0, bottomHeight);
		fragmentContainer.setLayoutParams(params);
		// The text is filled in only after initViews has found the views, and only when a track is
		// selected.
		if(app.player.state.playlist != null && app.player.state.currentIndex > -1 && titleView != null && authorView != null) {
			Map<String, Object> item = app.player.state.playlist.get(app.player.state.currentIndex);
			titleView.setText((String)item.get("title"));
			authorView.setText((String)item.get("author"));
			com.a.a.t.a(getBaseContext()).a((String)item.get("logo")).c().a().a(logoView);
			if (app.player.state.playing) {
				playButton.setImageResource(R.drawable.radio_pause);
			} else {
				playButton.setImageResource(R.drawable.radio_play);
			}
		}
	}

	/**
	 * The bar becomes INVISIBLE and the margin drops to 0, so the fragment container extends over
	 * the bar's area.
	 */
	public void hidePlayerBar() {
		((LinearLayout) findViewById(R.id.radio_player)).setVisibility(View.INVISIBLE);
		FrameLayout fragmentContainer = ((FrameLayout) findViewById(R.id.radio_fragment));
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams();
		params.setMargins(0, 0, 0, 0);
		fragmentContainer.setLayoutParams(params);
	}

	/**
	 * The old restore action is pushed first, so backStack gains the screen being left. The
	 * fragment is created and added once, and later calls reuse it. For example, main then second
	 * then third leaves backStack as [main, second].
	 */
	public void showMainFragment() {
		if(restoreAction != null) {
			backStack.add(restoreAction);
		}
		android.support.v4.b.x transaction = f().a();
		hideFragments(transaction);
		if (mainFragment == null) {
			mainFragment = new MainFragment();
			transaction.a(R.id.radio_fragment, mainFragment);
		}
		transaction.c(mainFragment);
		transaction.b();
		// restoreAction is replaced only after the old one was pushed, so it always describes the
		// fragment now shown.
		restoreAction = new Runnable(){
			@Override
			public void run(){
				showMainFragment();
			}
		};
	}

	/**
	 * Same steps as showMainFragment, for the second fragment.
	 */
	public void showSecondFragment() {
		if(restoreAction != null) {
			backStack.add(restoreAction);
		}
		android.support.v4.b.x transaction = f().a();
		hideFragments(transaction);
		if (secondFragment == null) {
			secondFragment = new SecondFragment();
			transaction.a(R.id.radio_fragment, secondFragment);
		}
		transaction.c(secondFragment);
		transaction.b();
		restoreAction = new Runnable(){
			@Override
			public void run(){
				showSecondFragment();
			}
		};
	}

	/**
	 * Same steps as showMainFragment, for the third fragment.
	 */
	public void showThirdFragment() {
		if(restoreAction != null) {
			backStack.add(restoreAction);
		}
		android.support.v4.b.x transaction = f().a();
		hideFragments(transaction);
		if (thirdFragment == null) {
			thirdFragment = new ThirdFragment();
			transaction.a(R.id.radio_fragment, thirdFragment);
		}
		transaction.c(thirdFragment);
		transaction.b();
		restoreAction = new Runnable(){
			@Override
			public void run(){
				showThirdFragment();
			}
		};
	}

	/**
	 * restoreAction is nulled before the popped action runs, so its show call does not push the
	 * screen being left. For example, with third shown and stack [main, second], second is popped
	 * and shown, leaving [main].
	 */
	public void goBack() {
		if(backStack.size() > 0) {
			restoreAction = null;
			Runnable rp = backStack.get(backStack.size() - 1);
			backStack.remove(backStack.size() - 1);
			rp.run();
		}
	}

	/**
	 * The header shows the playlist size, and the list scrolls to the current track. The cover is
	 * made visible at alpha 0 and fades in while the panel slides up from the radio_playlist
	 * offset to 0 over 250 ms.
	 */
	public void showPlaylist() {
		playlistShown = true;
		((TextView)findViewById(R.id.radio_playlist_title)).setText(app.getString(R.string.radio_playlist) + " (" + app.player.state.playlist.size() + ")");
		ListView listView = ((ListView)findViewById(R.id.radio_playlist_list));
		PlaylistAdapter adapter = new PlaylistAdapter(app.player.state.playlist);
		listView.setAdapter(adapter);
		listView.setSelection(app.player.state.currentIndex);
		findViewById(R.id.radio_shadowcover).setVisibility(View.VISIBLE);
		findViewById(R.id.radio_shadowcover).setAlpha(0f);
		ObjectAnimator.ofFloat(findViewById(R.id.radio_playlist), "translationY", getResources().getDimension(R.dimen.radio_playlist), 0).setDuration(250).start();
		ObjectAnimator.ofFloat(findViewById(R.id.radio_shadowcover), "alpha", 0f, 1f).setDuration(250).start();
	}

	/**
	 * Plays the opening animation in reverse over 150 ms. The cover is set GONE only after a 150
	 * ms timer, so it stays until the fade ends and then stops catching taps. The task cancels its
	 * own Timer so the timer thread ends.
	 */
	public void hidePlaylist() {
		playlistShown = false;
		ObjectAnimator.ofFloat(findViewById(R.id.radio_playlist), "translationY", 0, getResources().getDimension(R.dimen.radio_playlist)).setDuration(150).start();
		ObjectAnimator.ofFloat(findViewById(R.id.radio_shadowcover), "alpha", 1, 0f).setDuration(150).start();
		final Timer timer = new Timer();
		TimerTask timerTask = new TimerTask(){
			@Override
			public void run(){
				timer.cancel();
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						findViewById(R.id.radio_shadowcover).setVisibility(View.GONE);
					}
				});
			}
		};
		timer.schedule(timerTask, 150);
	}

	/**
	 * The playlist is closed first, then the fragment history is used, and only an empty history
	 * finishes the activity.
	 */
	@Override
	public void onBackPressed () {
		if(playlistShown) {
			hidePlaylist();
		} else if(backStack.size() > 0) {
			this.goBack();
		} else {
			this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.app = (GongGong) getApplication();
		this.statusBarTranslucent = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_radio);
		// initViews needs app assigned and the layout set, so it runs after both.
		initViews();
	}

	@Override
	protected void onDestroy() {
		// The translucent status flag is cleared only on API 19 and above.
		if (Build.VERSION.SDK_INT >= 19) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		// Detaching the listener stops the player from calling into this destroyed activity's
		// views.
		app.player.state.listener = null;
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		int permissionsLength = grantResults.length;
		int grantPermissions = 0;
		for(int i = 0; i < permissionsLength; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				grantPermissions++;
			}
		}
		if(grantPermissions != permissionsLength) {
			Toast.makeText(app, getString(R.string.radio_nopermission), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		app.currentScreen = this.getClass().getSimpleName();
		if(app.player != null) {
			app.player.refresh();
		}
		AppUtils.setStatusBarColor(this, R.color.colorGongGongRadioDark);
		initViews();
		// Forces the next progress callback to redraw the bar completely.
		currentId = "";
		if(needPermissionCheck) {
			requestStoragePermission();
		} else {
			// Cleared before running, so re-showing the current fragment does not push it onto
			// backStack.
			Runnable action = restoreAction;
			restoreAction = null;
			action.run();
		}
		// The bar is shown whenever a track is selected, even while paused.
		if(app.player.state.currentIndex > -1) {
			showPlayerBar();
		}
		super.onResume();
	}

	/**
	 * Holds the same list object as the player state, so removals also change the player's
	 * playlist.
	 */
	class PlaylistAdapter extends BaseAdapter {
		private ArrayList<Map<String, Object>> items;

		public PlaylistAdapter(ArrayList<Map<String, Object>> items) {
			this.items = items;
		}

		/**
		 * currentIndex moves down when an earlier row is removed, so it keeps pointing at the same
		 * track. For example, current 3 becomes 2 after removing row 1. The current row shows no
		 * close button.
		 */
		public void removeItem(int index) {
			items.remove(index);
			if (index < app.player.state.currentIndex) {
				app.player.state.currentIndex--;
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Rows are recycled, and the ViewHolder stored in the tag saves repeated lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(getBaseContext(), R.layout.style_radio_playlist_list, null);
				holder.titleView = (TextView) convertView.findViewById(R.id.radio_playlist_list_title);
				holder.authorView = (TextView) convertView.findViewById(R.id.radio_playlist_list_author);
				holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.radio_playlist_item);
				holder.closeButton = (ImageView) convertView.findViewById(R.id.radio_playlist_list_close);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The current track's title gets the radio colour, and every other title gets the
			// normal title colour.
			if(app.player.state.currentIndex == position) {
				holder.titleView.setTextColor(getResources().getColor(R.color.colorGongGongRadio));
			} else {
				holder.titleView.setTextColor(getResources().getColor(R.color.colorGongGongCardTitleTextPrimary));
			}
			holder.titleView.setText((String) items.get(position).get("title"));
			holder.authorView.setText((String) items.get(position).get("author"));
			if (position == app.player.state.currentIndex) {
				holder.closeButton.setVisibility(View.GONE);
			} else {
				holder.closeButton.setVisibility(View.VISIBLE);
			}
			// Listeners are reset on each bind because a recycled row now shows a different
			// position.
			holder.closeButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View clickedView) {
						removeItem(position);
						notifyDataSetChanged();
						((TextView)findViewById(R.id.radio_playlist_title)).setText(app.getString(R.string.radio_playlist) + " (" + app.player.state.playlist.size() + ")");
					}
			});
			// Sets currentIndex to the tapped row. A different track is started before the player
			// screen opens, while the same track only opens the screen. Both paths wait 300 ms on
			// a background thread, longer than the 150 ms hide animation, and then act on the UI
			// thread.
			holder.itemLayout.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View clickedView) {
						final int prevIndex = app.player.state.currentIndex;
						app.player.state.currentIndex = position;
						if(prevIndex != position) {
							hidePlaylist();
							new Thread(new Runnable(){
								@Override
								public void run () {
									try {
										Thread.sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									runOnUiThread(new Runnable(){
										@Override
										public void run () {
											app.player.start(true);
											AppUtils.openActivity(Activity_Radio.this, Activity_Radio_Play.class);
										}
									});
								}
							}).start();
						} else if(prevIndex == position) {
							hidePlaylist();
							new Thread(new Runnable(){
								@Override
								public void run () {
									try {
										Thread.sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									runOnUiThread(new Runnable(){
										@Override
										public void run () {
											AppUtils.openActivity(Activity_Radio.this, Activity_Radio_Play.class);
										}
									});
								}
							}).start();
						}
					}
				});
			return convertView;
		}
	}
	/**
	 * Caches the row's views so getView looks them up only once per inflated row.
	 */
	class ViewHolder {
		public TextView titleView;
		public TextView authorView;
		public LinearLayout itemLayout;
		public ImageView closeButton;
	}
}
