// Stand-in for the pelrorio audio-ad SDK's VASTEvent (not served by any registry): the VAST tracking events the players dispatch.
package com.pelrorio.vast.model;

public enum VASTEvent { impression, start, pause, resume, error }
