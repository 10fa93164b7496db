package com.apptimize;

/**
 * Concrete ParamsBuilder; self() returns this so inherited setters return ParamsBuilderImpl.
 */
class ParamsBuilderImpl extends ParamsBuilder<ParamsBuilderImpl> {
    protected ParamsBuilderImpl(RecordType config) {
        super(config);
    }

    @Override
    protected ParamsBuilderImpl self() {
        return this;
    }
}
