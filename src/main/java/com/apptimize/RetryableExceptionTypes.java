package com.apptimize;

import android.os.TransactionTooLargeException;

/** The kind of RemoteException after which a send is tried again: the binder buffer was full for a moment. */
class RetryableExceptionTypes {
    static final Class<? extends Exception> retryableType = TransactionTooLargeException.class;
}
