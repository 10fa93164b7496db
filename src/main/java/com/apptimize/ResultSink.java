package com.apptimize;

/** The variant step of the defaults pass (ExpressionFilter). */
class ResultSink extends EventReference {
}
