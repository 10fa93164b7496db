package com.apptimize;

/** A property value that has no JSON form. */
class JsonModel {
}
