/*
 * An interface with a single accessor; implementers decide which Resources are returned.
 */
package com.apptimize;

import android.content.res.Resources;

/**
 * Where images are shown: gives the resources their density comes from.
 */
interface ImageContext {
    Resources getResources();
}
