package com.apptimize;

// Runs an update on a single binding node
class NodeUpdateTask implements Runnable {
    final BaseBinding node;
    final ViewNode outer;

    NodeUpdateTask(ViewNode outer, BaseBinding node) {
        this.outer = outer;
        this.node = node;
    }

    @Override
    public void run() {
        node.update();
    }
}
