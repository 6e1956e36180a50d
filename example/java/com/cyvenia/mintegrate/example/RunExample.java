package com.cyvenia.mintegrate.example;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the example on Robolectric: {@code mvn -B -q test -Dtest=RunExample -Djob=NAME [-Dinput=value ...]}.
 * The job's inputs are the system properties given on the command line.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        // With no -Djob the name is empty, runJob returns false, and the test fails with "unknown
        // job".
        String job = System.getProperty("job", "");
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        activity.say("job " + job);
        // runJob returns false when no job class handles the name, which fails the test.
        assertTrue("unknown job: " + job, activity.runJob(job, System.getProperties()));
    }
}
