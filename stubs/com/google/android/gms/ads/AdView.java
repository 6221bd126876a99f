package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdView (an ad service, not on Maven Central); only its type is
 * used.
 */
public class AdView {
}
