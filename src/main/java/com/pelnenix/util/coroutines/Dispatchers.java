/*
 * Holds the coroutine dispatchers in public static fields that tests may reassign; getIO() reads
 * the IO field on every call, so it follows a reassignment.
 */
package com.pelnenix.util.coroutines;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.MainCoroutineDispatcher;

/**
 * The app's coroutine dispatchers in one place, so tests can swap them. {@code Main} and
 * {@code main} are the same dispatcher (callers use both spellings).
 */
public final class Dispatchers {
    public static CoroutineDispatcher IO = kotlinx.coroutines.Dispatchers.getIO();
    public static CoroutineDispatcher Default = kotlinx.coroutines.Dispatchers.getDefault();
    public static MainCoroutineDispatcher Main = kotlinx.coroutines.Dispatchers.getMain();
    /**
     * main copies Main once at class initialization; a later assignment to Main leaves main as it
     * was, so both need setting.
     */
    public static MainCoroutineDispatcher main = Main;

    private Dispatchers() {
    }

    public static CoroutineDispatcher getIO() {
        return IO;
    }
}
