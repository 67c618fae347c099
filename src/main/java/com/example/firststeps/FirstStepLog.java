package com.example.firststeps;

final class FirstStepLog {
    private FirstStepLog() {
    }

    static void info(String message, Object... args) {
    }

    static void warn(String message, Object... args) {
    }

    static void error(String message, Throwable throwable) {
    }
}
