/*
 * Drives both red-packet screens end to end under Robolectric against a local RedPacketServer, and
 * prints what a user would see instead of asserting it. run starts the server, registers an
 * account and stores its token in SpUtil. For each screen it then fills fields through type, goes
 * through the password dialog with send, and dumps the result intent and the server's stored
 * packet with printResult. The finally block stops the server even when a step throws.
 */
package com.ixvator.yule912;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvator.yule912.redpacket.SendGroupRedPacketActivity;
import com.ixvator.yule912.redpacket.SendP2PRedPacketActivity;
import com.ixvator.yule912.server.RedPacketServer;
import com.ixvator.yule912.util.SpUtil;
import com.vondear.rxui.view.dialog.RxDialogEditSureCancel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in its host: the red-packet server replacement at the app's red_packet_server setting, a token stored as
 * a login would, then each screen launched as Android would, typed into, sent with a password, and its result printed.
 */
@RunWith(RobolectricTestRunner.class)
public class RedPacketAppExample {

    /**
     * There are no assertions here: the output is the printed lines, and the run fails only if a
     * step throws.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RedPacketServer server = RedPacketServer.start(app.getString(R.string.red_packet_server));
        try {
            // MD5 of "123456"
            server.addAccount("token-alice", "alice", "e10adc3949ba59abbe56e057f20f883e");
            SpUtil.getInstance(app).putString("token", "token-alice");

            System.out.println("== group red packet, group of 8");
            // Group size 8 travels as the KEY_GROUP_NUM extra, and setup() takes the screen
            // through its launch lifecycle before any field is touched.
            Activity group = Robolectric.buildActivity(SendGroupRedPacketActivity.class,
                    new Intent(app, SendGroupRedPacketActivity.class).putExtra(SendGroupRedPacketActivity.KEY_GROUP_NUM, 8))
                    .setup().get();
            // Three packets are typed here; the amounts below are divided among them when each
            // total is checked.
            type(group, R.id.et_peak_num, "5");
            // Each type call clears the field first, so only 188.8 is left. The prints trace the
            // per-packet amounts: 20 / 5 = 4 and 88.8 / 5 = 17.76 fall below the 30 minimum the
            // tests check, while 188.8 / 5 = 37.76 passes.
            type(group, R.id.et_peak_amount, "20");
            type(group, R.id.et_peak_amount, "88.8");
            type(group, R.id.et_peak_amount, "188.8");
            type(group, R.id.et_peak_message, "周末快乐");
            send(group, "123456");
            printResult(group, server);

            System.out.println("== one-to-one red packet");
            Activity p2p = Robolectric.buildActivity(SendP2PRedPacketActivity.class,
                    new Intent(app, SendP2PRedPacketActivity.class)).setup().get();
            // 1200 exceeds the 1000 total limit the tests check; 66 then replaces it and passes.
            type(p2p, R.id.et_peak_amount, "1200");
            type(p2p, R.id.et_peak_amount, "66");
            // A wrong password comes first, so the screen should stay open with a toast. The next
            // send finds the dialog again through getLatestDialog and uses the right password.
            send(p2p, "654321");
            send(p2p, "123456");
            printResult(p2p, server);
        } finally {
            // Runs even when a step above throws, so the server never outlives the run.
            server.stop();
        }
    }

    /** Types text key by key into a cleared field, as the filters and watchers see it, and prints the screen. */
    private static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        // Clearing first makes each call replace the field's text rather than add to it.
        field.setText("");
        for (char c : text.toCharArray()) {
            // Appending to the Editable runs the field's filters and watchers once per character,
            // as real key presses would.
            field.getText().append(c);
        }
        // Text in the top view is reported only while it is shown, so hidden leftover text reads
        // as empty.
        TextView top = activity.findViewById(R.id.pop_message);
        TextView total = activity.findViewById(R.id.tv_amount_for_show);
        System.out.println("typed " + activity.getResources().getResourceEntryName(id) + " \"" + text + "\" -> top message: \""
                + (top.isShown() ? top.getText() : "") + "\", total: " + total.getText()
                + ", send button " + (activity.findViewById(R.id.btn_putin).isEnabled() ? "enabled" : "disabled"));
    }

    /** Taps send, enters the password in the dialog, taps sure and waits (at most 5 s) for the server's answer. */
    private static void send(Activity activity, String password) throws InterruptedException {
        activity.findViewById(R.id.btn_putin).performClick();
        // The dialog is the latest one shown, which is the one opened by the tap above.
        RxDialogEditSureCancel dialog = (RxDialogEditSureCancel) ShadowDialog.getLatestDialog();
        dialog.getEditText().setText(password);
        // The toast count is taken before tapping sure, so any toast raised by this send ends the
        // wait.
        int toasts = ShadowToast.shownToastCount();
        dialog.getSureView().performClick();
        long end = System.currentTimeMillis() + 5000;
        // The wait ends when the screen finishes, when a new toast appears, or after 5000 ms,
        // whichever comes first.
        while (!activity.isFinishing() && ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Idling the main looper runs callbacks posted to it while the server's answer is
            // handled.
            ShadowLooper.idleMainLooper();
        }
        // After a timeout this prints the latest toast seen so far, which may be from an earlier
        // send.
        System.out.println("password \"" + password + "\" -> "
                + (activity.isFinishing() ? "screen finished" : "toast: " + ShadowToast.getTextOfLatestToast()));
    }

    private static void printResult(Activity activity, RedPacketServer server) {
        // Reads back what the screen passed to setResult.
        Intent result = shadowOf(activity).getResultIntent();
        System.out.println("result code " + shadowOf(activity).getResultCode()
                + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? " (RESULT_OK)" : ""));
        Bundle extras = result.getExtras();
        for (String key : extras.keySet()) {
            System.out.println("  " + key + " = " + extras.get(key));
        }
        // Looks up the returned envelopesID on the server, so the line shows what was actually
        // stored under that id.
        System.out.println("server has " + server.packet(extras.getString("envelopesID")));
    }
}
