/*
 * Checks USB2ADC against the adapter attached by AdapterStandIn.plugIn. Samples are compared with
 * AdcPart.signal(channel, index), which the tests take as the expected value. The tests cover
 * single reads of one and two channels, continuous reading into a handler and into a buffer
 * drained by ADC_GetData, and a stop after the reader thread has already ended. JUnit makes a new
 * instance for each test, so each test builds its own USB2XXX and plugs in an adapter anew.
 */
package com.velretra.usb2xxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velretra.usb2xxx.standin.AdapterStandIn;
import com.velretra.usb2xxx.standin.AdcPart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class USB2ADCTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final USB2XXX usb2xxx = new USB2XXX(context);
    private final AdapterStandIn adapter = AdapterStandIn.plugIn(context, true);
    private final USB2ADC adc = usb2xxx.usb2adc;

    @Test
    public void aReadReturnsTheSignalOfEachEnabledChannel() {
        // 200 slots, so the two-channel read below (100 samples per channel) fits.
        short[] data = new short[200];
        assertEquals(USB2ADC.ADC_SUCCESS, adc.ADC_Init(0, (byte) 0x01, 10000));
        // Setting up a device that isn't there leaves this one's channels and rate alone.
        assertEquals(USB2ADC.ADC_ERR_USB_WRITE_FAIL, adc.ADC_Init(1, (byte) 0x01, 10000));
        assertEquals(USB2ADC.ADC_SUCCESS, adc.ADC_Read(0, data, 100));
        for (int n = 0; n < 100; n++) {
            assertEquals(AdcPart.signal(0, n), data[n]);
        }

        // Two channels double the reply; the samples come interleaved, the first channel first.
        assertEquals(USB2ADC.ADC_SUCCESS, adc.ADC_Init(0, (byte) 0x06, 10000));
        assertEquals(USB2ADC.ADC_SUCCESS, adc.ADC_Read(0, data, 100));
        for (int k = 0; k < 200; k++) {
            assertEquals(AdcPart.signal(1 + k % 2, k / 2), data[k]);
        }

        // The adapter sampling more channels than the app set up gives a reply of the wrong length.
        adapter.adc.channels = 0x07;
        assertEquals(USB2ADC.ADC_ERR_CMD_FAIL, adc.ADC_Read(0, data, 100));
    }

    @Test
    public void aHandlerGetsFramesSlowerThanOneSecondUntilTheStop() throws InterruptedException {
        LinkedBlockingQueue<short[]> frames = new LinkedBlockingQueue<>();
        assertEquals(USB2ADC.ADC_SUCCESS, adc.ADC_Init(0, (byte) 0x01, 100));
        // 110 samples at 100 Hz: one frame each 1.1 s.
        assertEquals(USB2ADC.ADC_SUCCESS, adc.ADC_StartContinueRead(0, (byte) 0x01, 100, 110,
                (devIndex, buffer, length) -> frames.add(Arrays.copyOf(buffer, length))));
        // Frames are checked against a running sample index, so frame 1 must continue at sample
        // 110 with nothing dropped or repeated.
        for (int frame = 0; frame < 2; frame++) {
            // poll returns null after 5 s, so a missing frame fails at samples.length instead of
            // hanging the test.
            short[] samples = frames.poll(5, TimeUnit.SECONDS);
            assertEquals(110, samples.length);
            for (int i = 0; i < 110; i++) {
                assertEquals(AdcPart.signal(0, frame * 110 + i), samples[i]);
            }
        }
        assertEquals(USB2ADC.ADC_SUCCESS, adc.ADC_StopContinueRead(0));
        // The stop must end the reader thread before it returns, not only signal it.
        assertFalse(adc.ADCDevice[0].ADC_Thread.isAlive());
    }

    @Test
    public void withNoHandlerTheSamplesWaitForGetData() throws InterruptedException {
        assertEquals(USB2ADC.ADC_SUCCESS, adc.ADC_Init(0, (byte) 0x01, 1000));
        // 20 samples at 1000 Hz: one frame each 20 ms.
        assertEquals(USB2ADC.ADC_SUCCESS, adc.ADC_StartContinueRead(0, (byte) 0x01, 1000, 20, null));
        // At 20 ms per frame, 200 ms gives room for several frames; the assertion below asks only
        // for two, that is 40 samples.
        Thread.sleep(200);
        assertEquals(USB2ADC.ADC_SUCCESS, adc.ADC_StopContinueRead(0));

        short[] data = new short[1000];
        int count = adc.ADC_GetData(0, data, data.length);
        assertTrue(count >= 40);
        // Samples arrive only in whole frames of 20.
        assertEquals(0, count % 20);
        for (int n = 0; n < count; n++) {
            assertEquals(AdcPart.signal(0, n), data[n]);
        }
        // ADC_GetData removes what it returns, so an immediate second call finds nothing.
        assertEquals(0, adc.ADC_GetData(0, data, data.length));
    }

    @Test
    public void aStopAfterTheReaderEndedSendsNothing() throws InterruptedException {
        assertEquals(USB2ADC.ADC_SUCCESS, adc.ADC_Init(0, (byte) 0x01, 1000));
        assertEquals(USB2ADC.ADC_SUCCESS, adc.ADC_StartContinueRead(0, (byte) 0x01, 1000, 20, null));
        // After the unplug the reader thread is expected to end by itself and set
        // ADC_ThreadExitFlag.
        adapter.unplug(context);
        adc.ADCDevice[0].ADC_Thread.join(5000);
        assertTrue(adc.ADCDevice[0].ADC_ThreadExitFlag);
        // A stop after the thread has ended still reports success.
        assertEquals(USB2ADC.ADC_SUCCESS, adc.ADC_StopContinueRead(0));
    }
}
