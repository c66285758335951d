/*
 * Drives the recording, photo and contact-form features and checks the intents the app hands to
 * the system. Each test serves the sample app through a fresh AppDriver, launches it and opens a
 * feature from its menu. Intents the app starts are read from the application's shadow. When the
 * app starts a chooser, the real send intent is unwrapped from its EXTRA_INTENT. The row helpers
 * scroll a RecyclerView to a position before reading it, because an unbound position has no view
 * holder. input and submit build on row.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.stubs.AppDriver;
import com.quavaren.stubs.AppTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(AppTestRunner.class)
public class MediaFormJobsTest {
    /**
     * A path relative to the working directory; its bytes are compared with the copy the app
     * stores.
     */
    private static final Path PHOTO = Paths.get("stubs/data/tools/photo.png");
    /**
     * Used both to read the activities the app started and to open the content URIs it stored.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private AppDriver app;

    @Before
    public void serve() throws Exception {
        app = AppDriver.serve(null);
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void aRecordingMadeAndSentGoesToTheChooserWithItsFileAddressAndSubject() throws Exception {
        // Granted before launch, ahead of the first recording.
        app.grant(Manifest.permission.RECORD_AUDIO);
        app.launch();
        app.openFromMenu("Record a Message");
        RecordAudioFragment record = app.fragment(RecordAudioFragment.class);
        record._recordButton.performClick();
        assertTrue(record._isRecording);
        // Time passes in two steps to test both sides of the limit: still recording at 2500 ms,
        // stopped by 3500 ms. The duration text later confirms 3 seconds.
        app.passTime(2500);
        assertEquals("1", record._status.getText().toString());
        assertTrue(record._isRecording);
        app.passTime(1000);
        assertFalse("the recording stops at the configured duration", record._isRecording);
        // The saved recording reaches the adapter asynchronously, so the list is polled for its
        // single item.
        assertTrue(app.waitFor(() -> record.adapter.getItemCount() == 1, 5000));
        assertTrue(app.texts().toString(), app.texts().contains(record.getString(R.string.record_audio_fragment_duration_format, 3)));

        row(record._listView, 0).findViewById(R.id.send).performClick();
        // getNextStartedActivity returns the chooser the send button started, and EXTRA_INTENT
        // holds the send intent inside it.
        Intent send = shadowOf(context).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] {"studio@localhost"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("A message for the studio", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through the app's FileProvider authority under its own file name.
        assertEquals("com.quavaren.intown.fileprovider", file.getAuthority());
        assertEquals(record.adapter.items.get(0).filePath.getName(), file.getLastPathSegment());
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aPickedPhotoIsStoredListedAndSentFromTheAppsOwnCopy() throws Exception {
        app.launch();
        app.openFromMenu("Send a Photo");
        RecordMediaFragment media = app.fragment(RecordMediaFragment.class);
        media.binding.buttonRecordMediaGallery.performClick();
        // answer returns the intent the app asked with, and replies RESULT_OK with a gallery URI
        // for PHOTO typed image/png.
        Intent asked = app.answer(Activity.RESULT_OK, new Intent().setData(app.gallery(PHOTO, "image/png")));
        assertEquals(Intent.ACTION_PICK, asked.getAction());
        // The picker is limited to images and videos; other picked kinds are refused, as a later
        // test shows.
        assertArrayEquals(new String[] {"image/*", "video/*"}, asked.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(app.waitFor(() -> media.adapter.getItemCount() == 1, 5000));

        // A new SqlHelper reads the database directly, proving the item was persisted and not only
        // held by the adapter.
        RecordMediaFragment.RecordMediaItem stored = new RecordMediaFragment.RecordMediaSqlHelper(context).getItems().get(0);
        assertTrue(stored.isPhoto);
        assertEquals("com.quavaren.intown.fileprovider", stored.uri.getAuthority());
        try (InputStream copy = context.getContentResolver().openInputStream(stored.uri)) {
            // The stored URI is the app's own provider and its bytes equal the original, so the
            // app keeps its own copy of the picked file.
            assertArrayEquals(Files.readAllBytes(PHOTO), copy.readAllBytes());
        }

        View cell = row(media.binding.recordMediaList, 0);
        cell.findViewById(R.id.item_preview_button).performClick();
        Intent viewer = shadowOf(context).getNextStartedActivity();
        assertEquals(FragmentContainerActivity.class.getName(), viewer.getComponent().getClassName());
        cell.findViewById(R.id.item_send_button).performClick();
        Intent send = shadowOf(context).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Sending shares the stored copy's URI, not the gallery's.
        assertEquals(stored.uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(new String[] {"photos@localhost"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The shared type is the picked content's MIME type.
        assertEquals("image/png", send.getType());
    }

    @Test
    public void aPhotoTakenWithTheCameraIsStoredAndListed() throws Exception {
        app.launch();
        app.openFromMenu("Send a Photo");
        RecordMediaFragment media = app.fragment(RecordMediaFragment.class);
        media.binding.buttonRecordMediaCamera.performClick();
        // camera(PHOTO) returns the chooser the app asked with. Its main intent captures a photo,
        // and video capture is offered as an initial intent limited to 30 seconds.
        Intent asked = app.camera(PHOTO);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        Intent video = (Intent) asked.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        assertEquals(30, video.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        assertTrue(app.waitFor(() -> media.adapter.getItemCount() == 1, 5000));
        RecordMediaFragment.RecordMediaItem stored = media.adapter.items.get(0);
        // The camera item is typed image/jpeg, while its bytes are still those of PHOTO.
        assertEquals("image/jpeg", stored.type);
        try (InputStream photo = context.getContentResolver().openInputStream(stored.uri)) {
            assertArrayEquals(Files.readAllBytes(PHOTO), photo.readAllBytes());
        }
    }

    @Test
    public void pickedContentOfAKindTheFeatureDoesNotTakeIsRefused() {
        app.launch();
        app.openFromMenu("Send a Photo");
        RecordMediaFragment media = app.fragment(RecordMediaFragment.class);
        media.binding.buttonRecordMediaGallery.performClick();
        // audio/mpeg is outside the image and video kinds the feature takes.
        app.answer(Activity.RESULT_OK, new Intent().setData(app.gallery(Paths.get("stubs/data/tools/chime.mp3"), "audio/mpeg")));
        assertNotNull(media.getChildFragmentManager().findFragmentByTag("alert"));
        // Besides the alert, nothing was written to the database.
        assertTrue(new RecordMediaFragment.RecordMediaSqlHelper(context).getItems().isEmpty());
    }

    @Test
    public void aFormWithATooShortFieldAlertsAndACompleteOneMailsEveryIncludedField() {
        app.launch();
        app.openFromMenu("Contact Form");
        RecyclerView form = app.main.get().findViewById(R.id.list_form_to_email);
        // Position 2 takes the name and position 4 the message; "Jazz!" is five characters, under
        // the message's minimum.
        input(form, 2).setText("Al");
        input(form, 4).setText("Jazz!");
        submit(form);
        DialogFragment alert = (DialogFragment) app.fragment(FormToEmailFragment.class).getChildFragmentManager().findFragmentByTag("ALERT");
        assertNotNull("a message shorter than its minimum is refused", alert);
        // A refused form starts no activity at all.
        assertNull(shadowOf(context).getNextStartedActivity());
        // The alert is dismissed so the next submit is not blocked behind it.
        alert.dismiss();

        input(form, 4).setText("Please play more jazz");
        submit(form);
        // the untouched yes/no row sends the answer it shows, and the optional field never typed in reads empty
        Intent shown = shadowOf(context).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shown.getStringExtra(Intent.EXTRA_TEXT).endsWith("Call back: Yes\nPhone: \n"));
        // Row 5 is the yes/no row; choosing No changes its line in the body.
        row(form, 5).findViewById(R.id.radio_form_to_email_item_no).performClick();
        submit(form);
        Intent mail = shadowOf(context).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data is a bare "mailto:", and the recipients travel in EXTRA_EMAIL instead.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] {"desk@localhost", "news@localhost"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Listener form", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body starts with the form's heading, then has one "Label: value" line per included
        // row, in row order.
        assertEquals("Tell us\nName: Al\n\nMessage: Please play more jazz\nCall back: No\nPhone: \n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void submit(RecyclerView form) {
        // The submit control is always the last row of the form.
        View button = row(form, form.getAdapter().getItemCount() - 1);
        (button.findViewById(R.id.button_form_to_email_item_classic) != null ? button.findViewById(R.id.button_form_to_email_item_classic) : button).performClick();
        // The idle lets the click's work, such as showing an alert or starting the mail, run
        // before the test checks.
        app.idle(100);
    }

    private EditText input(RecyclerView form, int position) {
        // Returns null when the row has no visible EditText.
        return visibleEditText(row(form, position));
    }

    /**
     * Depth-first search. A view that isn't VISIBLE ends the search of its whole subtree, so a
     * hidden field inside a row is never returned.
     */
    private static EditText visibleEditText(View view) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = visibleEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private View row(RecyclerView list, int position) {
        // Scrolling and idling first makes sure the position is bound. Otherwise
        // findViewHolderForAdapterPosition returns null and the itemView access throws.
        list.scrollToPosition(position);
        app.idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
