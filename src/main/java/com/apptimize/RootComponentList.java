/*
 * List of NodeDescriptors seeded with the head node at index 0; the head and VisualChangeManager
 * are also kept in fields.
 */
package com.apptimize;

import java.util.ArrayList;

class RootComponentList extends ArrayList<NodeDescriptor> {
	final VisualChangeManager viewTracker;
	final NodeDescriptor rootComponent;
	RootComponentList(VisualChangeManager viewTracker, NodeDescriptor componentHead) {
		this.viewTracker = viewTracker;
		this.rootComponent = componentHead;
		add(componentHead);
	}
}
