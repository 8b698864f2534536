/*
 * Callback that DetectorThread's listener implements; Listening answers each detected whistle with
 * sound.
 */
package com.telrolor.trianero;

public interface OnSignalsDetectedListener {
    void onWhistleDetected();
}
