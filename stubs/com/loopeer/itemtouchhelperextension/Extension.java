// Stand-in for loopeer's ItemTouchHelperExtension library (com.loopeer.lib:itemtouchhelperextension,
// not served by the registry): a view holder whose swipe reveals an action area this wide.
package com.loopeer.itemtouchhelperextension;

public interface Extension {
    float getActionWidth();
}
