// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), written for this project.
package com.google.android.gms.ads.initialization;

/**
 * What initialization reports. The stand-in has no adapters, so there is nothing to read.
 */
public interface InitializationStatus {
}
