/*
 * Declares one no-argument, no-result callback, closeAd, that implementing classes must supply.
 */
package com.dradavex.ads;

public interface BBBNewsFlashDelegate {
    void closeAd();
}
