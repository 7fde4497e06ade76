// Stand-in for the ad SDK's video view (the ad SDK is not served): a View that keeps the names of the
// events reported to it.
package com.mbridge.msdk.video.module;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MBridgeVideoView extends View {
   public final List<String> reportedEvents = new ArrayList<>();

   public MBridgeVideoView(Context context) {
      super(context);
   }

   static void access$37700(MBridgeVideoView view, String event) {
      view.reportedEvents.add(event);
   }
}
