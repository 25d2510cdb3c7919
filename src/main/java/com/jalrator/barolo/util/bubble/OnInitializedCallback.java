/*
 * Marker interface with no methods; implementing it adds no behaviour.
 */
package com.jalrator.barolo.util.bubble;

public interface OnInitializedCallback {
}
