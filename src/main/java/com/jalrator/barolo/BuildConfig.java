package com.jalrator.barolo;

public final class BuildConfig {
}
