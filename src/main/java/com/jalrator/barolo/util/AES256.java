/*
 * Declares an empty final class with no fields or methods.
 */
package com.jalrator.barolo.util;

public final class AES256 {
}
