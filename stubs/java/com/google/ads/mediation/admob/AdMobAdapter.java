/* Stand-in for the Google Mobile Ads SDK's AdMob adapter (an ad service that can't run here): names the extras. */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
