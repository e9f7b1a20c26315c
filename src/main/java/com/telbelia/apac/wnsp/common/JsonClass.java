package com.telbelia.apac.wnsp.common;

/**
 * Marker interface for classes that need Gson serialisation
 * This ensures compatability with release android builds (proguard)
 * Checking is done in JSONUtils but this marker interface hints proguard to retain name spaces.
 */
public interface JsonClass {}
