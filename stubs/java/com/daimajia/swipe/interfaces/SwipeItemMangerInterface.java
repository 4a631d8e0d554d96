// Stand-in for the swipe library's item-manager interface
// (com.daimajia.swipe.interfaces.SwipeItemMangerInterface). The app's adapter only names it; no member
// of it is used, so none is declared.
package com.daimajia.swipe.interfaces;

/**
 * The library's interface declares methods such as openItem, closeItem and closeAllItems.
 */
public interface SwipeItemMangerInterface {
}
