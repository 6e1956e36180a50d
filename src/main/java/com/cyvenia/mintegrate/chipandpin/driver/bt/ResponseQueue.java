package com.cyvenia.mintegrate.chipandpin.driver.bt;

import com.cyvenia.mintegrate.chipandpin.driver.response.ResponseParser;
import com.cyvenia.mintegrate.chipandpin.driver.util.HexUtil;
import com.cyvenia.mintegrate.chipandpin.driver.util.LogUtils;

import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Splits incoming hex text into packets and feeds them, one at a time, to a ResponseParser on a
 * single worker thread.
 */
public class ResponseQueue {

    private LinkedBlockingDeque<String> queue;
    private QueueWorker worker;
    private ResponseParser sink;
    private boolean running;
    private String tag;
    private StringBuffer buffer = new StringBuffer();

    public ResponseQueue() {
        tag = ResponseQueue.class.getSimpleName();
        queue = new LinkedBlockingDeque<>();
        sink = new ResponseParser();
        worker = null;
        running = false;
    }

    public void stop() {
        running = false;

        if (worker != null) {
            try {
                worker.interrupt();
            } catch (SecurityException sx) {
                // ignore
            }
        }
        
        queue.clear();
    }

    /**
     *  Pop the first valid element in the queue.
     * @return the packet, or null if the queue is empty
     */
    private String nextPacket(){
        String response;

        try {
            // poll already returns null when the queue is empty, so either path ends the run loop
            // by clearing running.
            response = !queue.isEmpty() ? queue.poll() : null;
            if (response == null) {
                running = false;
            } else {
                return response;
            }
        } catch (NoSuchElementException e2){
            e2.printStackTrace();
        }
        running = false;
        return null;
    }

    public synchronized void addResponse(String response, boolean isRemnant) {
        if (response == null || response.isEmpty()) return;
        LogUtils.log(tag,"Put Response: " +response);

        /*
         * This will remove trailing bytes that only ruin parsing of the supplied response.
         */
        if(!isRemnant) buffer.append(response);

        try{
            // Characters 4..5 hold the payload length in bytes. A packet spans 6 header characters
            // plus two per byte; for example, "05" gives 6+10=16 characters.
            int packetLen = HexUtil.hexToInt(buffer.substring(4, 6));
            String refinedResp = buffer.substring(0, (packetLen*2)+6);
            // Skips two more characters past the packet (the trailer byte). A packet or trailer
            // not yet complete ends in the catch block, and the buffer is kept for the next call.
            String remainder = buffer.substring(refinedResp.length()+2, buffer.length());
            queue.add(refinedResp);
            LogUtils.log(tag, "Exact Packet: "+refinedResp);
            running = true;
            wakeWorker();
            buffer.delete(0, buffer.length());
            buffer.append(remainder);
            LogUtils.log(tag, "Residual bytes: "+buffer.toString());

            // Recursion with isRemnant=true keeps the buffer as-is and extracts any further whole
            // packets.
            addResponse(buffer.toString(), true);
        } catch (StringIndexOutOfBoundsException ex){
            ex.printStackTrace();
        }
    }

    private void wakeWorker() {
        if (worker == null) startWorker();

        synchronized(worker) {
            if (worker != null && worker.getState() == Thread.State.WAITING) {
                worker.notify();
            }
        }
    }

    private void startWorker() {
        if(worker == null) worker = new QueueWorker();
        worker.start();
    }

    class QueueWorker extends Thread {
        private final String tag = QueueWorker.class.getSimpleName();

        public void run() {
            // Holds the worker monitor, which lets wakeWorker's notify reach the wait below; the
            // wait releases it.
            synchronized (worker) {
                while (running) {
                    String response = nextPacket();
                    if (response == null) {
                        running = false;
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if(sink != null) {
                            sink.parseResponse(response.toUpperCase(Locale.US));
                            sink.processResponse();
                        }
                    }
                }
            }
            // A finished thread cannot be restarted, so the field is cleared and the next
            // wakeWorker creates a fresh one. Done under addResponse's lock: a packet queued while
            // this worker was giving up gets a fresh worker instead of waiting for the next packet.
            synchronized (ResponseQueue.this) {
                worker = null;
                if (!queue.isEmpty()) {
                    running = true;
                    wakeWorker();
                }
            }
        }
    }
}
