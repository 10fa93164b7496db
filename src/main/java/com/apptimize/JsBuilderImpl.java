/*
 * Concrete JsBuilder that ends the generic self-type by returning itself.
 */
package com.apptimize;

class JsBuilderImpl extends JsBuilder<JsBuilderImpl> {
    protected JsBuilderImpl(RecordType config) {
        super(config);
    }

    @Override
    protected JsBuilderImpl self() {
        return this;
    }
}
