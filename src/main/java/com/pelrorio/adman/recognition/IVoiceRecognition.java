/*
 * Contract for a voice recognizer: set a listener and Bundle parameters, then start and stop it.
 */
package com.pelrorio.adman.recognition;

import android.os.Bundle;

public interface IVoiceRecognition {
   void setListener(IVoiceRecognitionListener listener);

   void setParameters(Bundle parameters);

   void start();

   void stop(boolean flag);
}
