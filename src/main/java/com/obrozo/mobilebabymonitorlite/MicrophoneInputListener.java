/*
 * Callback through which audio frames reach their consumer.
 */
package com.obrozo.mobilebabymonitorlite;

public interface MicrophoneInputListener {
  public void processAudioFrame(short [] audioFrame);
}
