/*
 * Shows a recommend web view for one link and a button that posts that link as a wall story
 * through a Facebook SDK session. A share press publishes at once when the session callback has
 * marked the user as logged in. Otherwise it opens a publish session and sets isPosting, so the
 * next opened state publishes. Publishing asks for confirmation, then checks for the publish
 * permission; if it is missing, the fragment requests it and sets pendingPublishReauthorization,
 * which is kept in saved state until the token update resumes the post. UiLifecycleHelper gets
 * every lifecycle and activity-result call so the session sees login results.
 */
package it.codegen.mobile.dialogtraveller.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.util.ConnectionUtil;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendFragment extends Fragment {

	/**
	 * Bundle key under which the pending-reauthorization flag survives recreation of the fragment.
	 */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	private UiLifecycleHelper uiHelper;
	private FragmentActivity activity;
	private View view;
	private RecommendWebView webRecommend;
	/**
	 * Set when publish permission was requested in the middle of a post, and cleared when the
	 * token update arrives and the post is retried.
	 */
	private boolean pendingPublishReauthorization = false;
	private String postName = "";
	private String postCaption = "";
	private String postDescription = "";
	/**
	 * Given to the recommend view when the view is created and sent as the post's link;
	 * setPostFields or setLink replaces it.
	 */
	private String postLink = "http://203.0.113.10/zoomsrilanka/dup/node/117";
	private String postImageLink = "http://203.0.113.10/zoomsrilanka/sites/default/files/Hilton_Colombo_Residence_06.jpg";
	/**
	 * isLogged mirrors the last session state seen, and isPosting records a share press that is
	 * waiting for login to finish.
	 */
	private boolean isLogged = false;
	private boolean isPosting = false;
	private static final String TAG = "RecommendFragment";
	/**
	 * The one permission the wall post needs; isSubsetOf checks for it before posting.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		super.onCreate(savedInstanceState);
		
		// Restores the flag written in onSaveInstanceState, so a permission request that outlived
		// the fragment still resumes the post.
		if (savedInstanceState != null && savedInstanceState.containsKey(PENDING_PUBLISH_KEY)) {
			pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
		}

		// The helper routes session state changes to callback, which is why the lifecycle methods
		// below forward to it.
		uiHelper = new UiLifecycleHelper(activity, callback);
		view = inflater.inflate(R.layout.layout_social, null);
		// getRecommend finds the web view in the layout just inflated; setting the site URL here
		// starts loading the plugin page.
		if (getRecommend() != null) {
			getRecommend().setSiteUrl(postLink);
			ProgressBar progressBar = (ProgressBar) view
					.findViewById(R.id.progressBar_recommend);
			if (progressBar != null) {
				getRecommend().setProgressBar(progressBar);
			}
		}
		final ImageButton buttonShare = (ImageButton) view
				.findViewById(R.id.button_fb_share);
		buttonShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (isLogged) {
					publishStory();
				} else {
					// Not logged in: remember the share so onSessionStateChange publishes once the
					// session opens.
					isPosting = true;
					openActiveSession(activity, true, callback, PERMISSIONS);
				}
			}
		});
		// When the connectivity check returns false, the whole layout is set GONE.
		boolean hasConnection = ConnectionUtil.checkInternetConnection(activity, null); 
		setVisibility(hasConnection);
		return view;
	}
	
	private void setVisibility(boolean visibility) {
		if (view != null) {
			if (visibility) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Caches the web view from the inflated layout on first use; returns null before onCreateView
	 * has inflated it.
	 */
	public RecommendWebView getRecommend() {
		if (webRecommend == null) {
			if (view == null) {
				return null;
			}
			webRecommend = (RecommendWebView) view
					.findViewById(R.id.webView_recommend);
		}
		return webRecommend;
	}

	/**
	 * Opens a new session for publishing with the given callback and permissions when a cached
	 * token was loaded or login UI is allowed; otherwise it returns null without opening. The
	 * share button passes true, so from there it always opens.
	 */
	private static Session openActiveSession(Activity activity,
			boolean allowLoginUI, Session.StatusCallback callback,
			List<String> permissions) {
		Session.OpenRequest openRequest = new Session.OpenRequest(activity)
				.setPermissions(permissions).setCallback(callback);
		Session session = new Session.Builder(activity).build();

		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())
				|| allowLoginUI) {
			Session.setActiveSession(session);
			session.openForPublish(openRequest);
			return session;
		}
		return null;
	}

	
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	/**
	 * An opened state publishes when a share was waiting for login, and an OPENED_TOKEN_UPDATED
	 * state publishes when a permission request was pending.
	 */
	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		if (state.isOpened()) {
			Log.i(TAG, "Logged in...");
			isLogged = true;
			if (isPosting) {
				isPosting = false;
				publishStory();
			}
		} else if (state.isClosed()) {
			Log.i(TAG, "Logged out...");
			isLogged = false;
		}
		
		if (pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
			pendingPublishReauthorization = false;
			publishStory();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Session session = Session.getActiveSession();
		// Re-applies the current session state on resume, because the state may have changed while
		// the fragment was paused; sessions in states that are neither open nor closed are
		// skipped.
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}
		uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result lets the session finish a login or permission request started from
		// this fragment.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
		uiHelper.onSaveInstanceState(outState);
	}

	public void setPostFields(String name, String caption, String description,
			String link, String imgLink) {
		postName = name;
		postCaption = caption;
		postDescription = description;
		if (link != null) {
			String temp = link.replaceAll("\\\\", "");
			if (temp.contains("http")) {
				postLink = temp;
			} else {
				postLink = "http://" + temp;	
			}
		} else {
			postLink = ""; 
		}
		if (imgLink != null) {
			String temp = imgLink.replaceAll("\\\\", "");
			if (temp.contains("http")) {
				postImageLink = temp;
			} else {
				postImageLink = "http://" + temp;
			}
		} else {
			postImageLink = ""; 
		}
		
	}

	public void setLink(String link) {
		postLink = link;
	}

	public void setLinkImg(String linkImg) {
		postImageLink = linkImg;
	}

	public String getLink() {
		return postLink;
	}

	public String getLinkImg() {
		return postImageLink;
	}
	
	/**
	 * Asks for confirmation before posting and does nothing when there is no active session; OK
	 * hands over to callPublish.
	 */
	private void publishStory() {
		Session session = Session.getActiveSession() ;
		if (session != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Facebook");
			builder.setMessage("Do you want Dialog Traveller to post on your wall about the item?");
			builder.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callPublish(session);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	/**
	 * Posts only when the session holds every permission in PERMISSIONS. Otherwise it requests
	 * publish permission and sets the pending flag so onSessionStateChange retries after the token
	 * update. The post is a POST to me/feed with the stored name, caption, description, link and
	 * picture.
	 */
	private void callPublish(Session session) {
		List<String> permissions = session.getPermissions();
		if (!isSubsetOf(PERMISSIONS, permissions)) {
			pendingPublishReauthorization = true;
			Session.NewPermissionsRequest newPermissionsRequest = new Session
					.NewPermissionsRequest(this, PERMISSIONS);
			session.requestNewPublishPermissions(newPermissionsRequest);
		} else {
			Bundle postParams = new Bundle();
			postParams.putString("name", postName);
			postParams.putString("caption", postCaption);
			postParams.putString("description", postDescription);
			postParams.putString("link", postLink);
			postParams.putString("picture", postImageLink);
			
			final ProgressDialog progress = new ProgressDialog(activity);
			progress.setMessage("Posting on your wall...");
			Request.Callback callback = new Request.Callback() {
				public void onCompleted(Response response) {
					progress.dismiss();
					String postId = null;
					// Reads the new post's id from the response. Failures here are only logged,
					// because success is judged from response.getError below.
					try {
						GraphObject graph = response.getGraphObject();
						JSONObject jsonObject = graph.getInnerJSONObject();
						postId = jsonObject.getString("id");
					} catch (JSONException e) {
						Log.d(TAG, "JSON error "+ e.getMessage());
					} catch (Exception e) {
						Log.d(TAG, "Wall post error "+ e.getMessage());
					}
					
					FacebookRequestError error = response.getError();
					if (error != null) {
						ToastFactory.createToast(activity.getApplicationContext(), "Unable to post at this time", 
								ToastFactory.TOAST_TYPE_ERROR);
						Log.d(TAG, "Wall post error " + error.getErrorMessage());
					} else {
						// On success the recommend view is reloaded so the plugin shows the new
						// post.
						if (getRecommend() != null) {
							getRecommend().reload();
						}
						ToastFactory.createToast(activity.getApplicationContext(), "Your post published on your facebook wall", 
								ToastFactory.TOAST_TYPE_INFORMATION);
						Log.d(TAG, "postID=" + postId);
					}
				}
			};

			Request request = new Request(session, "me/feed", postParams,
					HttpMethod.POST, callback);

			RequestAsyncTask task = new RequestAsyncTask(request);
			// The progress dialog is shown before the task starts and is dismissed first in the
			// completion callback.
			progress.show();
			task.execute();
		}
	}

	/**
	 * True when every element of subset is in superset; an empty subset gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
}
