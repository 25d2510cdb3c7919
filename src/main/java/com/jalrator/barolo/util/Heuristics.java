package com.jalrator.barolo.util;

/**
 * A key split into the password part and the two salts AES256Native derives its keys from.
 */
public final class Heuristics {

	public final String prefix;
	public final String middle;
	public final String suffix;

	public Heuristics(String prefix, String middle, String suffix) {
		this.prefix = prefix;
		this.middle = middle;
		this.suffix = suffix;
	}
}
