package com.velvator.ipacket;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Runs test code on the JavaFX application thread, starting the toolkit once (needs a display:
 * the tests run under Xvfb).
 */
public class Fx {
	/**
	 * Read and set only inside the synchronized call.
	 */
	private static boolean started = false;

	public static synchronized <T> T call(Callable<T> callable) throws Exception {
		if (!started) {
			// Keeps the toolkit alive when tests close their last stage. Platform.startup may run
			// only once per JVM.
			Platform.setImplicitExit(false);
			Platform.startup(() -> {});
			started = true;
		}
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(callable.call());
			} catch (Throwable ex) {
				result.completeExceptionally(ex);
			}
		});
		try {
			// A stuck FX thread fails the test with a TimeoutException after 30 s instead of
			// hanging it.
			return result.get(30, TimeUnit.SECONDS);
		} catch (ExecutionException ex) {
			// Rethrows the callable's own failure so assertion errors surface as they are.
			if (ex.getCause() instanceof Error) {
				throw (Error) ex.getCause();
			}
			throw (Exception) ex.getCause();
		}
	}
}
