/*
 * Robolectric tests of the group and one-to-one red-packet screens against a local RedPacketServer
 * at the red_packet_server address. Each test gets a fresh server with account t1 and the token t1
 * stored in SpUtil. The helpers type key by key, check the top message, total and send button, and
 * drive the password dialog until a toast or finish.
 */
package com.ixvator.yule912.redpacket;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvator.yule912.R;
import com.ixvator.yule912.server.RedPacketServer;
import com.ixvator.yule912.util.SpUtil;
import com.vondear.rxui.view.dialog.RxDialogEditSureCancel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendRedPacketActivityTest {
    /**
     * A new server is started before, and stopped after, every test.
     */
    private RedPacketServer server;

    @Before
    public void setUp() throws Exception {
        server = RedPacketServer.start(RuntimeEnvironment.getApplication().getString(R.string.red_packet_server));
        server.addAccount("t1", "alice", "e10adc3949ba59abbe56e057f20f883e"); // MD5 of "123456"
        SpUtil.getInstance(RuntimeEnvironment.getApplication()).putString("token", "t1");
    }

    @After
    public void tearDown() {
        // Runs after each test whether it passed or failed, so no server outlives its test.
        server.stop();
    }

    @Test
    public void groupScreenCreatesThePacketAndReturnsIt() throws Exception {
        Activity a = group();
        // The 8 passed as KEY_GROUP_NUM shows up in the member-count line.
        assertEquals("本群共8人", ((TextView) a.findViewById(R.id.tv_group_member_num)).getText().toString());
        type(a, R.id.et_peak_num, "5");
        type(a, R.id.et_peak_amount, "188.8");
        type(a, R.id.et_peak_message, "周末快乐");
        // 188.8 / 5 = 37.76 per packet, so there is no message and the button is enabled. The
        // total is shown with two decimals.
        assertScreen(a, "", "188.80", true);
        send(a, "123456");
        RedPacketServer.Packet packet = assertReturned(a, "周末快乐");
        assertEquals("5", packet.num);
        // The server receives the amount as typed, "188.8", not the two-decimal display form.
        assertEquals("188.8", packet.amount);
    }

    @Test
    public void p2pScreenCreatesOnePacketWithTheHintAsMessage() throws Exception {
        Activity a = Robolectric.buildActivity(SendP2PRedPacketActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SendP2PRedPacketActivity.class)).setup().get();
        type(a, R.id.et_peak_amount, "66");
        assertScreen(a, "", "66.00", true);
        send(a, "123456");
        // No message was typed, so the hint text becomes both the result's envelopeMessage and the
        // packet title.
        RedPacketServer.Packet packet = assertReturned(a, "恭喜发财，大吉大利");
        assertEquals("1", packet.num);
        assertEquals("66", packet.amount);
    }

    @Test
    public void checksFlagBadCountAndAmount() {
        Activity a = group();
        type(a, R.id.et_peak_num, "0");
        assertScreen(a, "至少需要设置1个红包", "0.00", false);
        type(a, R.id.et_peak_num, "101");
        assertScreen(a, "一次最多可发100个红包", "0.00", false);
        type(a, R.id.et_peak_num, "5");
        type(a, R.id.et_peak_amount, "29.99");
        // The per-packet check fires because 29.99 / 5 is about 6, yet the total still shows the
        // typed value.
        assertScreen(a, "单个红包金额不可低于30章鱼丸", "29.99", false);
        type(a, R.id.et_peak_amount, "1000.01");
        assertScreen(a, "红包总金额不可超过1000.00章鱼丸", "1000.01", false);
        ((EditText) a.findViewById(R.id.et_peak_amount)).setText(".5");
        // ".5" is set in one call rather than typed; it is rejected and the total falls back to
        // 0.00.
        assertScreen(a, "请输入正确金额", "0.00", false);
        type(a, R.id.et_peak_amount, ".");
        // Typing "." alone leaves "0." in the field.
        assertEquals("0.", ((EditText) a.findViewById(R.id.et_peak_amount)).getText().toString());
        type(a, R.id.et_peak_amount, "1000");
        assertScreen(a, "", "1000.00", true);
        type(a, R.id.et_peak_num, "100"); // 10 each
        // 1000 / 100 = 10 per packet, so the minimum check fires again while the total stays
        // 1000.00.
        assertScreen(a, "单个红包金额不可低于30章鱼丸", "1000.00", false);
    }

    @Test
    public void emptyOrWrongPasswordShowsItsMessageAndStays() throws Exception {
        Activity a = group();
        type(a, R.id.et_peak_num, "2");
        type(a, R.id.et_peak_amount, "60");
        send(a, "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        send(a, "654321");
        // Each failed send ends on its own new toast, so the latest toast belongs to that attempt.
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        // A wrong password leaves the screen open.
        assertFalse(a.isFinishing());
        assertNull(server.packet("10001"));
    }

    private static Activity group() {
        // setup() takes the screen through its launch lifecycle with group size 8 before the test
        // touches it.
        return Robolectric.buildActivity(SendGroupRedPacketActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SendGroupRedPacketActivity.class)
                        .putExtra(SendGroupRedPacketActivity.KEY_GROUP_NUM, 8)).setup().get();
    }

    /** Clears the field and types the text key by key. */
    private static void type(Activity a, int id, String text) {
        EditText field = a.findViewById(id);
        field.setText("");
        for (char c : text.toCharArray()) {
            // Appending to the Editable runs filters and watchers once per character, which is how
            // "." becomes "0.".
            field.getText().append(c);
        }
    }

    private static void assertScreen(Activity a, String topMessage, String total, boolean canSend) {
        TextView top = a.findViewById(R.id.pop_message);
        // A hidden top view counts as an empty message, whatever text it still holds.
        assertEquals(topMessage, top.getVisibility() == View.VISIBLE ? top.getText().toString() : "");
        assertEquals(total, ((TextView) a.findViewById(R.id.tv_amount_for_show)).getText().toString());
        assertEquals(canSend, a.findViewById(R.id.btn_putin).isEnabled());
    }

    /** Taps send, types the password into the dialog, taps sure and waits for the screen to finish or toast. */
    private static void send(Activity a, String password) throws InterruptedException {
        a.findViewById(R.id.btn_putin).performClick();
        RxDialogEditSureCancel dialog = (RxDialogEditSureCancel) ShadowDialog.getLatestDialog();
        dialog.getEditText().setText(password);
        // The count is taken before tapping sure, so any toast from this send ends the wait.
        int toasts = ShadowToast.shownToastCount();
        dialog.getSureView().performClick();
        long end = System.currentTimeMillis() + 5000;
        // Stops on finish, a new toast or 5000 ms. A timeout does not fail here; the caller's
        // assertions decide.
        while (!a.isFinishing() && ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Idling the main looper runs callbacks posted to it while the server's reply is
            // handled.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Checks that the screen finished with RESULT_OK and the expected extras, then returns the
     * server's packet for the envelopesID so callers can check num and amount.
     */
    private RedPacketServer.Packet assertReturned(Activity a, String message) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(message, result.getStringExtra("envelopeMessage"));
        assertEquals("yule912", result.getStringExtra("envelopeName"));
        // A getIntExtra default of 0 makes a missing envelopeType fail this check.
        assertEquals(1, result.getIntExtra("envelopeType", 0));
        RedPacketServer.Packet packet = server.packet(result.getStringExtra("envelopesID"));
        assertEquals(message, packet.title);
        return packet;
    }
}
