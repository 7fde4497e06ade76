/*
 * Click listener that forwards each click, as the fixed event string "video_play_click", to the
 * video view owning its enclosing MBridgeVideoViewClosure12.
 */
package com.mbridge.msdk.video.module;

import android.view.View;

import com.mbridge.msdk.widget.ViewClickListener;

final class MBridgeVideoViewClosure12x1 extends ViewClickListener {
   final MBridgeVideoViewClosure12 outer;

   MBridgeVideoViewClosure12x1(MBridgeVideoViewClosure12 outer) {
      this.outer = outer;
   }

   // Reports a click on the video play area.
   @Override
   protected final void onViewClick(View view) {
      // The owning video view comes from the enclosing instance's this$0, so outer must be
      // non-null before any click arrives.
      MBridgeVideoView.access$37700(this.outer.this$0, "video_play_click");
   }
}
