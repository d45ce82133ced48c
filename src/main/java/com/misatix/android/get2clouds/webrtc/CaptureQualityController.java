package com.misatix.android.get2clouds.webrtc;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Capture-quality slider of the call screen. The slider runs from the lowest format (256x144, the
 * one CallFragment's "none" camera uses) to the normal capture format (1280x720); the text shows the
 * format under the thumb, and letting go of the slider switches the capture to it.
 */
public class CaptureQualityController implements SeekBar.OnSeekBarChangeListener {
  private static final int[][] FORMATS = {
      {256, 144}, {320, 180}, {480, 270}, {640, 360}, {960, 540}, {1280, 720}};
  private static final int FRAMERATE = 15;

  private final TextView captureFormatText;
  private final CallFragment.OnCallEvents callEvents;
  private int[] format = FORMATS[FORMATS.length - 1];

  public CaptureQualityController(TextView captureFormatText, CallFragment.OnCallEvents callEvents) {
    this.captureFormatText = captureFormatText;
    this.callEvents = callEvents;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    int max = seekBar.getMax();
    format = FORMATS[max > 0 ? progress * (FORMATS.length - 1) / max : FORMATS.length - 1];
    captureFormatText.setText(format[0] + "x" + format[1] + " @ " + FRAMERATE + " fps");
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {}

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    callEvents.onCaptureFormatChange(format[0], format[1], FRAMERATE);
  }
}
