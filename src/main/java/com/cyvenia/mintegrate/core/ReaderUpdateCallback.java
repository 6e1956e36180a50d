package com.cyvenia.mintegrate.core;

/**
 * Callback for the events of a card reader update.
 * <br>
 * Events for ReaderUpdateCallback:
 * <ul>
 *     <li>onUpdatingReader - progress of the card reader update</li>
 *     <li>onReaderUpdateRequired - emitted when the card reader requires an update</li>
 *     <li>onCompletion - emitted when the update session is complete</li>
 * </ul>
 */
public interface ReaderUpdateCallback extends DefaultCallback {

    /**
     * <b>Event:</b> onUpdatingReader
     * <dl>
     *     <dt>Description:</dt>
     *     <dd>Emits a status message which an application can choose to display.</dd>
     * </dl>
     *
     * @param message the description of the update to the reader
     * @param percentage the progress of the update
     */
    void onUpdatingReader(String message, int percentage);

    /**
     * The session is passed so the app can move on or cancel once it knows an update is required.
     */
    public void onReaderUpdateRequired(Session session);
}
