package com.quavaren.media.companion;

import android.content.Intent;

/**
 * Implemented by an application that has a {@link MediaCompanionService} for MediaService to bind.
 */
public interface MediaCompanionApplication {

    /**
     * Return the intent that binds the companion service.
     */
    Intent getMediaCompanionIntent();
}
