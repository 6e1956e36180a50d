/*
 * Links the MIURA remote key injection service on the reader to the key injection server. start
 * opens the service with this handler as its listener. When the reader sends four random hex
 * values, they are turned into bytes, Base64-encoded and sent to the server through
 * KeyInjectionValidation. If the server's first load-file entry has all seven parts, they are
 * passed back to the service through onServerResponse. Otherwise the service gets a MIURAError and
 * the KeyInjectionListener gets an ErrorHolder. Connection, start, progress, completion and error
 * events from the service go on to the listener.
 */
package com.cyvenia.mintegrate.sdk.chipandpin;

import android.util.Base64;

import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.services.MIURARemoteKeyInjectionService;
import com.cyvenia.mintegrate.core.utils.SdkLogger;
import com.cyvenia.mintegrate.sdk.dto.ErrorHolder;
import com.cyvenia.mintegrate.core.responses.KeyInjectionResponse;
import com.cyvenia.mintegrate.sdk.dto.MerchantInfo;
import com.cyvenia.mintegrate.sdk.utils.ErrorUtils;
import com.cyvenia.mintegrate.sdk.utils.ResponseCodeParser;
import com.cyvenia.mintegrate.sdk.validations.KeyInjectionValidation;

import java.math.BigInteger;
import java.util.List;

public class RemoteKeyInjectionHandler implements MIURARemoteKeyInjectionService.MIURARemoteKeyInjectionListener {


	public RemoteKeyInjectionHandler(KeyInjectionListener keyInjectionListener) {

		// onError, onCardReaderConnected, onKeyInjectionStart and onProgress skip the call when
		// the listener is null; the server-response paths and onComplete call it directly.
		this.listener = keyInjectionListener;
	}

	/**
	 * Receives key injection events.
	 */
	public interface KeyInjectionListener {

		void onCardReaderConnected();

		void onKeyInjectionStarted();

		void onKeyInjectionProgress(float progress);

		void onKeyInjectionComplete();

		void onKeyInjectionError(ErrorHolder errorHolder);
	}

	private MIURARemoteKeyInjectionService service;

	@SuppressWarnings("FieldCanBeLocal")
	private final String TAG = RemoteKeyInjectionHandler.class.getSimpleName();

	// listener
	private KeyInjectionListener listener;
	// validation
	private KeyInjectionValidation keyInjectionValidation;

	public void start() {

		// Each start makes a new service, and stop and every callback use the latest one.
		service = new MIURARemoteKeyInjectionService();
		service.startWithOnTerminalResponse( this );
	}

	/**
	 * service is used without a null check here, so stop must come after start.
	 */
	public void stop( boolean closeConnection ) {

		if ( keyInjectionValidation != null ) {
			// The pending server request is cancelled, but the field still holds it.
			keyInjectionValidation.cancel();
		}
		service.closeRemoteKeyInjectionService( closeConnection );
	}

	@Override
	public void onError( MIURAError miuraError ) {

		// cleanup
		service.closeRemoteKeyInjectionService( false );
		// convert error and call listener
		if ( listener != null ) {

			ErrorHolder errorHolder = new ErrorHolder();
			errorHolder.setInternalErrorMessage( miuraError.getErrorMessage() );
			errorHolder.setInternalError( miuraError.getErrorCode() );
			// Reader-side errors keep the reader's code and message as the internal error, with
			// external code 45006.
			errorHolder.setExternalError( 45006 );

			listener.onKeyInjectionError( errorHolder );
		}
	}

	@Override
	public void onCardReaderConnected() {

		if ( listener != null ) {

			listener.onCardReaderConnected();
		}
	}

	@Override
	public void onKeyInjectionStart() {

		if ( listener != null ) {
			listener.onKeyInjectionStarted();
		}

	}

	@Override
	public void onDeviceResponse( StringBuffer randomData1, StringBuffer randomData2, StringBuffer randomData3,
	                              StringBuffer randomData4 ) {

		// A new validation object is made for each device response and is cleared when the server
		// answers.
		keyInjectionValidation = new KeyInjectionValidation();

		final KeyInjectionValidation.KeyInjectionListener keyInjectionListener = new KeyInjectionValidation.KeyInjectionListener() {

			@Override
			public void onSuccess( KeyInjectionResponse keyInjectionResponse ) {
				keyInjectionValidation = null;

				if ( keyInjectionResponse != null ) {
					// A null response ends the exchange with nothing sent; a null or empty
					// load-file list is handled as missing files.
					if ( keyInjectionResponse.getLoadFiles() == null || keyInjectionResponse.getLoadFiles().size() == 0 ) {
						// Files missing
						reportFilesMissing();
					} else {
						try {
							List<MerchantInfo> loadFiles = keyInjectionResponse.getLoadFiles();

							// Only the first load-file entry is read; any other entries are
							// ignored.
							String hsmCertificate = loadFiles.get( 0 ).getHsmCertificate();
							String kbpkRsa = loadFiles.get( 0 ).getKbpkRsa();
							String kbpkRsaSignature = loadFiles.get( 0 ).getKbpkRsaSignature();
							String dukptPinTr31 = loadFiles.get( 0 ).getDukptPinTr31();
							String dukptPinIksn = loadFiles.get( 0 ).getDukptPinIksn();
							String dukptSredTr31 = loadFiles.get( 0 ).getDukptSredTr31();
							String dukptSredIksn = loadFiles.get( 0 ).getDukptSredIksn();

							// If any of the seven parts is null, the reader gets code 2001, but
							// the listener gets the server's own message and code with external
							// code 45008 rather than the 45006 used by reportFilesMissing.
							if ( hsmCertificate

							== null || kbpkRsa == null || kbpkRsaSignature == null || dukptPinTr31 == null || dukptPinIksn == null || dukptSredTr31 == null || dukptSredIksn == null ) {
								// Files missing
								MIURAError miuraError = new MIURAError();
								miuraError.setErrorCode( 2001 );
								miuraError.setErrorMessage( "The required files are not found in the device. Try factory reset." );
								service.onServerResponse( null, null,
										null, null, null, null,
										null, miuraError );

								ErrorHolder errorHolder = new ErrorHolder();
								errorHolder.setInternalErrorMessage( keyInjectionResponse.getErrorMessage() );
								// A missing or non-numeric response code is reported as 0.
								errorHolder.setInternalError( ResponseCodeParser.parse( keyInjectionResponse.getResponseCode() ) );
								errorHolder.setExternalError( 45008 );

								listener.onKeyInjectionError( errorHolder );
							} else {
								// All load files received
								service.onServerResponse( hsmCertificate, kbpkRsa,
										kbpkRsaSignature, dukptPinTr31, dukptPinIksn, dukptSredTr31, dukptSredIksn, null );
							}

						} catch ( IndexOutOfBoundsException e ) {

							// This is handled the same way as an empty load-file list.
							reportFilesMissing();

						}
					}
				}

			}

			@Override
			public void onError( ErrorHolder errorHolder ) {
				keyInjectionValidation = null;
				// The server error is passed to the reader with the same code and message, then
				// the original holder goes to the listener.
				MIURAError miuraError = new MIURAError();
				miuraError.setErrorCode( errorHolder.getInternalError() );
				miuraError.setErrorMessage( errorHolder.getInternalErrorMessage() );
				service.onServerResponse( null, null,
						null, null, null, null,
						null, miuraError );

				listener.onKeyInjectionError( errorHolder );
			}
		};

		try {

			// Each value is read as base-16, and toByteArray gives two's-complement bytes: "FF"
			// becomes {0x00, 0xFF}, and "00AB" loses its leading zero and becomes {0xAB}.
			byte[] key1 = new BigInteger( randomData1.toString(), 16 ).toByteArray();
			byte[] key2 = new BigInteger( randomData2.toString(), 16 ).toByteArray();
			byte[] key3 = new BigInteger( randomData3.toString(), 16 ).toByteArray();
			byte[] key4 = new BigInteger( randomData4.toString(), 16 ).toByteArray();

			// Base64.DEFAULT adds a trailing newline to each string.
			keyInjectionValidation.setKeys( Base64.encodeToString( key1, Base64.DEFAULT ), Base64.encodeToString( key2, Base64.DEFAULT ),
					Base64.encodeToString( key3, Base64.DEFAULT ), Base64.encodeToString( key4, Base64.DEFAULT ) );
			keyInjectionValidation.injectKeys( keyInjectionListener );
		} catch ( NumberFormatException e ) {

			// If any value is not valid hex or is empty, all four keys are sent as empty strings
			// and the server request still goes ahead.
			e.printStackTrace();
			keyInjectionValidation.setKeys( "", "", "", "" );
			keyInjectionValidation.injectKeys( keyInjectionListener );
		}
	}

	private void reportFilesMissing() {
		// Files missing
		MIURAError miuraError = new MIURAError();
		miuraError.setErrorCode( 2001 );
		miuraError.setErrorMessage( "The required files are not found in the device. Try factory reset." );

		service.onServerResponse( null, null,
				null, null, null, null,
				null, miuraError );

		// The listener gets internal code 2001 and external code 45006 with the same message the
		// reader received.
		listener.onKeyInjectionError( ErrorUtils.createErrorHolder(
				"The required files are not found in the device. Try factory reset.",
				2001, 45006 ) );
	}

	@Override
	public void onProgress( float progressPrecentage ) {

		if ( listener != null ) {
			listener.onKeyInjectionProgress( progressPrecentage );
		}

	}

	@Override
	public void onComplete() {
		SdkLogger.logMessage( TAG, "Key injection complete!" );
		if (service != null) {
			// The service is closed with false, as in onError, and only if start has created it.
			service.closeRemoteKeyInjectionService(false);
		}

		listener.onKeyInjectionComplete();

	}
}
