/*
 * Checks under Robolectric that a click on the video view, passed through the wrapped click
 * listener, makes the view record one reported event, video_play_click.
 */
package com.mbridge.msdk.video.module;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MBridgeVideoViewClosure12x1Test {

    @Test
    public void aClickOnThePlayAreaReportsVideoPlayClick() {
        MBridgeVideoView video = new MBridgeVideoView(RuntimeEnvironment.getApplication());
        video.setOnClickListener(new MBridgeVideoViewClosure12x1(new MBridgeVideoViewClosure12(video)));
        video.performClick();
        // Comparing to a one-element list also fails if any other event was reported besides the
        // click.
        assertEquals(Collections.singletonList("video_play_click"), video.reportedEvents);
    }
}
