package com.cyvenia.mintegrate.example;

import java.util.Properties;

/** Example jobs: none yet. */
final class PaymentJobs {

    private PaymentJobs() {
    }

    static boolean run(ExampleActivity host, String job, Properties inputs) throws Exception {
        return false;
    }
}
