/*
 * Base for services that take Miura responses from the default EventBus. The three onEvent
 * overloads are fallbacks that only log the type of an event no subclass handles. Subclasses
 * override the overloads they need and use the guarded register and unregister helpers, so
 * repeated calls are harmless, while priority registration decides which subscriber sees an event
 * first.
 */
package com.cyvenia.mintegrate.chipandpin.driver.services;

import com.cyvenia.mintegrate.chipandpin.driver.results.DriverPayload;
import com.cyvenia.mintegrate.chipandpin.driver.results.DriverResult;
import com.cyvenia.mintegrate.chipandpin.driver.response.ParsedResponse;
import com.cyvenia.mintegrate.chipandpin.driver.util.LogUtils;

import de.greenrobot.event.EventBus;

/**
 * Every subclass instance shares the default EventBus instance.
 */
public class BaseEventService {

    private final String TAG = BaseEventService.class.getSimpleName();
    protected Thread worker;
    private EventBus eventBus;

    protected BaseEventService() {
        eventBus = EventBus.getDefault();
    }

    public void onEvent(DriverPayload event) {
        LogUtils.log(TAG, "MIURAResponseEvents unhandled: " + event.getClass().getSimpleName());
    }

    public void onEvent(ParsedResponse event) {
        LogUtils.log(TAG, "MIURABERTLVEvent unhandled: " + event.getClass().getSimpleName());
    }

    public void onEvent(DriverResult event) {
        LogUtils.log(TAG, "MIURABERTLVEvent unhandled: " + event.getClass().getSimpleName());
    }

    /**
     * The isRegistered guard lets shutdown paths call this more than once.
     */
    protected void unregisterFromEventBus() {
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    protected void registerWithEventBus() {
        if (false == eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * With greenrobot EventBus, higher priority subscribers receive an event first and may cancel
     * its delivery to lower ones.
     */
    protected void registerWithPriority(int priority) {
        if (false == eventBus.isRegistered(this)) {
            eventBus.register(this, priority);
        }
    }

    protected boolean isRegisteredWith(Object instance) {
        return eventBus.isRegistered(instance);
    }

    /**
     * Returns the last sticky event of this type, or null if none was posted.
     */
    protected <T> T getStickyEvent(Class<T> eventType) {
        return eventBus.getStickyEvent(eventType);
    }

}
