/*
 * Wraps a view class, an optional index and the index's key in a ViewClassInfoMap and copies that
 * map into a new NodeDescriptor.
 */
package com.apptimize;

/** Builds the descriptor of a view: its class and, when it has one, its index under the given key. */
class NodeDescriptorFactory {
    static NodeDescriptor create(Class<?> viewClass, String indexKey, Integer index) {
        return new NodeDescriptor(new ViewClassInfoMap(viewClass, index, indexKey));
    }
}
