package com.britelin.jaxp;

/**
 * Marker type of an output serializer.
 */
public interface Serializer {
}
