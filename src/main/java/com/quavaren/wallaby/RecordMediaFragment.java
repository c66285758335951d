/*
 * Lets the user collect photos and videos for a configured feature, either picked from the gallery
 * or shot with the camera, and keeps the list of collected items in a local SQLite table. A
 * gallery or camera result is turned into a RecordMediaItem; on Android Q and later, content from
 * another provider is first copied into an app-owned file. AddItemTask then inserts the row, and
 * its completion restarts the loader, which rereads the table into the RecyclerView adapter.
 * Swiping a row removes it from the adapter at once, and DeleteItemTask deletes it in the
 * background. The pending camera file survives recreation through the saved-state bundle.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.quavaren.loader.CompleteAsyncTaskLoader;
import com.quavaren.wallaby.databinding.FragmentRecordMediaV5Binding;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RecordMedia;
import com.quavaren.wallaby.util.RecyclerItemTouchHelper;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.jacobsmedia.view.AlertDialogFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class RecordMediaFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<RecordMediaFragment.RecordMediaItem>> {
    /**
     * Timestamp pattern used as the prefix of temporary camera and copy file names; it always
     * yields 15 characters, above the three-character minimum that File.createTempFile requires
     * for a prefix.
     */
    public static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    /**
     * Captures the MIME subtype when it is made only of word characters, for example "mp4" from
     * "video/mp4"; subtypes containing other characters fail to match and are handled by the
     * fallback in checkLocalFileAndUri.
     */
    public static final Pattern TYPE_PATTERN = Pattern.compile("^.+/(\\w+)$");

    private static final String FEATURE = "com.quavaren.wallaby.feature";
    /**
     * The two request codes let onActivityResult tell a gallery pick apart from a camera capture,
     * and REQUEST_RECORD identifies the permission result handled in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PICK = 1943;
    private static final int REQUEST_CODE_CAPTURE = 1984;
    private static final int REQUEST_RECORD = 246;
    /**
     * Bundle key under which the absolute path of _cameraFile is saved, so a capture that outlives
     * the fragment instance can still find its output file.
     */
    private static final String CAMERA_FILE = "com.quavaren.wallaby.camera_file";

    /**
     * Set in onCreateView and cleared in onDestroyView, so any view access must fall between those
     * two callbacks.
     */
    public FragmentRecordMediaV5Binding binding;

    public RecordMediaAdapter adapter;
    /**
     * Created in onActivityCreated before the loader starts, because onCreateLoader and both
     * background tasks all use this helper.
     */
    public RecordMediaSqlHelper _sqlHelper;


    /**
     * Feature settings read from the arguments in onCreateView; they decide which media types are
     * accepted, the button colours, the example content and the share extras.
     */
    public RecordMedia _feature;

    /**
     * The colours are filled in by onCreateView and read by the adapter whenever it creates a row
     * holder.
     */
    public ColorStateList buttonColorStateList;
    public ColorStateList buttonTextColor;
    public int highlightColor;

    /**
     * Temporary JPEG handed to the camera app as EXTRA_OUTPUT. It is deleted and reset to null
     * whenever the capture fails, is cancelled, or returns its own data URI instead.
     */
    public File _cameraFile;
    /**
     * The item most recently handed to AddItemTask.
     */
    public RecordMediaItem _lastItem;

    /**
     * Set in onAttach to the package name plus ".fileprovider" and passed to every
     * FileProvider.getUriForFile call; checkLocalFileAndUri also compares URI authorities against
     * it to spot content the app already owns.
     */
    public String _contentAuthority;
    /**
     * App-specific external pictures directory where camera output and local copies are created.
     */
    public File filePath;
    /**
     * Set when the camera permission is refused and consumed by the next onResume, which then
     * offers a shortcut to the app settings.
     */
    public boolean _wasPermissionDenied = false;

    /**
     * Fragments are recreated by the framework through this no-argument constructor, so setup data
     * travels in the arguments bundle instead.
     */
    public RecordMediaFragment() {
    }

    /**
     * Stores the feature in the arguments bundle so it survives recreation; onCreateView reads it
     * back and throws if it is absent.
     */
    public static RecordMediaFragment newInstance(RecordMedia feature) {
        RecordMediaFragment fragment = new RecordMediaFragment();
        Bundle args = new Bundle(1);
        args.putParcelable(FEATURE, feature);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("LongLogTag")
    public final LocalFileAndUri checkLocalFileAndUri(final RecordMediaItem item) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && item.uri != null) {
            if (!_contentAuthority.equals(item.uri.getAuthority())) {
                final String type = item.type;
                Log.d("RecordMediaFragment", "checkLocalFileAndUri: " + type + " - " + item.uri);
                String extension;
                final Matcher matcher = TYPE_PATTERN.matcher(type);
                if (matcher.matches()) {
                    extension = "." + matcher.group(1);
                } else {
                    // Get last part of type after slash
                    final String[] parts = type.split("/");
                    extension = "." + parts[parts.length - 1].replaceAll("\\W", "_");
                }
                File file = null;
                Uri localUri = null;
                try {
                    file = File.createTempFile(
                            FILE_DATE_FORMAT.format(new Date()),
                            extension,
                            filePath
                    );
                    localUri = FileProvider.getUriForFile(requireContext(), _contentAuthority, file);
                    Log.d("RecordMediaFragment", "checkLocalFileAndUri Result: " + file.getPath() + " - " + localUri);
                    // The file is still empty here; AddItemTask copies the content into it and
                    // swaps the item's URI for localUri.
                    return new LocalFileAndUri(localUri, file);
                } catch (IOException|IllegalArgumentException e) {
                    Log.e("RecordMediaFragment", "Error creating local file", e);
                    // The file is deleted if getUriForFile rejected it after createTempFile
                    // succeeded, so no empty temp file is left behind.
                    if (file != null) {
                        file.delete();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so binding is already set when the list is decorated here.
        super.onActivityCreated(savedInstanceState);

        if (getContext() != null) {
            final Drawable divider = ContextCompat.getDrawable(getContext(), R.drawable.list_divider);
            if (divider != null) {
                final DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
                decoration.setDrawable(divider);
                binding.recordMediaList.addItemDecoration(decoration);
            }
            // The swipe callback reads the adapter field at swipe time, and that field is assigned
            // further down in this method.
            final RecyclerItemTouchHelper swipeHelper = new RecyclerItemTouchHelper(getContext()) {
                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    final RecordMediaAdapter adapter = (RecordMediaAdapter) RecordMediaFragment.this.adapter;
                    final int position = viewHolder.getAdapterPosition();
                    // The row is removed from the adapter before the delete runs, so the list
                    // updates at once; if the database delete fails, receiveDataDeleted puts the
                    // item back.
                    final RecordMediaItem item = adapter.items.remove(position);
                    new DeleteItemTask(_sqlHelper, success-> receiveDataDeleted(item, success)).execute(item);
                    adapter.notifyItemRemoved(position);
                }
            };
            final ItemTouchHelper touchHelper = new ItemTouchHelper(swipeHelper);
            touchHelper.attachToRecyclerView(binding.recordMediaList);
        }

        // Helper and adapter must exist before initLoader, because onCreateLoader passes
        // _sqlHelper to the loader and onLoadFinished fills the adapter.
        _sqlHelper = new RecordMediaSqlHelper(getContext());
        adapter = new RecordMediaAdapter();
        binding.recordMediaList.setAdapter(adapter);

        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Gallery pick. The resolved MIME type must be one the feature allows. With savePhotos
        // true, saveVideos false and type "video/mp4", both bracketed halves are true, so the pick
        // is rejected with a dialog.
        if (requestCode == REQUEST_CODE_PICK) {
            String pickType = null;
            if (getContext() != null && data != null && data.getData() != null) {
                final ContentResolver contentResolver = getContext().getContentResolver();
                pickType = contentResolver.getType(data.getData());
                if (pickType == null
                        || ((!_feature.savePhotos() || !pickType.startsWith("image/"))
                        && (!_feature.saveVideos() || !pickType.startsWith("video/")))) {
                    AlertDialogFragment.newInstance(R.string.alert_saved_content_pick_error, false)
                            .show(getChildFragmentManager(), "alert");
                    return;
                }
            }
            // Videos get their duration probed through newVideoInstance, and every other allowed
            // type becomes a photo item. The add task restarts the loader whatever its success
            // flag, so the list is always reread from the table.
            if (resultCode == Activity.RESULT_OK && data != null && pickType != null) {
                final RecordMediaItem item;
                if (pickType.startsWith("video/")) {
                    item = RecordMediaItem.newVideoInstance(getContext(), data.getData(), pickType, new Date());
                } else {
                    item = new RecordMediaItem(data.getData(), pickType, new Date());
                }
                _lastItem = item;
                final LocalFileAndUri localFileAndUri = checkLocalFileAndUri(item);
                new AddItemTask(_sqlHelper, localFileAndUri, localFileAndUri != null ? requireContext().getContentResolver() : null,
                        success-> LoaderManager.getInstance(this).restartLoader(0, null, this))
                        .execute(_lastItem);
            } else if (resultCode != Activity.RESULT_CANCELED) {
                AlertDialogFragment.newInstance(R.string.alert_save_content_error, false)
                        .show(getChildFragmentManager(), "alert");
            }

        } else if (requestCode == REQUEST_CODE_CAPTURE) {
            String cameraType = null;
            if (getContext() != null && data != null && data.getData() != null) {
                final ContentResolver contentResolver = getContext().getContentResolver();
                cameraType = contentResolver.getType(data.getData());
                if (cameraType == null
                        || ((!_feature.savePhotos() || !cameraType.startsWith("image/"))
                        && (!_feature.saveVideos() || !cameraType.startsWith("video/")))) {
                    AlertDialogFragment.newInstance(R.string.alert_saved_content_pick_error, false)
                            .show(getChildFragmentManager(), "alert");
                    return;
                }
            }
            Log.d("RecordMediaFragment", "onActivityResult camera: " + (data != null ? data.getData() : "null") + " " + cameraType);
            if (resultCode == Activity.RESULT_OK) {
                // The camera app returned its own content URI, so the prepared temp JPEG went
                // unused and is removed. Any type not starting with "image/", null included, is
                // treated as video.
                if (data != null && data.getData() != null) {
                    if (_cameraFile != null) {
                        _cameraFile.delete();
                        _cameraFile = null;
                    }
                    final ContentResolver contentResolver = requireContext().getContentResolver();
                    final String resultType = contentResolver.getType(data.getData());
                    if (resultType != null && resultType.startsWith("image/")) {
                        _lastItem = new RecordMediaItem(data.getData(), resultType, new Date());
                    } else {
                        _lastItem = RecordMediaItem.newVideoInstance(getContext(), data.getData(),
                                resultType, new Date());
                    }
                    final LocalFileAndUri localFileAndUri = checkLocalFileAndUri(_lastItem);
                    new AddItemTask(_sqlHelper, localFileAndUri, localFileAndUri != null ? requireContext().getContentResolver() : null,
                            success-> LoaderManager.getInstance(this).restartLoader(0, null, this))
                            .execute(_lastItem);
                } else if (_cameraFile == null) {
                    AlertDialogFragment.newInstance(R.string.alert_camera_error, false)
                            .show(getChildFragmentManager(), "alert");
                } else {
                    // Update the MediaStore for the image
                    MediaScannerConnection.scanFile(getContext(), new String[] {_cameraFile.toString()}, null,
                            (s, uri) -> {
                                Log.d("RecordMediaFragment", "scanFile: " + s + " = " + (uri == null ? "null" : uri.toString()));
                                String mimeType;
                                // Without a MediaStore URI, the file is shared through this app's
                                // FileProvider and assumed to be JPEG, matching the ".jpg" name
                                // created in startCapture.
                                if (uri == null) {
                                    try {
                                        uri = FileProvider.getUriForFile(requireContext(), _contentAuthority, _cameraFile);
                                        mimeType = "image/jpeg";
                                    } catch (IllegalArgumentException e) {
                                        Log.w("RecordMediaFragment", "Unable to get camera file URI: " + e.getMessage(), e);
                                        // Delete camera file
                                        if (_cameraFile != null) {
                                            _cameraFile.delete();
                                            _cameraFile = null;
                                        }
                                        // Posted through the list view so the dialog is shown on
                                        // that view's UI thread, wherever the scan callback runs.
                                        binding.recordMediaList.post(() -> AlertDialogFragment.newInstance(R.string.alert_save_content_error, false)
                                                .show(getChildFragmentManager(), "alert"));
                                        return;
                                    }
                                } else {
                                    mimeType = requireContext().getContentResolver().getType(uri);
                                }

                                _lastItem = new RecordMediaItem(uri, mimeType, new Date());
                                // On Q and later, a MediaStore URI from the scan has a different
                                // authority, so the photo is copied again into a fresh app-owned
                                // file before being stored.
                                final LocalFileAndUri localFileAndUri = checkLocalFileAndUri(_lastItem);
                                new AddItemTask(_sqlHelper, localFileAndUri, localFileAndUri != null ? requireContext().getContentResolver() : null,
                                        success-> LoaderManager.getInstance(RecordMediaFragment.this).restartLoader(0, null, RecordMediaFragment.this))
                                        .execute(_lastItem);
                            }
                    );
                }
            } else {
                // A failed or cancelled capture leaves an unused temp file, which is deleted; only
                // results other than cancellation show an error.
                if (_cameraFile != null) {
                    _cameraFile.delete();
                    _cameraFile = null;
                }
                if (resultCode != Activity.RESULT_CANCELED) {
                    AlertDialogFragment.newInstance(R.string.alert_camera_error, false)
                            .show(getChildFragmentManager(), "alert");
                }
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Both values are computed as soon as the fragment has a context, ahead of the view,
        // result and capture callbacks that use them.
        _contentAuthority = context.getPackageName() + ".fileprovider";
        filePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending camera file path saved by onSaveInstanceState, so a capture result
        // that arrives after recreation can still find the photo.
        if (savedInstanceState != null && savedInstanceState.getString(CAMERA_FILE) != null) {
            _cameraFile = new File(savedInstanceState.getString(CAMERA_FILE));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_cameraFile != null) {
            outState.putString(CAMERA_FILE, _cameraFile.getAbsolutePath());
        }
    }

    @NonNull
    @Override
    public Loader<List<RecordMediaItem>> onCreateLoader(int id, Bundle args) {
        // Each loader (re)start builds a loader over the shared helper; the read itself runs off
        // the main thread in loadInBackground.
        return new RecordMediaItemLoader(getContext(), _sqlHelper);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentRecordMediaV5Binding.inflate(inflater, container, false);
        final View root = binding.getRoot();
        // Consume touches so they don't pass through to views below
        root.setOnTouchListener((v, event) -> true);

        RecordMedia argFeature = null;
        if (getArguments() != null) {
            argFeature = getArguments().getParcelable(FEATURE);
        }
        // Safety - how did we get here without the data and without a restart?
        final RecordMedia feature = argFeature;
        _feature = feature;
        if (feature == null) {
            // A missing feature fails immediately, since nearly everything below and in the
            // callbacks reads _feature.
            throw new RuntimeException("Missing data");
        }

        final FeatureColors featureColors = feature.getColors();
        final int iconTextColor = feature.getForegroundColor();
        highlightColor = _feature.getColors().getHighlight();
        final ColorStateList bigButtonColorStateList = feature.getBigButtonColorStateList();
        final ColorStateList highlightColorStateList = ColorStateList.valueOf(highlightColor);
        buttonColorStateList = feature.getButtonColorStateList();
        buttonTextColor = feature.getButtonTextColor();

        root.setBackgroundColor(feature.getBackgroundColor());

        binding.recordMediaTitle.setBackgroundColor(featureColors.getTitleBackground());
        binding.recordMediaTitle.setTextColor(featureColors.getTitleText());
        binding.recordMediaTitle.setText(feature.getName());
        int gravity;
        if (feature.titleAlignStart()) {
            gravity = Gravity.START;
        } else {
            gravity = Gravity.CENTER_HORIZONTAL;
        }
        // The title is always bottom-aligned, and horizontally either at the start or centred.
        gravity |= Gravity.BOTTOM;
        binding.recordMediaTitle.setGravity(gravity);

        if (!TextUtils.isEmpty(feature.getDirections())) {
            binding.recordMediaDirections.setText(feature.getDirections());
            binding.recordMediaDirections.setTextColor(iconTextColor);
        }
        if (!TextUtils.isEmpty(feature.getDisclaimer())) {
            binding.recordMediaDisclaimer.setText(feature.getDisclaimer());
            binding.recordMediaDisclaimer.setTextColor(iconTextColor);
        }
        // The example button is shown only when a video or photo example URL is set; playExample
        // prefers the video.
        if (!TextUtils.isEmpty(feature.getVideoExample()) || !TextUtils.isEmpty(feature.getPhotoExample())) {
            binding.recordMediaPlayExampleButton.setTextColor(buttonTextColor);
            binding.recordMediaPlayExampleButton.setBackgroundTintList(buttonColorStateList);
        } else {
            binding.recordMediaPlayExampleButton.setVisibility(View.GONE);
        }
        binding.buttonRecordMediaGallery.setImageTintList(bigButtonColorStateList);
        binding.buttonRecordMediaCamera.setImageTintList(bigButtonColorStateList);
        binding.backgroundRecordMediaGallery.setImageTintList(highlightColorStateList);
        binding.backgroundRecordMediaCamera.setImageTintList(highlightColorStateList);

        // The camera button is hidden on devices that report no camera at all.
        if (requireContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            binding.buttonRecordMediaCamera.setVisibility(View.VISIBLE);
        } else {
            // TODO: disable our animation first?
            binding.buttonRecordMediaCamera.setVisibility(View.GONE);
        }

        binding.recordMediaList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Fixed size is declared because the list's own dimensions do not depend on its content.
        binding.recordMediaList.setHasFixedSize(true);

        binding.recordMediaPlayExampleButton.setOnClickListener(v-> playExample());

        binding.buttonRecordMediaGallery.setOnClickListener(v-> {
            if (getContext() != null) {
                final Intent intent = new Intent(Intent.ACTION_PICK);
                if (_feature.savePhotos()) {
                    intent.setType("image/*");
                    if (_feature.saveVideos()) {
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                    }
                } else {
                    intent.setType("video/*");
                }
                try {
                    startActivityForResult(intent, REQUEST_CODE_PICK);
                } catch (ActivityNotFoundException e) {
                    AlertDialogFragment.newInstance(R.string.alert_saved_content_gallery_error, false)
                            .show(getChildFragmentManager(), "alert");
                }
            }
        });
        binding.buttonRecordMediaCamera.setOnClickListener(v-> startCapture());
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_sqlHelper != null) {
            // The helper is created in onActivityCreated; the null check covers a fragment
            // destroyed before that point.
            _sqlHelper.close();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the binding so destroyed views are not held while the fragment instance lives on.
        binding = null;
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<RecordMediaItem>> loader) {
        // Clears the rows because the loader's data is no longer valid after a reset.
        adapter.clearItems();
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD) {
            // A grant retries the capture at once. A refusal, including an empty result array from
            // an interrupted request, only sets a flag for onResume.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCapture();
            } else {
                _wasPermissionDenied = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the Snackbar is shown, so the prompt appears once per
        // refusal.
        if (_wasPermissionDenied) {
            _wasPermissionDenied = false;
            // Opens this app's system details page in a new task that is kept out of recents and
            // history, where the user can grant the permission by hand.
            final Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + requireContext().getPackageName())
            ).addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            ).addCategory(Intent.CATEGORY_DEFAULT);
            Snackbar.make(binding.buttonRecordMediaGallery, getString(R.string.alert_camera_permission_error, getString(R.string.app_name)), Snackbar.LENGTH_LONG)
                    .setAction(R.string.button_settings, v-> startActivity(intent))
                    .show();
        }
    }

    /**
     * Called from DeleteItemTask's completion on the main thread. A failed delete re-appends the
     * item at the end of the list rather than at its former position; a successful one needs no
     * further action, because the row was already removed.
     */
    void receiveDataDeleted(RecordMediaItem item, boolean success) {
        if (!success) {
            // Restore item to adapter on database error
            adapter.items.add(item);
            adapter.notifyItemInserted(adapter.items.size() - 1);
        }
    }

    public void playExample() {
        // A video example opens in the video player; a photo example is used only when no video
        // example is set.
        if (!TextUtils.isEmpty(_feature.getVideoExample())) {
            final Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
            intent.setData(Uri.parse(_feature.getVideoExample()));
            startActivity(intent);
        } else if (!TextUtils.isEmpty(_feature.getPhotoExample())) {
            startActivity(ImageViewerFragment.createFullscreenIntent(getContext(), Uri.parse(_feature.getPhotoExample())));
        }
    }

    @SuppressLint("LongLogTag")
    public final void startCapture() {
        Intent photoIntent = null;
        if (_feature.savePhotos()) {
            //noinspection ResultOfMethodCallIgnored
            filePath.mkdirs();
            Log.d("RecordMediaFragment", "FILE_PATH " + filePath.getAbsolutePath() + " exists: " + filePath.exists());
            try {
                Log.d("RecordMediaFragment", "temp file for camera photo: " + FILE_DATE_FORMAT.format(new Date()) + " .jpg " + filePath);
                _cameraFile = File.createTempFile(FILE_DATE_FORMAT.format(new Date()), ".jpg", filePath);
                final Uri cameraFileUri = FileProvider.getUriForFile(requireContext(), _contentAuthority, _cameraFile);
                Log.d("RecordMediaFragment", "cameraFileUri = " + cameraFileUri.toString());
                photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
                photoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (IOException|IllegalArgumentException e) {
                Log.e("RecordMediaFragment", "Error creating temp file for camera photo: " + e.getMessage(), e);
                if (_cameraFile != null) {
                    _cameraFile.delete();
                    _cameraFile = null;
                }
            }
        }
        Intent videoIntent = null;
        if (_feature.saveVideos()) {
            videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // Caps the recording length with the feature's duration, which MediaStore reads as
            // seconds.
            videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, _feature.getDuration());
        }

        if (photoIntent != null) {
            if (videoIntent != null) {
                // With both types allowed, the chooser lists the photo capture targets plus the
                // video intent added through EXTRA_INITIAL_INTENTS.
                final Intent chooser = Intent.createChooser(photoIntent, getString(R.string.alert_saved_content_camera_chooser));
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{videoIntent});
                try {
                    startActivityForResult(chooser, REQUEST_CODE_CAPTURE);
                } catch (ActivityNotFoundException e) {
                    // A failed launch deletes the prepared file, since no camera app will ever
                    // write to it.
                    if (_cameraFile != null) {
                        _cameraFile.delete();
                        _cameraFile = null;
                    }
                    AlertDialogFragment.newInstance(R.string.alert_saved_content_camera_error, false)
                            .show(getChildFragmentManager(), "alert");
                }
            } else {
                try {
                    startActivityForResult(photoIntent, REQUEST_CODE_CAPTURE);
                } catch (ActivityNotFoundException e) {
                    if (_cameraFile != null) {
                        _cameraFile.delete();
                        _cameraFile = null;
                    }
                    AlertDialogFragment.newInstance(R.string.alert_saved_content_camera_error, false)
                            .show(getChildFragmentManager(), "alert");
                }
            }
        } else if (videoIntent != null) {
            try {
                startActivityForResult(videoIntent, REQUEST_CODE_CAPTURE);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment.newInstance(R.string.alert_saved_content_camera_error, false)
                        .show(getChildFragmentManager(), "alert");
            }
        } else {
            // Reached when neither type is enabled, or when photos alone are enabled and the temp
            // file could not be prepared.
            AlertDialogFragment.newInstance(R.string.alert_saved_content_capture_error, false)
                    .show(getChildFragmentManager(), "alert");
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<RecordMediaItem>> loader, List<RecordMediaItem> data) {
        // Each load result replaces the adapter's whole contents with the rows read from the
        // table.
        adapter.addItems(data);
    }

    /**
     * Reads every stored item on the loader's background thread; the list is already newest first
     * from the SQL ordering.
     */
    public static class RecordMediaItemLoader extends CompleteAsyncTaskLoader<List<RecordMediaItem>> {
        public final RecordMediaSqlHelper _sqlHelper;

        public RecordMediaItemLoader(Context context, RecordMediaSqlHelper sqlHelper) {
            super(context);
            this._sqlHelper = sqlHelper;
        }

        @Override
        public List<RecordMediaItem> loadInBackground() {
            return _sqlHelper.getItems();
        }
    }

    /**
     * Pairs an app-owned file with the FileProvider URI that points at it; AddItemTask writes into
     * the file and stores the URI.
     */
    public static class LocalFileAndUri {
        public final Uri uri;
        public final File file;
        public LocalFileAndUri(Uri uri, File file) {
            this.uri = uri;
            this.file = file;
        }
    }

    /**
     * One stored photo or video. Items ordered by compareTo put the newest date first: an item
     * from a later time compares as less than an earlier one because the Date comparison is
     * negated.
     */
    public static class RecordMediaItem implements Comparable<RecordMediaItem> {
        /**
         * Stays 0 until addItem stores the new row id. Rows shown in the list come from getItems
         * and so carry their database ids, which deleteItem matches on.
         */
        public long id = 0;
        public final Uri uri;
        public final String type;
        public final int duration;
        public final Date date;
        public final boolean isPhoto;

        /**
         * Full form used when reading rows back from the table.
         */
        public RecordMediaItem(long id, Uri uri, String type, int duration, Date date, boolean isPhoto) {
            this.id = id;
            this.uri = uri;
            this.type = type;
            this.duration = duration;
            this.date = date;
            this.isPhoto = isPhoto;
        }

        /**
         * Video form: isPhoto is false, with duration in whole seconds.
         */
        public RecordMediaItem(Uri uri, String type, int duration, Date date) {
            this.uri = uri;
            this.type = type;
            this.duration = duration;
            this.date = date;
            this.isPhoto = false;
        }

        /**
         * Photo form: duration is 0 and isPhoto is true.
         */
        public RecordMediaItem(Uri uri, String type, Date date) {
            this.uri = uri;
            this.type = type;
            this.duration = 0;
            this.date = date;
            this.isPhoto = true;
        }

        /**
         * Probes the video length with a MediaPlayer, released right after. If the player cannot
         * be created the duration stays 0. Milliseconds are truncated to whole seconds, so 65,432
         * ms gives 65.
         */
        public static RecordMediaItem newVideoInstance(Context context, Uri uri, String type, Date date) {
            int duration = 0;
            // TODO: create MediaPlayer outside
            final MediaPlayer mediaPlayer = MediaPlayer.create(context, uri);
            if (mediaPlayer != null) {
                duration = mediaPlayer.getDuration() / 1000; // ms to sec
                mediaPlayer.release();
            }
            return new RecordMediaItem(uri, type, duration, date);
        }

        /**
         * Copy with a different URI that keeps the id, type, duration, date and photo flag;
         * AddItemTask uses it to point at the local copy.
         */
        public RecordMediaItem withUri(Uri uri) {
            return new RecordMediaItem(id, uri, type, duration, date, isPhoto);
        }

        @Override
        public int compareTo(RecordMediaItem o) {
            return -date.compareTo(o.date);
        }
    }

    public class RecordMediaAdapter extends RecyclerView.Adapter<RecordMediaHolder> {
        /**
         * Null until the first addItems call that brings data; getItemCount treats null as an
         * empty list.
         */
        public ArrayList<RecordMediaItem> items;

        /**
         * Row label format: abbreviated month, day and year in the device locale.
         */
        public final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());

        @NonNull
        @Override
        public RecordMediaHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_record_media, parent, false);
            return new RecordMediaHolder(view, highlightColor, _feature.getButtonBackgroundDrawable(),
                    buttonColorStateList, buttonTextColor, listener);
        }

        @SuppressLint("CheckResult")
        @Override
        public void onBindViewHolder(@NonNull RecordMediaHolder holder, int position) {
            final RecordMediaItem item = items.get(position);
            holder.name.setText(dateFormat.format(item.date));
            // Glide loads a centre-cropped thumbnail from the item URI, tied to this fragment's
            // lifecycle.
            Glide.with(RecordMediaFragment.this)
                    .load(item.uri)
                    .centerCrop()
                    .into(holder.previewButton);
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        /**
         * The existing list object is kept and refilled rather than replaced, because the swipe
         * and delete-restore code edit items in place. A null argument just empties the current
         * list.
         */
        public void addItems(List<RecordMediaItem> items) {
            if (this.items != null) {
                this.items.clear();
                if (items != null) {
                    this.items.addAll(items);
                }
            } else if (items != null) {
                this.items = new ArrayList<>(items);
            }
            notifyDataSetChanged();
        }

        public void clearItems() {
            if (this.items != null) {
                this.items.clear();
            }
            notifyDataSetChanged();
        }

        /**
         * One shared listener for every row holder. Positions arrive from the holder at click time
         * and index straight into items.
         */
        public final RecordMediaListener listener =
                new RecordMediaListener() {

                    @Override
                    public void onPreviewClick(View v, int position) {
                        final RecordMediaItem item = items.get(position);
                        // Photos open in the fullscreen image viewer and videos in the video
                        // player, each given the stored URI.
                        if (item.isPhoto) {
                            startActivity(ImageViewerFragment.createFullscreenIntent(getContext(), item.uri));
                        } else {
                            final Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
                            intent.setData(item.uri);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onSendClick(View v, int position) {
                        final RecordMediaItem item = items.get(position);
                        // Shares the item through ACTION_SEND with the item's own MIME type. The
                        // text, subject and recipients are added only when set; recipients are
                        // split on commas without trimming, so two comma-separated entries give a
                        // two-element array. The read grant lets the receiving app open the stream
                        // URI.
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType(item.type);
                        if (!TextUtils.isEmpty(_feature.getEmailMessage())) {
                            intent.putExtra(Intent.EXTRA_TEXT, _feature.getEmailMessage());
                        }
                        if (!TextUtils.isEmpty(_feature.getEmailSubject())) {
                            intent.putExtra(Intent.EXTRA_SUBJECT, _feature.getEmailSubject());
                        }
                        if (!TextUtils.isEmpty(_feature.getEmailAddress())) {
                            intent.putExtra(Intent.EXTRA_EMAIL, _feature.getEmailAddress().split(","));
                        }
                        intent.putExtra(Intent.EXTRA_STREAM, item.uri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(intent, getString(R.string.button_share)));
                    }
                };

    }

    public interface RecordMediaListener {
        void onPreviewClick(View v, int position);
        void onSendClick(View v, int position);
    }

    public static class RecordMediaHolder extends RecyclerView.ViewHolder {

        public final TextView name;
        public final ImageView previewButton;

        /**
         * Styles the row once at creation: row background from the highlight colour, name and
         * send-button text from the given state lists, and the send button's background drawable.
         */
        public RecordMediaHolder(View itemView, int highlight, Drawable sendButtonBackground,
                          ColorStateList nameTextStateList, ColorStateList buttonTextStateList,
                          RecordMediaListener listener) {
            super(itemView);

            name = itemView.findViewById(R.id.item_name);
            previewButton = itemView.findViewById(R.id.item_preview_button);
            TextView sendButton = itemView.findViewById(R.id.item_send_button);

            itemView.setBackgroundColor(highlight);
            name.setTextColor(nameTextStateList);
            sendButton.setTextColor(buttonTextStateList);
            sendButton.setBackground(sendButtonBackground);

            if (listener != null) {
                // getAdapterPosition is read when the click happens, so the position reflects
                // removals made after this holder was bound.
                previewButton.setOnClickListener(v-> listener.onPreviewClick(v, getAdapterPosition()));
                sendButton.setOnClickListener(v-> listener.onSendClick(v, getAdapterPosition()));
            }
        }
    }

    /**
     * Invoked from onPostExecute, so receivers run on the main thread with the background result.
     */
    public interface TaskCompleteListener {
        void onTaskComplete(boolean success);
    }

    /**
     * Runs off the main thread: optionally copies the content into a local file, then inserts the
     * row. It yields false if the copy fails or the source stream is null, otherwise the result of
     * addItem.
     */
    public static class AddItemTask extends AsyncTask<RecordMediaItem, Void, Boolean> {
        public final RecordMediaSqlHelper _sqlHelper;
        public final TaskCompleteListener _listener;
        public final LocalFileAndUri localFileAndUri;
        public final ContentResolver contentResolver;

        public AddItemTask(RecordMediaSqlHelper sqlHelper,
                    LocalFileAndUri localFileAndUri, ContentResolver contentResolver,
                    TaskCompleteListener listener) {
            _sqlHelper = sqlHelper;
            _listener = listener;
            this.localFileAndUri = localFileAndUri;
            this.contentResolver = contentResolver;
        }

        @Override
        protected Boolean doInBackground(RecordMediaItem... params) {
            File localFile = null;
            RecordMediaItem item = params[0];
            // The copy happens only when the caller supplied both a target file and a resolver,
            // which it does exactly when checkLocalFileAndUri returned a pair.
            if (localFileAndUri != null && contentResolver != null && item.uri != null) {
                localFile = localFileAndUri.file;
                // try-with-resources closes the sink, the source and the input stream in reverse
                // order, also on failure; writeAll drains the whole source into the file.
                try (InputStream in = contentResolver.openInputStream(item.uri);
                     Source source = in != null ? Okio.source(in) : null;
                     BufferedSink sink = Okio.buffer(Okio.sink(localFileAndUri.file))) {
                    if (source != null) {
                        long bytesCopied = sink.writeAll(source);
                        Log.d("RecordMediaFragment", "AddItemTask copied " + bytesCopied + " bytes");
                        // From here on, the stored row points at the app-owned copy instead of the
                        // original URI.
                        item = item.withUri(localFileAndUri.uri);
                    } else {
                        Log.d("RecordMediaFragment", "AddItemTask null content");
                        return false;
                    }
                } catch (IOException e) {
                    Log.e("RecordMediaFragment", "Error copying to local file", e);
                    // A partly written copy is deleted so no broken file is kept.
                    localFile.delete();
                    return false;
                }
            }
            return _sqlHelper.addItem(item);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (_listener != null) {
                _listener.onTaskComplete(success);
            }
        }
    }

    /**
     * Deletes the row matching the item's id in the background and reports the outcome to its
     * listener on the main thread.
     */
    public static class DeleteItemTask extends AsyncTask<RecordMediaItem, Void, Boolean> {
        public final RecordMediaSqlHelper _sqlHelper;
        public final TaskCompleteListener _listener;

        public DeleteItemTask(RecordMediaSqlHelper sqlHelper, TaskCompleteListener listener) {
            _sqlHelper = sqlHelper;
            _listener = listener;
        }

        @Override
        protected Boolean doInBackground(RecordMediaItem... params) {
            return _sqlHelper.deleteItem(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (_listener != null) {
                _listener.onTaskComplete(success);
            }
        }
    }

    /**
     * Owns the single "items" table. getItems reads its columns by index, so the creation order
     * must stay: id, uri, type, duration, date and photo.
     */
    public static class RecordMediaSqlHelper extends SQLiteOpenHelper implements BaseColumns {

        public RecordMediaSqlHelper(Context context) {
            // Schema version 2; changing this number makes onUpgrade run on existing installs.
            super(context, "RecordMediaDatabase", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The date column holds epoch milliseconds, and photo holds 1 for photos and 0 for
            // videos.
            db.execSQL("CREATE TABLE " + "items" + "(" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "uri" + " TEXT," +
                    "type" + " TEXT," +
                    "duration" + " INTEGER," +
                    "date" + " INTEGER," +
                    "photo" + " INTEGER" +
                    ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops the table and creates it again, so every stored item is discarded.
            db.execSQL("DROP TABLE IF EXISTS " + "items");
            onCreate(db);
        }

        @SuppressLint("LongLogTag")
        public boolean addItem(RecordMediaItem item) {
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                // TODO: move serialization to item
                ContentValues values = new ContentValues(5);
                values.put("uri", item.uri.toString());
                values.put("type", item.type);
                values.put("duration", item.duration);
                values.put("date", item.date.getTime());
                values.put("photo", item.isPhoto? 1 : 0);
                item.id = db.insert("items", null, values);
                db.close();
                return true;
            } catch (SQLiteException e) {
                Log.e("com.quavaren.wallaby.RecordMediaFragment$RecordMediaSqlHelper", "SQLite Exception adding item: " + e.getMessage(), e);
                return false;
            }
        }

        @SuppressLint("LongLogTag")
        public boolean deleteItem(RecordMediaItem item) {
            try {
                SQLiteDatabase db = this.getWritableDatabase();
                // Matches rows on the numeric id alone, so an item that still has id 0 matches no
                // stored row.
                db.delete("items", _ID + " = " + item.id, null);
                db.close();
                return true;
            } catch (SQLiteException e) {
                Log.e("com.quavaren.wallaby.RecordMediaFragment$RecordMediaSqlHelper", "SQLite Exception deleting item: " + e.getMessage(), e);
                return false;
            }
        }

        @SuppressLint("LongLogTag")
        public List<RecordMediaItem> getItems() {
            final ArrayList<RecordMediaItem> data = new ArrayList<>();
            try {
                final SQLiteDatabase db = this.getReadableDatabase();
                Cursor cursor = db.rawQuery("SELECT * FROM items ORDER BY date DESC", null);
                RecordMediaItem item;
                if (cursor.moveToFirst()) {
                    do {
                        item = new RecordMediaItem(
                                cursor.getLong(0),
                                Uri.parse(cursor.getString(1)),
                                cursor.getString(2),
                                cursor.getInt(3),
                                new Date(cursor.getLong(4)),
                                cursor.getInt(5) == 1
                        );
                        data.add(item);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                db.close();
            } catch (SQLiteException e) {
                Log.e("com.quavaren.wallaby.RecordMediaFragment$RecordMediaSqlHelper", "SQLite Exception getting items: " + e.getMessage(), e);
            }
            return data;
        }
    }
}
