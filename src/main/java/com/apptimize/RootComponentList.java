package com.apptimize;

import java.util.ArrayList;

class RootComponentList extends ArrayList<NodeDescriptor> {
	final ViewTracker2 viewTracker;
	final NodeDescriptor rootComponent;
	RootComponentList(ViewTracker2 viewTracker, NodeDescriptor componentHead) {
		this.viewTracker = viewTracker;
		this.rootComponent = componentHead;
		add(componentHead);
	}
}
