/*
 * Walks a signed-in user through sending feedback about a supplier and then reading the staff's
 * reply. The first screen is opened with a supplier_id extra and refuses an empty message with a
 * dialog. After a successful send, the stub server's user record holds the message. The test then
 * edits that stored JSON to add a reply and opens the history in a second ActivityFeedback to
 * reach ActivityFeedbackView.
 */
package ro.daldalio.virtualcard;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import ro.daldalio.virtualcard.activities.ActivityFeedback;
import ro.daldalio.virtualcard.activities.ActivityFeedbackView;
import stubserver.Store;

import static org.junit.Assert.*;

public class FeedbackTest extends SignedInTestBase {

    @Test
    public void sendAboutASupplierThenListAndOpenIt() {
        Store.User u = signedIn(false);
        Intent about = new Intent().putExtra("supplier_id", "1");
        ActivityFeedback a = Robolectric.buildActivity(ActivityFeedback.class, about).setup().get();
        // With the content field still empty, the send only raises the must-enter-a-message
        // dialog.
        a.findViewById(R.id.sendNew).performClick();
        assertEquals(a.getString(R.string.trebuie_sa_introduceti_un_mesaj),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());

        ((EditText) a.findViewById(R.id.content)).setText("The card is not accepted");
        a.findViewById(R.id.sendNew).performClick();
        waitUntil(() -> alertMessage().equals(a.getString(R.string.contact_response_ok)), 5000);
        assertEquals(1, u.feedback.size());
        JsonObject sent = u.feedback.get(0);
        // The server fills in the supplier's name from the supplier_id extra.
        assertEquals("Green Basket", sent.get("supplier_name").getAsString());
        assertEquals(u.email, sent.get("email").getAsString());
        // Dismissing the success alert closes the form.
        ok();
        assertTrue(a.isFinishing());

        // The staff answers; the history lists it and a tap opens the thread.
        sent.addProperty("reply_content", "We are on it");
        ActivityFeedback b = Robolectric.buildActivity(ActivityFeedback.class, new Intent().putExtra("fragment", "1")).setup().get();
        b.findViewById(R.id.history).performClick();
        // Runs the main-looper work queued by the history click before the list is read.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = b.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000);
        list.performItemClick(null, 0, 0);
        ActivityFeedbackView view = next(b, ActivityFeedbackView.class);
        assertEquals("We are on it", ((TextView) view.findViewById(R.id.reply)).getText().toString());
    }
}
