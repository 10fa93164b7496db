package com.apptimize;

import java.util.ArrayList;

class RootComponentList extends ArrayList<SemanticVersion> {
	final ViewTracker2 viewTracker;
	final SemanticVersion rootComponent;
	RootComponentList(ViewTracker2 viewTracker, SemanticVersion componentHead) {
		this.viewTracker = viewTracker;
		this.rootComponent = componentHead;
		add(componentHead);
	}
}
