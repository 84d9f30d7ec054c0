/*
 * Passes the media codec encoder's result to the screen recorder. On completion it calls the
 * static finish step, and on failure it calls the error handler of the recorder given at
 * construction.
 */
package com.uxcam.video.screen;

import com.uxcam.util.Logger;
import com.uxcam.video.screen.mediacodec.MediaCodecCallback;

final class MediaCodecEncoderListener implements MediaCodecCallback
{
   final ScreenRecorder recorder;

   MediaCodecEncoderListener(ScreenRecorder recorder)
   {
      this.recorder = recorder;
   }

   @Override
   public final void onEncodingComplete()
   {
      Logger.log(ScreenRecorder.TAG, "ENCODING COMPLETE WITH MEDIA CODEC");

      ScreenRecorder.finishRecording();
   }

   @Override
   public final void onEncodingFailed()
   {
      Logger.log(ScreenRecorder.TAG, "ENCODING FAILED WITH MEDIA CODEC");

      recorder.handleEncodingError();
   }
}
