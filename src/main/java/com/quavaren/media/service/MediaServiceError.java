/*
 * Records a playback failure as a message, the flattened cause chain of a Throwable and an
 * optional snapshot of network state. It moves across process or component boundaries as a
 * Parcelable. recursiveTrace reduces the cause chain to strings so no Throwable is parcelled.
 * NetworkSnapshot captures connectivity from ConnectivityManager when built and is parcelled
 * inside the error.
 */
package com.quavaren.media.service;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaServiceError implements Parcelable {
	public final String message;
	public final List<String> trace;
	public final NetworkSnapshot networkSnapshot;

	public MediaServiceError(String message, Throwable error, NetworkSnapshot networkSnapshot) {
		this.message = message;
		this.networkSnapshot = networkSnapshot;

		// With no Throwable the trace is an immutable empty list.
		if (error == null) {
			trace = Collections.emptyList();
		} else {
			ArrayList<String> arrayTrace = new ArrayList<String>();
			this.trace = arrayTrace;
			recursiveTrace(error, arrayTrace);
		}
	}

	public MediaServiceError(String message, List<String> trace, NetworkSnapshot networkSnapshot) {
		this.message = message;
		this.trace = trace;
		this.networkSnapshot = networkSnapshot;
	}

	/**
	 * Appends one line per throwable, outermost first, following getCause. For example, an
	 * IOException with message "timeout" caused by a SocketException with no message gives
	 * "java.io.IOException: timeout" and then "java.net.SocketException".
	 */
	public static void recursiveTrace(Throwable error, ArrayList<String> trace) {
		trace.add(error.getClass().getName() + (error.getMessage() != null ? ": " + error.getMessage() : ""));
		if (error.getCause() != null) {
			recursiveTrace(error.getCause(), trace);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(message);
		if (networkSnapshot != null) {
			sb.append("\n\tNetwork: ");
			sb.append(networkSnapshot);
		}
		for (String s : trace) {
			sb.append("\n\t");
			sb.append(s);
		}
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(message);
		// An empty trace is written as null, and createFromParcel turns null back into an empty
		// list. The write order of message, trace and snapshot must match the read order.
		dest.writeStringList(trace.isEmpty() ? null : trace);
		dest.writeParcelable(networkSnapshot, flags);
	}

	public static final Creator<MediaServiceError> CREATOR = new Creator<MediaServiceError>() {
		@Override
		public MediaServiceError createFromParcel(Parcel in) {
			String message = in.readString();
			List<String> trace = in.createStringArrayList();
			NetworkSnapshot snapshot = in.readParcelable(NetworkSnapshot.class.getClassLoader());
			// A null message read back is replaced by "Parcel Failed".
			return new MediaServiceError(
					message != null ? message : "Parcel Failed",
					trace == null ? Collections.<String>emptyList() : trace,
					snapshot
			);
		}

		@Override
		public MediaServiceError[] newArray(int size) {
			return new MediaServiceError[size];
		}
	};

	public static class NetworkSnapshot implements Parcelable {
		public final boolean connected;
		public final String networkInfo;

		public NetworkSnapshot(ConnectivityManager cm) {
			Network network = cm.getActiveNetwork();
			NetworkCapabilities capabilities = network != null ? cm.getNetworkCapabilities(network) : null;

			if (capabilities != null) {
				// connected only means the active network reports the INTERNET capability;
				// networkInfo is the capabilities' string form.
				connected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
				networkInfo = capabilities.toString();
			} else {
				connected = false;
				networkInfo = "[no network]";
			}
		}

		public NetworkSnapshot(boolean connected, String networkInfo) {
			this.connected = connected;
			this.networkInfo = networkInfo;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public String toString() {
			return (connected ? "connected " : "disconnected ") + networkInfo;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The boolean is written as an int, 1 for true, and read back by comparing with 1.
			dest.writeInt(connected ? 1 : 0);
			dest.writeString(networkInfo);
		}

		public static final Creator<NetworkSnapshot> CREATOR = new Creator<NetworkSnapshot>() {
			@Override
			public NetworkSnapshot createFromParcel(Parcel source) {
				boolean connected = source.readInt() == 1;
				String networkInfo = source.readString();	//may be null
				return new NetworkSnapshot(connected, networkInfo != null ? networkInfo : "[no network]");
			}

			@Override
			public NetworkSnapshot[] newArray(int size) {
				return new NetworkSnapshot[size];
			}
		};
	}
}
