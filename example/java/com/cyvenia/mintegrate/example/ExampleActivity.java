package com.cyvenia.mintegrate.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.cyvenia.mintegrate.sdk.Mintegrate;

import java.io.IOException;
import java.util.Properties;

/**
 * The example host app: one screen that starts the job it is given and prints each SDK callback.
 * It does the host's part only; the jobs themselves are the SDK's.
 */
public class ExampleActivity extends Activity {

    /** The view id of the container the SDK's fragments (virtual terminal) are added to. */
    public static final int CONTAINER_ID = 0x7f0a0001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The SDK adds its fragments by this id, so the container must carry it before any job
        // asks the SDK to show one.
        container.setId(CONTAINER_ID);
        setContentView(container);
    }

    /** Prints one line of what the SDK reported. */
    public void say(String line) {
        System.out.println("[example] " + line);
    }

    /** What every host does first: start the SDK and give it the integrator's keys and region. */
    public void start(Properties inputs) throws IOException {
        // Starts the gateway and installs the key store before initialise, since the SDK's cipher
        // keeps its key in that store.
        Host.gateway();
        Mintegrate.initialise(this);
        Mintegrate.setApiKeyClientSecretKey(inputs.getProperty("apiKey", "test-api-key"),
                inputs.getProperty("secret", "test-secret"), inputs.getProperty("region", "AU"));
    }

    /** Runs the named job with its inputs; false when the job name is unknown. */
    public boolean runJob(String job, Properties inputs) throws Exception {
        // Runs on every job, so each job initialises the SDK and sets the keys again.
        start(inputs);
        // The first class that claims the name runs and the rest are skipped, so job names must be
        // unique across these classes.
        return AccountJobs.run(this, job, inputs)
                || ReaderJobs.run(this, job, inputs)
                || PaymentJobs.run(this, job, inputs)
                || ReceiptJobs.run(this, job, inputs)
                || ReportJobs.run(this, job, inputs)
                || VtJobs.run(this, job, inputs);
    }
}
