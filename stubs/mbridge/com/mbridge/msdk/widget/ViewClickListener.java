// Stand-in for the ad SDK's click listener (the ad SDK is not served): hands each click to onViewClick.
package com.mbridge.msdk.widget;

import android.view.View;

public abstract class ViewClickListener implements View.OnClickListener {

   @Override
   public void onClick(View view) {
      onViewClick(view);
   }

   protected abstract void onViewClick(View view);
}
