// Stand-in for the pelrorio audio-ad SDK's SwitchingAdmanView (not served by any registry): only its ModuleView type, which ModuleViewComparator orders.
package com.pelrorio.adman.variable;

public class SwitchingAdmanView {
    public enum ModuleView {}
}
