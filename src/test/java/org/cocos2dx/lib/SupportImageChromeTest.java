/*
 * Exercises SupportImageChrome through SupportPageActivity. A page calls save with Base64 data on
 * the SupportImage interface, which opens a create-document picker. The picker's result writes the
 * decoded bytes to the chosen Uri and loads a script into the WebView whose argument reports the
 * outcome. The tests expect 1 when the bytes are written, 0 on cancel, and -1 when no Uri came
 * back or the page is not a support page. A pending save is held in static state, so each test
 * cancels it afterwards.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SupportImageChromeTest {
    private static final String PAGE = "https://www.game-server.example/player-support/chat";
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
    private static final String ENCODED = Base64.encodeToString(PNG, Base64.DEFAULT);
    private static final Uri DOC = Uri.parse("content://documents/image/1");

    private SupportPageActivity activity;

    @After
    public void clearPendingSave() {
        // Without this, a save left pending by one test would make the next test's save be dropped
        // as a duplicate.
        SupportImageChrome.cancel();
    }

    private void open(String page) {
        activity = Robolectric.buildActivity(SupportPageActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(page))).setup().get();
    }

    /**
     * Fetches the object the activity registered under SupportImage and calls save as page script
     * would.
     */
    private void save(String encoded) {
        ((SupportImageChrome) shadowOf(activity.view).getJavascriptInterface("SupportImage"))
                .save(encoded);
    }

    private IntentForResult picker() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answer(IntentForResult picker, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(picker.intent, resultCode, data);
    }

    private String lastLoaded() {
        return shadowOf(activity.view).getLastLoadedUrl();
    }

    private ByteArrayOutputStream document() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the content resolver makes to DOC land in the returned stream, so it must be
        // registered before the picker is answered.
        shadowOf(activity.getContentResolver()).registerOutputStream(DOC, out);
        return out;
    }

    @Test
    public void savesThePngWhereThePlayerPicks() {
        open(PAGE);
        ByteArrayOutputStream out = document();
        save(ENCODED);
        IntentForResult picker = picker();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("image/png", picker.intent.getType());
        assertEquals("850客服图片.png", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        answer(picker, Activity.RESULT_OK, new Intent().setData(DOC));
        assertArrayEquals(PNG, out.toByteArray());
        assertTrue(lastLoaded().endsWith("(1)"));
    }

    @Test
    public void reportsCancelAndMissingUri() {
        open(PAGE);
        save(ENCODED);
        answer(picker(), Activity.RESULT_CANCELED, null);
        assertTrue(lastLoaded().endsWith("(0)"));

        // Reloading the page resets the last-loaded URL so the next result script can be told
        // apart.
        activity.view.loadUrl(PAGE);
        save(ENCODED);
        answer(picker(), Activity.RESULT_OK, new Intent());
        assertTrue(lastLoaded().endsWith("(-1)"));
    }

    @Test
    public void opensNoPickerOutsideTheSupportPages() {
        open("https://www.game-server.example/news/");
        save(ENCODED);
        assertNull(picker());
        assertTrue(lastLoaded().endsWith("(-1)"));

        // Moving the view onto the support page lets the same save open a picker, so the check
        // follows the page currently loaded.
        activity.view.loadUrl(PAGE);
        save(ENCODED);
        assertNotNull(picker());
    }

    @Test
    public void dropsSavesAndResultsThatDoNotBelong() {
        open(PAGE);
        // Data that is not Base64 opens no picker and loads nothing.
        save("not base64!");
        assertNull(picker());
        assertEquals(PAGE, lastLoaded());

        ByteArrayOutputStream out = document();
        save(ENCODED);
        // A second save made while the first awaits its picker is dropped, so only one picker
        // starts.
        save("AQID");
        IntentForResult picker = picker();
        assertNull(picker());

        Intent data = new Intent().setData(DOC);
        // A request code other than the picker's is not claimed.
        assertFalse(SupportImageChrome.result(picker.requestCode + 1, Activity.RESULT_OK, data));
        answer(picker, Activity.RESULT_OK, data);
        assertArrayEquals(PNG, out.toByteArray());
        activity.view.loadUrl(PAGE);
        // The picker's own code is still claimed after its save has finished, but no script is
        // loaded again.
        assertTrue(SupportImageChrome.result(picker.requestCode, Activity.RESULT_OK, data));
        assertEquals(PAGE, lastLoaded());
    }
}
