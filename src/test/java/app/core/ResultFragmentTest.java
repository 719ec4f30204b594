/*
 * Tests the result screen of one stored heart-rate record, reached as a user does: setup inserts a
 * record, starts the main screen, switches to the history page and clicks its first child row.
 * Every database read and write goes through onDatabase, which runs the job on
 * AppDatabase.databaseExecutor and blocks until it ends, so each assertion sees the committed
 * state. stored reads the record back to check what was saved, and screen finds the fragment by
 * tag; screen returning null is how the tests assert that the screen closed.
 */
package app.core;

import static launch.PhoneHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.garteno.heartrate.R;
import com.garteno.heartrate.data.database.AppDatabase;
import com.garteno.heartrate.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import launch.PhoneHost;

/** The result screen of a stored record, opened from the history tab as the user does. */
@RunWith(RobolectricTestRunner.class)
public class ResultFragmentTest {
    /**
     * Shared by all helpers; main and id are set in the setup, which runs before each test.
     */
    final Application app = PhoneHost.app();
    MainActivity main;
    long id;

    static <T> T onDatabase(Callable<T> job) throws Exception {
        // Blocks on the future, so the job is done before the caller continues; a failure inside
        // the job surfaces from get as an ExecutionException.
        return AppDatabase.databaseExecutor.submit(job).get();
    }

    HeartRateRecord stored() throws Exception {
        // The first row of queryTop(1), or null when the table is empty; that null is what the
        // delete test checks.
        return onDatabase(() -> (HeartRateRecord) new HeartRateRepository(app).queryTop(1).stream().findFirst().orElse(null));
    }

    ResultFragment screen() {
        return (ResultFragment) main.getSupportFragmentManager().findFragmentByTag("RESULT_FRAGMENT");
    }

    @Before
    public void openFromHistory() throws Exception {
        PhoneHost.reset();
        // Inserts one record with four chart samples and keeps its id so the delete test can check
        // the same row is still there.
        id = onDatabase(() -> new HeartRateRepository(app).insert(new HeartRateRecord(
                72, 1_700_000_000_000L, 1_700_000_000_000L, "morning", "heartrate", Arrays.asList(3.0, -2.0, 5.0, 1.0))));
        main = PhoneHost.startMain().get();
        // Pauses Robolectric's choreographer, so frame callbacks run only when the main looper's
        // clock moves, and each settle call can run them at known points.
        ShadowChoreographer.setPaused(true);
        main.viewPager.setCurrentItem(2);
        settle();
        ExpandableListView list = main.historyFragment.listView;
        // Converts group 0, child 0 to a flat list position; with a single record this is its row.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        settle();
    }

    @Test
    public void showsTheRecordAndStoresTheTagAndTheNameItIsGiven() throws Exception {
        ResultFragment result = screen();
        assertEquals("72 bpm", result.bpmText.getText().toString());
        assertEquals(61, result.binding.seekBar.getProgress());
        // One chart entry per stored sample: the four values inserted in setup.
        assertEquals(4, result.lineData.getEntryCount());
        // The screen fills the window: the five tag buttons, sized from its width, are shown whole.
        for (View button : new View[]{result.btnBeforeEx, result.btnAfterEx, result.btnHeartRate, result.btnRest, result.btnHeavyEx}) {
            Rect shown = new Rect();
            // A visible rectangle as wide as the button means the screen clipped none of the tag
            // buttons.
            assertTrue(button.getGlobalVisibleRect(shown) && shown.width() == button.getWidth());
        }

        result.btnRest.performClick();
        settle();
        // The tap saves the tag to the database right away, stored under its type key "st_rest".
        assertEquals("st_rest", stored().getType());
        assertEquals(View.VISIBLE, result.textRest.getVisibility());

        result.nameInput.setText("after the run");
        // Sending IME_ACTION_DONE saves the name and closes the screen; the check on the type then
        // shows that saving the name keeps the tag set earlier.
        result.nameInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertEquals("after the run", stored().getNote());
        assertEquals("st_rest", stored().getType());
        assertNull(screen());
    }

    @Test
    public void backStoresAChangedNameAndCloses() throws Exception {
        ResultFragment result = screen();
        result.nameInput.setText("evening");
        // The toolbar's up button has no id, so it is found as the ImageButton that draws the
        // navigation icon.
        for (int i = 0; i < result.toolbar.getChildCount(); i++) {
            View child = result.toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == result.toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        settle();

        assertEquals("evening", stored().getNote());
        assertNull(screen());
    }

    @Test
    public void deleteRemovesTheRecordOnlyOnceConfirmed() throws Exception {
        ResultFragment result = screen();
        // Delete first asks for confirmation; the negative button must leave the record in place
        // with the same id.
        result.toolbar.getMenu().performIdentifierAction(R.id.delete_menu, 0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.history_rem_title), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(id, stored().getId());

        // A second delete, this time confirmed, removes the row and closes the screen.
        result.toolbar.getMenu().performIdentifierAction(R.id.delete_menu, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(stored());
        assertNull(screen());
    }

    @Test
    public void shareSendsAPictureOfTheResultThroughTheFileProvider() throws Exception {
        screen().toolbar.getMenu().performIdentifierAction(R.id.share_menu, 0);

        // Share starts a chooser that wraps the send intent, whose stream URI is served by the
        // app's file provider.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".fileprovider", picture.getAuthority());
        // The file is looked up in the cache directory by the URI's last segment; a non-null
        // decode shows a real JPEG image was written.
        File file = new File(app.getCacheDir(), picture.getLastPathSegment());
        assertTrue(file.getName().endsWith(".jpg"));
        assertNotNull(BitmapFactory.decodeFile(file.getPath()));
    }
}
