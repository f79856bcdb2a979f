/*
 * Package-private callback whose one method receives a boolean visibility flag.
 */
package org.talrilio.rmmobile.rmission1.decoupecarotte.marine;

interface OnKeyboardVisibilityListener {
    public void onClavierVisibilityChanged(boolean visible);
}
