package com.jalrator.barolo.util.helper;

/**
 * This declares no methods, so implementers take on no obligations.
 */
public interface IMyPopupMenuListener {
}
