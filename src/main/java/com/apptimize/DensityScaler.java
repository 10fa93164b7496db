package com.apptimize;

import android.content.res.Resources;

/**
 * Converts between dp values and pixel values using a display density.
 */
public class DensityScaler implements JsonConverter<Number, Number> {
    private float scale;

    public DensityScaler(final float scale) {
        this.scale = scale;
    }

    /**
     * Creates a DensityScaler based on the device's current density.
     */
    public static DensityScaler forDensity(Resources res) {
        return new DensityScaler(res.getDisplayMetrics().density);
    }

    /**
     * Creates a DensityScaler based on the device's current scaled density.
     */
    public static DensityScaler forScaledDensity(Resources res) {
        return new DensityScaler(res.getDisplayMetrics().scaledDensity);
    }

    @Override
    public Number toJson(Number input) {
        return (int) (input.intValue() / scale + 0.5f);
    }

    @Override
    public Number fromJson(Number input) {
        return (int) (input.intValue() * scale + 0.5f);
    }

    @Override
    public Class<Number> getJavaClass() {
        return Number.class;
    }

    @Override
    public Class<Number> getModelClass() {
        return Number.class;
    }
}
