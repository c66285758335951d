// Stand-in for the pelrorio audio-ad SDK's VASTDispatcher (not served by any registry): with no ad served there are no tracking URLs to call.
package com.pelrorio.vast;

import com.pelrorio.vast.model.VASTEvent;

public class VASTDispatcher {
    public void dispatch(VASTEvent event) {}
}
