/*
 * Empty marker interface; it declares no methods for implementers to provide.
 */
package com.jalrator.barolo.util.helper;

public interface IMyViewHolderLongClickV2 {
}
