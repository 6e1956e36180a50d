package com.cyvenia.mintegrate.chipandpin.driver.services;

import android.bluetooth.BluetoothDevice;

import com.mintpayments.mintegrate.deviceconnections.Connector;
import com.cyvenia.mintegrate.chipandpin.driver.request.ApduRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.GetSerialRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.GetStatusRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.KernelResetRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.ReadStatusRequest;
import com.cyvenia.mintegrate.chipandpin.driver.request.SetDataRequest;
import com.cyvenia.mintegrate.chipandpin.driver.tlv.TagValueList.TemplateType;
import com.cyvenia.mintegrate.chipandpin.driver.dto.MIURAError;
import com.cyvenia.mintegrate.chipandpin.driver.response.CardResponse;
import com.cyvenia.mintegrate.chipandpin.driver.response.P2PEStatusResponse;
import com.cyvenia.mintegrate.chipandpin.driver.util.DriverLog;
import com.cyvenia.mintegrate.chipandpin.driver.util.TextFormatter;
import com.cyvenia.mintegrate.chipandpin.driver.util.ThreadUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.ThreadUtil.Task;
import com.cyvenia.mintegrate.chipandpin.driver.util.TimerManager;
import com.cyvenia.mintegrate.sdk.reader.ReaderController;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Remote key injection: checks the reader's P2PE status, reads four files from the reader and
 * hands them to the listener, receives keys from the server through onServerResponse(), writes
 * them to the reader, and confirms with a serial request. Progress is reported as steps out of
 * totalSteps.
 */
public class MIURARemoteKeyInjectionService extends BaseTransactionService implements TimerManager.TimerListener, MIURAWriteFileService.WriteFileListener, MIURAReadFileService.ReadFileListener {
	
	private final String logTag = MIURARemoteKeyInjectionService.class.getSimpleName();
	private MIURAReadFileService reader;
	private MIURAWriteFileService writer;
	
	/*! The total number of steps in the key injection process. */
	private final float totalSteps = 13;
	/*! The number of steps that have been completed in the key injection process. */
	private int progressStep;
	/*! The list of files that we will retrieve from the reader in the midst of the key injection process. */
	private ArrayList<String> fileNames = new ArrayList<String>();
	/**
	 * Filled in read order, matching fileNames: suggested-iksn, prod-sign, terminal, temp-keyload.
	 */
	private ArrayList<StringBuffer> fileContents = new ArrayList<StringBuffer>();
	
	/*! A collection of files and their contents we want to send to the reader. The KEY (String) is the 
	 * filename, and the VALUE (String) is the file contents.
	 */
	private HashMap<String, String> filesToWrite = new HashMap<String, String>();
	/**
	 * Set only by startWithOnTerminalResponse(); several calls use it without a null check, so
	 * that method must run first.
	 */
	private MIURARemoteKeyInjectionListener listener;
	
	/*! The states within this transaction that our process is currently existing in. */
	private enum RemoteKeyInjectionState {
		/*! The initial state; also set after a failed server response. */
    	MIURARemoteKeyInjectionServiceStateInitial,
    	/*! The state when polling the reader for its P2PE status. */
    	MIURARemoteKeyInjectionServiceStateWaitingForP2PEStatusResponse,
    	/*! The state when phone is waiting for reader's response to initialise */
    	MIURARemoteKeyInjectionServiceStateWaitingForInitialise,
    	/*! The state when we have sent a file-read command to the reader and we are waiting for it to respond
    	 * with the file's contents.
    	 */
    	MIURARemoteKeyInjectionServiceStateWaitingForFileToRead,
    	/*! The state when we have sent a file to the reader and we are waiting for it to stream that file.
    	 */
    	MIURARemoteKeyInjectionServiceStateWaitingForFileToStream,
    	/*! The state when this reader has completed its key injection transaction.
    	 */
    	MIURARemoteKeyInjectionServiceStateComplete,
    	;
    	
        public static RemoteKeyInjectionState[] copyValues() { return values().clone(); }
        
        public static RemoteKeyInjectionState fromName(String name) { return Enum.valueOf(RemoteKeyInjectionState.class, name); }
	}
	
	/*! The current RKI state that we're in. It is static, so it is shared by all instances of this service.
	 */
	private static RemoteKeyInjectionState state;
	
    public interface MIURARemoteKeyInjectionListener extends BaseDriverListener {
        public void onProgress(float progress);
        public void onDeviceResponse(StringBuffer prodSignCert, StringBuffer suggestedIksn, StringBuffer tempKeyloadCert, StringBuffer terminalCert);
    	public void onKeyInjectionStart();
        public void onComplete();
    }

	public MIURARemoteKeyInjectionService(final Connector connector) {
        super(connector);
    }

    /**
     * Uses the shared reader connection.
     */
    public MIURARemoteKeyInjectionService() {
        this(ReaderController.getInstance().getConnector());
    }

    /**
     * Uses the shared reader connection, which is open to the given device.
     */
    public MIURARemoteKeyInjectionService(BluetoothDevice device) {
        this(ReaderController.getInstance().getConnector());
    }

    @Override
    public void onTimerComplete() {
    	DriverLog.logDebug(logTag, "Timeout occured");
    	
    	// Asks the reader to reset its kernel before tearing down, so the reader does not stay
    	// mid-process.
    	sendCommand(new KernelResetRequest());
        TimerManager.cancelAllTimers();
        stopTransaction();

        MIURAError error = new MIURAError();
        error.setErrorCode(1005);
        error.setErrorMessage("Transaction cancelled due to timeout.");
        listener.onError(error);
    }

    public void closeRemoteKeyInjectionService() {
        stopTransaction();
        TimerManager.cancelAllTimers();
        // Clearing the names means a later start adds the four names to an empty list again.
        fileNames.clear();
        
        if (reader != null) {
        	reader.cancel();
        }
        
        if (writer != null) {
        	writer.reset();
        }
    }

    /**
     * The reader connection is shared and stays open, as with closeRemoteKeyInjectionService().
     */
    public void closeRemoteKeyInjectionService(boolean disconnectDevice) {
        closeRemoteKeyInjectionService();
    }

	@Override
    public void onEvent(CardResponse e) {
    	DriverLog.logDebug(logTag, "onEvent: ");
    	
    	//Cancel the event sent by the reader
    	EventBus.getDefault().cancelEventDelivery(e);
		
		if (e != null) {
			DriverLog.logDebug(logTag, "DataField: " + e.getDataField());
		}
    	
		// State is static, so a response is handled according to the most recent state set by any
		// instance.
		switch (state) {
    	case MIURARemoteKeyInjectionServiceStateWaitingForP2PEStatusResponse:
    		if (e.getTagValueList() == null || e.getTagValueList().getValues() == null) //If no data found in e
				return;
			
    		//Parse the received data into a usable form
    		ArrayList<String> requiredData = e.getTagValueList().getValues();
    		//Retrieve the TemplateType
    		TemplateType templateType = e.getTagValueList().getTemplateType();

    		if (templateType == TemplateType.E1) {
				// Cancels the timeout scheduled by beginInjection() now that the status reply has
				// arrived.
				TimerManager.cancelOldestTimer();
				P2PEStatusResponse p2peStatusResponse = new P2PEStatusResponse();

				if (p2peStatusResponse.parse(requiredData)) {
					if (!p2peStatusResponse.hasError()) {
						// If keys are already injected and P2PE is ready, the process ends here
						// with no reads or writes.
						if (p2peStatusResponse.isP2PEReady() && p2peStatusResponse.isKeyInjectionDone()) {
							stopTransaction();
							ThreadUtil.runOnMain(new Task() {
								@Override
								public void execute() {
									listener.onComplete();
								}
							});
						}
						else {
							setState(RemoteKeyInjectionState.MIURARemoteKeyInjectionServiceStateWaitingForInitialise);
							// Not ready yet, so the reader is asked to initialise; its reply is
							// handled in the WaitingForInitialise state.
							sendCommand(new ReadStatusRequest());
						}
					}
					else {
						DriverLog.logDebug(logTag, "error message: " + p2peStatusResponse.getErrorMessage());
						MIURAError error = new MIURAError();
	                    error.setErrorCode(0);
						error.setErrorMessage("Check P2PE Status Error");
						fail(error);
					}
				}
			}
    		break;
    		
    	case MIURARemoteKeyInjectionServiceStateWaitingForInitialise:
    	{
          	if (!e.isError()) {
          		MIURADisplayMessageService displayService = new MIURADisplayMessageService(connector);
          		displayService.showMessage("Updating-Security Settings");
          		setState(RemoteKeyInjectionState.MIURARemoteKeyInjectionServiceStateWaitingForFileToRead);
          		readNextFile();
          	} else {
          		MIURAError error = new MIURAError();
                error.setErrorCode(0);
                error.setErrorMessage("P2PEInitialise Fail");
                fail(error);
            }
    		break;
    	}
    		
    	// Reached after all writes, when the serial request has been answered; a non-error reply
    	// means the injection succeeded.
    	case MIURARemoteKeyInjectionServiceStateComplete:
    		if (listener != null) {
    			if (!e.isError()) {
    				TimerManager.cancelAllTimers();
    				stopTransaction();
    				DriverLog.logDebug(logTag, " Key injection State Completed");
    				
    				// Forces 100% so the last step is reported even if the step count did not
    				// reach totalSteps.
    				reportProgress(1);
    				listener.onComplete();
    			} else {
    				MIURAError error = new MIURAError();
	                error.setErrorCode(0);
	                error.setErrorMessage("P2PEImport Fail");
	                fail(error);
	            }
    		}
    		break;
    		
    	default:
    		
    		break;
    	}
    }
	
	/*! Attempts to read a file from the reader. */
	private void readNextFile() {
		// A new reader is created even when no names remain, so the previous reader reference is
		// replaced.
		reader = new MIURAReadFileService(connector);
		
		if (fileNames.size() > 0) {
			// Incremented before the read, so the first file is reported as step 1 of 13.
			progressStep++;
			DriverLog.logDebug(logTag, " Reading..file number: " + progressStep);
			reportProgress((float)progressStep / totalSteps);
			// Always reads the head of the list; onCompleteReadFile() removes it so the next call
			// moves on.
			reader.readFile(fileNames.get(0), this);
		} else {
			DriverLog.logDebug(logTag, "No files to read");
		}
	}
	
	/*! Informs the listener that an error has occurred and stops the RKI transaction. */
	private void fail(MIURAError error) {
		stopTransaction();
        TimerManager.cancelAllTimers();
        
        if (reader != null) {
        	reader.cancel();
        	reader = null;
        }
        
        if (writer != null) {
        	writer.reset();
        	writer = null;
        }
        
        listener.onError(error);
	}

	public void startWithOnTerminalResponse(MIURARemoteKeyInjectionListener listener) {
        this.listener = listener;

        DriverLog.logDebug(logTag, "------ Starting RKI ------");

        // Loading is done before any reader traffic, since readNextFile() depends on the list.
        fileContents.clear();
        loadFileNames();
        startTimeout(DEFAULT_PRIORITY);
        
        progressStep = 0;
        beginInjection();
    }
	
	/*! Starts the injection process by polling the reader for its P2PE status.
	 */
	private void beginInjection() {
		// Makes this service the receiver of timer completions, so a timeout runs
		// onTimerComplete().
		TimerManager.setListener(this);
        ThreadUtil.runOnMain(new Task() {
            @Override
            public void execute() {
                if (listener != null) {
                    listener.onKeyInjectionStart();
                }
            }
        });
		
		MIURADisplayMessageService displayService = new MIURADisplayMessageService(connector);
		displayService.showMessage("Checking-Security Updates");
		setState(RemoteKeyInjectionState.MIURARemoteKeyInjectionServiceStateWaitingForP2PEStatusResponse);
    	sendCommand(new GetStatusRequest());
    	// This timeout is cancelled only when an E1 status reply arrives.
    	TimerManager.scheduleDefaultTimeout();
	}
	
	
	/*! Receives the key files from the server response, then starts sending them to the reader.
	 */
	public void onServerResponse(String hsmCert, String kbpk, String kbpkSig, String dukptPin, String dukptPinIksn, String dukptSred, String dukptSredIksn, MIURAError error) {
		// A null error means all seven key files arrived. On failure the reader shows "RKI Error"
		// and the listener is not called.
		if (error == null) {
			DriverLog.logDebug(logTag, "------ Received Server Response ------");
			
			progressStep++;
			DriverLog.logDebug(logTag, " Received server response " + progressStep);
			reportProgress((float)progressStep / totalSteps);
			
			setState(RemoteKeyInjectionState.MIURARemoteKeyInjectionServiceStateWaitingForFileToStream);
			// Keys are reader-side file names and values are file contents, written as text.
			filesToWrite.put("HSM.crt", hsmCert);
			filesToWrite.put("kbpk-0001.rsa", kbpk);
			filesToWrite.put("kbpk-0001.rsa.sig", kbpkSig);
			filesToWrite.put("dukpt-pin-0001.tr31", dukptPin);
			filesToWrite.put("dukpt-pin-iksn-0001.txt", dukptPinIksn);
			filesToWrite.put("dukpt-sred-0001.tr31", dukptSred);
			filesToWrite.put("dukpt-sred-iksn-0001.txt", dukptSredIksn);
			writeNextFile();
		} else {
			if (reader != null) {
				reader.cancel();
			}
			
			setState(RemoteKeyInjectionState.MIURARemoteKeyInjectionServiceStateInitial);
	    	TimerManager.cancelAllTimers();
	    	stopTransaction();
	    	SetDataRequest setDataRequest = new SetDataRequest(TextFormatter.formatLines("RKI Error"));
	    	sendCommand(setDataRequest);
		}
	}
	
	/*! Writes the next queued-up file to the reader. */
	private void writeNextFile() {
		if (filesToWrite.size() > 0) {
			// HashMap order decides the write order, which is not the insertion order.
			Iterator<String> iterator = filesToWrite.keySet().iterator();
			
			if (iterator.hasNext()) {
				// Each write start is one step, so the seven writes add seven steps.
				progressStep++;
				DriverLog.logDebug(logTag, " Start writing file,  progress: " + progressStep);
				reportProgress((float)progressStep / totalSteps);
				
				String fileName = iterator.next();
				writer = new MIURAWriteFileService(this, connector);
				writer.startWriteText(fileName, filesToWrite.get(fileName));
			}
		}
	}
	
	private void setState(RemoteKeyInjectionState newState) {
		state = newState;
	}
	
	/*! Receives the contents of a file read from the reader. Once all files are read, passes them to the listener. */
	@Override
	public void onCompleteReadFile(StringBuffer buffer) {
		// Assumes the completed read is for the head of fileNames, matching readNextFile().
		DriverLog.logDebug(logTag, "File name: " + fileNames.get(0));
		DriverLog.logDebug(logTag, "Contents: " + buffer.toString());
		
		fileNames.remove(0);
		fileContents.add(buffer);
		
		reader.cancel();
		reader = null;
		
		if (fileNames.size() == 0) {
			ThreadUtil.runOnMain(new Task() {
                @Override
                public void execute() {
            		// Exactly four contents are expected, one per name in loadFileNames(); any
            		// other count ends in error 2001.
            		if (fileContents.size() == 4) {
	                	StringBuffer suggestedIksn = fileContents.get(0);
	                	StringBuffer prodSignCert = fileContents.get(1);
	                	StringBuffer terminalCert = fileContents.get(2);
	                	StringBuffer tempKeyloadCert = fileContents.get(3);
	                	listener.onDeviceResponse(prodSignCert, suggestedIksn, tempKeyloadCert, terminalCert);
                	} else {
	                	MIURAError error = new MIURAError();
	                    error.setErrorCode(2001);
	                    error.setErrorMessage("The required files are not found in the device. Try factory reset.");
	                    
	                    fail(error);
                	}
                }
			});
		}else {
			readNextFile();
		}
	}
	
	/*! Called when there was an error reading a file. */
	@Override
	public void onErrorReadFile(final MIURAError error) {
		DriverLog.logDebug(logTag, "File read error!!");
		
		// On a read error, no further files are read and the transaction is left running; only the
		// listener is told.
		reader.cancel();
    	reader = null;
		
		ThreadUtil.runOnMain(new Task() {
            @Override
            public void execute() {
            	listener.onError(error);
				
				super.execute();
            }
		});
	}
	
	/*! Called when the reader has received a file that we wrote. */
	@Override
	public void onCompleteWriteFile(String fileName) {
		if (filesToWrite != null) {
			filesToWrite.remove(fileName);
			writer.reset();
			writer = null;

			// After the last write the state moves to Complete, and a serial request is sent whose
			// reply in onEvent() finishes the process.
			if (filesToWrite.size() == 0) {
				progressStep++;
				reportProgress((float)progressStep / totalSteps);
				setState(RemoteKeyInjectionState.MIURARemoteKeyInjectionServiceStateComplete);
				
				GetSerialRequest getSerialRequest = new GetSerialRequest();
				sendCommand(getSerialRequest);
				TimerManager.scheduleDefaultTimeout();
			} else {
				writeNextFile();
			}
		}
	}

	/*! Informs the listener of this service's progress through the key injection process. */
	private void reportProgress(final float progress) {
		if (listener != null) {
			ThreadUtil.runOnMain(new ThreadUtil.Task() {
                @Override
                public void execute() {
                	listener.onProgress(progress);
                }
			});
		}
	}

	/*! Listens for progress updates from MIURAWriteFileService. */
	@Override
	public void onProgress(float percentage) {

	}
	
	/*! Called when there's an error in writing a file to the reader. */
	@Override
	public void onErrorWriteFile(MIURAError error) {
		writer.reset();
		writer = null;
		
		fail(error);
	}

	/*! Send a command to the reader, or report a lost connection. */
	private void sendCommand(ApduRequest commandType) {
		// With no connection, the command is dropped and the listener gets error 1007 while the
		// state stays unchanged.
		if (connector != null && connector.isConnected()) {
			connector.sendCommand(commandType.toBytes());
		} else {
			MIURAError error = new MIURAError();
            error.setErrorCode(1007);
            error.setErrorMessage("Bluetooth connection lost. Please try again.");
            listener.onError(error);
		}
	}
	
	/*! Add file names to an ArrayList from where we will read the required files. */
	private void loadFileNames() {
		// Read order matters: onCompleteReadFile() maps the contents by position.
		fileNames.add("suggested-iksn.txt");
		fileNames.add("prod-sign.crt");
		fileNames.add("terminal.crt");
		fileNames.add("temp-keyload.crt");
	}
	
}
