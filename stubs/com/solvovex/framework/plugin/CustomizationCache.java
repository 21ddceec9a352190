/*
 * Stand-in for the maker's application framework: a small working replacement written from this
 * project's callers.
 */
package com.solvovex.framework.plugin;

/**
 * Per-institution replacement of a service method. No customizations are registered in this
 * replacement, so every call keeps its own method (null).
 */
public class CustomizationCache {
	public static String getCustomization(String bizInstitution, String methodFullName) {
		return null;
	}
}
