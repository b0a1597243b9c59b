// Stand-in for the ad service's AdView (the ad service is not rebuilt here): a plain grey box of
// the banner's size that holds the banner's place; it loads and shows no ad.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
  private final AdSize adSize;

  public AdView(Activity activity,AdSize adSize,String adUnitId) {
    super(activity);
    this.adSize=adSize;
    setBackgroundColor(Color.LTGRAY);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
    float density=getResources().getDisplayMetrics().density;
    setMeasuredDimension(resolveSize((int)(adSize.width*density),widthMeasureSpec),
                         resolveSize((int)(adSize.height*density),heightMeasureSpec));
  }

  public void loadAd(AdRequest request) {
    // No ad service: nothing to load.
  }

  public void destroy() {
  }
}
