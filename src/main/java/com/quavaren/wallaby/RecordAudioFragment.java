/*
 * Records short microphone clips into an app-private folder, lists them newest first, and lets the
 * user play, swipe-delete or share each clip. Start and stop of recording, playback and the list
 * refresh all run through shared state: _isRecording, _isPlaying, the recorder and the adapter's
 * items. The lifecycle sets things up in order: onAttach builds the audio manager, onCreateView
 * binds views and reads the feature argument, and onActivityCreated picks the folder, creates the
 * adapter and starts loader 0. Each stop of a recording restarts that loader, which rescans the
 * folder on a background thread and drops clips it cannot play.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.quavaren.loader.CompleteAsyncTaskLoader;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RecordAudio;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.RecyclerItemTouchHelper;
import com.jacobsmedia.view.AlertDialogFragment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is also the callback for its own file loader, so scan results come back to
 * onLoadFinished on the UI thread.
 */
public class RecordAudioFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<RecordAudioFragment.RecordAudioFile>>
{
	private static final String PERMISSION = Manifest.permission.RECORD_AUDIO;
	/**
	 * Only needs to be matched by onRequestPermissionsResult; any other code received there is
	 * ignored.
	 */
	private static final int REQUEST_CODE = 245;

	/**
	 * Shared by recording (to name files) and loading (to parse them back), so changing the
	 * pattern orphans the dates of existing files. SimpleDateFormat is not thread safe, and the
	 * loader parses on a background thread while the UI thread formats, so every use locks it.
	 */
	public static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

	public ImageView _recordButton;
	public ImageView _recordButtonBackground;
	public TextView _title;
	public TextView _directions;
	public TextView _status;
	public TextView _disclaimer;
	public Button _playExample;
	public RecyclerView _listView;
	public RecordAudioAdapter adapter;

	public RecordAudio _feature;
	public MediaRecorder _mediaRecorder;
	public AudioManager audioManager;

	public ColorStateList buttonTextColor;

	public ColorStateList buttonColorStateList;

	/**
	 * Holds the recordings directory, not a single file; startRecording appends a timestamped name
	 * and the .m4a extension to it.
	 */
	public String _filePath;

	public boolean _isRecording = false;
	public boolean _isPlaying = false;
	/**
	 * Set when the permission result is a denial and cleared by the next onResume, which then
	 * offers a link to the app's settings.
	 */
	public boolean _wasPermissionDenied = false;

	public int highlightColor;

	/**
	 * Seconds left in the current recording; the countdown runnable shows it and then lowers it by
	 * one each tick.
	 */
	public int _countdownTime = 0;
	/**
	 * Bound to the main looper, so the countdown runnable may touch views and call stopRecording
	 * directly.
	 */
	public final Handler _handler = new Handler(Looper.getMainLooper());
	public final Runnable _countdownUpdate = new Runnable()
	{
		@Override
		public void run()
		{
			// Drops any pending copy of this runnable, so at most one tick is ever queued even
			// when it is posted again.
			_handler.removeCallbacks(this);

			_status.setText(String.valueOf(_countdownTime));

			_countdownTime--;

			// The value is shown before it is lowered, so a duration of 3 displays 3, 2, 1 and 0 a
			// second apart, and the tick that shows 0 brings the count to -1 and stops the
			// recording about three seconds after it began.
			if (_countdownTime < 0)
			{
				stopRecording();
			} else
			{
				_handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * The argument key must match the one read in onCreateView, which throws when the feature is
	 * absent.
	 */
	public static RecordAudioFragment newInstance(RecordAudio feature)
	{
		RecordAudioFragment f = new RecordAudioFragment();
		Bundle args = new Bundle(1);
		args.putParcelable("com.quavaren.wallaby.feature", feature);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(@NonNull Context context)
	{
		super.onAttach(context);

		// Built from the package name; must match the FileProvider authority declared for the app,
		// or getUriForFile in onSendClick throws.
		_contentAuthority = context.getPackageName() + ".fileprovider";

		// Created here, before any view exists, so its state callback must cope with a null
		// adapter until onActivityCreated builds one.
		audioManager = new AudioManager(context, this)
		{
			@Override
			public final void onPlaybackStateChanged(int playbackState)
			{
				String uri = audioManager.getStreamUrl();

				// A stream counts as playing only when the manager reports playback and has a URL;
				// otherwise the highlight is cleared.
				_isPlaying = audioManager.isPlaying() && uri != null;

				if (adapter != null)
				{
					adapter.setPlayingUri(_isPlaying ? Uri.parse(uri) : null);
				}
			}
		};
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (getContext() != null)
		{
			File dir = null;

			// Fall back to internal storage when external storage isn't mounted.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				// Must match the folder chosen in RecordAudioFileLoader.loadInBackground, or new
				// recordings would never appear in the list.
				dir = new File(getContext().getExternalFilesDir(null), "RecordAudioFilesExternal");
			}

			if (dir == null)
			{
				dir = new File(getContext().getFilesDir(), "RecordAudioFilesInternal");
			}

			_filePath = dir.getPath();

			Drawable decorator = ContextCompat.getDrawable(getContext(), R.drawable.divider_record_audio);

			if (decorator != null)
			{
				DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
				dividerItemDecoration.setDrawable(decorator);

				_listView.addItemDecoration(dividerItemDecoration);
			}

			ItemTouchHelper.Callback callback = new RecyclerItemTouchHelper(getContext())
			{
				@Override
				public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction)
				{
					// Reads the fragment's adapter at swipe time, not a copy taken at setup, since
					// the adapter is replaced on each onActivityCreated.
					RecordAudioAdapter adapter = RecordAudioFragment.this.adapter;

					int position = viewHolder.getBindingAdapterPosition();

					// The row is removed from the list and its file deleted together, so a later
					// reload cannot bring the clip back.
					RecordAudioFile recording = adapter.items.remove(position);
					recording.filePath.delete();

					adapter.notifyItemRemoved(position);
				}
			};

			ItemTouchHelper helper = new ItemTouchHelper(callback);
			helper.attachToRecyclerView(_listView);
		}

		// A new adapter starts empty; its items stay null until the first onLoadFinished.
		adapter = new RecordAudioAdapter();

		// Restores the playing highlight when the view is rebuilt while a clip is still playing.
		if (audioManager.isPlaying() && audioManager.getStreamUrl() != null)
		{
			adapter.setPlayingUri(Uri.parse(audioManager.getStreamUrl()));
		}

		_listView.setAdapter(adapter);

		// Loader id 0 is the same id stopRecording restarts; initLoader reuses an existing result
		// rather than rescanning.
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_record_audio, container, false);

		// Consume all touches on the background
		v.setOnTouchListener((widget, event) -> true);

		_title = v.findViewById(R.id.title);
		_directions = v.findViewById(R.id.directions);
		_status = v.findViewById(R.id.status);
		_disclaimer = v.findViewById(R.id.disclaimer);
		_playExample = v.findViewById(R.id.play_example);
		_listView = v.findViewById(R.id.list);
		_recordButton = v.findViewById(R.id.record);
		_recordButtonBackground = v.findViewById(R.id.record_background);

		_feature = getArguments() != null ? getArguments().getParcelable("com.quavaren.wallaby.feature") : null;

		if (_feature == null)
		{
			throw new RuntimeException("Missing data");
		}

		int fg = _feature.getForegroundColor();

		buttonColorStateList = _feature.getButtonColorStateList();
		buttonTextColor = _feature.getButtonTextColor();

		highlightColor = _feature.getColors().getHighlight();

		v.setBackgroundColor(_feature.getBackgroundColor());

		FeatureColors title = _feature.getColors();

		_title.setBackgroundColor(title.getTitleBackground());
		_title.setTextColor(title.getTitleText());
		_title.setText(_feature.getName());
		// Always bottom-aligned; the horizontal part is start or centered depending on the
		// feature.
		_title.setGravity(Gravity.BOTTOM | (_feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL));

		if (!TextUtils.isEmpty(_feature.getDirections()))
		{
			_directions.setText(_feature.getDirections());
			_directions.setTextColor(fg);
		}

		_status.setTextColor(fg);

		if (!TextUtils.isEmpty(_feature.getDisclaimer()))
		{
			_disclaimer.setText(_feature.getDisclaimer());
			_disclaimer.setTextColor(fg);
		}

		// The example button is styled only when there is a URL to play; otherwise it is removed
		// from the layout.
		if (!TextUtils.isEmpty(_feature.getExampleUrl()))
		{
			_playExample.setTextColor(buttonTextColor);
			_playExample.setBackgroundTintList(buttonColorStateList);
		} else
		{
			_playExample.setVisibility(View.GONE);
		}

		_recordButton.setImageTintList(_feature.getBigButtonColorStateList());

		_recordButtonBackground.setImageTintList(ColorStateList.valueOf(highlightColor));

		_listView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
		// Fixed size lets the list skip relayouts when rows change without changing the list's own
		// bounds.
		_listView.setHasFixedSize(true);

		if (_playExample != null)
		{
			_playExample.setOnClickListener((View view1) -> playExample());
		}

		if (_recordButton != null)
		{
			_recordButton.setOnClickListener((View view1) -> doToggleRecording());
		}

		return v;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Views are cleared so the fragment does not keep the old view tree; onPause has already
		// run, removing the countdown that writes to these views.
		_title = null;
		_directions = null;
		_status = null;
		_disclaimer = null;
		_playExample = null;
		_listView = null;
		_recordButton = null;
		_recordButtonBackground = null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == REQUEST_CODE)
		{
			// An empty result array, which happens when the request is cancelled, is treated as a
			// denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startRecording();
			} else
			{
				_wasPermissionDenied = true;
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The denial notice waits for the next resume, after the system permission dialog has
		// gone.
		if (_wasPermissionDenied)
		{
			_wasPermissionDenied = false;

			if (getContext() != null)
			{
				// Opens this app's own details screen in Settings, where the permission can be
				// granted by hand; the flags keep that screen out of the back stack and the
				// recents list.
				Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
						.addCategory(Intent.CATEGORY_DEFAULT);

				String format = getString(R.string.record_audio_fragment_permission_rationale_format, getString(R.string.app_name_public));

				Snackbar.make(_recordButton, format, Snackbar.LENGTH_LONG)
						.setAction(R.string.record_audio_fragment_permission_settings, (View view) -> {
							startActivity(intent);
						})
						.show();
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Removed first so no queued tick can run during the teardown below.
		_handler.removeCallbacks(_countdownUpdate);

		if (_isPlaying)
		{
			audioManager.stop();
			_isPlaying = false;
		}

		// Finalizes any clip in progress so the file is usable; it does nothing when not
		// recording.
		stopRecording();

		// The recorder is released on every pause; startRecording creates a new one when needed.
		if (_mediaRecorder != null)
		{
			_mediaRecorder.release();
			_mediaRecorder = null;
		}
	}

	@NonNull
	@Override
	public Loader<List<RecordAudioFile>> onCreateLoader(int id, Bundle args)
	{
		return new RecordAudioFileLoader(getActivity());
	}

	@Override
	public void onLoadFinished(@NonNull Loader<List<RecordAudioFile>> loader, List<RecordAudioFile> data)
	{
		// A local copy of the field is used because the field may be replaced while this method
		// runs.
		RecordAudioAdapter adapter = this.adapter;

		// The existing list is refilled in place, so the listener and swipe code that read
		// adapter.items keep seeing the same object; a null result just empties it.
		if (adapter.items != null)
		{
			adapter.items.clear();

			if (data != null)
			{
				adapter.items.addAll(data);
			}
		} else if (data != null)
		{
			adapter.items = new ArrayList<>(data);
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(@NonNull Loader<List<RecordAudioFile>> loader)
	{
		// Empties the list without replacing it, so the adapter shows no rows until the next load.
		RecordAudioAdapter adapter = this.adapter;

		if (adapter.items != null)
		{
			adapter.items.clear();
		}

		adapter.notifyDataSetChanged();
	}

	public void doToggleRecording()
	{
		if (_isRecording)
		{
			stopRecording();
		} else
		{
			startRecording();
		}
	}

	public void playExample()
	{
		startPlaying(_feature.getExampleUrl());
	}

	/**
	 * Any recording is stopped first, so playback and capture never overlap.
	 */
	public final void startPlaying(String path)
	{
		stopRecording();

		Uri uri;

		// Anything starting with "http" is streamed as a URL; every other path is read as a local
		// file.
		if (path.startsWith("http"))
		{
			uri = Uri.parse(path);
		} else
		{
			uri = Uri.fromFile(new File(path));
		}

		audioManager.playFile(uri, "Recorded Audio", null);
		// Set without waiting for the manager; its state callback later corrects the flag from the
		// real playback state.
		_isPlaying = true;
	}

	public String _contentAuthority;

	/**
	 * Either asks for the microphone permission and returns, leaving onRequestPermissionsResult to
	 * call back in on a grant, or starts a recording with a countdown of the feature's duration.
	 */
	public final void startRecording()
	{
		if (getContext() == null || getActivity() == null)
		{
			return;
		}

		if (ContextCompat.checkSelfPermission(getContext(), PERMISSION) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system advises a rationale, an explanation dialog comes first and the
			// request is made only from its positive button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), PERMISSION))
			{
				String format = getString(R.string.record_audio_fragment_permission_request_format, getString(R.string.app_name_public));

				AlertDialogFragment dialog = AlertDialogFragment.newInstance(format, true);
				dialog.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener()
				{
					@Override
					public void onAlertDialogPositiveButton(AlertDialogFragment dialogFragment)
					{
						requestPermissions(new String[]{ PERMISSION }, REQUEST_CODE);
					}

					@Override
					public void onAlertDialogNegativeButton(AlertDialogFragment dialogFragment)
					{
					}
				});

				dialog.show(getChildFragmentManager(), "permission rationale");

				return;
			}

			requestPermissions(new String[]{ PERMISSION }, REQUEST_CODE);

			return;
		}

		// Stops any playback so the microphone clip does not pick up the speaker.
		audioManager.stop();
		_isPlaying = false;

		String filePath;

		String fileName;
		// Locked because the loader parses with the same formatter on a background thread.
		synchronized (FILE_DATE_FORMAT)
		{
			fileName = FILE_DATE_FORMAT.format(new Date());
		}
		filePath = _filePath + File.separator + fileName + ".m4a";
		// Creates the folder on first use; the recorder cannot write into a folder that does not
		// exist.
		new File(_filePath).mkdirs();

		if (_mediaRecorder == null)
		{
			_mediaRecorder = new MediaRecorder();
		}

		// Settings give 64 kbit/s AAC at 44.1 kHz in an MPEG-4 container, which matches the .m4a
		// name and the audio/mp4 type used when sharing.
		_mediaRecorder.setAudioEncodingBitRate(64000);
		_mediaRecorder.setAudioSamplingRate(44100);
		// MediaRecorder requires the source before the output format, and the format before the
		// encoder and prepare().
		_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		_mediaRecorder.setOutputFile(filePath);
		_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		try
		{
			_mediaRecorder.prepare();
		} catch (Exception e)
		{
			Log.d("RecordAudioFragment", "Exception while preparing MediaRecorder: " + e.getMessage(), e);

			// A recorder that failed to prepare is not reused; the next attempt builds a fresh
			// one.
			_mediaRecorder.release();
			_mediaRecorder = null;

			AlertDialogFragment.newInstance(R.string.record_audio_fragment_prepare_failed, false)
					.show(getChildFragmentManager(), "alert");

			return;
		}

		_mediaRecorder.start();

		_isRecording = true;

		_recordButton.setSelected(true);
		// The list is hidden and the countdown text shown for as long as the recording lasts.
		_listView.setVisibility(View.GONE);
		_status.setVisibility(View.VISIBLE);

		_countdownTime = _feature.getDuration();

		// The first tick runs right away, so the full duration is shown before any second passes.
		_handler.post(_countdownUpdate);
	}

	public final void stopRecording()
	{
		// Makes the method safe to call at any time; onPause and startPlaying both call it without
		// checking.
		if (!_isRecording)
		{
			return;
		}

		_isRecording = false;

		_handler.removeCallbacks(_countdownUpdate);

		try
		{
			_mediaRecorder.stop();
		} catch (RuntimeException e)
		{
			Log.w("RecordAudioFragment", "Exception while stopping MediaRecorder: " + e.getMessage(), e);

			// A failed stop leaves the recorder unusable, so it is released and dropped; the
			// loader removes the unplayable file.
			_mediaRecorder.release();
			_mediaRecorder = null;
		}

		// Clears the last countdown value so the next recording does not briefly show it.
		_status.setText("");

		_recordButton.setSelected(false);
		_listView.setVisibility(View.VISIBLE);
		_status.setVisibility(View.GONE);

		// Rescans the folder so the new clip shows up, with its length read from the file.
		LoaderManager.getInstance(this).restartLoader(0, null, this);
	}

	/**
	 * Scans the recordings folder off the UI thread and builds one entry per playable file.
	 */
	public static class RecordAudioFileLoader extends CompleteAsyncTaskLoader<List<RecordAudioFile>>
	{
		public final Context _context;

		public RecordAudioFileLoader(@NonNull FragmentActivity context)
		{
			super(context);
			_context = context;
		}

		@Override
		public List<RecordAudioFile> loadInBackground()
		{
			// "mounted" is the value of Environment.MEDIA_MOUNTED, so this picks the same folder
			// the fragment does.
			File dir = "mounted".equals(Environment.getExternalStorageState()) ?
					new File(_context.getExternalFilesDir(null), "RecordAudioFilesExternal") :
					new File(_context.getFilesDir(), "RecordAudioFilesInternal");

			File[] files = dir.listFiles();

			// listFiles returns null when the folder does not exist yet, such as before the first
			// recording; that gives an empty list.
			if (files == null)
			{
				files = new File[0];
			}

			List<RecordAudioFile> recordings = new ArrayList<>(files.length);

			for (File f : files)
			{
				String name = f.getName();
				Date date;

				// Everything from the first dot on is cut, so a name of the form
				// yyyyMMdd_HHmmss.m4a leaves only the timestamp to parse.
				int p = name.indexOf(".");

				if (p >= 0)
				{
					name = name.substring(0, p);
				}

				try
				{
					synchronized (FILE_DATE_FORMAT)
					{
						date = FILE_DATE_FORMAT.parse(name);
					}
				} catch (ParseException e)
				{
					Log.w("RecordAudioFileLoader", "ParseException getting date from file name: " + name, e);

					// Files whose names are not timestamps still get listed, dated by their last
					// change.
					date = new Date(f.lastModified());
				}

				// Opening each file with MediaPlayer is how its length is found; a null player
				// means the file could not be read.
				MediaPlayer p2 = MediaPlayer.create(_context, Uri.fromFile(f));
				// Duration comes in milliseconds and is truncated to whole seconds, so 2500 ms
				// gives 2.
				int len = p2 == null ? 0 : p2.getDuration() / 1000;

				if (p2 != null)
				{
					p2.release();
				}

				// Clips under one second or unreadable files come out as 0 and are deleted from
				// disk, not just left out of the list.
				if (len > 0)
				{
					recordings.add(new RecordAudioFile(f, len, date));
				} else
				{
					f.delete();
				}
			}

			Collections.sort(recordings);

			return recordings;
		}
	}

	/**
	 * One listed recording: its file, its length in whole seconds and its date from the name or
	 * the file.
	 */
	public static class RecordAudioFile implements Comparable<RecordAudioFile>
	{
		public final File filePath;
		public final int duration;
		public final Date date;

		public RecordAudioFile(File filePath, int duration, Date date)
		{
			this.filePath = filePath;
			this.duration = duration;
			this.date = date;
		}

		@Override
		public int compareTo(RecordAudioFile o)
		{
			// Negated so newer dates sort first, placing the latest recording at the top of the
			// list.
			return -date.compareTo(o.date);
		}
	}

	/**
	 * Styles one list row with the feature's colors and wires its preview and send buttons to the
	 * shared listener.
	 */
	public static class RecordAudioHolder extends RecyclerView.ViewHolder
	{
		public final TextView name;
		public final TextView duration;
		public final TextView date;
		public final ImageView previewButton;

		public RecordAudioHolder(View v, int highlightColor, Drawable buttonBackground,
								  ColorStateList saveTextColors, ColorStateList buttonTextColors, RecordAudioListener listener)
		{
			super(v);

			name = v.findViewById(R.id.name);
			duration = v.findViewById(R.id.duration);
			date = v.findViewById(R.id.date);
			previewButton = v.findViewById(R.id.preview);
			TextView sendButton = v.findViewById(R.id.send);

			v.setBackgroundColor(highlightColor);

			name.setTextColor(saveTextColors);
			duration.setTextColor(saveTextColors);
			date.setTextColor(saveTextColors);

			previewButton.setImageTintList(saveTextColors);

			sendButton.setTextColor(buttonTextColors);
			sendButton.setBackground(buttonBackground);

			if (listener != null)
			{
				// The position is read when clicked rather than when bound, so rows stay correct
				// after swipes shift them.
				previewButton.setOnClickListener((View view) -> listener.onPreviewClick(view, getBindingAdapterPosition()));
				sendButton.setOnClickListener((View view) -> listener.onSendClick(view, getBindingAdapterPosition()));
			}
		}
	}

	/**
	 * Row click callbacks; the positions passed are adapter positions that index into the
	 * adapter's items.
	 */
	public interface RecordAudioListener
	{
		void onPreviewClick(View view, int position);
		void onSendClick(View view, int position);
	}



	/**
	 * An inner class, so it reads the fragment's colors, feature, audio manager and playback flag
	 * directly.
	 */
	public class RecordAudioAdapter extends RecyclerView.Adapter<RecordAudioHolder>
	{
		public final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());

		/**
		 * Absolute path of the local file now playing, or null; bound rows compare against it to
		 * show their preview button as selected.
		 */
		public String playingFile;

		/**
		 * Null until the first load; afterwards the same list is refilled by onLoadFinished and
		 * cut by swipes.
		 */
		public ArrayList<RecordAudioFile> items;

		public final RecordAudioListener listener = new RecordAudioListener()
		{
			@Override
			public void onPreviewClick(View view, int position)
			{
				// The button's selected state was set at bind time from playingFile, so it says
				// whether this row is the clip now playing.
				boolean playing = view.isSelected();

				RecordAudioFile recording = items.get(position);

				if (playing)
				{
					if (_isPlaying)
					{
						audioManager.stop();
						_isPlaying = false;
					}
				} else
				{
					startPlaying(recording.filePath.getPath());
				}
			}

			@Override
			public void onSendClick(View view, int position)
			{
				RecordAudioFile recording = items.get(position);

				Context context = getContext();

				if (context == null)
				{
					Log.w("RecordAudioFragment", "Unable to get attachment URI: context is null");

					return;
				}

				Uri attachmentUri;

				try
				{
					// getUriForFile throws IllegalArgumentException when the file lies outside the
					// paths the provider is set up to share; the send is then dropped.
					attachmentUri = FileProvider.getUriForFile(context, _contentAuthority, recording.filePath);
				} catch (IllegalArgumentException e)
				{
					Log.w("RecordAudioFragment", "Unable to get attachment URI: " + e.getMessage(), e);

					return;
				}

				Log.d("RecordAudioFragment", "attachmentUri = " + attachmentUri.toString());

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("audio/mp4");

				if (!TextUtils.isEmpty(_feature.getEmailMessage()))
				{
					intent.putExtra(Intent.EXTRA_TEXT, _feature.getEmailMessage());
				}

				if (!TextUtils.isEmpty(_feature.getEmailSubject()))
				{
					intent.putExtra(Intent.EXTRA_SUBJECT, _feature.getEmailSubject());
				}

				if (!TextUtils.isEmpty(_feature.getEmailAddress()))
				{
					// The address field may hold several entries split on commas; two entries give
					// a two-element array.
					intent.putExtra(Intent.EXTRA_EMAIL, _feature.getEmailAddress().split(","));
				}

				intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
				// Lets the receiving app read the shared clip through the content URI without any
				// storage permission of its own.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				// Always shows a chooser, so the user picks the receiving app every time.
				startActivity(Intent.createChooser(intent, getString(R.string.record_audio_fragment_send_disambiguation)));
			}
		};

		@Override
		public int getItemCount()
		{
			return items != null ? items.size() : 0;
		}

		public final void setPlayingUri(Uri uri)
		{
			// Only local file URIs are highlighted; a streamed example or a stop clears any
			// highlight.
			if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null)
			{
				String path = uri.getPath();

				// Rebinds rows only when the playing path actually changes, since the state
				// callback may fire repeatedly for the same clip.
				if (!path.equals(playingFile))
				{
					playingFile = path;
					notifyDataSetChanged();
				}
			} else if (playingFile != null)
			{
				playingFile = null;
				notifyDataSetChanged();
			}
		}

		@NonNull
		@Override
		public RecordAudioHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.record_audio_list_item, parent, false);

			return new RecordAudioHolder(itemView, highlightColor, _feature.getButtonBackgroundDrawable(),
					buttonColorStateList, buttonTextColor, listener);
		}

		@Override
		public void onBindViewHolder(@NonNull RecordAudioHolder holder, int position)
		{
			RecordAudioFile recording = items.get(position);

			// Rows are numbered from 1 by position, so the newest clip at the top is always number
			// 1 and numbers shift after a delete.
			holder.name.setText(getString(R.string.record_audio_fragment_recording_format, position + 1));

			String dur = getString(R.string.record_audio_fragment_duration_format, recording.duration);

			holder.duration.setText(dur);

			String dateText = dateFormat.format(recording.date);

			holder.date.setText(dateText);

			// Exactly one row, the one whose file is playing, shows its preview button as
			// selected; a null playingFile selects none.
			boolean selected = playingFile != null && playingFile.equals(recording.filePath.getAbsolutePath());

			holder.previewButton.setSelected(selected);
		}
	}
}
