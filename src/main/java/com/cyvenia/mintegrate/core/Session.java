package com.cyvenia.mintegrate.core;

/**
 * The session controls the progress of the events of the current transaction.
 */
public interface Session {

    /**
     * Moving the flow on is the same as nextWithParameter with a null argument.
     */
    public abstract void next();

    /**
     * What the argument must be depends on the current event, such as a selected application or
     * signature data.
     */
    public abstract void nextWithParameter(Object arg);

    /**
     * The same call as nextWithParameter.
     */
    public default void nextWithParamater(Object input) {
        nextWithParameter(input);
    }

    public abstract void cancel();

    public abstract void close();

    @Deprecated
    public default void cancelReuqest() {
        cancel();
    }
}
