/*
 * Drives a firmware transfer over the TotemBUS server, with subclasses receiving state, progress
 * and error callbacks. Requests go out with publishV2 on the updater topic, and device responses
 * come back through a registered receiver. Those responses wake the worker through the isNotified
 * flag and this object's monitor. updateState is shared by the worker, the receiver and abort, and
 * every error state stops the worker at its next check. The constructor registers the receiver and
 * destroy unregisters it.
 */
package lt.jallebex.karolis.totemandroid.activities.updaters;

import android.util.Log;

import java.nio.ByteBuffer;

import lt.jallebex.karolis.totem.Baseboard.BaseBoardServerTotemBUS;
import lt.jallebex.karolis.totem.Baseboard.BaseBoardServerTotemBUSReceiver;
import lt.jallebex.karolis.totem.TotemBUSv2.TotemBUSCore.TotemBUS;

/**
 * Runs the update on one worker thread: enable (0x01), prepare (0x02), chunked upload, verify,
 * then restart. Each step waits for a device response. The thread can be started only once per
 * instance; a later start is ignored.
 */
public abstract class TotemUpdater {
	public enum State {
		ENABLING,
		PREPARING,
		UPLOADING,
		VERIFYING,
		RESTARTING,
		TIMEOUT,
		ABORT,
		ERROR;

		/**
		 * TIMEOUT, ABORT and ERROR are terminal: mutexLockWait and the upload loop stop when the
		 * state is any of them.
		 */
		boolean isError() {
			return this == TIMEOUT || this == ABORT || this == ERROR;
		}
	}

	/**
	 * Set by the receiver thread and cleared by the worker before each request it waits on.
	 */
	private volatile boolean isNotified;
	private State updateState = State.ENABLING;
	private ByteBuffer sendBuffer;
	private final BaseBoardServerTotemBUS totemBUSServer;

	/**
	 * The order must match the device: a response's low byte indexes this list, so reordering it
	 * changes the reported names.
	 */
	private enum Status {
		Success,
		Fail,
		FailInstance,
		FailUpdateState,
		FailUnsupported,
		FailPreparation,
		FailMemoryAllocation,
		FailMemoryBounds,
		FailNumber,
		FailType,
		FailMCU,
		FailReserved,
		FailVersion,
		FailRevision,
		FailMetadata,
		FailCryptStart,
		FailCryptUpdate,
		FailValidate,
		FailFlashWrite,
		FailFlashErase,
		FailOversize,
		FailSize,
		FailEnd,
		FailNotEmpty,
		FailAlignment
	}

	private BaseBoardServerTotemBUSReceiver totemBUSReceiver = new BaseBoardServerTotemBUSReceiver() {
		@Override
		public void onModuleResponse(TotemBUS.Message message) {
			// A response of either kind for the updater command wakes the waiting worker.
			if (message.command == TotemBUS.hash("totem/updater")) {
				if (message.type == TotemBUS.MessageType.ResponseFail) {
					// Low byte is the status, the rest is an error code
					int statusCode =  message.value & 0xFF;
					int errorCode = message.value >> 8;
					String status;

					// A status beyond the list is shown as its number.
					if (statusCode >= Status.values().length) {
						status = Integer.toString(statusCode);
					}
					else {
						status = Status.values()[statusCode].toString();
					}

					// The state is set to ERROR before the notify below, so the woken worker sees
					// it and stops.
					onError(updateState, status, errorCode);
					updateState = State.ERROR;
				}

				mutexLockNotify();
			}
		}
	};

	private final Thread thread = new Thread(new Runnable() {
		@Override
		public void run() {
			setState(State.ENABLING);
			isNotified = false;
			totemBUSServer.publishV2("totem/updater", 0x01, true);
			// Timeouts are 2 s to enable, 10 s to prepare, 5 s per acknowledged chunk and 3 s to
			// verify.
			if (!mutexLockWait(2000)) {
				return;
			}

			setState(State.PREPARING);
			isNotified = false;
			totemBUSServer.publishV2("totem/updater", 0x02, true);
			if (!mutexLockWait(10000)) {
				return;
			}

			setState(State.UPLOADING);
			int chunkCount = 0;
			while (sendBuffer.remaining() != 0) {
				// Progress counts the bytes sent before each chunk, so 100% is never reported
				// here.
				onProgressChange(sendBuffer.position(), sendBuffer.capacity());
				// Chunks are at most 250 bytes; a 1000-byte image goes out as 4 chunks.
				int bufferSize = Math.min(250, sendBuffer.remaining());
				byte[] buffer = new byte[bufferSize];
				sendBuffer.get(buffer);

				// Chunks 0, 5, 10 and so on block for a reply; the final chunk is also sent with
				// true but is not waited on.
				boolean isResponseRequested = ((chunkCount++) % 5) == 0;
				Log.d("TTT", "chunk: " + bufferSize + " total: " + sendBuffer.position() + " / " + sendBuffer.capacity());
				isNotified = false;
				totemBUSServer.publishV2("totem/updater", buffer,
						sendBuffer.remaining() == 0 || isResponseRequested);

				// An abort or device failure during a non-blocking chunk ends the loop here.
				if (updateState.isError()) {
					return;
				}

				if (isResponseRequested && !mutexLockWait(5000)) {
					return;
				}
			}

			setState(State.VERIFYING);
			isNotified = false;
			totemBUSServer.publishV2("totem/updater", true);
			if (!mutexLockWait(3000)) {
				return;
			}

			// RESTARTING is the final step, and the thread ends without waiting for the device.
			setState(State.RESTARTING);
		}
	});

	public TotemUpdater(BaseBoardServerTotemBUS server) {
		this.totemBUSServer = server;
		totemBUSServer.registerReceiver(totemBUSReceiver);
	}

	public void destroy() {
		thread.interrupt();
		totemBUSServer.unregisterReceiver(totemBUSReceiver);
	}

	public void start(byte[] firmwareBinary) {
		// A null binary is ignored, and so is any call after the thread has started, so each
		// instance runs at most one update.
		if (firmwareBinary == null || thread.getState() != Thread.State.NEW) {
			return;
		}

		sendBuffer = ByteBuffer.wrap(firmwareBinary);
		thread.start();
	}

	public void abort() {
		// ABORT is set first, so the worker stops at its next check, and the interrupt ends any
		// pending wait.
		setState(State.ABORT);
		thread.interrupt();
		totemBUSServer.publishV2("totem/updater", 0x03, true);
	}

	public void disable() {
		totemBUSServer.publishV2("totem/updater", 0x00, true);
	}


	/**
	 * An error state reaches onError with an empty reason and code 0; callbacks run on the
	 * caller's thread.
	 */
	private void setState(State newState) {
		updateState = newState;
		if (newState.isError()) {
			onError(updateState, "", 0);
		}
		else {
			onStateChange(newState);
		}
	}

	/**
	 * Synchronized on this, the same monitor mutexLockWait waits on.
	 */
	private synchronized void mutexLockNotify() {
		isNotified = true;
		notifyAll();
	}

	private synchronized boolean mutexLockWait(int timeout) {
		// An error that arrived before this call stops the worker without a wait.
		if (updateState.isError()) {
			return false;
		}

		try {
			// The flag is cleared before each publish, so a response that came before this wait
			// counts too; returning without one sets TIMEOUT.
			if (!isNotified) {
				wait(timeout);
			}
		}
		catch (InterruptedException exception) {
			// An interrupt from abort or destroy ends the worker without setting TIMEOUT.
			return false;
		}

		// An error that arrived during the wait takes precedence over a timeout.
		if (updateState.isError()) {
			return false;
		}

		if (!isNotified) {
			setState(State.TIMEOUT);
			return false;
		}

		return true;
	}

	protected abstract void onStateChange(State state);


	/**
	 * The two arguments are the bytes sent so far and the total image size.
	 */
	protected abstract void onProgressChange(int serializedSize, int size);


	protected abstract void onError(State state, String reason, int code);
}
