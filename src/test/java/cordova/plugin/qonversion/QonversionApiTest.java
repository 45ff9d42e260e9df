package cordova.plugin.qonversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garrivia.app.Launcher;
import com.garrivia.app.MainActivity;
import com.qonversion.android.sdk.Qonversion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QonversionApiTest {
    private MainActivity activity;

    @Before
    public void start() {
        // Also reset before, since static SDK state and the flag may be left by an earlier test.
        reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void reset() {
        Qonversion.resetForTests();
        AppUtil.isSubscriped = false;
    }

    /** One action as the web layer sends it; answers the single result's message. */
    private String call(String action, String args) throws Exception {
        List<String> answers = new ArrayList<>();
        Launcher.exec(activity, "QonversionApi", action, args, r -> answers.add(r.getMessage()));
        // The answer is delivered on the main thread. Exactly one answer is expected per call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    // Purchase and restore unpaid, in the start command's order: restore cannot load products
    // before the SDK is launched; once coolMethod launched it, nothing bought answers 400.
    @Test
    public void unpaidAnswers400AndRestoreBeforeLaunchAnswersMinus99() throws Exception {
        // The order matters: restore runs before coolMethod has launched the SDK.
        assertEquals("{\"success\":-99}", call("restore", "[]"));
        // The argument picks an entry of QonversionUtil.products, as the bought case shows with
        // "1".
        assertEquals("{\"success\":400}", call("coolMethod", "[\"0\"]"));
        assertFalse(AppUtil.isSubscriped);
        assertEquals("{\"success\":400}", call("restore", "[]"));
        assertFalse(AppUtil.isSubscriped);
    }

    // The yearly product, bought, answers 100 for its purchase and for restore, which checks the
    // first product's permission (both products share it).
    @Test
    public void boughtProductAnswers100() throws Exception {
        QonversionProduct yearly = QonversionUtil.products.get(1);
        Qonversion.markBoughtForTests(yearly.id, yearly.permissionId);
        assertEquals("{\"success\":100}", call("coolMethod", "[\"1\"]"));
        assertTrue(AppUtil.isSubscriped);
        // Cleared so that restore must set it again by itself.
        AppUtil.isSubscriped = false;
        assertEquals("{\"success\":100}", call("restore", "[]"));
        assertTrue(AppUtil.isSubscriped);
    }
}
