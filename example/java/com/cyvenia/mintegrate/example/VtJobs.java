package com.cyvenia.mintegrate.example;

import java.util.Properties;

/** Example jobs: none yet. */
final class VtJobs {

    private VtJobs() {
    }

    static boolean run(ExampleActivity host, String job, Properties inputs) throws Exception {
        return false;
    }
}
