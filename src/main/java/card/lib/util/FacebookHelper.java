/*
 * Connects an Android activity to the Facebook SDK so that callers can log in, log out, read the
 * user's profile and friend list, post a photo and log an app event, and reports every result
 * through the native fbnativeCallback as a cbIndex plus a string. The constructor stores the
 * object in a static instance, which the static entry points use. The host activity must call
 * onCreate and then forward its lifecycle calls, because uiHelper, callback and handler are only
 * created there. Login, friend-list and profile requests are posted as messages to handler. A
 * photo post that still lacks permission is kept in pendingAction and finished later by the
 * session callback.
 */
package card.lib.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lantafen.vip777doithuong.R;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper
{
	/**
	 * Publish permission requested from an open session that lacks it, before a photo can be
	 * uploaded directly.
	 */
	private static final String PERMISSION = "publish_actions";

	/**
	 * Path of the image file to post. _publish_photo sets it and postPhoto decodes it.
	 */
	private String data;

	/**
	 * handlePendingAction has a case only for POST_PHOTO, so the other values queue nothing that
	 * it runs.
	 */
	private enum PendingAction
	{
		NONE,
		POST_PHOTO,
		GET_FRIENDS,
		POST_STATUS_UPDATE
	}

	public AppEventsLogger logger;

	private Activity activity = null;
	/**
	 * Built in onCreate, handed to UiLifecycleHelper and reused by _login, so every session change
	 * goes through one path.
	 */
	private Session.StatusCallback callback;
	/**
	 * Created with the no-argument constructor in onCreate, so its messages run on the looper of
	 * the thread that called onCreate.
	 */
	private Handler handler;

	private UiLifecycleHelper uiHelper;
	private PendingAction pendingAction = PendingAction.NONE;
	private boolean canPresentShareDialogWithPhotos;
	/**
	 * Stays -1 until _login or _publish_photo stores an index. The session callback reports only
	 * when it is not -1, and later callbacks keep reusing the last stored value.
	 */
	private int cbIndex = -1;

	/**
	 * Last constructed helper. Every static method dereferences it, so the constructor must run
	 * before any of them.
	 */
	private static FacebookHelper instance;

	public FacebookHelper(Activity activity)
	{
		instance = this;
		this.activity = activity;

		// The app id is stored in resources in encoded form and passes through xor before it is
		// given to the SDK.
		String fbencrypt = activity.getResources().getString(R.string.facebook_app_id);
		String fbdecrypt = xor(fbencrypt, "140");

		Log.i("FacebookInterface", fbdecrypt);

		Settings.setApplicationId(fbdecrypt);
		logger = AppEventsLogger.newLogger(activity);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		// When cbIndex is set and nothing is pending, reports the session status, adding the
		// access token only when the status is "OPENED". Otherwise it resumes the queued action,
		// for example a photo post after publish permission has been granted.
		callback = new Session.StatusCallback()
		{
			@Override
			public void call(Session session, SessionState state, Exception exception)
			{
				onSessionStateChange(session, state, exception);
				Log.i("callback ", " " + cbIndex + " " + FacebookHelper.getStatus() + " state: " + state + " exception: " + exception);

				if (cbIndex != -1)
				{
					if (pendingAction == PendingAction.NONE)
					{
						JSONObject obj = new JSONObject();
						try
						{
							obj.put("status", FacebookHelper.getStatus());
							if (FacebookHelper.getStatus().equals("OPENED"))
							{
								obj.put("token", session.getAccessToken());
							}
							fbnativeCallback(cbIndex, obj.toString());
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						handlePendingAction();
					}
				}
			}
		};

		// Must run before onResume, onPause, onSaveInstanceState, onDestroy and onActivityResult,
		// because each of them dereferences uiHelper.
		uiHelper = new UiLifecycleHelper(activity, callback);
		uiHelper.onCreate(savedInstanceState);

		// When this is true, photos go through the share dialog, which postPhoto uses without
		// checking publish permission.
		canPresentShareDialogWithPhotos = FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.PHOTOS);

		// The message codes match the static senders: 1 is the friend list, 2 is login and 3 is
		// the profile. arg1 carries the callback index.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case 1:
					instance._getFriendList(msg.arg1);
					break;
				case 2:
					instance._login(msg.arg1);
					break;
				case 3:
					instance._getMyProfile(msg.arg1);
					break;
				}
			}
		};
	}

	public void onResume()
	{
		Session session = Session.getActiveSession();
		// Re-applies the state only for sessions that are already open or closed.
		if (session != null && (session.isOpened() || session.isClosed()))
		{
			onSessionStateChange(session, session.getState(), null);
		}

		uiHelper.onResume();
	}

	public void onPause()
	{
		uiHelper.onPause();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		uiHelper.onActivityResult(requestCode, resultCode, data);
		// Also passes the result to the active session so that it can finish a login or permission
		// request.
		Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
	}

	public void onSaveInstanceState(Bundle outState)
	{
		uiHelper.onSaveInstanceState(outState);
	}

	public void onDestroy()
	{
		uiHelper.onDestroy();
	}

	// Called from the session callback and from onResume.
	private void onSessionStateChange(Session session, SessionState state, Exception exception)
	{

	}

	private FacebookDialog.PhotoShareDialogBuilder createShareDialogBuilderForPhoto(Bitmap... photos)
	{
		return new FacebookDialog.PhotoShareDialogBuilder(activity).addPhotos(Arrays.asList(photos));
	}

	// Part of the 'post photo' use case
	private void postPhoto()
	{
		// Checks the dialog first, then direct upload with publish permission. Failing both, it
		// queues the action for the session callback.
		Bitmap image = BitmapFactory.decodeFile(data);
		if (canPresentShareDialogWithPhotos)
		{
			FacebookDialog shareDialog = createShareDialogBuilderForPhoto(image).build();
			uiHelper.trackPendingDialogCall(shareDialog.present());
		}
		else if (hasPublishPermission())
		{
			// Direct upload; showPublishResult reports its outcome to the stored cbIndex.
			Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), image, new Request.Callback()
			{
				@Override
				public void onCompleted(Response response)
				{
					showPublishResult("Photo Post", response.getGraphObject(), response.getError());
				}
			});
			request.executeAsync();
		}
		else
		{
			// Still waiting for publish permission; the session callback runs this again.
			pendingAction = PendingAction.POST_PHOTO;
		}
	}

	private void showPublishResult(String message, GraphObject result, FacebookRequestError error)
	{
		// Reported like the other callbacks: errCode 200 with the post's id, or the SDK's error code.
		String params;
		if (error == null)
		{
			String id = result.cast(GraphObjectWithId.class).getId();
			// JSONObject.quote escapes the id and adds the quotes, so the id 123 gives {"errCode":
			// 200, "id":"123"}.
			params = "{\"errCode\": 200, \"id\":" + JSONObject.quote(id) + "}";
		}
		else
		{
			Log.e("Facebook response err", error.toString());
			params = "{\"errCode\": " + error.getErrorCode() + "}";
		}
		Log.i("facebook", message + " " + params);
		fbnativeCallback(cbIndex, params);
	}

	private void handlePendingAction()
	{
		// pendingAction is cleared before dispatch so that postPhoto can set it again if
		// permission is still missing. Otherwise every later callback would run the action again.
		PendingAction previouslyPendingAction = pendingAction;
		// these actions may re-set pendingAction if they are still pending, but
		// we assume they
		// will succeed.
		pendingAction = PendingAction.NONE;

		switch (previouslyPendingAction)
		{
		case POST_PHOTO:
			postPhoto();
			break;
		}
	}

	private boolean hasPublishPermission()
	{
		Session session = Session.getActiveSession();
		// An OPENED_TOKEN_UPDATED state also counts, because a session enters it after a granted
		// permission request.
		return session != null
				&& (session.getPermissions().contains("publish_actions") || session.getState().equals(SessionState.OPENED_TOKEN_UPDATED));
	}

	/**
	 * Order of choices: with a session and permission, run now. With an open session but no
	 * permission, ask for it and let the callback resume the kept pendingAction. With no open
	 * session, queue a login with the current cbIndex. With no session at all, run only when
	 * allowNoSession is true.
	 */
	private void performPublish(PendingAction action, boolean allowNoSession)
	{
		Session session = Session.getActiveSession();
		if (session != null)
		{
			pendingAction = action;
			if (hasPublishPermission())
			{
				// We can do the action right away.
				handlePendingAction();
				return;
			}
			else if (session.isOpened())
			{
				// We need to get new permissions, then complete the action when
				// we get called back.
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, PERMISSION));
				return;
			}
			else
			{
				// Facebook is not logged in, open a new session to let the
				// admin behind this device
				// to connect
				login(cbIndex);
			}
		}
		else if (allowNoSession)
		{
			pendingAction = action;
			handlePendingAction();
		}
	}

	/**
	 * Does nothing and reports nothing unless the active session is open. The index travels in the
	 * request tag rather than the field, so each response goes back to the caller that asked.
	 */
	public void _getMyProfile(int cbIndex)
	{
		Log.e("facebook", "get profile");
		Bundle params = new Bundle();
		params.putString("fields", "id,name,picture");
		final Session activeSession = Session.getActiveSession();
		if (activeSession.getState().isOpened())
		{
			Request req = Request.newMeRequest(activeSession, new Request.GraphUserCallback()
			{
				@Override
				public void onCompleted(GraphUser user, Response response)
				{
					Log.e("Facebook response", response.toString());
					if (response.getError() != null)
					{
						Log.e("Facebook response err", response.getError().toString());
						String errCode = Integer.toString(response.getError().getErrorCode());
						String params = "{\"errCode\":" + errCode + "}";
						fbnativeCallback((Integer) response.getRequest().getTag(), params);
					}
					else
					{
						FacebookHelper.this.pendingAction = PendingAction.NONE;
						String errCode = "\"errCode\": " + 200;
						String id = "\"sid\":\"" + user.getId() + "\"";
						String name = "\"fbName\":" + JSONObject.quote(user.getName());
						// The picture property is inserted through its string form and the name
						// through quote. The result looks like {"errCode": 200, "sid":"42",
						// "fbName":"Ann", "picture":{...}}.
						String picture = "\"picture\":" + user.getProperty("picture");
						String params = "{" + errCode + ", " + id + ", " + name + ", " + picture + "}";
						fbnativeCallback((Integer) response.getRequest().getTag(), params);
						Log.e("facebook", params);
					}
				}
			});
			req.setParameters(params);
			req.setTag(new Integer(cbIndex));
			req.executeAsync();
			Log.e("facebook", "Test end");
		}
	}
	
	/**
	 * Storing cbIndex first lets the session callback report the resulting status to this caller.
	 */
	public void _login(int cbIndex)
	{
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
		{
		}
		this.cbIndex = cbIndex;

		List<String> permission = new ArrayList<String>();
		permission.add("public_profile");

		Session session = Session.getActiveSession();
		// A session that is neither open nor closed is opened for read with public_profile. An
		// open or closed one goes through openActiveSession with login UI allowed.
		if (!session.isOpened() && !session.isClosed())
		{
			session.openForRead(new Session.OpenRequest(activity).setCallback(callback).setPermissions(permission));
		}
		else
		{
			Session.openActiveSession(activity, true, callback);
		}

		Log.i("facebook", "loglgogogog");
	}

	/**
	 * Unlike the other callbacks, this reports the bare status string, for example CLOSED, not
	 * JSON.
	 */
	public void _logout(int cbIndex)
	{
		Session session = Session.getActiveSession();

		if (!session.isClosed())
		{
			session.closeAndClearTokenInformation();
		}

		fbnativeCallback(cbIndex, FacebookHelper.getStatus());

	}
	
	/**
	 * Both fields must be set before performPublish, because postPhoto reads data and the session
	 * callback reports to cbIndex.
	 */
	public void _publish_photo(int cbIndex, String fileName)
	{
		this.cbIndex = cbIndex;
		this.data = fileName;
		performPublish(PendingAction.POST_PHOTO, canPresentShareDialogWithPhotos);
	}
	
	/**
	 * Runs only when the session is open. Each friend becomes {"sid","fbName","picture"}, and the
	 * reply is {"errCode":200,"friendsList":[...]}, which holds an empty array when there are no
	 * users.
	 */
	public void _getFriendList(int cbIndex)
	{
		Bundle params = new Bundle();
		params.putString("fields", "id,name,picture");
		final Session activeSession = Session.getActiveSession();
		if (activeSession.getState().isOpened())
		{
			if (Looper.getMainLooper().getThread() == Thread.currentThread())
			{
			}
			Request req = Request.newMyFriendsRequest(activeSession, new Request.GraphUserListCallback()
			{
				@Override
				public void onCompleted(List<GraphUser> users, Response response)
				{
					FacebookHelper.this.pendingAction = PendingAction.NONE;
					String params = "";
					Log.e("facebook", "Vao day");
					if (response.getError() == null)
					{
						JSONArray friendsList = new JSONArray();
						JSONObject obj;
						JSONObject objPost = new JSONObject();
						for (int i = 0; i < users.size(); i++)
						{
							obj = new JSONObject();
							String id = users.get(i).getId();
							String name = users.get(i).getName();
							try
							{
								obj.put("sid", id);
							}
							catch (JSONException e1)
							{
								e1.printStackTrace();
							}
							try
							{
								obj.put("fbName", name);
							}
							catch (JSONException e1)
							{
								e1.printStackTrace();
							}
							try
							{
								obj.put("picture", users.get(i).getProperty("picture"));
							}
							catch (JSONException e1)
							{
								e1.printStackTrace();
							}

							friendsList.put(obj);
						}
						try
						{
							objPost.put("errCode", 200);
						}
						catch (JSONException e1)
						{
							e1.printStackTrace();
						}
						try
						{
							objPost.put("friendsList", friendsList);
						}
						catch (JSONException e1)
						{
							e1.printStackTrace();
						}
						params = objPost.toString();
					}
					else
					{
						Log.e("Facebook response err", response.getError().toString());
						String errCode = Integer.toString(response.getError().getErrorCode());
						// On failure only the SDK's error code is sent, for example {"errCode":
						// 190}.
						params = "{\"errCode\": " + errCode + "}";
					}
					fbnativeCallback((Integer) response.getRequest().getTag(), params);
					Log.e("facebook", params);
				}
			});
			req.setParameters(params);
			req.setTag(new Integer(cbIndex));
			req.executeAsync();
			Log.e("facebook", "Test end");
		}
	}

	/**
	 * Typed view that showPublishResult casts the upload result to, in order to read the new
	 * post's id.
	 */
	private interface GraphObjectWithId extends GraphObject
	{
		String getId();
	}
	
	/**
	 * The three posting methods run their work on handler's thread, whatever thread calls them.
	 * logout and publish_photo instead run on the caller's thread.
	 */
	public static void getFriendList(int cbIndex)
	{
		Message message = Message.obtain();
		message.what = 1;
		message.arg1 = cbIndex;
		instance.handler.sendMessage(message);
	}

	public static void getMyProfile(int cbIndex)
	{
		Message message = Message.obtain();
		message.what = 3;
		message.arg1 = cbIndex;
		instance.handler.sendMessage(message);
	}
	
	public static void login(int cbIndex)
	{
		Message message = Message.obtain();
		message.what = 2;
		message.arg1 = cbIndex;
		instance.handler.sendMessage(message);
	}

	public static void logout(int cbIndex)
	{
		instance._logout(cbIndex);
	}

	public static void publish_photo(int cbIndex, String fileName)
	{
		instance._publish_photo(cbIndex, fileName);
	}
	
	public static String getStatus()
	{
		return instance._getStatus();
	}

	/**
	 * Sends a "Register" app event through the logger built in the constructor.
	 */
	public static void onRegister()
	{
		instance.logger.logEvent("Register");
		Log.i("facebook", "Register Event");
	}

	/**
	 * Maps the session state to its name. It returns an empty string when there is no session or
	 * the state is not listed.
	 */
	public String _getStatus()
	{
		Session session = Session.getActiveSession();
		if (session == null)
		{
			return "";
		}

		if (session.getState().equals(SessionState.CREATED))
		{
			return "CREATED";
		}
		else if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
		{
			return "CREATED_TOKEN_LOADED";
		}
		else if (session.getState().equals(SessionState.OPENING))
		{
			return "OPENING";
		}
		else if (session.getState().equals(SessionState.OPENED))
		{
			return "OPENED";
		}
		else if (session.getState().equals(SessionState.OPENED_TOKEN_UPDATED))
		{
			return "OPENED_TOKEN_UPDATED";
		}
		else if (session.getState().equals(SessionState.CLOSED_LOGIN_FAILED))
		{
			return "CLOSED_LOGIN_FAILED";
		}
		else if (session.getState().equals(SessionState.CLOSED))
		{
			return "CLOSED";
		}

		return "";
	}

	public void openFacebookApp(String facebookUrl, String facebookID){
	    try {
	        int versionCode = activity.getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
	        if (!facebookID.isEmpty()){
	            // Open the page by its Facebook ID
	            Uri uri = Uri.parse("fb://page/" + facebookID);
	            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	        }
	        else if (versionCode >= 3002850 && !facebookUrl.isEmpty()) {
	            // Use facebook intent with mentioned facebook url
	            Uri uri = Uri.parse("fb://facewebmodal/f?href=" + facebookUrl);
	            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	        } else {
	            // Open the page on the web
	            Uri uri = Uri.parse(facebookUrl);
	            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	        }
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        // Facebook app not installed, open the normal Facebook URL on web
	    	Uri uri = Uri.parse(facebookUrl);
	    	activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	    }
	}
	
	/**
	 * XORs the data and key as hex digits, cycling the key, and returns uppercase hex of the same
	 * length as the data. For example, "A5" with key "1" gives "B4". Any character that is not a
	 * hex digit throws IllegalArgumentException.
	 */
	public String xor(String data, String key)
    {
        int stlen = data.length();
        int keylen = key.length();

        char[] struni = new char[stlen];

        for (int i = 0, j = 0; i < stlen; i++, j++) {
            if (j == keylen)
                j = 0;

            struni[i] = toHex(fromHex(data.charAt(i)) ^ fromHex(key.charAt(j)));
        }
        return new String(struni);
    }


    /**
     * Accepts both upper- and lowercase digits, so input case does not affect the XOR result.
     */
    private static int fromHex(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }

        throw new IllegalArgumentException();
    }

    /**
     * Emits uppercase only, so xor output is uppercase whatever the input case.
     */
    private char toHex(int nybble) {
        if (nybble < 0 || nybble > 15) {
            throw new IllegalArgumentException();
        }
        return "0123456789ABCDEF".charAt(nybble);
    }
	
	/**
	 * Receives every result. cbIndex comes from the stored field or the request tag, and params is
	 * a JSON string, except logout's bare status.
	 */
	native public static void fbnativeCallback(int cbIndex, String params);
}
