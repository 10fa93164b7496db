package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class CallbackHandler extends Handler
{
	final ProcessMessageBroker broker;

	/**
	 * @param looper Looper backing the Handler on which messages are to be processed.
	 */
	CallbackHandler(ProcessMessageBroker broker, Looper looper)
	{
		super(looper);
		this.broker = broker;
	}

	@Override
	public void handleMessage(final Message message)
	{
		Scheduler.execute(ProcessMessageBroker.tag, new HandleMessageTask(this, message));
	}

	/**
	 * Runs the default Handler behaviour for a message on the given handler.
	 */
	static void handleMessageDefault(CallbackHandler handler, Message message)
	{
		handler.superHandleMessage(message);
	}

	private void superHandleMessage(Message message)
	{
		super.handleMessage(message);
	}

}
