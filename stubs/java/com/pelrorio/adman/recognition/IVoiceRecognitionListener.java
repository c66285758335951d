// Stand-in for the pelrorio audio-ad SDK's IVoiceRecognitionListener (not served by any registry): the recogniser's listener type.
package com.pelrorio.adman.recognition;

public interface IVoiceRecognitionListener {
}
