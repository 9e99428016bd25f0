package com.ralverio.companionutil.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralverio.companionutil.CompanionUtilDiscoveryResult;
import com.ralverio.companionutil.CompanionUtilInitialInfo;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilServerData;
import com.ralverio.companionutil.ICompanionUtilManagerOnCallbackListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The example host: an Activity as a game app writes it. It holds one CompanionUtilManager, binds
 * it with a Handler, gives it its initial info, and prints every result and Handler message as one
 * line. The jobs are called on it by whoever plays the app's user (here ExampleRunner).
 */
public class ExampleHostActivity extends Activity {

	/** Request codes handed to startActivityForResult are shifted by this, clear of the app's own. */
	public static final int REQUEST_OFFSET = 1000;

	public final CompanionUtilManager manager = new CompanionUtilManager(REQUEST_OFFSET);

	/** Every line printed, oldest first. */
	public final List<String> lines = new ArrayList<String>();

	/** The last object getResult handed back. */
	public Object lastResult;

	/** The last Handler message, and its object. */
	public int lastMessage;
	public Object lastMessageObject;

	public final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			lastMessage = msg.what;
			lastMessageObject = msg.obj;
			String found = "";
			if (msg.obj instanceof CompanionUtilDiscoveryResult) {
				for (CompanionUtilServerData server : ((CompanionUtilDiscoveryResult) msg.obj).getServerDataList()) {
					found += " {" + server + "}";
				}
			}
			print("message " + messageName(msg.what) + (msg.obj != null ? " " + msg.obj + found : ""));
		}
	};

	/** Prints the callback forms' results. */
	public ICompanionUtilManagerOnCallbackListener callback(final String job) {
		return new ICompanionUtilManagerOnCallbackListener() {
			@Override
			public void resultCallback(int result) {
				print(job + " callback " + result);
			}
		};
	}

	/** Binds the manager to the library's service; the result comes back to onActivityResult. */
	public void bind() {
		manager.bindService(this, handler);
	}

	/** The app's sign-in settings: its client id and secret at the account service. */
	public void configure(String clientId, String clientSecret) {
		CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
		info.setClientId(clientId);
		info.setClientSecret(clientSecret);
		manager.setInitialInfo(info);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		lastResult = manager.getResult(requestCode, resultCode, data);
		print("result " + requestName(requestCode - REQUEST_OFFSET) + " " + lastResult);
	}

	public void print(String line) {
		// Names from the console arrive in fixed-size fields, zero-padded.
		line = line.replace("\u0000", "");
		lines.add(line);
		System.out.println("[example] " + line);
	}

	static String requestName(int request) {
		switch (request) {
		case CompanionUtilManager.REQUEST_BIND_SERVICE: return "bindService";
		case CompanionUtilManager.REQUEST_UNBIND_SERVICE: return "unbindService";
		case CompanionUtilManager.REQUEST_CONNECT_AND_START_GAME: return "connectAndStartGame";
		case CompanionUtilManager.REQUEST_OPEN_REMOTE_OSK: return "openRemoteOsk";
		case CompanionUtilManager.REQUEST_DISCONNECT: return "disconnect";
		case CompanionUtilManager.REQUEST_SIGNIN: return "signin";
		case CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER: return "signinAsAnotherUser";
		case CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT: return "signinTransparent";
		default: return String.valueOf(request);
		}
	}

	static String messageName(int what) {
		switch (what) {
		case CompanionUtilManager.NOTIFY_NETWORK_DISCONNECT: return "NOTIFY_NETWORK_DISCONNECT";
		case CompanionUtilManager.NOTIFY_DISCOVERY: return "NOTIFY_DISCOVERY";
		case CompanionUtilManager.NOTIFY_SIGNIN_ACCOUNT_UPDATED: return "NOTIFY_SIGNIN_ACCOUNT_UPDATED";
		case CompanionUtilManager.NOTIFY_OSK_UPDATED: return "NOTIFY_OSK_UPDATED";
		default: return String.valueOf(what);
		}
	}
}
