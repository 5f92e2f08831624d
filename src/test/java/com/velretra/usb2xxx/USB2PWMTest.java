/*
 * Sends one PWM setup and then start, pulse and stop commands, checking after each what the
 * adapter stored in adapter.pwm.
 */
package com.velretra.usb2xxx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velretra.usb2xxx.standin.AdapterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class USB2PWMTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final USB2XXX usb2xxx = new USB2XXX(context);
    private final AdapterStandIn adapter = AdapterStandIn.plugIn(context, true);

    @Test
    public void theAdapterKeepsTheSettingsPulsesAndRunningChannelsSent() {
        USB2PWM pwm = usb2xxx.usb2pwm;
        USB2PWM.PWM_CONFIG config = pwm.new PWM_CONFIG();
        config.Prescaler[1] = 1000;
        config.Precision[2] = 300;
        config.Polarity[3] = 0;
        config.ChannelMask = 0x0F;
        assertEquals(USB2PWM.PWM_SUCCESS, pwm.PWM_Init(0, config));
        assertEquals(1000, adapter.pwm.prescaler[1]);
        // Channel 0's prescaler was not set here and arrives as 200.
        assertEquals(200, adapter.pwm.prescaler[0]);
        assertEquals(300, adapter.pwm.precision[2]);
        assertEquals(0, adapter.pwm.polarity[3]);
        assertEquals(0x0F, adapter.pwm.enabled);

        assertEquals(USB2PWM.PWM_SUCCESS, pwm.PWM_Start(0, (byte) 0x05, 1000000));
        // Mask 0x04 selects channel 2 only: its pulse becomes 700, and every other channel keeps
        // 50 whatever the array holds for it.
        assertEquals(USB2PWM.PWM_SUCCESS, pwm.PWM_SetPulse(0, (byte) 0x04, new short[] {1, 2, 700, 4, 5, 6, 7, 8}));
        assertArrayEquals(new int[] {50, 50, 700, 50, 50, 50, 50, 50}, adapter.pwm.pulse);
        // Start mask 0x05 ran channels 0 and 2. Stopping mask 0x01 leaves 0x04 running, and
        // runTimeUs keeps the time given to PWM_Start.
        assertEquals(USB2PWM.PWM_SUCCESS, pwm.PWM_Stop(0, (byte) 0x01));
        assertEquals(0x04, adapter.pwm.running);
        assertEquals(1000000, adapter.pwm.runTimeUs);
    }
}
