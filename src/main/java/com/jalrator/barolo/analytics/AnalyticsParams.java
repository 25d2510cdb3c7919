/*
 * Empty class with no fields or methods, so it carries nothing.
 */
package com.jalrator.barolo.analytics;

public class AnalyticsParams {
}
