/*
 * Forwards each session action to the handler group registered for this instance in
 * SessionRegistry, looking the group up again on every call. If no group is registered, for
 * instance after reset, each action does nothing.
 */
package com.cyvenia.mintegrate.core;

import com.cyvenia.mintegrate.core.SessionRegistry.SessionHandlers;

public class DefaultSession implements Session {

	@Override
	public void next() {
		// Advancing without input passes null to the next handler.
		nextWithParamater(null);
	}

	@Override
	public void nextWithParameter(Object input) {
		nextWithParamater(input);
	}

	@Override
	public void nextWithParamater(Object input) {
		SessionHandlers handlers = SessionRegistry.getHandlers(this);
		if (handlers != null) {
			handlers.getNextHandler().deliver(input);
		}
	}

	@Override
	public void cancel() {
		// Cancel and close deliver null because these actions carry no payload.
		SessionHandlers handlers = SessionRegistry.getHandlers(this);
		if (handlers != null) {
			handlers.getCancelHandler().deliver(null);
		}
	}

	@Override
	public void close() {
		SessionHandlers handlers = SessionRegistry.getHandlers(this);
		if (handlers != null) {
			handlers.getCloseHandler().deliver(null);
		}
	}

	@Override
	public void cancelReuqest() {
		// The cancel-request handler is the cancel slot.
		SessionHandlers handlers = SessionRegistry.getHandlers(this);
		if (handlers != null) {
			handlers.getCancelRequestHandler().deliver(null);
		}
	}

}
