// Stand-in for the ad SDK's closure that owns a video view (the ad SDK is not served).
package com.mbridge.msdk.video.module;

final class MBridgeVideoViewClosure12 {
   final MBridgeVideoView this$0;

   MBridgeVideoViewClosure12(MBridgeVideoView view) {
      this.this$0 = view;
   }
}
