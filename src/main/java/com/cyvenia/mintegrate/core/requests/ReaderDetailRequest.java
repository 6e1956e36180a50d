/*
 * A request type that adds no fields or behaviour to the RequestBase members it inherits.
 */
package com.cyvenia.mintegrate.core.requests;

public class ReaderDetailRequest extends RequestBase {

}
