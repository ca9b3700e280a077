/*
 * Tests the Norratia facade under Robolectric: how events fan out to the registered listeners and
 * to the UnitySendMessage lines printed on System.out, how resources are looked up by name, and
 * how RGBA pixels are converted into planar and semi-planar YUV. Before each test, setUp builds an
 * activity and starts Norratia on it. The event test captures System.out to read what was sent to
 * Unity. It then restores System.out and unregisters its listeners in a finally block, so later
 * tests start from the same state.
 */
package com.norratia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaCodecInfo.CodecCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NorratiaTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Norratia.start is given a live activity; setup() takes it through create, start and
        // resume first.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Norratia.start(activity, "key12345", "secret12345");
    }

    /**
     * Builds a NorratiaListener whose every callback appends its name and Arrays.toString of its
     * arguments, for example "NorratiaVideoUploadProgressed[v1, 0.5]". equals and hashCode are
     * answered by identity, so each proxy equals only itself. Without those two branches they
     * would be recorded like callbacks and return null, and the null hashCode would fail to unbox
     * to int.
     */
    private static NorratiaListener recorder(final List<String> calls) {
        return (NorratiaListener) Proxy.newProxyInstance(NorratiaListener.class.getClassLoader(),
                new Class<?>[] { NorratiaListener.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("equals"))
                        return proxy == args[0];
                    if (method.getName().equals("hashCode"))
                        return System.identityHashCode(proxy);
                    calls.add(method.getName() + Arrays.toString(args));
                    return null;
                });
    }

    @Test
    public void eventsReachEveryListenerAndUnity() throws Exception {
        // Two separate recorders show that every listener hears each event, not just the first one
        // added.
        List<String> first = new ArrayList<String>(), second = new ArrayList<String>();
        NorratiaListener a = recorder(first), b = recorder(second);
        Norratia.addListener(a);
        Norratia.addListener(b);
        Norratia.start(activity, "key12345", "secret12345"); // a second start adds no second Unity listener
        PrintStream stdout = System.out;
        ByteArrayOutputStream unity = new ByteArrayOutputStream();
        // The autoflushing stream sends each printed line straight into the buffer.
        System.setOut(new PrintStream(unity, true));
        try {
            Norratia.notifyVideoSharedTo("v1", "Twitter", true);
            Norratia.notifyVideoUploadProgressed("v1", 0.5f);
        } finally {
            System.setOut(stdout);
            Norratia.removeListener(a);
            Norratia.removeListener(b);
        }
        // Sharing to the network "Twitter" fires the generic callback first and then the
        // network-specific one. The float 0.5f prints as 0.5.
        List<String> expected = Arrays.asList("NorratiaVideoSharedTo[v1, Twitter, true]",
                "NorratiaVideoSharedToTwitter[v1, true]", "NorratiaVideoUploadProgressed[v1, 0.5]");
        assertEquals(expected, first);
        assertEquals(expected, second);

        String progressed = null;
        int progressedCount = 0;
        // Counting the progress lines checks the second start: a duplicate Unity listener would
        // print this line twice.
        for (String line : unity.toString().split("\n"))
            if (line.startsWith("UnitySendMessage(NorratiaPrefab, _NorratiaVideoUploadProgressed, ")) {
                // The payload runs from the first '{' to the last ')', so the JSON object is cut
                // out of "UnitySendMessage(NorratiaPrefab, _NorratiaVideoUploadProgressed,
                // {...})".
                progressed = line.substring(line.indexOf('{'), line.lastIndexOf(')'));
                progressedCount++;
            }
        assertEquals(1, progressedCount);
        JSONObject json = new JSONObject(progressed);
        assertEquals("v1", json.getString("videoID"));
        // A delta of 0 is enough because 0.5 is exact in binary floating point.
        assertEquals(0.5, json.getDouble("progress"), 0);
        assertTrue(unity.toString().contains("UnitySendMessage(NorratiaPrefab, _NorratiaVideoSharedToTwitter, "));
    }

    @Test
    public void resourcesByName() {
        // The lookup by type and name must give the same id as the generated R field.
        assertEquals(R.string.norratiaOk, Norratia.getResourceId("string", "norratiaOk"));
        assertEquals("OK", Norratia.getString("norratiaOk"));
        // The colour is compared as an ARGB int with full alpha.
        assertEquals(0xFF2E7D32, Norratia.getColor("norratiaButtonActive"));
    }

    @Test
    public void rgbaBecomesI420AndNv12Planes() {
        // 4x2: a red 2x2 block, then a green one (BT.601: red Y 82 U 90 V 240, green Y 144 U 54 V 34).
        ByteBuffer rgba = ByteBuffer.allocate(32);
        // Pixel i sits in column i % 4 of either row. Columns 0 and 1 are red and columns 2 and 3
        // are green, so each 2x2 block has a single colour.
        for (int i = 0; i < 8; i++)
            rgba.put(i % 4 < 2 ? new byte[] { (byte) 255, 0, 0, (byte) 255 } : new byte[] { 0, (byte) 255, 0, (byte) 255 });
        int[] y = { 82, 82, 144, 144, 82, 82, 144, 144 };

        // A 4x2 frame in 4:2:0 needs 8 luma bytes plus 2 U and 2 V, which is 12. The same buffer
        // is reused for the second call, which overwrites all of it.
        ByteBuffer out = ByteBuffer.allocate(12);
        Norratia.rgbaToYuv(rgba, 4, 2, CodecCapabilities.COLOR_FormatYUV420Planar, out);
        // I420 layout: all of Y, then the U plane (90 for the red block, 54 for the green), then
        // the V plane (240, 34).
        assertArrayEquals(bytes(y, 90, 54, 240, 34), out.array());

        Norratia.rgbaToYuv(rgba, 4, 2, CodecCapabilities.COLOR_FormatYUV420SemiPlanar, out);
        // NV12 interleaves U and V for each block: 90 and 240 for red, then 54 and 34 for green.
        assertArrayEquals(bytes(y, 90, 240, 54, 34), out.array());
    }

    /**
     * Joins luma and chroma into one array and narrows each int to a byte, so 240 is stored as
     * (byte) -16, just as out.array() holds it.
     */
    private static byte[] bytes(int[] yPlane, int... chroma) {
        byte[] b = new byte[yPlane.length + chroma.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) (i < yPlane.length ? yPlane[i] : chroma[i - yPlane.length]);
        return b;
    }
}
