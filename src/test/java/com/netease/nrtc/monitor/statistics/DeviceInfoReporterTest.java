/*
 * Checks that a device-info reporter and a QoS strategy both write their fields into one shared
 * JSON object. Under Robolectric the test constructs an RtcEngineImpl, blanks the manufacturer and
 * gives the shadowed telephony service a carrier name. It then appends the reporter's fields and
 * then the strategy's fields. Each key is compared with values read from Build, NetworkUtil and
 * IRtcEngine, so the expectations follow the environment and are not hard-coded.
 */
package com.netease.nrtc.monitor.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.netease.nrtc.engine.impl.RtcEngineImpl;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.utility.net.NetworkUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoReporterTest {

    @Test
    public void deviceAndQosFieldsAreWritten() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new RtcEngineImpl(context, new NetEngine());
        // With an empty manufacturer, the device field comes out as "#" followed by the model, as
        // the device assertion below expects.
        ShadowBuild.setManufacturer("");
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
            .setNetworkOperatorName("CMCC");
        JSONObject json = new JSONObject();
        // The clock is read before the reporter runs, so the millisecond time it writes must be
        // equal to or later than this value.
        long before = System.currentTimeMillis();
        new DeviceInfoReporter("key-1").appendTo(json);
        QosStrategy qos = new QosStrategy();
        // Only qos_strategy is asserted against this 2; the "ver" field that also reads 2 is
        // written by the reporter and does not depend on this assignment.
        qos.qosStrategy = 2;
        qos.appendTo(json);

        assertEquals(Build.DISPLAY, json.getString("system"));
        assertEquals("#" + Build.MODEL, json.getString("device"));
        assertEquals(2, json.getInt("ver"));
        assertTrue(json.getLong("time") >= before);
        // The expected value goes through the same NetworkUtil lookups the reporter uses, then is
        // lowercased, so it holds whatever network type the shadow environment reports.
        assertEquals(NetworkUtil.getNetworkTypeName(NetworkUtil.getNetworkType(context)).toLowerCase(),
            json.getString("net"));
        assertEquals("Android-" + Build.VERSION.RELEASE, json.getString("platform"));
        assertEquals(IRtcEngine.versionName(), json.getString("sdk_ver"));
        assertEquals("key-1", json.getString("appkey"));
        assertEquals("null", json.getString("device_detail_info")); // CompatManager not initialised
        assertEquals("CMCC", json.getString("isp"));
        assertEquals(2, json.getInt("qos_strategy"));
    }
}
