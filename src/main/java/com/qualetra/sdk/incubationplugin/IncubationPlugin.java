/*
 * Plugs a gateway backend into the SDK: it obtains a platform user for the game's user, tracks
 * events, uploads user attributes and validates purchase receipts. initialize must succeed first,
 * because it builds the client that every other path uses. setGameUserId logs in with cached
 * credentials or registers, and on success stores the session id and hands the platform user to
 * the registered consumer. setPlatformUser then marks authentication done, which unlocks attribute
 * uploads and sends the receipts queued in the meantime. Retries and attribute uploads run as
 * delayed messages on one Handler, and pause and resume times decide when a new session is needed.
 */
package com.qualetra.sdk.incubationplugin;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.IFlareSDKEventPlugin;
import com.qualetra.sdk.IFlareSDKPlatformUserConsumer;
import com.qualetra.sdk.IFlareSDKPlatformUserIdProviderPlugin;
import com.qualetra.sdk.IFlareSDKReceiptValidationPlugin;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;
import com.qualetra.sdk.restclient.HttpPostCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncubationPlugin extends FlareSDKPlugin implements Handler.Callback, IFlareSDKEventPlugin, IFlareSDKPlatformUserIdProviderPlugin, IFlareSDKReceiptValidationPlugin  {
	private static final String LOG_TAG = "IncubationPlugin";

    /**
     * One minute (60 × 1000 ms); a resume more than this long after the last pause counts as a new
     * session.
     */
    private static final long SESSION_THRESHOLD_MS = 60 * 1000;

	private static final String RETRY_AUTHENTICATION_DELAY_SECONDS_KEY = "retryAuthenticationDelaySeconds";
    private static final String USER_ATTRIBUTE_UPDATE_DELAY_SECONDS_KEY = "userAttributeUpdateDelaySeconds";
    private static final String CACHED_RECEIPTS = "cachedReceipts";

    private String gameId;
    private String incubationGatewayUrl;
    private String appVersion;
    private String currentGameUserId;
    private String currentPlatformUserId;
    private String currentPassword;
	private IncubationGatewayClient client;
    private IFlareSDKPlatformUserConsumer platformUserIdConsumer;
	/**
	 * Delays in seconds, 10 unless the config supplies a Long under the matching key.
	 */
	private long retryAuthenticationDelaySeconds = 10;
    private long userAttributeUpdateDelaySeconds = 10;
    /**
     * Set true only by setPlatformUser and cleared when a resume starts a new session; while it is
     * false, receipts are queued and attribute uploads wait.
     */
    private boolean platformAuthenticationDone = false;
    /**
     * Stops a second register or login from starting while one is in flight; every response and
     * failure branch clears it.
     */
    private boolean isPlatformAuthenticating = false;
    private boolean debugLogging;
    /**
     * Pending attributes, merged by key, so a later value for the same name replaces the earlier
     * one until the next upload.
     */
    private Map<String, Object> userAttributeUpdates = new HashMap<>();
    /**
     * Stays 0 until the first pause, so before any pause every resume looks like a new session.
     */
    private long lastSuspend;
    private String currentSessionId;

	private enum TaskType {
		AUTHENTICATION_RETRY,
        USER_ATTRIBUTE_UPDATE
	}

	public IncubationPlugin(Application application) {
		super(application);
	}

	@Override
	public boolean initialize(Map<String, Object> config, boolean staging) {
        // Values must be Strings; any other type makes the cast throw.
        gameId = (String) config.get("gameId");
		incubationGatewayUrl = (String) config.get("incubationGatewayUrl");
        try {
            appVersion = application.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(application.getApplicationContext().getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(LOG_TAG, "cannot determine appVersion from application context");
        }

		// The checks run in this order, and the first failure returns false before the client is
		// built, leaving client null.
		if (gameId == null || "".equals(gameId)) {
			Log.w(LOG_TAG, "config param \"gameId\" missing or invalid");
			return false;
		}
		if (incubationGatewayUrl == null || "".equals(incubationGatewayUrl)) {
			Log.w(LOG_TAG, "config param \"incubationGatewayUrl\" missing or invalid");
			return false;
		}
        if (appVersion == null || "".equals(appVersion)) {
            Log.w(LOG_TAG, "config param \"appVersion\" could not be determined");
			return false;
		}

		retryAuthenticationDelaySeconds = getFromConfigOrDefault(config, RETRY_AUTHENTICATION_DELAY_SECONDS_KEY, retryAuthenticationDelaySeconds);
        userAttributeUpdateDelaySeconds = getFromConfigOrDefault(config, USER_ATTRIBUTE_UPDATE_DELAY_SECONDS_KEY, userAttributeUpdateDelaySeconds);

		client = new IncubationGatewayClient(incubationGatewayUrl, gameId);

		return true;
	}

	@Override
	public void setGameUserId(String gameUserId) {
		if (gameUserId == null || "".equals(gameUserId)) {
			throw new IllegalArgumentException("gameUserId cannot be null or empty");
		}
        // Returns before recording the id, so a call with a different game user id while
        // authentication is running is dropped.
        if (isPlatformAuthenticating) {
            debugLog("don't authenticate again, authentication is ongoing...");
            return;
        }


        currentGameUserId = gameUserId;
        debugLog("setGameUserId " + currentGameUserId);
		// Any pending retry is cancelled because this call starts a fresh attempt; a failing
		// attempt schedules a new retry.
		stopTask(TaskType.AUTHENTICATION_RETRY);

		// check if credentials already exist
		UserCredentials credentials = (UserCredentials) storage.getCacheObjectForKey(currentGameUserId, UserCredentials.class);

		// A successful register caches credentials under the game user id, so a user seen before
		// logs in instead of registering again.
		if (credentials != null) {
            debugLog("Found credentials, logging in...");
            isPlatformAuthenticating = true;
			// we've already registered for the incubation so just login
			client.login(credentials.getUser(), appVersion, new HttpPostCallback<UserCredentials>() {
				@Override
				public void onResponse(int statusCode, UserCredentials result) {
                    debugLog("login response: " + result);
                    isPlatformAuthenticating = false;
					// A null result with an integer-divided status of 4 is final: 404/100 is 4, so
					// there is no retry; 503/100 is 5, and a null result with 200 gives 2, so both
					// of those schedule a retry.
					if (result == null) {
						// a 4xx client error is not retried
						if (statusCode/100 == 4) {
							Log.e(LOG_TAG, "HTTP client error " + statusCode + ", aborting platform login!");
						} else {
							Log.w(LOG_TAG, "didn't receive credentials, scheduling retry.");
							scheduleRetryAuthentication();
						}
					} else {
						UserCredentials.User user = result.getUser();
                        // The session id is what trackEvent needs; until a login or register
                        // succeeds, events are dropped.
                        currentSessionId = result.getSessionId();
						// The consumer must have been set through setPlatformUserConsumer before
						// this response arrives.
						platformUserIdConsumer.setPlatformUser(
                                user.getPlatformUserId(),
                                user.getPassword());
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.w(LOG_TAG, "Something wrong when trying to login", e);
                    isPlatformAuthenticating = false;
					scheduleRetryAuthentication();
				}
			});
		} else {
			// we need to register before we can login
            debugLog("Couldn't find credentials, registering...");
            isPlatformAuthenticating = true;
			client.register(appVersion, new HttpPostCallback<UserCredentials>() {

				@Override
				public void onResponse(int statusCode, UserCredentials result) {
                    debugLog("register response: " + result);
                    isPlatformAuthenticating = false;
					if (result == null) {
						// a 4xx client error is not retried
						if (statusCode/100 == 4) {
							Log.e(LOG_TAG, "HTTP client error " + statusCode + ", aborting platform registration!");
						} else {
							Log.w(LOG_TAG, "didn't receive credentials, scheduling retry.");
							scheduleRetryAuthentication();
						}
					} else {
                        debugLog("PlatformUserId " + result.getUser().getPlatformUserId());
						// save incubation credentials for later re-authenticate
						storage.setCacheObjectForKey(gameUserId, result);
                        currentSessionId = result.getSessionId();
						// set the user id for the system
						platformUserIdConsumer.setPlatformUser(
                                result.getUser().getPlatformUserId(),
                                result.getUser().getPassword());
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.w(LOG_TAG, "Something wrong when trying to register", e);
                    isPlatformAuthenticating = false;
					scheduleRetryAuthentication();
				}
			});
		}
	}

	@Override
	public void trackEvent(String name, Map<String, Object> payload) {
        // Events need a session id from login or register; before one exists they are logged and
        // discarded, not queued.
        if (currentSessionId == null) {
            Log.w(LOG_TAG, "cannot track event " + name + ", no sessionId available");
            return;
        }
        // The event name goes into the params map while the caller's payload travels separately;
        // each call posts a one-element list.
        Map<String, Object> params = new HashMap<>();
        params.put("eventName", name);
        TrackingEvent event = new TrackingEvent(
                "EVENT",
                currentSessionId,
                appVersion,
                params,
                payload);
        List<TrackingEvent> events = new ArrayList<>();
        events.add(event);

        client.sendEvents(events, new HttpPostCallback<Void>() {
            @Override
            public void onResponse(int statusCode, Void v) {
                debugLog("trackEvent onResponse, status: " + statusCode);
            }

            @Override
            public void onFailure(Throwable e) {
                Log.w(LOG_TAG, "trackEvent failure:", e);
            }
        });
	}

    @Override
    public void validateReceipt(String productId, String isoCurrencyCode, String receipt, String signature) {
        debugLog("validateReceipt");
        // Before authentication the receipt is appended to the stored list and written back; once
        // setPlatformUser runs, validatePendingReceipts sends that list and clears it.
        if (!platformAuthenticationDone) {
            List<CachedReceipt> cachedReceipts = (List<CachedReceipt>)storage.getCacheObjectForKey(CACHED_RECEIPTS, List.class);
            if (cachedReceipts == null) {
                cachedReceipts = new ArrayList<>();
            }
            cachedReceipts.add(new CachedReceipt(productId, isoCurrencyCode, receipt, signature));
            storage.setCacheObjectForKey(CACHED_RECEIPTS, cachedReceipts);
            Log.w(LOG_TAG, "platform authentication not finished, storing receipts for later processing");
        } else {
            client.validateReceipt(
                    currentPlatformUserId,
                    currentGameUserId,
                    productId,
                    isoCurrencyCode,
                    receipt,
                    signature,
                    new HttpPostCallback<Void>() {
                        @Override
                        public void onResponse(int statusCode, Void result) {
                            debugLog("receipt validation success! status: " + statusCode);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            debugLog("receipt validation error " + throwable);
                        }
                    });
        }
    }

    private long getFromConfigOrDefault(Map<String, Object> config, String key, long defaultValue) {
		Object value = config.get(key);
		// The value is unboxed from a Long; a value of another boxed type, such as Integer, makes
		// the cast throw ClassCastException, and a missing key gives the default.
		return value != null ? (long) value : defaultValue;
	}

	@Override
	public void setPlatformUserConsumer(final IFlareSDKPlatformUserConsumer consumer) {
        this.platformUserIdConsumer = consumer;
    }

	/**
	 * Each batch of attributes from the provider is merged into the pending map and restarts the
	 * upload delay.
	 */
	private final IFlareSDKUserAttributesProvider.UserAttributesListener userAttributesListener = new IFlareSDKUserAttributesProvider.UserAttributesListener() {
		@Override
		public void callback(Map<String, Object> attributes) {
			userAttributeUpdates.putAll(attributes);
            scheduleUserAttributeUpdateJob();
		}
	};

	@Override
	public void setUserAttributesProvider(IFlareSDKUserAttributesProvider provider) {
		provider.setListener(userAttributesListener);
	}


    @Override
    public void setDebugLogging(boolean enabled) {
        debugLogging = enabled;
    }

    @Override
	public void setPlatformUser(String userId, String password) {
        currentPlatformUserId = userId;
        currentPassword = password;
        // The flag must be set before the two calls below: the upload job sends nothing while it
        // is false, and validateReceipt would only re-queue the pending receipts.
        platformAuthenticationDone = true;
		if (currentGameUserId != null && !"".equals(currentGameUserId)) {
			userAttributeUpdates.put("gameUserId", currentGameUserId);
		}
        scheduleUserAttributeUpdateJob();
        validatePendingReceipts();
	}

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        if (!isApplicationInForeground()) {
            debugLog("don't resume, app is not in foreground");
        } else if (!platformAuthenticationDone && currentGameUserId != null && !"".equals(currentGameUserId)) {
            debugLog("retrying authentication");
            setGameUserId(currentGameUserId);
        } else if (currentGameUserId != null && !"".equals(currentGameUserId) && isNewSession()) {
            debugLog("Resume app, login again to create new session");
            platformAuthenticationDone = false;
            setGameUserId(currentGameUserId);
        }
    }


    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        lastSuspend = System.currentTimeMillis();
    }

    private boolean isNewSession() {
        // Paused at 1,000,000 ms and resumed at 1,070,000 gives 70,000 > 60,000, which is a new
        // session; resumed at 1,050,000 gives 50,000, which is not.
        return System.currentTimeMillis() - lastSuspend > SESSION_THRESHOLD_MS;
    }

    private void scheduleRetryAuthentication() {
        debugLog("scheduling authentication retry");
        // scheduleTaskWithDelay does nothing while a message of that type is pending, so stopping
        // it first restarts the delay from now.
        stopTask(TaskType.AUTHENTICATION_RETRY);
        scheduleTaskWithDelay(TaskType.AUTHENTICATION_RETRY, new Runnable() {
            @Override
            public void run() {
                debugLog("run retryAuthenticationIfNecessary");
                if (platformAuthenticationDone)
                    stopTask(TaskType.AUTHENTICATION_RETRY);
                else {
                    debugLog("authentication retrying...");
                    // Retries with the id that is current when the task runs, not the one current
                    // when it was scheduled.
                    setGameUserId(currentGameUserId);
                }
            }
        }, retryAuthenticationDelaySeconds);
    }

    private void scheduleUserAttributeUpdateJob() {
        debugLog("scheduling updateUserAttributes");
        // Restarting the delay on each call batches bursts: with a 10 s delay, updates at 0 s and
        // 5 s go out together in one upload at 15 s.
        stopTask(TaskType.USER_ATTRIBUTE_UPDATE);
        scheduleTaskWithDelay(TaskType.USER_ATTRIBUTE_UPDATE, new Runnable() {
            @Override
            public void run() {
                debugLog("running scheduled userAttributesUpdate");
                // If authentication is not done, the entries stay in the map, and the scheduling
                // from setPlatformUser sends them later.
                if (platformAuthenticationDone && !userAttributeUpdates.isEmpty()) {
                    debugLog("Sending user attributes");
                    debugLog(userAttributeUpdates.toString());
                    List<IncubationGatewayClient.UserAttributeUpdate> attributes = new ArrayList<>();
                    for (Map.Entry<String, Object> e : userAttributeUpdates.entrySet()) {
                        attributes.add(new IncubationGatewayClient.UserAttributeUpdate(e.getKey(), e.getValue()));
                    }
                    // The map is cleared before sending, so a failed upload does not put its
                    // attributes back.
                    userAttributeUpdates.clear();
                    client.sendUserAttributes(currentPlatformUserId, attributes, new HttpPostCallback<Void>() {
                        @Override
                        public void onResponse(int statusCode, Void result) {
                            debugLog("finished userAttributesUpdate with status " + statusCode);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            debugLog("failure when userAttributesUpdate: " + throwable);
                        }
                    });
                }
            }
        }, userAttributeUpdateDelaySeconds);
    }

	private void scheduleTaskWithDelay(TaskType task, Runnable runnable, long delaySeconds) {
		// The message's what is the task's ordinal, so at most one message per task type is
		// queued; the delay is converted to milliseconds, so 10 s gives 10,000 ms.
		if (!updateRequestHandler.hasMessages(task.ordinal())) {
            debugLog("scheduleTaskWithDelay: " + task.name());
			Message msg = updateRequestHandler.obtainMessage(task.ordinal(), runnable);
			updateRequestHandler.sendMessageDelayed(msg, delaySeconds*1000);
		}
	}

    /**
     * Handler(Callback) binds to the Looper of the thread that constructs the plugin, so messages
     * reach handleMessage on that thread, and that thread needs a Looper.
     */
    private Handler updateRequestHandler = new Handler(this);

	@Override
    public boolean handleMessage(Message msg) {
        // Only Runnable payloads are run; msg.what maps back to the task name because it was set
        // from the ordinal.
        if (msg.obj != null && msg.obj instanceof Runnable) {
            debugLog("Running task: " + TaskType.values()[msg.what].name());
            ((Runnable)msg.obj).run();
        }
		return true;
    }
	
	private void stopTask(TaskType task) {
		if (updateRequestHandler.hasMessages(task.ordinal())) {
            debugLog("stopTask: " + task.name());
			updateRequestHandler.removeMessages(task.ordinal());
		}
	}

    private void validatePendingReceipts() {
        debugLog("Validating pending receipts");
        // setPlatformUser sets the flag before calling here, so each replayed receipt is sent
        // right away instead of being queued again.
        List<CachedReceipt> cachedReceipts = (List<CachedReceipt>)storage.getCacheObjectForKey(CACHED_RECEIPTS, List.class);
        if (cachedReceipts != null) {
            for (CachedReceipt receiptToValidate : cachedReceipts) {
                validateReceipt(
                        receiptToValidate.getProductId(),
                        receiptToValidate.getIsoCurrencyCode(),
                        receiptToValidate.getReceipt(),
                        receiptToValidate.getSignature());
            }
        }
        // The stored list is replaced by an empty one even when nothing was cached, and sends that
        // later fail are not queued again.
        storage.setCacheObjectForKey(CACHED_RECEIPTS, new ArrayList<>());

    }

    private void debugLog(String message) {
        if (debugLogging) {
            Log.d(LOG_TAG, message);
        }
    }
}
